/*
 * Builds a scrollable, non-closable tab that lays out a person's risk-factor form fields in two
 * label/entry column pairs, with a narrow spacer column between them. The RiskFactorPane model
 * holds every field and is filled from the person once, in the constructor. The same model feeds
 * the BMI display, the StudyPane and the AlcoholGrid, which also receives the AlcoholFormBinder
 * built on that model. The rowIndex field is a shared row cursor: addFieldRow and the direct adds
 * advance it, and it is reset to 0 so that the right column also starts at the top. computeRisk
 * writes the form entries into a copy of the selected person's profile and builds a report from
 * that copy, while updatePedigree commits the entries to the given person.
 */
package de.cydalin.stammbaum.gui.fx.pane.risk;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskReport;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.form.BaseFormField;
import de.cydalin.stammbaum.gui.fx.form.FormField;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Builds the tab with the risk factors of a person.
 */
public class RiskPane {
	/**
	 * Single source of all form fields; the BMI listener, StudyPane and AlcoholGrid read and edit
	 * these same field objects.
	 */
	private final RiskFactorPane model = new RiskFactorPane();
	private final AlcoholFormBinder calculator;
	/**
	 * Next free grid row in the column currently being filled; every placement post-increments it.
	 */
	private int rowIndex = 0;

	public RiskPane(final Person aPerson) {
		super();
		// Fields are filled from the person only here; createTab does not reload them.
		this.model.loadData(aPerson);
		this.calculator = new AlcoholFormBinder(this.model);
	}

	public Tab createTab() {
		// Fit-to-width stretches the grid to the tab's width, so only vertical scrolling remains.
		final ScrollPane sp = new ScrollPane(this.createMainContent());
		sp.setFitToWidth(true);
		final Tab result = new Tab(I18n.translate("label.fbrek.tab_risk"), sp);
		result.setClosable(false);
		return result;
	}

	public RiskReport computeRisk() {
		// The profile comes from the person selected in DocumentController, not from the person
		// passed to the constructor.
		final Person person = DocumentController.getInstance().getSelectedPerson();
		try {
			// The JSON write-then-read round trip yields a separate RiskProfile instance, so
			// saveData writes the form entries into the copy and the person's stored profile stays
			// unchanged. Any serialization failure is rethrown as IllegalStateException.
			final RiskProfile profile = FamilyTreeFile.jsonMapper
					.readValue(FamilyTreeFile.jsonMapper.writeValueAsString(person.getRiskProfile()), RiskProfile.class);
			this.model.saveData(profile);
			return RiskReport.build(profile);
		} catch (final JsonProcessingException jpe) {
			throw new IllegalStateException(jpe.getMessage(), jpe);
		}
	}

	/** Writes the entries into the person's risk profile; false (nothing written) while a field refuses its entry. */
	public boolean updatePedigree(final Person aPerson) {
		return this.model.saveIfAccepted(aPerson);
	}

