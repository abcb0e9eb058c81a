package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.BirthMode;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.FindingStatus;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.child.PerinatalData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.BaseFormField;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;
import de.cydalin.stammbaum.gui.fx.form.FormField;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * The controls of the perinatal tab, bound to the selected person's child history: birth mode,
 * gestational age, birth measurements with their percentile bars, APGAR scores, umbilical cord pH,
 * birth complications and newborn screening.
 */
public class BirthForm {

	/** Stands for "not entered" in the number drop-downs; stored as null. */
	private static final int NONE = -1;

	final ComboBox<BirthMode> birthModeBox = new ComboBox<>();

	/** Weeks 0 to 44; the position in the list is the number of weeks. */
	final ComboFormField<PerinatalData> gestationalAgeField = new ComboFormField<>(I18n.translate("label.repro.gestational_week"),
			PerinatalData::getGestationalWeeks, (data, weeks) -> data.setGestationalWeeks(orNull(weeks)), range(0, 44), NONE);
	/** Days 0 to 6 beyond the full weeks; the position in the list is the number of days. */
	final ComboFormField<PerinatalData> daysField = new ComboFormField<>(I18n.translate("label.repro.gestational_day"),
			PerinatalData::getGestationalDays, (data, days) -> data.setGestationalDays(orNull(days)), range(0, 6), NONE);

	final FormField<PerinatalData> lengthField = new FormField<>(I18n.translate("label.bio.height") + " (cm)",
			PerinatalData::getHeight, PerinatalData::setHeight, true);
	final FormField<PerinatalData> weightField = new FormField<>(I18n.translate("label.bio.weight") + " (g)",
			PerinatalData::getWeight, PerinatalData::setWeight, true);
	final FormField<PerinatalData> headCircField = new FormField<>(I18n.translate("label.bio.head_circ") + " (cm)",
			PerinatalData::getHeadCircumference, PerinatalData::setHeadCircumference, true);

	final ComboFormField<PerinatalData> apgar1Field = new ComboFormField<>(I18n.translate("label.bio.apgar1"),
			PerinatalData::getApgar1Min, (data, score) -> data.setApgar1Min(orNull(score)), range(0, 10), NONE);
	final ComboFormField<PerinatalData> apgar5Field = new ComboFormField<>(I18n.translate("label.bio.apgar5"),
			PerinatalData::getApgar5Min, (data, score) -> data.setApgar5Min(orNull(score)), range(0, 10), NONE);
	final ComboFormField<PerinatalData> apgar10Field = new ComboFormField<>(I18n.translate("label.bio.apgar10"),
			PerinatalData::getApgar10Min, (data, score) -> data.setApgar10Min(orNull(score)), range(0, 10), NONE);
	/** 0 means "not entered" and is stored as null. */
	final FormField<PerinatalData> phField = new FormField<>(I18n.translate("label.bio.ph_value"),
			PerinatalData::getUmbilicalCordPh, (data, ph) -> data.setUmbilicalCordPh(ph == 0 ? null : ph), true);

	final ComboBox<YesNo> yesNoBox = new ComboBox<>();
	final TextField remarksField = new TextField();
	final ComboBox<FindingStatus> findingStatusBox = new ComboBox<>();
	final TextField commentField = new TextField();

	/**
	 * The EnumMap copy iterates in enum order, while the order of Map.of is unspecified.
	 */
	final Map<MeasurementType, PercentileBar> percentileBars = new EnumMap<>(Map.of(
			MeasurementType.HEIGHT, new PercentileBar(),
			MeasurementType.WEIGHT, new PercentileBar(),
			MeasurementType.HEAD_CIRCUMFERENCE, new PercentileBar()));

	/**
	 * The order in which the fields are loaded and saved. A new list is made on each call.
	 */
	private List<BaseFormField<PerinatalData, ?>> dataFields() {
		return List.of(gestationalAgeField, daysField, lengthField, weightField, headCircField, apgar1Field, apgar5Field,
				apgar10Field, phField);
	}

	/** Fills the controls from the selected person. */
	public void load() {
		// A selected person with a child history is required; a null here throws
		// NullPointerException.
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		PerinatalData birth = history.getBirth();
		dataFields().forEach(field -> field.load(birth));
		birthModeBox.setValue(history.getModeOfBirth());
		yesNoBox.setValue(history.getBirthComplications());
		// Absent info is shown as empty text.
		remarksField.setText(history.getBirthComplicationsInfo().orElse(""));
		findingStatusBox.setValue(history.getNewbornScreening());
		commentField.setText(history.getNewbornScreeningInfo().orElse(""));
	}

	/**
	 * Writes the controls into the selected person. A field with an invalid entry keeps its stored
	 * value (the field shows why).
	 */
	public void save() {
		ChildMedicalHistory history = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		PerinatalData birth = history.getBirth();
		dataFields().forEach(field -> field.save(birth));
		history.setModeOfBirth(birthModeBox.getValue());
		history.setBirthComplications(yesNoBox.getValue());
		// Text fields are stored as typed, empty ones included.
		history.setBirthComplicationsInfo(remarksField.getText());
		history.setNewbornScreening(findingStatusBox.getValue());
		history.setNewbornScreeningInfo(commentField.getText());
	}

	private static List<Integer> range(int from, int to) {
		// Both ends are included, e.g. range(0, 10) gives the 11 values 0 to 10.
		return IntStream.rangeClosed(from, to).boxed().toList();
	}

	private static Integer orNull(Integer value) {
		// The null check comes first because comparing with NONE unboxes the value. Both null and
		// NONE are stored as null.
		return value == null || value == NONE ? null : value;
	}
}
