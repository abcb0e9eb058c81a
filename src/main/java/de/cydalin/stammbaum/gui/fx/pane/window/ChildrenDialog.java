/*
 * Builds a dialog that adds children of a chosen couple, or siblings of a given person when the
 * dialog's generation equals that person's, as new Person records in the open document. The
 * constructor creates the parent pickers and count choice boxes; fillForm lays them out in a grid,
 * and bindListeners ties the identical-multiples choice to the three multiples counts. Saving runs
 * buildContent, which turns each selected count into persons through createPerson, groups
 * pregnancies and multiples into birth groups, refreshes the tree and records an undo state. Every
 * created person receives the father and mother currently selected in the pickers, and placeholder
 * parents are materialized when needed.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.ParentPicker;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.FormConverters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ChildrenDialog extends BaseDialog {

    /**
     * The person the dialog was opened for. If its generation equals generation, the dialog is in
     * sibling mode; otherwise it is in child mode. This decides the title, the headings and what
     * buildContent creates.
     */
    private final Person person;
    /**
     * Generation number passed to createPerson for new persons; placeholder parents are
     * materialized one generation above it.
     */
    private final int generation;

    /**
     * Whatever these pickers have selected when saving is attached as father and mother to every
     * person that createPerson builds.
     */
    private final ParentPicker fatherBox;
    private final ParentPicker motherBox;

    /**
     * Each box offers counts from 0 to 9, and buildContent creates one person for each unit of a
     * count. The aborts and active boxes are filled and shown only in child mode. While identical
     * is YES, the three multiples boxes do not offer the value 1.
     */
    private final ChoiceBox<Integer> abortsChoice;
    private final ChoiceBox<Integer> activeChoice;
    private final ChoiceBox<Integer> childrenFemalesChoice;
    private final ChoiceBox<Integer> childrenMalesChoice;
    private final ChoiceBox<Integer> multipleMalesChoice;
    private final ChoiceBox<Integer> multipleFemalesChoice;
    private final ChoiceBox<Integer> childrenUnknownsChoice;
    private final ChoiceBox<Integer> multipleUnknownsChoice;

    @Override
    protected String getHelpTopic() {
        return "grundlegende-bedienung-von-smart-pedigree";
    }

    /**
     * The getter always yields YesNo.NA and the setter does nothing, so nothing is written back to
     * the person. The field only supplies a labelled yes/no control, whose value buildContent
     * reads for the multiples cluster.
     */
    ChoiceFormField<Person,YesNo> identicalTwins = new ChoiceFormField<>(I18n.translate("label.family.monozygotic"), p -> YesNo.NA, (p, yesNo) -> {}, FormConverters.yesNo);
    /**
     * Same no-op binding as identicalTwins, but its value marks the cluster built for active
     * pregnancies.
     */
    ChoiceFormField<Person,YesNo> pregnancyTwins = new ChoiceFormField<>(I18n.translate("label.family.monozygotic"), p -> YesNo.NA, (p, yesNo) -> {}, FormConverters.yesNo);

    /**
     * parents must not be empty, because getFirst and getLast throw NoSuchElementException on an
     * empty list. A one-element list passes the same person as both partners.
     */
    public ChildrenDialog(Stage stage, Person presetPerson, List<Person> parents, int generation) {
        super(stage, presetPerson.getGeneration() == generation ?
                I18n.translate("label.family.siblings") : I18n.translate("label.family.children"));
        this.person = presetPerson;
        this.generation = generation;
        this.identicalTwins.load(presetPerson);
        this.pregnancyTwins.load(presetPerson);

        fatherBox = new ParentPicker(Gender.MALE, generation);
        ControlBinder.bind(fatherBox, "father", getClass());
        motherBox = new ParentPicker(Gender.FEMALE, generation);
        ControlBinder.bind(motherBox, "mother", getClass());

        abortsChoice = new ChoiceBox<>();
        ControlBinder.bind(abortsChoice, "aborts", getClass());
        activeChoice = new ChoiceBox<>();
        ControlBinder.bind(activeChoice, "active", getClass());
        childrenFemalesChoice = new ChoiceBox<>();
        ControlBinder.bind(childrenFemalesChoice, "childrenFemales", getClass());
        childrenMalesChoice = new ChoiceBox<>();
        ControlBinder.bind(childrenMalesChoice, "childrenMales", getClass());
        multipleMalesChoice = new ChoiceBox<>();
        ControlBinder.bind(multipleMalesChoice, "multipleMales", getClass());
        multipleFemalesChoice = new ChoiceBox<>();
        ControlBinder.bind(multipleFemalesChoice, "multipleFemales", getClass());
        childrenUnknownsChoice = new ChoiceBox<>();
        ControlBinder.bind(childrenUnknownsChoice, "childrenUnknowns", getClass());
        multipleUnknownsChoice = new ChoiceBox<>();
        ControlBinder.bind(multipleUnknownsChoice, "multipleUnknowns", getClass());

        // fillForm runs after every control above exists, because it lays them out and preselects
        // them. The identical control is bound only after the layout is built.
        fillForm(parents.getFirst(), parents.getLast());
        ControlBinder.bind(identicalTwins.getControl(), "identical", getClass());
    }

    /**
     * Lays out the whole dialog in one GridPane: parents, child counts, pregnancy counts (child
     * mode only), multiples counts with the identical choice, then the cancel and save buttons. It
     * appends the 0..9 items to each choice box every time it runs, so a second call would
     * duplicate them.
     */
    public void fillForm(Person partner1, Person partner2) {
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(25, 25, 25, 25));

        ColumnConstraints column1 = new ColumnConstraints(150);
        ColumnConstraints column2 = new ColumnConstraints(150);
        column1.setHalignment(HPos.CENTER);
        column2.setHalignment(HPos.CENTER);
        gridPane.getColumnConstraints().addAll(column1, column2);

        addHeading(I18n.translate("label.family.parents"), gridPane, 2);
        // Each getNextRow call for column 0 is paired with an allocateRow call for column 1; this
        // is the pattern used throughout to place two cells in one row.
        gridPane.add(new Text(I18n.translate("label.family.father")), 0, getNextRow());
        gridPane.add(new Text(I18n.translate("label.family.mother")), 1, allocateRow());
        gridPane.add(fatherBox, 0, getNextRow());
        gridPane.add(motherBox, 1, allocateRow());
        gridPane.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);

        // Each picker gets its own partner and the other partner. partner1 always goes to the
        // father side and partner2 to the mother side, without checking their genders.
        fatherBox.selectPerson(partner1, partner2, false);
        motherBox.selectPerson(partner2, partner1, false);

        addHeading(person.getGeneration() == generation ?
                I18n.translate("label.family.siblings") : I18n.translate("label.family.children"), gridPane, 2);

        HBox hbox = new HBox();
        hbox.getChildren().addAll(new Text(I18n.translate("label.person.female")), DialogSupport.createSpacer(),
                new Text(I18n.translate("label.person.male")), DialogSupport.createSpacer(), new Text(I18n.translate("label.person.diverse")));
        // The label row and the count row below both span three columns so the female, male and
        // diverse entries line up; the count boxes are added in that same order.
        gridPane.add(hbox, 0, allocateRow(), 3, 1);

        hbox = new HBox();
        // Every count box starts at 0, so saving without changes creates no children.
        childrenFemalesChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        childrenFemalesChoice.getSelectionModel().select(0);
        childrenUnknownsChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        childrenUnknownsChoice.getSelectionModel().select(0);
        childrenMalesChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        childrenMalesChoice.getSelectionModel().select(0);
        hbox.getChildren().addAll(childrenFemalesChoice, DialogSupport.createSpacer(),
                childrenMalesChoice, DialogSupport.createSpacer(), childrenUnknownsChoice);
        gridPane.add(hbox, 0, allocateRow(), 3, 1);
        gridPane.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);

        // pregnancies are only offered when adding children, not siblings
        if (person.getGeneration() != generation) {
            addHeading(I18n.translate("label.repro.pregnancies"), gridPane, 2);
            abortsChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
            abortsChoice.getSelectionModel().select(0);
            activeChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
            activeChoice.getSelectionModel().select(0);

            gridPane.add(new Text(I18n.translate("label.common.active")), 0, getNextRow());
            gridPane.add(new Text(I18n.translate("label.med.aborts")), 1, allocateRow());

            // The pregnancy twin choice is read only when at least one active pregnancy is
            // created.
            HBox spouseSubHBox = new HBox(10, new Label(pregnancyTwins.getLabel()), pregnancyTwins.getControl());
            spouseSubHBox.setAlignment(Pos.CENTER);
            gridPane.add(spouseSubHBox, 0, allocateRow());
            gridPane.add(activeChoice, 0, getNextRow());
            gridPane.add(abortsChoice, 1, allocateRow());
            gridPane.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);
        }
        addHeading(person.getGeneration() == generation ? I18n.translate("label.family.multiples_as_siblings") :
                I18n.translate("label.family.multiples"), gridPane, 2);

        hbox = new HBox();
        hbox.getChildren().addAll(new Text(I18n.translate("label.person.female")), DialogSupport.createSpacer(),
                new Text(I18n.translate("label.person.male")), DialogSupport.createSpacer(), new Text(I18n.translate("label.person.diverse")));
        gridPane.add(hbox, 0, allocateRow(), 3, 1);

        hbox = new HBox();
        multipleFemalesChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        multipleFemalesChoice.getSelectionModel().select(0);
        multipleUnknownsChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        multipleUnknownsChoice.getSelectionModel().select(0);
        multipleMalesChoice.getItems().addAll(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        multipleMalesChoice.getSelectionModel().select(0);
        hbox.getChildren().addAll(multipleFemalesChoice, DialogSupport.createSpacer(),
                multipleMalesChoice, DialogSupport.createSpacer(), multipleUnknownsChoice);
        gridPane.add(hbox, 0, allocateRow(), 3, 1);
        // Listeners are attached only after the multiples boxes hold their 0..9 items, because the
        // identical listener removes and reinserts the item at index 1.
        bindListeners();

        HBox spouseSubHBox = new HBox(10, new Label(identicalTwins.getLabel()), identicalTwins.getControl());
        spouseSubHBox.setAlignment(Pos.CENTER);
        addSpanningRow(spouseSubHBox, gridPane, 2);

        gridPane.add(new Separator(Orientation.HORIZONTAL), 0, allocateRow(), 2, 1);
        endColumnGroup();

        Button save = new Button(I18n.translate("action.save"));
        ControlBinder.bind(save, "save", getClass());
        Button cancel = new Button(I18n.translate("action.cancel"));
        ControlBinder.bind(cancel, "cancel", getClass());
        save.setPrefWidth(100);
        cancel.setPrefWidth(100);
        // Save delegates to buildContent, which closes the dialog itself after creating the
        // persons. Cancel closes without touching the document.
        save.setOnAction(event -> buildContent());
        cancel.setOnAction(event -> close());
        HBox buttonBox = new HBox(10, cancel, save);
        addButtonRow(gridPane, cancel, save, buttonBox);
    }

    /**
     * While identical is YES, keeps the three multiples counts consistent: all identical multiples
     * sit in one gender group, and the count 1 cannot be selected.
     */
    private void bindListeners() {
        // identical multiples keep only the largest gender group, with at least two members
        identicalTwins.getControl().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(YesNo.YES)) {
                final List<ChoiceBox<Integer>> monozygoticBoxes =
                        List.of(multipleMalesChoice, multipleFemalesChoice, multipleUnknownsChoice);
                // A box without a value counts as -1. On a tie, the first box in list order wins,
                // so with males, females and unknowns all at 0, the males box is kept and the
                // other two are set to 0.
                monozygoticBoxes.stream()
                        .max(Comparator.comparing(nextBox -> nextBox.getValue() == null ? -1 : nextBox.getValue()))
                        .ifPresent(biggestBox -> monozygoticBoxes.stream().filter(s -> s != biggestBox)
                                .forEach(otherBox -> otherBox.setValue(0)));
                // Raises the kept box to at least 2. With all counts at 0, males becomes 2; with
                // females at 3 and the others cleared, females stays 3.
                Stream.of(multipleMalesChoice, multipleFemalesChoice, multipleUnknownsChoice)
                        .max(Comparator.comparing(ChoiceBox::getValue))
                        .ifPresent(biggestBox -> biggestBox.setValue(Math.max(2, biggestBox.getValue())));
                // remove with an int argument removes by index on this ObservableList<Integer>. It
                // drops the entry at index 1, which is the value 1 in the 0..9 list.
                multipleFemalesChoice.getItems().remove(1);
                multipleMalesChoice.getItems().remove(1);
                multipleUnknownsChoice.getItems().remove(1);
            } else if (YesNo.YES.equals(oldValue)) {
                // Puts the value 1 back at index 1, undoing the removal made when switching to
                // YES. This happens only when leaving YES, so the lists stay 0..9.
                multipleFemalesChoice.getItems().add(1, 1);
                multipleMalesChoice.getItems().add(1, 1);
                multipleUnknownsChoice.getItems().add(1, 1);
            }
        });
        // While identical is YES, choosing a nonzero count in one multiples box clears the other
        // two; the two handlers below do the same for their boxes.
        multipleUnknownsChoice.setOnAction(event -> {
            if (identicalTwins.getControl().getValue().equals(YesNo.YES) && multipleUnknownsChoice.getValue() != 0) {
                multipleMalesChoice.setValue(0);
                multipleFemalesChoice.setValue(0);
            }
        });
        multipleFemalesChoice.setOnAction(event -> {
            if (identicalTwins.getControl().getValue().equals(YesNo.YES) && multipleFemalesChoice.getValue() != 0) {
                multipleMalesChoice.setValue(0);
                multipleUnknownsChoice.setValue(0);
            }
        });
        multipleMalesChoice.setOnAction(event -> {
            if (identicalTwins.getControl().getValue().equals(YesNo.YES) && multipleMalesChoice.getValue() != 0) {
                multipleFemalesChoice.setValue(0);
                multipleUnknownsChoice.setValue(0);
            }
        });
    }

    /**
     * Creates every person requested by the counts, in a fixed order: aborted and pregnancy
     * records (child mode only), then single males, diverse and females, then the multiples. Each
     * person gets its parents through createPerson.
     */
    @Override
    public void buildContent() {
        if (person.getParents().isEmpty() && person.getGeneration() == generation) {
            // a sibling without parents gets the chosen parents as well
            createPerson(person, person.getGeneration(), person.getGender());
        }
        // aborts are only recorded when adding children, not siblings
        if (person.getGeneration() != generation) {
            for (int i = 0; i < abortsChoice.getValue(); i++) {
                Person newPerson = Person.create();
                // Each aborted entry is a diverse person of the dialog's generation with status
                // ABORTED, and none of them joins a birth group.
                newPerson.setLifeStatus(LifeStatus.ABORTED);
                createPerson(newPerson, generation, Gender.DIVERSE);
            }
        }
        // active pregnancies are only recorded when adding children, not siblings
        if (person.getGeneration() != generation) {
            List<Person> pregnancies = new ArrayList<>();
            for (int i = 0; i < activeChoice.getValue(); i++) {
                Person newPerson = Person.create();
                newPerson.setLifeStatus(LifeStatus.PREGNANCY);
                pregnancies.add(createPerson(newPerson, generation, Gender.DIVERSE));
            }
            // The new pregnancies form one cluster, with zygosity taken from the pregnancy twin
            // choice.
            if (!pregnancies.isEmpty()) {
                // Collects the pregnancy-status children of the new pregnancies' parents, which
                // can include pregnancies that existed before this dialog. The birth group of the
                // first of them decides whether the new cluster joins an existing group.
                final List<Person> pregnancyDates = DateFormats.findChildren(pregnancies.getFirst().getParents())
                        .stream().filter(d -> d.getLifeStatus().equals(LifeStatus.PREGNANCY)).toList();
                final Optional<ZygoticData> zygoticData = DocumentController.getInstance().getDocument().findBirthGroup(pregnancyDates.getFirst().getId());
                final ZygoticData.ZygoticCluster newZyg = new ZygoticData.ZygoticCluster(pregnancyTwins.getControl().getValue(),
                        pregnancies.stream().map(Person::getId).collect(Collectors.toSet()));
                if (zygoticData.isPresent()) {
                    zygoticData.get().getZygoticClusters().add(newZyg);
                    // The index is rebuilt after a cluster is added to an existing group; a new
                    // group is registered through addBirthGroup instead.
                    DocumentController.getInstance().getDocument().rebuildIndex();
                } else {
                    final ZygoticData newData = new ZygoticData();
                    newData.getZygoticClusters().add(newZyg);
                    DocumentController.getInstance().getDocument().addBirthGroup(newData);
                }
            }
        }
        // Single children are created as males, then diverse, then females, each with the selected
        // parents and no birth group.
        for (int i = 0; i < childrenMalesChoice.getValue(); i++) {
            createPerson(Person.create(), generation, Gender.MALE);
        }
        for (int i = 0; i < childrenUnknownsChoice.getValue(); i++) {
            createPerson(Person.create(), generation, Gender.DIVERSE);
        }
        for (int i = 0; i < childrenFemalesChoice.getValue(); i++) {
            createPerson(Person.create(), generation, Gender.FEMALE);
        }
        // Collects the ids of all multiples so they form one cluster in a single new birth group,
        // marked with the identical choice.
        Set<String> multiples = new HashSet<>();
        for (int i = 0; i < multipleMalesChoice.getValue(); i++) {
            multiples.add(createPerson(Person.create(), generation, Gender.MALE).getId());
        }
        for (int i = 0; i < multipleUnknownsChoice.getValue(); i++) {
            multiples.add(createPerson(Person.create(), generation, Gender.DIVERSE).getId());
        }
        for (int i = 0; i < multipleFemalesChoice.getValue(); i++) {
            multiples.add(createPerson(Person.create(), generation, Gender.FEMALE).getId());
        }
        if (!multiples.isEmpty()) {
            final ZygoticData multipleData = new ZygoticData();
            multipleData.getZygoticClusters().add(new ZygoticData.ZygoticCluster(identicalTwins.getControl().getValue(), multiples));
            DocumentController.getInstance().getDocument().addBirthGroup(multipleData);
        }
        // Refreshes the tree, closes the dialog, then saves the undo state, all after every
        // document change above.
        DocumentController.getInstance().getTreeBuilder().refresh();
        close();
        UndoManager.saveState();
    }

    /**
     * Sets newPerson's gender and its two parents from the pickers, materializing any placeholder
     * parent, then derives newPerson's generation from its parents. Returns the same instance,
     * which buildContent uses to collect ids.
     */
    private Person createPerson(Person newPerson, int genNumber, Gender gender) {
        newPerson.setGender(gender);
        Person fatherB = fatherBox.getSelectedPerson();
        Person motherB = motherBox.getSelectedPerson();

        // a new parent placeholder takes the gender opposite to the other parent
        if (fatherB.getId().equals(I18n.translate("label.family.new_father"))) {
            // The father is adjusted first. When both parents are placeholders, the mother's
            // gender decides the father's, and the mother then takes the opposite of that new
            // value.
            fatherB.setGender(motherB.getGender().opposite());
        }
        if (motherB.getId().equals(I18n.translate("label.family.new_mother"))) {
            motherB.setGender(fatherB.getGender().opposite());
        }

        // A placeholder is recognised by an id equal to the translated label text and is
        // materialized at genNumber + 1; a person already in the document is used as it is.
        Person newFather = fatherB.getId().equals(I18n.translate("label.family.new_father")) ?
                fatherB.materialize(genNumber + 1) : fatherB;
        Person newMother = motherB.getId().equals(I18n.translate("label.family.new_mother")) ?
                motherB.materialize(genNumber + 1) : motherB;

        // A parent with an unassigned generation takes the other parent's generation. The mother
        // is checked first, so if both are unassigned only the mother changes.
        if (DateFormats.isUnassigned(newMother)) {
            newMother.setGeneration(newFather.getGeneration());
        } else if (DateFormats.isUnassigned(newFather)) {
            newFather.setGeneration(newMother.getGeneration());
        }

        // Example: a father at generation 3 and a mother at generation 4 give the new person
        // generation 2. The orElse fallback yields genNumber only when the parent list is empty.
        newPerson.addParent(newFather);
        newPerson.addParent(newMother);
        // place the new person one generation below its lowest parent generation
        newPerson.setGeneration(newPerson.getParents().stream().mapToInt(Person::getGeneration).min().orElse(genNumber + 1) - 1);
        return newPerson;
    }
}
