package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Person;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * A combo box preloaded with the visible persons of the current tree, showing
 * each person by its {@link Person#toString()} method and preselecting the
 * root person.
 */
public class PersonComboBox extends ComboBox<Person> {

    public PersonComboBox() {
        super();

        // Without a loaded document the combo box stays empty.
        if (DocumentController.getInstance() != null) {
            setItems(FXCollections.observableArrayList(DocumentController.getInstance().getVisiblePersons()));
            setValue(DocumentController.getInstance().getVisiblePersons().stream()
                    .filter(Person::isRoot)
                    .findFirst()
                    .orElse(null));
        }
        setMaxWidth(Double.MAX_VALUE);
        // Same renderer for the open list and the collapsed button cell.
        setCellFactory(lv -> new ListCell<Person>() {
            @Override
            protected void updateItem(Person person, boolean empty) {
                updateItemText(person, empty);
            }

            protected void updateItemText(Person person, boolean empty) {
                super.updateItem(person, empty);
                setText((empty || person == null) ? null : person.toString());
            }
        });
        // Calls the factory with a null ListView so the collapsed button shows the same text as
        // the list.
        setButtonCell(getCellFactory().call(null));
    }
}
