package de.cydalin.stammbaum.controller.tracking;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

/**
 * Assigns stable, human-readable identifiers to JavaFX controls.
 * <p>
 * IDs use the format {@code ClassName#label}.
 * </p>
 */
public class ControlBinder {

    /**
     * Assigns the generated ID to the control.
     *
     * @param control JavaFX Control
     * @param label   stable control identifier (e.g. {@code "addPerson"})
     * @param clazz   containing class; the fully qualified name is used as a namespace prefix
     */
    public static <T> void bind(T control, String label, Class<?> clazz) {
        // Node, MenuItem and Tab each have their own setId, so each is handled separately. Any
        // other type is left without an id, with no error.
        if (control instanceof Node node) {
            node.setId(build(label, clazz));
        } else if (control instanceof MenuItem menuItem) {
            menuItem.setId(build(label, clazz));
        } else if (control instanceof Tab tab) {
            tab.setId(build(label, clazz));
        }
    }

    /**
     * Builds the ID in the form {@code "ClassName#label"} (uses the fully qualified
     * class name to avoid collisions between classes with the same simple name in
     * different packages).
     */
    private static String build(String label, Class<?> clazz) {
        // Label "undo" in UndoManager gives "de.cydalin.stammbaum.controller.UndoManager#undo".
        return clazz.getName() + "#" + label;
    }
}
