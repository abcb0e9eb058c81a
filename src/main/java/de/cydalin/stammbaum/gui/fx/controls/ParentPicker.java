/*
 * Lets the user pick a parent for the selected person, either a newly created placeholder person
 * or an existing visible person from a chosen generation. The generation choice lists visible
 * generations as labels relative to the selected person's generation. Each change of that choice
 * rebuilds the person list with the placeholder first. Callers read getSelectedPerson and
 * getNewParent and call applyGeneration to give the placeholder its generation.
 */
package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;

import java.util.Comparator;

import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ParentPicker extends VBox {

    private Person newParent;
    ChoiceBox<Person> personChoice = new ChoiceBox<>();
    ChoiceBox<String> generationChoice = new ChoiceBox<>();

    /**
     * This is a field initializer, so it runs before the constructor body and is already set when
     * generationLabel is first used. It needs a selected person in the document controller.
     */
    int baseGeneration = DocumentController.getInstance().getSelectedPerson().getGeneration();

    public ParentPicker(Gender gender, int newPersonGeneration) {
        // The placeholder gets the opposite gender: FEMALE when given MALE, otherwise MALE.
        if (gender.equals(Gender.MALE))
            setupNewParent(Gender.FEMALE, I18n.translate("label.family.new_father"), newPersonGeneration);
        else
            setupNewParent(Gender.MALE, I18n.translate("label.family.new_mother"), newPersonGeneration);

        generationChoice.setTooltip(new Tooltip(I18n.translate("label.pedigree.gen_id")));

        personChoice.setPrefWidth(100);
    }

    void setupNewParent(Gender newParentGender, String newParentName, int newPersonGeneration) {
        newParent = new Person(newParentName, newParentGender);
        personChoice.getItems().add(newParent);

        // The listener is registered before the generation list is filled, so the setValue below
        // already triggers the first fill of personChoice.
        generationChoice.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    personChoice.getItems().clear();
                    personChoice.getItems().add(newParent);
                    populatePersons(newParentGender);
                }
        );
        // Gives the distinct visible generations, highest first, as relative labels; with base 3
        // and generations 2, 3 and 5 the items become +2, -+0, -1.
        DocumentController.getInstance().getVisiblePersons().stream()
                .map(Person::getGeneration)
                .distinct()
                .sorted(Comparator.comparingInt(s -> (Integer) s).reversed())
                .map(this::generationLabel)
                .forEach(generationChoice.getItems()::add);

        // The generation one above the new person is always offered, inserted at the front if no
        // visible person has it; with newPersonGeneration 3 and base 3 this is +1.
        String newParentGeneration = generationLabel(newPersonGeneration + 1);
        if (!generationChoice.getItems().contains(newParentGeneration))
            generationChoice.getItems().addFirst(newParentGeneration);

        generationChoice.setValue(generationLabel(newPersonGeneration + 1));

        setSpacing(10);

        HBox hBox = new HBox(10, new Text(I18n.translate("label.pedigree.gen_short")), generationChoice);
        hBox.setAlignment(Pos.CENTER);
        getChildren().add(hBox);
        getChildren().add(personChoice);
    }

    private String generationLabel(int newGeneration) {
        // Base 3 gives -2 for generation 1, +1 for 4 and -+0 for 3.
        int diff = newGeneration - baseGeneration;
        if (diff < 0)
            return "-" + (-diff);
        if (diff > 0)
            return "+" + diff;
        return "-+0";
    }

    /**
     * Keeps persons whose label matches the chosen one and whose gender differs from the
     * placeholder's.
     */
    private void populatePersons(Gender newParentGender) {
        DocumentController.getInstance().getVisiblePersons().stream()
                .filter(p -> generationLabel(p.getGeneration()).equals(generationChoice.getValue()))
                .filter((p) -> !p.getGender().equals(newParentGender))
                .forEach((p) -> personChoice.getItems().add(p));
    }

    /**
     * The parameter newParent shadows the field. When parentAlreadyExists, the selection stays
     * unchanged only if selectedPerson is null and the argument is null or not MALE; otherwise it
     * becomes the argument. Otherwise the argument is selected when non-null, else the
     * placeholder.
     */
    public void selectPerson(Person newParent, Person selectedPerson, boolean parentAlreadyExists) {
        if (parentAlreadyExists) {
            if (   newParent != null && newParent.getGender().equals(Gender.MALE)
                || selectedPerson != null && selectedPerson.getGender().equals(Gender.FEMALE))
                personChoice.setValue(newParent);
            else if (selectedPerson != null)
                personChoice.setValue(newParent);
        }
        else {
            // preselect the given parent, if there is one, otherwise the new parent
            if (   newParent != null && newParent.getGender().equals(Gender.MALE)
                || selectedPerson != null && selectedPerson.getGender().equals(Gender.FEMALE))
                personChoice.setValue(newParent != null ? newParent : getNewParent());
            else if (newParent != null)
                personChoice.setValue(newParent);
            else
                personChoice.setValue(getNewParent());
        }
    }

    public Person getNewParent() {
        return newParent;
    }

    public Person getSelectedPerson() {
        return personChoice.getValue();
    }

    /**
     * Reverses generationLabel by stripping the signs, parsing the number and applying the leading
     * sign, so with base 3, +2 gives 5 and -1 gives 2. It writes only to the placeholder,
     * whichever person is selected, and needs a selected generation item.
     */
    public void applyGeneration() {
        String generationString = generationChoice.getSelectionModel().getSelectedItem();
        int newGeneration = baseGeneration;
        if (!generationString.equals("-+0")) {
            int diff = Integer.parseInt(generationString.replaceAll("[+-]", ""));
            newGeneration += generationString.startsWith("+") ? diff : -diff;
        }
        newParent.setGeneration(newGeneration);
    }
}
