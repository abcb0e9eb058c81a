/*
 * Asks which visible persons and which documentation parts to export, and returns the choice. One
 * checkbox is built per person and one per part. Person boxes start checked for the selected
 * person only, or for everyone when nothing is selected; part boxes start from the stored
 * settings. A binding over every box disables Export while no person or no part is checked. The
 * result converter turns the checked boxes into a Selection only when Export is pressed.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.options.DocumentationPart;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Fragt vor dem Dokumentationsexport, welche Personen und welche Teile der Dokumentation
 * geschrieben werden. Vorgewählt sind die ausgewählte Person (sonst alle) und die Teile aus den
 * Einstellungen.
 */
public final class ExportDialog {

    private ExportDialog() {
    }

    /** Die getroffene Auswahl. */
    public static final class Selection {
        /**
         * Filled with the LinkedHashSet from show(), whose order follows the person boxes.
         */
        private final Set<Person> persons;
        private final Set<DocumentationPart> options;

        /**
         * Holds the given sets without copying them; instances come from show()'s result
         * converter.
         */
        Selection(Set<Person> persons, Set<DocumentationPart> options) {
            this.persons = persons;
            this.options = options;
        }

        /** Die gewählten Personen in Baumreihenfolge. */
        public Set<Person> getPersons() {
            return persons;
        }

        /** Die gewählten Teile der Dokumentation. */
        public Set<DocumentationPart> getOptions() {
            return options;
        }
    }

    /**
     * Zeigt den Dialog für den aktuellen Stammbaum.
     *
     * @return die Auswahl, leer bei Abbruch
     */
    public static Optional<Selection> show() {
        DocumentController controller = DocumentController.getInstance();
        Person selected = controller.getSelectedPerson();

        // LinkedHashMap keeps the order of getVisiblePersons for both the listed boxes and the
        // result.
        Map<Person, CheckBox> personChecks = new LinkedHashMap<>();
        for (Person person : controller.getVisiblePersons()) {
            CheckBox check = new CheckBox(person.toString());
            // The comparison is by identity, so only the selected object itself is pre-checked;
            // with no selection every box is.
            check.setSelected(selected == null || selected == person);
            personChecks.put(person, check);
        }
        Set<DocumentationPart> stored = AppContext.getInstance().getSettings().getDocumentationParts();
        // EnumMap iterates in declaration order, so parts are listed and collected in that order.
        Map<DocumentationPart, CheckBox> partChecks = new EnumMap<>(DocumentationPart.class);
        for (DocumentationPart part : DocumentationPart.values()) {
            CheckBox check = new CheckBox(part.getLocalizedLabel());
            check.setSelected(stored.contains(part));
            partChecks.put(part, check);
        }

        CheckBox allPersons = new CheckBox(I18n.translate("action.select_all"));
        // Starts checked only when every person box is, for example when nothing was selected.
        // With no persons at all, allMatch also gives true.
        allPersons.setSelected(personChecks.values().stream().allMatch(CheckBox::isSelected));
        // Only a click on this box copies its state to every person box; checking boxes one by one
        // does not update it.
        allPersons.setOnAction(e -> personChecks.values().forEach(c -> c.setSelected(allPersons.isSelected())));

        VBox personBox = new VBox(4);
        personBox.getChildren().addAll(personChecks.values());
        ScrollPane personScroll = new ScrollPane(personBox);
        personScroll.setPrefViewportHeight(260);
        personScroll.setFitToWidth(true);

        VBox partBox = new VBox(6);
        partBox.getChildren().addAll(partChecks.values());

        VBox left = new VBox(8, bold(I18n.translate("label.common.persons")), allPersons, personScroll);
        VBox right = new VBox(8, bold(I18n.translate("enum.filetype.documentation")), partBox);
        HBox content = new HBox(25, left, right);
        content.setPadding(new Insets(10));

        Dialog<Selection> dialog = new Dialog<>();
        dialog.setTitle(I18n.translate("action.export.documentation"));
        dialog.initOwner(MainWindow.mainStage);
        dialog.getDialogPane().setContent(content);
        ButtonType export = new ButtonType(I18n.translate("action.export"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, export);
        // The dialog's stage is reached through its scene window, which is used once the dialog is
        // shown, so the icon is added then.
        dialog.setOnShown(e -> ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));

        // Ohne Person oder ohne Teil gibt es nichts zu exportieren.
        javafx.beans.Observable[] checks = java.util.stream.Stream.concat(
                personChecks.values().stream(), partChecks.values().stream())
                .map(CheckBox::selectedProperty).toArray(javafx.beans.Observable[]::new);
        // Every box's selected property is a dependency, so the binding recomputes on each toggle.
        // For example, two persons checked and no part gives true, and Export is disabled.
        BooleanBinding nothingChosen = Bindings.createBooleanBinding(
                () -> personChecks.values().stream().noneMatch(CheckBox::isSelected)
                        || partChecks.values().stream().noneMatch(CheckBox::isSelected),
                checks);
        dialog.getDialogPane().lookupButton(export).disableProperty().bind(nothingChosen);

        dialog.setResultConverter(button -> {
            // Any button other than Export gives null, so showAndWait returns an empty Optional.
            if (button != export) {
                return null;
            }
            // Collected in box order, in a new LinkedHashSet and EnumSet.
            Set<Person> persons = new LinkedHashSet<>();
            personChecks.forEach((person, check) -> {
                if (check.isSelected()) persons.add(person);
            });
            Set<DocumentationPart> parts = EnumSet.noneOf(DocumentationPart.class);
            partChecks.forEach((part, check) -> {
                if (check.isSelected()) parts.add(part);
            });
            return new Selection(persons, parts);
        });
        return dialog.showAndWait();
    }

    private static Label bold(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }
}
