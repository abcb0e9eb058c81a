/*
 * Asks whether the given persons are monozygotic and maps the answer to YesNo. The yes option is
 * offered only when every person has the same gender and none is diverse; cancelling or closing
 * gives no result.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class ZygosityDialog extends javafx.scene.control.Dialog<YesNo> {

    public ZygosityDialog(List<Person> persons) {

        // Titel + Header
        setTitle(I18n.translate("action.modify.ask_zygosity"));
        if (MainWindow.mainStage != null){
            initOwner(MainWindow.mainStage);
        }
        setHeaderText(I18n.translate("msg.ask.monozygotic"));

        // Buttons
        ButtonType yesButton = new ButtonType(I18n.translate("common.yes"));
        ButtonType noButton = new ButtonType(I18n.translate("common.no"));
        ButtonType unknownButton = new ButtonType(I18n.translate("common.unknown"));
        ButtonType cancelButton = new ButtonType(I18n.translate("action.cancel"), javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
        ((Stage)this.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);

        // "Ja" nur bei gleichem, nicht diversem Geschlecht aller Personen
        if (persons.stream().map(Person::getGender).distinct().count() == 1 && persons.stream().noneMatch(m -> m.getGender().equals(Gender.DIVERSE))) {
            // Yes appears only when the genders form exactly one distinct value, as with two
            // female persons; a male and a female give two values and an empty list gives none, so
            // both leave yes out.
            this.getDialogPane().getButtonTypes().add(yesButton);
        }

        this.getDialogPane().getButtonTypes().addAll(noButton, unknownButton, cancelButton);

        // Ergebnis setzen
        setResultConverter(button -> {
            // Cancel or closing the window returns null, which showAndWait turns into an empty
            // Optional.
            if (button == yesButton) return YesNo.YES;
            if (button == noButton) return YesNo.NO;
            if (button == unknownButton) return YesNo.NA;
            return null;
        });
    }

    /** Convenience-Helfer: zeigt den Dialog und gibt das Ergebnis zurück */
    public static Optional<YesNo> show(List<Person> persons) {
        // Blocks until the user answers or closes the dialog.
        return new ZygosityDialog(persons).showAndWait();
    }
}
