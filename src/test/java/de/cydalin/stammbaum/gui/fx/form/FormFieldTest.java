/*
 * Tests three form field kinds, each bound to a Holder field through a getter and a setter lambda.
 * Every test loads the holder into the field's control, changes the control's text or value and
 * calls save. A refused entry makes save return false, leaves the holder as it was and puts the
 * message into the control's tooltip; a valid entry is written through the setter.
 */
package de.cydalin.stammbaum.gui.fx.form;

import static de.cydalin.stammbaum.FxTestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The form fields load a model value, refuse an invalid entry with its message and save a valid one. */
class FormFieldTest {

	/** A model with one value of each kind. */
	static final class Holder {
		/**
		 * Start values; each test checks that a load shows them and that a refused save keeps
		 * them.
		 */
		double height = 172;
		int menarche = 13;
		YesNo smoking = YesNo.NO;
	}

	@Test
	void numberFieldLoadsRefusesAndSaves() throws Exception {
		runFx(() -> {
			Holder holder = new Holder();
			FormField<Holder> field = new FormField<>("Height", h -> h.height, (h, v) -> h.height = v, true);
			field.load(holder);
			assertEquals("172", field.getControl().getText());

			field.getControl().setText("abc");
			String notANumber = I18n.translate("msg.form.not_a_number", "abc");
			// getValue throws for the entry, and its message is the one the tooltip shows.
			IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, field::getValue);
			assertEquals(notANumber, refused.getMessage());
			assertEquals(notANumber, field.getControl().getTooltip().getText());
			assertFalse(field.save(holder));
			assertEquals(172, holder.height);

			field.getControl().setText("-5");
			// A negative number is refused with its own message, not the one for text that is no
			// number.
			assertFalse(field.save(holder));
			assertEquals(I18n.translate("msg.form.negative"), field.getControl().getTooltip().getText());
			assertEquals(172, holder.height);

			field.getControl().setText("12,5");
			// A comma is taken as the decimal separator: "12,5" saves as 12.5.
			assertTrue(field.save(holder));
			assertEquals(12.5, holder.height);
			assertNull(field.getControl().getTooltip(), "the message disappears once the entry is valid");

			// blank means "not entered" (0), and 0 shows as an empty field again
			field.getControl().setText("");
			assertTrue(field.save(holder));
			assertEquals(0, holder.height);
			field.load(holder);
			assertEquals("", field.getControl().getText());
		});
	}

	@Test
	void comboFieldRefusesValuesOutsideItsRange() throws Exception {
		runFx(() -> {
			Holder holder = new Holder();
			// Allowed ages 8 to 20; the out-of-range message is given both limits, and 25 lies
			// outside them.
			List<Integer> ages = IntStream.rangeClosed(8, 20).boxed().toList();
			ComboFormField<Holder> field = new ComboFormField<>("Menarche", h -> h.menarche, (h, v) -> h.menarche = v, ages, 0);
			field.load(holder);
			assertEquals("13", field.getControl().getEditor().getText());

			field.getControl().getEditor().setText("25");
			assertFalse(field.save(holder));
			assertEquals(I18n.translate("msg.form.out_of_range", 8, 20), field.getControl().getTooltip().getText());
			assertEquals(13, holder.menarche);

			// Replacing the two digits with "x" leaves the editor text unchanged, because the
			// editor rejects the change.
			field.getControl().getEditor().replaceText(0, 2, "x");
			assertEquals("25", field.getControl().getEditor().getText(), "only digits can be typed");

			// A value chosen through the combo box itself is in range and saves.
			field.getControl().setValue(15);
			assertTrue(field.save(holder));
			assertEquals(15, holder.menarche);

			field.getControl().getEditor().setText("");
			assertTrue(field.save(holder));
			assertEquals(0, holder.menarche, "a blank entry saves the empty value");
		});
	}

	@Test
	void choiceFieldLoadsAndSavesTheChosenConstant() throws Exception {
		runFx(() -> {
			Holder holder = new Holder();
			ChoiceFormField<Holder, YesNo> field = new ChoiceFormField<>("Smoking", h -> h.smoking, (h, v) -> h.smoking = v,
					FormConverters.yesNo);
			field.load(holder);
			assertEquals(YesNo.NO, field.getControl().getValue());
			// The choice box offers every YesNo constant, in declaration order.
			assertEquals(List.of(YesNo.values()), field.getControl().getItems());

			field.getControl().setValue(YesNo.YES);
			assertTrue(field.save(holder));
			assertEquals(YesNo.YES, holder.smoking);
		});
	}
}
