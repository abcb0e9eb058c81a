package de.cydalin.stammbaum.gui.fx.form;

import de.cydalin.stammbaum.controller.I18n;

import java.math.BigDecimal;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.TextField;

/**
 * Text field for a decimal number. A comma is accepted as decimal separator. A blank entry stands
 * for 0, the value of "not entered".
 */
public class FormField<T> extends BaseFormField<T, Double> {

	private final TextField textField = new TextField();
	private final boolean positive;

	/**
	 * @param positive true for amounts (height, weight, years, grams): a negative entry is refused
	 *                 and 0 (not entered) shows as an empty field; false for values such as
	 *                 z-scores, where 0 and negative numbers are real values
	 */
	public FormField(String label, Function<T, Double> getter, BiConsumer<T, Double> setter, boolean positive) {
		super(label, getter, setter);
		this.positive = positive;
		// Validates on every keystroke.
		textField.textProperty().addListener((obs, oldText, newText) -> validate());
	}

	@Override
	public TextField getControl() {
		return textField;
	}

	@Override
	protected void show(Double value) {
		// NaN shows as empty. In a positive field 0 does too, since 0 means not entered.
		if (value == null || value.isNaN() || (positive && value == 0)) {
			textField.setText("");
		} else {
			textField.setText(format(value));
		}
	}

	@Override
	protected Double read() {
		String text = textField.getText() == null ? "" : textField.getText().strip();
		if (text.isEmpty()) {
			// Blank reads as 0, the value a positive field shows as blank, so loading and saving
			// give the same value back.
			return 0.0;
		}
		double value;
		try {
			// Only the comma is replaced: "1,5" reads as 1.5, while "1.234,5" becomes "1.234.5"
			// and is refused.
			value = Double.parseDouble(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(I18n.translate("msg.form.not_a_number", text));
		}
		// parseDouble accepts "NaN" and "Infinity", which are refused here.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException(I18n.translate("msg.form.not_a_number", text));
		}
		// Zero passes in a positive field.
		if (positive && value < 0) {
			throw new IllegalArgumentException(I18n.translate("msg.form.negative"));
		}
		return value;
	}

	/** 172.0 is shown as "172", 12.50 as "12.5". */
	private static String format(double value) {
		// valueOf uses the shortest decimal text of the double, so 0.1 stays "0.1". toPlainString
		// avoids exponent notation: 100.0 strips to 1E+2 but prints as "100".
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
