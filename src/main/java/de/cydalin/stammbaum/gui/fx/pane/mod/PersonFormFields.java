/*
 * Creates and holds every control of the person form, package-visible so that PersonDialog can
 * place them and the FormBinder it creates with this object can load and collect them. The
 * constructor builds each control with its translated caption and assembles the gradient list for
 * the picker. It also registers a number of the controls with ControlBinder under a short key and
 * this class.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.AgeType;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.gui.fx.controls.GradientPicker;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.FormConverters;

import java.util.List;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class PersonFormFields {

    /**
     * Reads and writes the person's progeny status through getter and setter references,
     * converting with PROGENY_STATUS.
     */
    ChoiceFormField<Person, ProgenyStatus> progenyForm;
    TextField customProgenyField;
    Button selectPartnershipsButton;
    Button saveButton;
    boolean dirty = false;

	final TextField nameField = new TextField();
	/**
	 * Always created, but PersonDialog only places it in the grid for a pregnancy.
	 */
	Button gestationWeeksButton;

	final TextField birthdayField;

	final TextArea geneArea;
	final CheckBox carrierCheck;
	final CheckBox maleCheck;
	final CheckBox femaleCheck;
	final CheckBox diverseCheck;
	VBox progenyBox;
	ScrollPane progenyScroll;
	Button addDiseaseButton;
	final TextArea infoArea;
	TextField deathAgeField;
	ChoiceBox<AgeType> ageTypeChoice;
	final CheckBox deceasedCheck;
	final CheckBox autoPatternCheck;
	final ComboBox<GradientPercent> shapeChoice;
	ImageView selectionImage;
	final CheckBox indexCheck;
	final CheckBox consultantCheck;
	final CheckBox adoptedCheck;
	/**
	 * BOX_0_0 always comes first, followed by the standard patterns from settings; the list is
	 * fixed when this object is built, so settings changed later do not reach it.
	 */
	final List<GradientPercent> gradientPercents;
	final GradientPicker selector;

	public PersonFormFields() {

		progenyForm = new ChoiceFormField<Person, ProgenyStatus>(I18n.translate("label.view.family_planning"), Person::getProgenyStatus,
				Person::setProgenyStatus, FormConverters.PROGENY_STATUS);
		customProgenyField = new TextField();
		selectPartnershipsButton = new Button(I18n.translate("label.family.select_partnerships"));
		saveButton = new Button(I18n.translate("action.save"));
		// The button caption is formatted with the pregnancy label.
		this.gestationWeeksButton = new Button(I18n.translate("format.calc.gw_from_date",  LifeStatus.PREGNANCY.getLabel()));
		birthdayField = new TextField();
		geneArea = new TextArea();
		carrierCheck = new CheckBox(I18n.translate("label.med.carrier_status"));
		maleCheck = new CheckBox(I18n.translate("label.person.male"));
		femaleCheck = new CheckBox(I18n.translate("label.person.female"));
		diverseCheck = new CheckBox(I18n.translate("label.person.diverse"));
		progenyBox = new VBox(5);
		// Disease rows go into progenyBox, which the scroll pane wraps so that many rows scroll
		// within a fixed height.
		progenyScroll = new ScrollPane(progenyBox);
		addDiseaseButton = new Button(I18n.translate("label.med.additional_disease"));
		infoArea = new TextArea();
		deathAgeField = new TextField();
		ageTypeChoice = new ChoiceBox<AgeType>();
		deceasedCheck = new CheckBox(I18n.translate("label.person.is_deceased"));
		autoPatternCheck = new CheckBox(I18n.translate("settings.med.auto_pattern_recognition"));
		shapeChoice = new ComboBox<>();
		selectionImage = new ImageView();
		indexCheck = new CheckBox(I18n.translate("label.person.is_index"));
		consultantCheck = new CheckBox(I18n.translate("label.person.consultant"));
		adoptedCheck = new CheckBox(I18n.translate("label.person.is_adopted"));
		gradientPercents = Stream.concat(
						Stream.of(GradientPercent.BOX_0_0),
						AppContext.getInstance().getSettings().getStandardSelectionMuster().stream()
				)
				.toList();

		// The picker gets the same gradient list and the save button.
		selector = new GradientPicker(gradientPercents, saveButton);

		// Several keys differ from the field names, e.g. diverseCheck is registered as "unknown"
		// and deceasedCheck as "death".
		ControlBinder.bind(shapeChoice, "shapeChoice", getClass());
		ControlBinder.bind(saveButton, "save", getClass());
		ControlBinder.bind(nameField, "name", getClass());
		ControlBinder.bind(geneArea, "gene", getClass());
		ControlBinder.bind(birthdayField, "birthday", getClass());
		ControlBinder.bind(maleCheck, "male", getClass());
		ControlBinder.bind(femaleCheck, "female", getClass());
		ControlBinder.bind(diverseCheck, "unknown", getClass());
		ControlBinder.bind(addDiseaseButton, "add", getClass());
		ControlBinder.bind(infoArea, "info", getClass());
		ControlBinder.bind(deceasedCheck, "death", getClass());
		ControlBinder.bind(adoptedCheck, "adopted", getClass());
		ControlBinder.bind(selector, "selector", getClass());

	}
}
