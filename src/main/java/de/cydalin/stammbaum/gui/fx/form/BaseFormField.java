package de.cydalin.stammbaum.gui.fx.form;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

/**
 * Binds one input control to one value of a model object of type T. The getter reads the value
 * for {@link #load}, the setter writes it back in {@link #save}. An entry the field cannot accept
 * is refused: the control is outlined in red and its tooltip gives the reason, and save leaves the
 * model value as it was.
 *
 * @param <T> the model type (a risk profile, a person, the settings ...)
 * @param <V> the type of the value the control edits
 */
public abstract class BaseFormField<T, V> {

	private final String label;
	private final Function<T, V> getter;
	private final BiConsumer<T, V> setter;
	/**
	 * One tooltip per field, reused for every message.
	 */
	private final Tooltip errorTooltip = new Tooltip();
	/**
	 * The message now shown, or null while the entry is valid; it lets validate touch the control
	 * only when the message changes.
	 */
	private String error;

	protected BaseFormField(String label, Function<T, V> getter, BiConsumer<T, V> setter) {
		this.label = Objects.requireNonNull(label);
		this.getter = Objects.requireNonNull(getter);
		this.setter = Objects.requireNonNull(setter);
		this.errorTooltip.setWrapText(true);
		this.errorTooltip.setMaxWidth(400);
	}

	/** The translated caption shown beside the control. */
	public String getLabel() {
		return label;
	}

	/**
	 * The identifier under which the control is registered with the ControlBinder. It is the
	 * caption, so two fields of one form with the same caption share it.
	 */
	public String getKey() {
		return label;
	}

	/** The input control; subclasses narrow the type. */
	public abstract Control getControl();

	/** Shows the model's value in the control. A null model shows the empty entry. */
	public void load(T model) {
		// Validating after showing sets or clears the error mark for the loaded value.
		show(model == null ? null : getter.apply(model));
		validate();
	}

	/**
	 * Writes the entered value into the model. An invalid entry is not written; the field then
	 * shows its message and this returns false.
	 */
	public boolean save(T model) {
		// On success read runs a second time, to get the value that is stored.
		if (!validate()) {
			return false;
		}
		setter.accept(model, read());
		return true;
	}

	/**
	 * The value currently entered.
	 *
	 * @throws IllegalArgumentException with the validation message when the entry is invalid
	 */
	public V getValue() {
		return read();
	}

	/** Shows the given value, null meaning "no value". */
	protected abstract void show(V value);

	/**
	 * Reads the entered value.
	 *
	 * @throws IllegalArgumentException with a message for the user when the entry is invalid
	 */
	protected abstract V read();

	/**
	 * Checks the current entry and shows or clears the validation message on the control.
	 * Subclasses call this whenever the entry changes.
	 */
	protected boolean validate() {
		String message = null;
		try {
			// Only IllegalArgumentException marks an invalid entry; any other exception propagates
			// to the caller.
			read();
		} catch (IllegalArgumentException e) {
			message = e.getMessage();
		}
		// Skipping an unchanged message avoids replacing the effect and tooltip on every
		// keystroke.
		if (!Objects.equals(message, error)) {
			error = message;
			Control control = getControl();
			if (message == null) {
				control.setEffect(null);
				// Only the error tooltip is removed, not one set by other code.
				if (control.getTooltip() == errorTooltip) {
					control.setTooltip(null);
				}
			} else {
				errorTooltip.setText(message);
				control.setTooltip(errorTooltip);
				control.setEffect(new DropShadow(4, Color.RED));
			}
		}
		return message == null;
	}
}
