/*
 * Binds a PersonFormFields form to the person selected in a fresh DocumentController through
 * FormBinder, without opening a window. load fills the controls from the person, collect builds a
 * preview copy, and apply writes the controls into the person. A second binder with new fields
 * then loads the stored values, which shows the round trip including the approximate birthday
 * marker and the second disease row.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.AgeType;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 71: the person dialog's fields are filled from the person and written back to it. */
class FormBinderTest {

	@BeforeAll
	static void useOwnDataDir() throws Exception {
		// Set once before the test so that anything reading the data directory uses a temporary
		// folder.
		System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("form-binder-test").toString());
	}

	@Test
	void writesTheEditedFieldsBackToThePerson() throws Exception {
		FxTestSupport.runFx(FormBinderTest::check);
	}

	private static void check() {
		DocumentController controller = new DocumentController();
		DocumentController.setInstanceSupplier(() -> controller);
		Person person = Person.create();
		person.setName("Anna");
		person.setGender(Gender.MALE);
		person.getMedical().setIllness("Asthma");
		// load reads the person selected here, so the selection has to happen before the binder
		// loads.
		controller.selectPerson(person.getId());

		PersonFormFields fields = new PersonFormFields();
		// The first argument is null and the callback does nothing; this check needs neither.
		FormBinder binder = new FormBinder(null, fields, chosen -> { });
		binder.load();
		assertEquals("Anna", fields.nameField.getText());
		assertTrue(fields.maleCheck.isSelected());
		// The first illness row holds the existing illness text.
		assertEquals("Asthma", illnessRow(fields, 0).getText());

		// The surrounding spaces are trimmed, as both the preview and the applied name show.
		fields.nameField.setText(" Anna Beispiel ");
		// A leading tilde is saved as the approximate-birthday flag, with "1980" as the birthday;
		// on reload the tilde is shown again.
		fields.birthdayField.setText("~1980");
		fields.femaleCheck.setSelected(true);
		// Ticking female clears male, because the two boxes behave as one choice.
		assertFalse(fields.maleCheck.isSelected(), "the gender boxes are one choice");
		illnessRow(fields, 0).setText("Brustkrebs 45");
		// Adds a second illness row at index 1. On apply the rows are joined with a newline,
		// giving "Brustkrebs 45\nEierstockkrebs 50".
		fields.addDiseaseButton.fire();
		illnessRow(fields, 1).setText("Eierstockkrebs 50");
		// The empty middle line is dropped, so the notes become two entries.
		fields.infoArea.setText("Zeile 1\n\nZeile 2");
		// Entering an age of death also marks the person as deceased.
		fields.deathAgeField.setText("70");
		fields.ageTypeChoice.setValue(AgeType.Jahr);
		fields.indexCheck.setSelected(true);
		fields.carrierCheck.setSelected(true);
		fields.geneArea.setText("BRCA1 pathogen");
		fields.shapeChoice.setValue(GradientPercent.BOX_25_90);
		fields.progenyForm.getControl().setValue(ProgenyStatus.CUSTOM);
		fields.customProgenyField.setText("Kinderwunsch");

		// the summary works on a copy: the person is unchanged until apply
		Person preview = binder.collect();
		assertEquals("Anna Beispiel", preview.getName());
		assertEquals("Anna", person.getName());

		binder.apply();
		assertEquals("Anna Beispiel", person.getName());
		assertEquals("1980", person.getBirthday());
		assertTrue(person.isBirthdayApproximate());
		assertEquals(Gender.FEMALE, person.getGender());
		assertEquals("Brustkrebs 45\nEierstockkrebs 50", person.getMedical().getIllness());
		assertEquals(List.of("Zeile 1", "Zeile 2"), person.getNotes());
		assertTrue(person.getDeath().isDeath(), "an age of death marks the person deceased");
		assertEquals(Optional.of(70), person.getDeath().getDeathAge());
		assertTrue(person.isIndex());
		assertTrue(person.getMedical().isCarrierStatus());
		assertEquals("BRCA1 pathogen", person.getMedical().getGenes());
		// The stored gradient is the female variant of BOX_25_90, yet the reopened choice shows
		// BOX_25_90 itself.
		assertEquals(GradientPercent.BOX_25_90.forGender(Gender.FEMALE), person.getGradient());
		assertEquals(ProgenyStatus.CUSTOM, person.getProgenyStatus());
		assertEquals("Kinderwunsch", person.getBinding().getLabel());

		// reopening the dialog shows the saved values
		PersonFormFields reopened = new PersonFormFields();
		new FormBinder(null, reopened, chosen -> { }).load();
		assertEquals("Anna Beispiel", reopened.nameField.getText());
		assertEquals("~1980", reopened.birthdayField.getText());
		assertEquals("Eierstockkrebs 50", illnessRow(reopened, 1).getText());
		assertEquals(GradientPercent.BOX_25_90, reopened.shapeChoice.getValue());
		assertEquals("Kinderwunsch", reopened.customProgenyField.getText());
	}

	/**
	 * Illness rows are the children of progenyBox, in order. The cast fails if a node at that
	 * index is not a TextField.
	 */
	private static TextField illnessRow(PersonFormFields fields, int index) {
		return (TextField) fields.progenyBox.getChildren().get(index);
	}
}