	private GridPane createMainContent() {
		final GridPane result = new GridPane();
		result.setHgap(5);
		result.setVgap(5);
		result.setPadding(new Insets(25));

		// Widths are 210+210 for the left label/entry pair, 10 for the spacer and 210+210 for the
		// right pair; labels align left and entries align right.
		final ColumnConstraints column1 = new ColumnConstraints(210);
		final ColumnConstraints column2 = new ColumnConstraints(210);
		final ColumnConstraints column3 = new ColumnConstraints(10);
		final ColumnConstraints column4 = new ColumnConstraints(210);
		final ColumnConstraints column5 = new ColumnConstraints(210);
		column1.setHalignment(HPos.LEFT);
		column2.setHalignment(HPos.RIGHT);
		column4.setHalignment(HPos.LEFT);
		column5.setHalignment(HPos.RIGHT);
		result.getColumnConstraints().addAll(column1, column2, column3, column4, column5);

		// Start at row 0 so that the left column begins at the top of the grid.
		this.rowIndex = 0;
		// general
		addFieldRow(result, List.of(this.model.height, this.model.weight), 0, 1);
		final Text bmiText = new Text();
		// Empty or unparsable height or weight reads as 0 through readNumber; a null BMI shows an
		// en dash, otherwise two decimals in German format, e.g. 22.857 becomes "22,86".
		final Runnable updateBMI = () -> {
			final Double bmi = RiskProfile.computeBmi(readNumber(this.model.weight), readNumber(this.model.height));
			bmiText.setText(Optional.ofNullable(bmi).map(zahl -> String.format(Locale.GERMANY, "%.2f", zahl))
					.orElse("\u2013"));
		};
		// Text listeners recompute the BMI on every keystroke, without waiting for the field to
		// commit.
		this.model.height.getControl().textProperty().addListener((v, o, n) -> updateBMI.run());
		this.model.weight.getControl().textProperty().addListener((v, o, n) -> updateBMI.run());
		// Initial run shows the BMI for the values that were just loaded.
		updateBMI.run();
		result.add(new Text(I18n.translate("label.bio.bmi")), 0, this.rowIndex);
		// The BMI row directly follows the height and weight rows.
		result.add(bmiText, 1, this.rowIndex++);
		addFieldRow(result, List.of(this.model.weight20, this.model.ageMenarche), 0, 1);
		result.add(new Separator(Orientation.HORIZONTAL), 0, this.rowIndex++, 2, 1);

		// pill
		addFieldRow(result, List.of(this.model.pillEver, this.model.pillRecent, this.model.ocYears), 0, 1);
		result.add(new Separator(Orientation.HORIZONTAL), 0, this.rowIndex++, 2, 1);

		// menopause
		addFieldRow(result, List.of(this.model.menopause, this.model.ageMenopause), 0, 1);
		result.add(new Separator(Orientation.HORIZONTAL), 0, this.rowIndex++, 2, 1);

		// HRT
		addFieldRow(result,
				List.of(this.model.hrtEver, this.model.hrtRecent, this.model.hrtYears, this.model.therapyType,
						this.model.hrtPreparation),
				0, 1);
		result.add(new Separator(Orientation.HORIZONTAL), 0, this.rowIndex++, 2, 1);

		// breast density
		addFieldRow(result, List.of(this.model.breastDensity), 0, 1);
		result.add(new Separator(Orientation.HORIZONTAL), 0, this.rowIndex++, 2, 1);

		// All yes/no fields share one grid row that spans both left columns; each is an HBox of
		// label, spacer and control.
		final VBox vbox = new VBox(10);
		result.add(vbox, 0, this.rowIndex++, 2, 1);
		// yes/no fields
		List
				.of(this.model.endometriosis, this.model.tubalLigation, this.model.salpingectomy,
						this.model.oophorectomy, this.model.mastectomy, this.model.hysterectomy)
				.forEach(field -> vbox.getChildren()
						.add(new HBox(new Text(field.getLabel()), DialogSupport.createSpacer(), field.getControl())));

		// right column
		this.rowIndex = 0;
		// rowIndex was reset to 0 just above, so the right column fills columns 3 and 4 from the
		// top row.
		addFieldRow(result, List.of(this.model.smokingEver, this.model.smokingCurrent), 3, 4);
		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);

		addFieldRow(result, List.of(this.model.sportsPerWeek, this.model.sportsYouth), 3, 4);
		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);

		addFieldRow(result, List.of(this.model.europeanAncestry), 3, 4);
		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);

		addFieldRow(result, List.of(this.model.studyParticipation), 3, 4);
		// StudyPane spans three rows; the two extra increments skip the rows it covers, e.g. at
		// row 7 it occupies rows 7–9 and the cursor ends at 10.
		result.add(new StudyPane(this.model), 3, this.rowIndex++, 2, 3);
		this.rowIndex++;
		this.rowIndex++;

		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);
		addFieldRow(result, List.of(this.model.prsBcAlpha, this.model.prsBcZscore, this.model.prsOcAlpha,
				this.model.prsOcZscore), 3, 4);
		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);

		// AlcoholGrid spans four rows, so three extra increments follow.
		result.add(new AlcoholGrid(this.model, this.calculator), 3, this.rowIndex++, 2, 4);
		this.rowIndex++;
		this.rowIndex++;
		this.rowIndex++;
		result.add(new Separator(Orientation.HORIZONTAL), 3, this.rowIndex++, 2, 1);

		this.rowIndex = 0;
		// getRowCount is read after all adds, so the vertical separator in the spacer column
		// covers the taller of the two columns.
		result.add(new Separator(Orientation.VERTICAL), 2, 0, 1, result.getRowCount());
		return result;
	}

	/**
	 * Returns 0 both for an empty value and for any RuntimeException thrown by getValue, e.g. on
	 * unparsable text.
	 */
	private static double readNumber(final FormField<RiskProfile> field) {
		try {
			final Double result = field.getValue();
			return result == null ? 0 : result.doubleValue();
		} catch (final RuntimeException rte) {
			return 0;
		}
	}

	/**
	 * Places each field's label in column anIndexLabel and its control in column anIndexEntry, one
	 * row per field, advancing the shared rowIndex; an empty list adds nothing.
	 */
	private void addFieldRow(final GridPane aGridpane, final List<BaseFormField<RiskProfile, ?>> aList,
			final int anIndexLabel, final int anIndexEntry) {
		aList.forEach(field -> {
			aGridpane.add(new Text(field.getLabel()), anIndexLabel, this.rowIndex);
			aGridpane.add(field.getControl(), anIndexEntry, this.rowIndex++);
		});
	}
}
