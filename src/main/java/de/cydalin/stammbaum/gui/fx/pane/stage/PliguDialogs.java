package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.List;

import javafx.scene.control.Alert;

/**
 * Meldet die Warnungen und Fehler eines Pligu-Imports, je Liste ein Dialog mit einer Zeile pro
 * Meldung. Eine leere Liste zeigt nichts an.
 */
public final class PliguDialogs {

    private PliguDialogs() {
    }

    /**
     * @param messages die Meldungen des Imports
     * @param type     {@code WARNING} für Warnungen, {@code ERROR} für Fehler
     */
    public static void show(List<String> messages, Alert.AlertType type) {
        // A null list counts as empty, so no dialog opens.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // Any type other than ERROR gets the warning title and header, not just WARNING.
        boolean errors = type == Alert.AlertType.ERROR;
        DialogSupport.showTextAlertOnMainWindow(
                I18n.translate(errors ? "label.pligu.errors" : "label.pligu.warnings"),
                I18n.translate(errors ? "format.pligu.errors_header" : "format.pligu.warnings_header", messages.size()),
                String.join("\n", messages),
                type);
    }
}
