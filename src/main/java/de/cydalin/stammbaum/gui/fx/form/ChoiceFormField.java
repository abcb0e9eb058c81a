package de.cydalin.stammbaum.gui.fx.form;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.ComboBox;

/**
 * Drop-down for one of a fixed set of values (usually the constants of an enum). The values and
 * their display texts come from a {@link FormConverters.Options}. Only offered values can be
 * chosen, so every entry is valid; an empty selection is saved as null.
 */
public class ChoiceFormField<T, V> extends BaseFormField<T, V> {

	private final ComboBox<V> comboBox = new ComboBox<>();

	public ChoiceFormField(String label, Function<T, V> getter, BiConsumer<T, V> setter, FormConverters.Options<V> options) {
		super(label, getter, setter);
		// The offered values are fixed when the field is built.
		comboBox.getItems().setAll(options.getValues());
		// The same Options object also turns values into display text.
		comboBox.setConverter(options);
		comboBox.setMaxWidth(Double.MAX_VALUE);
	}

	@Override
	public ComboBox<V> getControl() {
		return comboBox;
	}

	@Override
	protected void show(V value) {
		comboBox.setValue(value);
	}

	@Override
	protected V read() {
		// Null when nothing is selected; this never throws, so validate always passes and save
		// stores null.
		return comboBox.getValue();
	}
}
