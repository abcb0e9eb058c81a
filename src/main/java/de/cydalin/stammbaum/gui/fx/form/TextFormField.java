package de.cydalin.stammbaum.gui.fx.form;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.TextField;

/**
 * Free-text field; every entry is valid, a blank one is saved as the empty string.
 */
public class TextFormField<T> extends BaseFormField<T, String> {

	private final TextField textField = new TextField();

	public TextFormField(String label, Function<T, String> getter, BiConsumer<T, String> setter) {
		super(label, getter, setter);
	}

	@Override
	public TextField getControl() {
		return textField;
	}

	@Override
	protected void show(String value) {
		// Null shows as an empty field.
		textField.setText(value == null ? "" : value);
	}

	@Override
	protected String read() {
		// Surrounding spaces are stripped, so a blank entry saves as "". This never throws, so the
		// field is always valid.
		return textField.getText() == null ? "" : textField.getText().strip();
	}
}
