/*
 * Asks the user, in a confirmation owned by the given window, whether duplicate genes should be
 * removed. It returns true only for an explicit remove choice; the class is a static utility with
 * no instances.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.Gene;

import java.util.Collection;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public final class GeneDuplicateDialog {

    private GeneDuplicateDialog() {
    }

    /**
     * Joins the gene labels with ", ", so labels A and B give "A, B" and an empty collection gives
     * an empty list. showAndWait blocks until the dialog closes. Choosing keep, pressing Escape or
     * closing the window leaves the filtered Optional empty, which returns false.
     */
    public static boolean confirmDuplicateRemoval(Window parent, Collection<Gene.GeneId> geneIds) {
        String geneList = geneIds.stream()
                .map(Gene.GeneId::getLabel)
                .collect(Collectors.joining(", "));

        ButtonType removeButton = new ButtonType(I18n.translate("action.gene_duplicate.remove"), ButtonBar.ButtonData.OK_DONE);
        ButtonType keepButton = new ButtonType(I18n.translate("action.gene_duplicate.keep"), ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, I18n.translate("format.gene_duplicate.text", geneList), removeButton, keepButton);
        alert.setTitle(I18n.translate("label.gene_duplicate.title"));
        alert.setHeaderText(I18n.translate("label.gene_duplicate.title"));
        // The owner is set before showing so the dialog is tied to the parent window.
        alert.initOwner(parent);
        // Keeping the genes is the safe default
        ((Button) alert.getDialogPane().lookupButton(removeButton)).setDefaultButton(false);
        ((Button) alert.getDialogPane().lookupButton(keepButton)).setDefaultButton(true);

        return alert.showAndWait().filter(removeButton::equals).isPresent();
    }
}
