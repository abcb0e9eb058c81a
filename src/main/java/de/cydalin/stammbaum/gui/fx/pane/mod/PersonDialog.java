/*
 * Edits the person currently selected in the document through a dialog with a form tab and an HPO
 * tab. build lays out the shared PersonFormFields in a grid of two column groups whose rows depend
 * on the person's life status. It then loads the form through the FormBinder and the person's HPO
 * terms into the HpoSelector. Saving writes the HPO selection and the form values into the person,
 * closes the dialog, refreshes the tree view and records an undo state. The person is fetched from
 * DocumentController again at each step, so each step works on whichever person is selected at
 * that moment.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.BloodAffinity;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.PedigreeFactory;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.hpo.HpoSummary;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.interactions.GradientShortcuts;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class PersonDialog extends BaseDialog {

	@Override
	protected String getHelpTopic() { return "grundlegende-bedienung-von-smart-pedigree"; }

	private final PersonFormFields fields = new PersonFormFields();
	private final FormBinder binder;
	private final HpoSelector hpoSelector = new HpoSelector();

	public PersonDialog(Stage parent) {
		super(parent, I18n.translate("format.person.props_of", DocumentController.getInstance().getSelectedPerson().toString()));
		// The binder gets a callback that ignores its argument and runs buildContent, so whatever
		// triggers it saves exactly as the Save button does.
		this.binder = new FormBinder(getStage(), fields, list -> buildContent());
	}

	public void show() {
		build(false);
	}

	/**
	 * With refreshOnly the HPO selector is refreshed and focus is left alone; otherwise the name
	 * field is focused once the pending layout has run.
	 */
	public void build(boolean refreshOnly) {
		GridPane gridLayout = new GridPane();
		gridLayout.setHgap(10);
		gridLayout.setVgap(10);
		gridLayout.setPadding(new Insets(25));

		ColumnConstraints col1 = new ColumnConstraints(150); // Labels
		ColumnConstraints col2 = new ColumnConstraints(350);  // Hauptfelder
		ColumnConstraints col3 = new ColumnConstraints(0); // Trennspalte
		// The right group uses column 3 for labels and column 4 for its controls.
		ColumnConstraints col4 = new ColumnConstraints(185);
		ColumnConstraints col5 = new ColumnConstraints(150);

		col1.setHalignment(HPos.LEFT);
		col2.setHalignment(HPos.RIGHT);
		col4.setHalignment(HPos.LEFT);
		col5.setHalignment(HPos.RIGHT);

		gridLayout.getColumnConstraints().addAll(col1, col2, col3, col4, col5);

		// For a pregnancy the name row is labelled as the gestational week, and the button below
		// writes the computed week into the name field.
		gridLayout.add(new Text(DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.PREGNANCY) ? I18n.translate("label.repro.gestational_week") :
                I18n.translate("label.person.name")), 0, getNextRow());
		gridLayout.add(this.fields.nameField, 1, allocateRow());

		if (DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.PREGNANCY)){
			gridLayout.add(this.fields.gestationWeeksButton, 1, allocateRow());
			// Parses the birthday field with Person.DATE_FORMAT; an empty or unparsable date, or a
			// blank result, leaves the name field unchanged.
			this.fields.gestationWeeksButton.setOnAction(actionEvent -> {
				try {
					String weeks =  DateFormats.gestationalWeekFrom(LocalDate.parse(this.fields.birthdayField.getText(), Person.DATE_FORMAT));
					if (! weeks.isBlank())
						this.fields.nameField.setText(weeks);
				} catch (Exception e) {
				}
			});
		}

		gridLayout.add(new Text(DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.PREGNANCY) ?  LifeStatus.PREGNANCY.getLabel() : I18n.translate("label.person.birth_info")), 0, getNextRow());
		gridLayout.add(this.fields.birthdayField, 1, allocateRow());

		gridLayout.add(new Text(I18n.translate("label.person.gender")), 0, getNextRow());
		gridLayout.add(new HBox(10, this.fields.maleCheck, this.fields.femaleCheck, this.fields.diverseCheck), 1, allocateRow());

		gridLayout.add(new Text(I18n.translate("label.med.diseases")), 0, getNextRow());

		this.fields.progenyScroll.setFitToWidth(true);
		this.fields.progenyScroll.setPrefViewportHeight(75);
		this.fields.progenyScroll.setPadding(new Insets(5));

		// The scroll pane spans three rows, so the two extra allocateRow calls keep the next
		// control below it.
		gridLayout.add(this.fields.progenyScroll, 1, allocateRow(),1, 3);
		allocateRow();
		allocateRow();
		gridLayout.add(this.fields.addDiseaseButton, 1, allocateRow());

		gridLayout.add(new Text(I18n.translate("label.view.info_visualized")), 0, getNextRow());
		gridLayout.add(this.fields.infoArea, 1, allocateRow(), 1, 3);
		allocateRow();
		allocateRow();


		// Death, age-at-death and adoption rows appear only when the person is not a pregnancy.
		if (!DocumentController.getInstance().getSelectedPerson().getLifeStatus().equals(LifeStatus.PREGNANCY)) {
			gridLayout.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);
			gridLayout.add(new Text(I18n.translate("label.person.death_info")), 0, getNextRow());

			HBox ageBox = new HBox(5, this.fields.deathAgeField, this.fields.ageTypeChoice);
			ageBox.setAlignment(Pos.CENTER_RIGHT);

			gridLayout.add(ageBox, 1, allocateRow());
			gridLayout.add(this.fields.deceasedCheck, 1, allocateRow());


			gridLayout.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);
			gridLayout.add(this.fields.adoptedCheck, 1, allocateRow());
		}

		gridLayout.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);

		gridLayout.add(this.fields.indexCheck, 1, allocateRow());
		gridLayout.add(this.fields.consultantCheck, 1, allocateRow());

		Person person = DocumentController.getInstance().getSelectedPerson();
		// Calling equals on the constants means a null affinity simply skips this row, and any
		// other value shows nothing either.
		if (BloodAffinity.PATERNAL.equals(person.getBloodAffinity()) | BloodAffinity.MATERNAL.equals(person.getBloodAffinity())) {

			gridLayout.add(new Label(I18n.translate("label.pedigree.affinity")+":"), 0, getNextRow());
			gridLayout.add(new Label(BloodAffinity.PATERNAL.equals(person.getBloodAffinity()) ? I18n.translate("label.family.paternal") : I18n.translate("label.family.maternal")), 1, getNextRow());
		}

		// After this call the controls go to columns 3 and 4, the right-hand group.
		endColumnGroup();

		gridLayout.add(this.fields.autoPatternCheck, 3, allocateRow() ,2 , 1);
		GridPane.setHalignment(this.fields.autoPatternCheck, HPos.LEFT);

		gridLayout.add(new Text(I18n.translate("label.view.current_selection")), 3, getNextRow());
		gridLayout.add(this.fields.selectionImage, 4, allocateRow());

		gridLayout.add(this.fields.selector, 3, allocateRow(), 1, 2); allocateRow();

		gridLayout.add(new Text(I18n.translate("action.select_manual")), 3, getNextRow());
		gridLayout.add(this.fields.shapeChoice, 4, allocateRow());

		gridLayout.add(new Separator(Orientation.HORIZONTAL), 3, allocateRow(), 2, 1);
		gridLayout.add(this.fields.carrierCheck, 4, allocateRow());
		gridLayout.add(new Text(I18n.translate("label.med.mutation")), 3, getNextRow());
		gridLayout.add(this.fields.geneArea, 4, allocateRow());

		// Family Planning
		if (person.getLifeStatus().equals(LifeStatus.BORN)) {
			gridLayout.add(new Separator(Orientation.HORIZONTAL), 3, allocateRow(), 2, 1);
			gridLayout.add(new Text(this.fields.progenyForm.getLabel()), 3, getNextRow());
			gridLayout.add(this.fields.progenyForm.getControl(), 4, allocateRow());
			gridLayout.add(new Text(I18n.translate("label.person.custom_progeny")), 3, getNextRow());
			gridLayout.add(this.fields.customProgenyField, 4, allocateRow());
			gridLayout.add(this.fields.selectPartnershipsButton, 3, allocateRow() ,2 , 1);
			GridPane.setHalignment(this.fields.selectPartnershipsButton, HPos.RIGHT);
		}

		endColumnGroup();

		// The vertical separator fills column 2 from row 0 across getGroupHeight() rows.
		gridLayout.add(new Separator(Orientation.VERTICAL), 2, 0, 2, getGroupHeight()); // Trennung der beiden Spaltengruppen

		Button reset = new Button(I18n.translate("action.local_reset"));
		ControlBinder.bind(reset, "reset", getClass());

		Button cancelButton = new Button(I18n.translate("action.cancel"));
		ControlBinder.bind(cancelButton, "cancel", getClass());

		this.fields.saveButton.setPrefWidth(100);
		reset.setPrefWidth(150);
		cancelButton.setPrefWidth(100);

		// Save runs the same path as the binder callback: write to the person, close, refresh,
		// save state.
		this.fields.saveButton.setOnAction(e -> buildContent());

		// verhindert, dass nach einem Alt-Kürzel das Zeichen trotzdem geschrieben wird
		final boolean[] inHandled = {false};
		// Alt plus a key known to GradientShortcuts sets the male variant of that gradient in
		// shapeChoice and consumes the press; Alt together with the shortcut modifier is ignored.
		gridLayout.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			inHandled[0] = false;
			if (!e.isAltDown() || e.isShortcutDown())
				return;

			GradientShortcuts.forKey(e.getCode()).ifPresent(gp -> {
				this.fields.shapeChoice.setValue(gp.forGender(Gender.MALE));
				inHandled[0] = true;
				e.consume();
			});
		});

		// The character typed after a handled Alt key is consumed once, so it does not appear in
		// the focused text field.
		gridLayout.addEventFilter(KeyEvent.KEY_TYPED, e -> {
			if (inHandled[0]) {
				e.consume();
				inHandled[0] = false;
			}
		});

		// Clearing on release keeps a later, unrelated typed event from being swallowed.
		gridLayout.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
			inHandled[0] = false;
		});

		// Reset drops unsaved edits by clearing the picker and reloading both the form and the HPO
		// terms from the person.
		reset.setOnAction(e -> {
            this.fields.selector.clearSelection();
			this.binder.load();
			this.hpoSelector.select(DocumentController.getInstance().getSelectedPerson().getHpo());
		});

		cancelButton.setOnAction(e -> close());
		// Runs on every build, so a refresh also shows the person's stored values again.
		this.binder.load();
		this.hpoSelector.select(DocumentController.getInstance().getSelectedPerson().getHpo());
        if (refreshOnly) {
            this.hpoSelector.refresh();
        } else {
            Platform.runLater(this.fields.nameField::requestFocus);
        }

		// buildPerson is passed as the function that produces the person's summary text.
		addTabbedContent(gridLayout, this.hpoSelector, refreshOnly, this::buildPerson,
				cancelButton,
				this.fields.saveButton,
				new HBox(10, cancelButton, reset, this.fields.saveButton));
	}

	/**
	 * Builds from the form's current values via binder.collect(), adds the rows of an HPO summary
	 * of the current selection, and renders it under the selected person's name.
	 */
	private String buildPerson() {
		var export = PedigreeFactory.createExport(this.binder.collect());
		export.getRows().addAll(HpoSummary.build(this.hpoSelector.getSelectedHpo()).getRows());
		return export.render(DocumentController.getInstance().getSelectedPerson().toString());
	}

	@Override
	public void buildContent() {

		Person person = DocumentController.getInstance().getSelectedPerson();
		person.setHpo(this.hpoSelector.getSelectedHpo());
		this.binder.apply();

		close();

		DocumentController.getInstance().getTreeBuilder().refresh();
		UndoManager.saveState();
	}
}
