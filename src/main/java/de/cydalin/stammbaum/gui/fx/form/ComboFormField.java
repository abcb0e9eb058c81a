package de.cydalin.stammbaum.gui.fx.form;

import de.cydalin.stammbaum.controller.I18n;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

/**
 * Editable drop-down for a whole number (an age, a count, a number of days). The offered values
 * can be picked or a number typed; a typed number must lie between the smallest and the largest
 * offered value. The empty value (e.g. -1 for "not known" or 0 for "none") shows as an empty
 * entry, and a blank entry stands for it.
 */
public class ComboFormField<T> extends BaseFormField<T, Integer> {

	private final ComboBox<Integer> comboBox = new ComboBox<>();
	private final int emptyValue;
	private final int min;
	private final int max;

	public ComboFormField(String label, Function<T, Integer> getter, BiConsumer<T, Integer> setter, List<Integer> choices,
			int emptyValue) {
		super(label, getter, setter);
		this.emptyValue = emptyValue;
		// The empty value is left out of the range. Example: choices -1, 18 to 99 give min 18 and
		// max 99. With no other choice, min and max equal the empty value, so only that is
		// accepted.
		this.min = choices.stream().filter(v -> v != emptyValue).mapToInt(Integer::intValue).min().orElse(emptyValue);
		this.max = choices.stream().filter(v -> v != emptyValue).mapToInt(Integer::intValue).max().orElse(emptyValue);
		comboBox.getItems().setAll(choices);
		comboBox.setEditable(true);
		comboBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(Integer value) {
				// Both null and the empty value show as blank text.
				return value == null || value == ComboFormField.this.emptyValue ? "" : String.valueOf(value);
			}

			@Override
			public Integer fromString(String text) {
				// The editor accepts digits only, so the text is blank or a number.
				return text == null || text.isBlank() ? ComboFormField.this.emptyValue : Integer.valueOf(text.strip());
			}
		});
		// At most four digits, so there is no sign and no overflow; typed numbers lie in 0 to
		// 9999. A negative empty value such as -1 therefore comes only from a blank entry or from
		// code.
		comboBox.getEditor().setTextFormatter(new TextFormatter<>(change ->
				change.getControlNewText().matches("\\d{0,4}") ? change : null));
		// Validates on every keystroke, before the typed text is committed as the value.
		comboBox.getEditor().textProperty().addListener((obs, oldText, newText) -> validate());
		// Keeps the editor in step with a value chosen from the list or set by code.
		comboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
			String text = comboBox.getConverter().toString(newValue);
			// Writing only text that differs avoids a needless text change and the validation it
			// triggers.
			if (!text.equals(comboBox.getEditor().getText())) {
				comboBox.getEditor().setText(text);
			}
			validate();
		});
	}

	@Override
	public ComboBox<Integer> getControl() {
		return comboBox;
	}

	/** Position of the chosen value in the offered list, -1 if none or a typed value. */
	public int getSelectedIndex() {
		return comboBox.getSelectionModel().getSelectedIndex();
	}

	@Override
	protected void show(Integer value) {
		// Null becomes the empty value.
		comboBox.setValue(value == null ? emptyValue : value);
		// The editor text is also set here, because the value listener does not fire when the
		// value is unchanged while the editor still holds typed text.
		comboBox.getEditor().setText(comboBox.getConverter().toString(value == null ? emptyValue : value));
	}

	/** Reads the editor's text, so a typed number counts before it is committed. */
	@Override
	protected Integer read() {
		String text = comboBox.getEditor().getText();
		if (text == null || text.isBlank()) {
			return emptyValue;
		}
		int value;
		try {
			value = Integer.parseInt(text.strip());
		} catch (NumberFormatException e) {
			// The message includes the text as entered.
			throw new IllegalArgumentException(I18n.translate("msg.form.not_a_number", text));
		}
		// The empty value passes even outside the range. Example: with range 18 to 99, 17 and 100
		// are refused.
		if (value != emptyValue && (value < min || value > max)) {
			throw new IllegalArgumentException(I18n.translate("msg.form.out_of_range", min, max));
		}
		return value;
	}
}
