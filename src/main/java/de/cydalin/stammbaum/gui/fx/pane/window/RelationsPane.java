/*
 * Lets the user edit a person's relations in a dockable window: the parents, the partners, and the
 * multiple-birth group the person belongs to. The pane works on the selected person, or on every
 * person in `targets` when that collection is given, in which case only the parents section is
 * shown. `buildContent` builds the grid once and records the parents and partners it started with.
 * Until save, edits stay in the pickers, the `partners` set, `placeholders` and the working
 * `family`. `toggleDock` then compares them with the recorded state, writes the links and
 * generations back to the model, refreshes the tree and saves an undo state.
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
import de.cydalin.stammbaum.gui.fx.controls.FamilyGroupEditor;
import de.cydalin.stammbaum.gui.fx.controls.ParentPicker;
import de.cydalin.stammbaum.gui.fx.pane.stage.DockableStage;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Dockable window built as a three-column grid: left content, a narrow middle column for move
 * buttons, and right content.
 */
public class RelationsPane extends DockableStage {

    private final GridPane grid = new GridPane();
    /**
     * Persons whose parents are edited together; when empty, the selected person is edited and the
     * partner and multiple-birth sections are shown too.
     */
    private final Collection<Person> targets;
    /**
     * Generation of the selected person when the pane was created; every generation label is
     * relative to it.
     */
    private final int baseGeneration;
    private final ParentPicker fatherBox;
    private final ParentPicker motherBox;
    // parents selected when the grid was built
    private Person fatherPerson;
    private Person motherPerson;
    /**
     * Working copy of the selected person's partners; the partner list shows it and the candidate
     * filter excludes it, since both use this same set object.
     */
    private Set<Person> partners;
    /**
     * New partners created with the button, kept apart from `partners` and only turned into
     * persons when saved.
     */
    private final List<Person> placeholders = new ArrayList<>();
    // multiple-birth data being edited
    private ZygoticData family;

    /**
     * Birth group found for the selected person, or null; on save it is removed from the document
     * before the edited `family` is added.
     */
    private ZygoticData originalFamily;
    private FamilyGroupEditor familyEditor;
    /**
     * Filters the partner candidates by relative generation label; its items come from the
     * generations of the visible persons.
     */
    private final ChoiceBox<String> generationChoice = new ChoiceBox<>();

    /**
     * Next free grid row; each builder step places its nodes at this row and then advances it.
     */
    private int row = 0;

    /**
     * The title lists the target names joined with commas, or the selected person's name when no
     * targets are given.
     */
    public RelationsPane(Collection<Person> targets) {
        super(I18n.translate("format.person.relations_of",
                targets.isEmpty() ?
                        DocumentController.getInstance().getSelectedPerson().toString() :
                        targets.stream().map(Person::toString).collect(Collectors.joining(","))
        ), false, true);
        this.targets = targets;
        // The base generation always comes from the selected person, even when targets are given.
        baseGeneration = DocumentController.getInstance().getSelectedPerson().getGeneration();
        fatherBox = new ParentPicker(Gender.MALE, baseGeneration);
        motherBox = new ParentPicker(Gender.FEMALE, baseGeneration);
        // Adds one label per distinct generation, highest first: with a base of 3, generations 5,
        // 3 and 1 give "+2", "-+0", "-2".
        DocumentController.getInstance().getVisiblePersons().stream()
                .map(Person::getGeneration)
                .distinct()
                .sorted(Comparator.comparingInt((Integer i) -> i).reversed())
                .map(this::generationLabel)
                .forEach(generationChoice.getItems()::add);
        generationChoice.setValue(generationLabel(baseGeneration));
        generationChoice.setTooltip(new Tooltip(I18n.translate("label.pedigree.gen_id")));
        ControlBinder.bind(fatherBox, "father", this.getClass());
        ControlBinder.bind(motherBox, "mother", this.getClass());
    }

    /**
     * Shortcut for editing only the selected person, which enables all sections.
     */
    public RelationsPane() {
        this(Set.of());
    }

    private String generationLabel(int generation) {
        int diff = generation - baseGeneration;
        // Negative differences already carry their minus sign, positive ones get a "+", and zero
        // becomes "-+0"; the candidate filter matches on these strings, so they must stay unique
        // per generation.
        return diff < 0 ? String.valueOf(diff) : diff > 0 ? "+" + diff : "-+0";
    }

    @Override
    protected VBox buildContent() {
        VBox box = new VBox();
        box.getChildren().add(createHeader(getTitle()));
        Person selected = DocumentController.getInstance().getSelectedPerson();
        // work on a copy of the existing family data, if any
        originalFamily = DocumentController.getInstance().getDocument().findBirthGroup(selected.getId())
                .orElse(null);
        // Edits go to `family`, built from the existing group when there is one, so cancelling
        // leaves the document's group unchanged.
        if (originalFamily != null) {
            family = new ZygoticData(originalFamily);
        } else {
            family = new ZygoticData();
        }
        // The editor receives both the working and the original group, together with the children
        // of the selected person's parents.
        familyEditor = new FamilyGroupEditor(family, originalFamily, DateFormats.findChildren(selected.getParents()));

        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(15));

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(45);
        col1.setHalignment(HPos.CENTER);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(10);
        col2.setHalignment(HPos.CENTER);

        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(45);
        col3.setHalignment(HPos.CENTER);

        // The percentages add up to 100: 45 for the left column, 10 for the button column, 45 for
        // the right column.
        grid.getColumnConstraints().addAll(col1, col2, col3);

        buildGrid(selected);

        ScrollPane pane = new ScrollPane(grid);
        pane.setFitToWidth(true);
        VBox.setVgrow(pane, Priority.ALWAYS);

        Button saveButton = new Button(I18n.translate("action.save"));
        ControlBinder.bind(saveButton, "save", this.getClass());
        Button cancelButton = new Button(I18n.translate("action.cancel"));
        ControlBinder.bind(cancelButton, "cancel", this.getClass());
        saveButton.setPrefWidth(120);
        cancelButton.setPrefWidth(120);
        // Save runs `toggleDock`, which applies every change and then closes.
        saveButton.setOnAction(e -> toggleDock());
        // Cancel only closes, so the working sets and pickers are discarded and the model stays
        // untouched.
        cancelButton.setOnAction(e -> closeOrUndock());

        HBox buttonBox = new HBox(15, cancelButton, saveButton);
        buttonBox.setPadding(new Insets(15));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        box.getChildren().addAll(pane, new Separator(), buttonBox);

        return box;
    }

    private void buildGrid(Person selected) {

        // Starts again at row 0, so the grid must not already contain nodes from an earlier build.
        row = 0;

        // === Eltern ===

        addHeading(I18n.translate("label.family.parents"));

        Text fatherLabel = new Text(I18n.translate("label.family.father"));
        Text motherLabel = new Text(I18n.translate("label.family.mother"));
        fatherLabel.setFont(Font.font("System", FontWeight.BOLD, 12));
        motherLabel.setFont(Font.font("System", FontWeight.BOLD, 12));
        grid.add(fatherLabel, 0, row);
        grid.add(motherLabel, 2, row++);

        fatherBox.setAlignment(Pos.CENTER);
        motherBox.setAlignment(Pos.CENTER);
        grid.add(fatherBox, 0, row);
        grid.add(motherBox, 2, row++);

        // Vorbelegen mit bestehenden Eltern
        List<Person> pair = DateFormats.toList(selected.getParents().stream());

        // Each picker gets the parent for its side first and the other parent second. With a
        // single parent, the first and last entries are the same person.
        fatherBox.selectPerson(pair.getFirst(), pair.getLast(), true);
        motherBox.selectPerson(pair.getLast(), pair.getFirst(), true);
        // Remembered so that `resolveParent` can tell whether the user changed a parent or kept
        // it.
        fatherPerson = fatherBox.getSelectedPerson();
        motherPerson = motherBox.getSelectedPerson();
        // The partner and multiple-birth sections only make sense for a single person, so they are
        // left out when targets are given.
        if (targets.isEmpty()) {

            // === Trennlinie ===
            grid.add(new Separator(Orientation.HORIZONTAL), 0, row++, 3, 1);

            // === Partner ===
            if (selected.getLifeStatus().equals(LifeStatus.BORN)) {
                addHeading(I18n.translate("label.family.partner"));

                Text leftLabel = new Text(I18n.translate("label.family.possible_partners"));
                Text rightLabel = new Text(I18n.translate("label.family.partner_list"));
                grid.add(leftLabel, 0, row);
                grid.add(rightLabel, 2, row++);

                // Generation ID label
                HBox genBox = new HBox(10, new Text(I18n.translate("label.pedigree.gen_abbr")), generationChoice);
                genBox.setAlignment(Pos.CENTER);
                grid.add(genBox, 0, row);
                // Platzhalter-Button
                Button newPartnerBtn = new Button(I18n.translate("label.family.new_partner"));
                grid.add(newPartnerBtn, 2, row++);

                // A copy, so removing partners in the list does not touch the person until save.
                partners = new HashSet<>(selected.getPartners());
                // Partners that share a parent family with the selected person are passed as the
                // fixed set, so the remove button never drops them.
                Set<Person> parents = partners.stream().filter(partner -> partner.getParentFamilies().stream().anyMatch(parentFamily -> selected.getParentFamilies().contains(parentFamily))).collect(Collectors.toSet());

                // `showWindow` supplies the function that refills the candidate list; it is called
                // at once and again on every generation change.
                addPartnerPicker(newPartnerBtn, partners, parents, showWindow());
            }

            // === Geschwister ===
            addHeading(I18n.translate("label.family.is_multiple"));
            // The family editor spans all three columns below its heading.
            grid.add(familyEditor, 0, row++, 3, 1);
        }
    }

    private void addHeading(String text) {
        Text sectionHeading = new Text(text);
        sectionHeading.setFont(Font.font("System", FontWeight.BOLD, 14));
        grid.add(sectionHeading, 0, row++, 3, 1); // span über alle Spalten
    }

    /**
     * `persons` is the chosen partner set and `fixed` the members that cannot be removed.
     * `refresh` fills the candidate list from the current state.
     */
    private void addPartnerPicker(Button newPartnerBtn, Set<Person> persons, Set<Person> fixed, Consumer<ListView<Person>> refresh) {
        // Despite its name, this list shows the chosen partners and is placed in the right column.
        ListView<Person> leftList = new ListView<>();
        leftList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        fillList(persons, leftList);
        leftList.setMaxHeight(120);

        // This list shows the candidates and is placed in the left column, under the "possible
        // partners" label.
        ListView<Person> rightList = new ListView<>();
        rightList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        refresh.accept(rightList);
        // Changing the generation recomputes the candidates, so the list only shows people of the
        // chosen relative generation.
        generationChoice.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> refresh.accept(rightList));
        rightList.setMaxHeight(120);

        // move button
        Button addBtn = new Button("▶");
        Button removeBtn = new Button("◀");

        VBox buttonBox = new VBox(5, addBtn, removeBtn);
        buttonBox.setAlignment(Pos.CENTER);

        grid.add(rightList, 0, row, 1, 3);
        grid.add(buttonBox, 1, row, 1, 3);
        grid.add(leftList, 2, row, 1, 3);
        // The three nodes span three rows each, so the row counter jumps by three to place the
        // separator below them.
        row += 3;

        // transfer events
        removeBtn.setOnAction(e -> {
            // The non-short-circuit `|` makes both removals run, so selected placeholders are
            // dropped even when no real partner changed. Fixed partners stay in the set silently.
            if (persons.removeAll(leftList.getSelectionModel().getSelectedItems().stream()
                    .filter(Predicate.not(fixed::contains))
                    .toList()) |
                    placeholders.removeAll(leftList.getSelectionModel().getSelectedItems())) {
                fillList(persons, leftList);
                leftList.getItems().addAll(placeholders);
                // Removed partners become candidates again, so the candidate list is rebuilt from
                // the model instead of being edited by hand.
                refresh.accept(rightList);
            }
        });
        addBtn.setOnAction(e -> {
            // Selected candidates join the shared set; the candidate list is then trimmed directly
            // instead of being refreshed.
            persons.addAll(rightList.getSelectionModel().getSelectedItems());
            fillList(persons, leftList);
            leftList.getItems().addAll(placeholders);
            rightList.getItems().removeAll(persons);
        });
        newPartnerBtn.setOnAction(e -> {
            // Placeholder name is the controller's current id plus the number of earlier
            // placeholders in brackets, for example "(42)" when the id is 40 and two already
            // exist. Its gender is the opposite of the selected person's.
            placeholders.add(new Person("(" + (DocumentController.getInstance().currentId() + placeholders.size()) + ")", DocumentController.getInstance().getSelectedPerson().getGender().opposite()));
            fillList(persons, leftList);
            leftList.getItems().addAll(placeholders);
        });

        // Trennlinie
        grid.add(new Separator(Orientation.HORIZONTAL), 0, row++, 3, 1);
    }

    /**
     * Replaces the list's items with the set sorted by name; callers append the placeholders
     * afterwards, so those appear at the end.
     */
    private static void fillList(Set<Person> partners, ListView<Person> leftList) {
        leftList.setItems(FXCollections.observableArrayList(partners.stream().sorted(Comparator.comparing(Person::getName)).toList()));
    }

    /**
     * Candidates are the visible, born persons other than the selected one who are not partners
     * yet and whose generation label equals the current choice.
     */
    private Consumer<ListView<Person>> showWindow() {
        return rightList -> rightList.setItems(FXCollections.observableArrayList(DocumentController.getInstance().getVisiblePersons().stream()
                .filter(Predicate.not(partners::contains))
                .filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                .filter(p -> !p.equals(DocumentController.getInstance().getSelectedPerson()))
                .filter(p -> generationLabel(p.getGeneration()).equals(generationChoice.getValue()))
                .sorted(Comparator.comparing(Person::getName)).toList()));
    }

    /**
     * Applies all edits in order: parents and generations, then partners and placeholders, then
     * the birth group, and finally refresh, close and undo save.
     */
    public void toggleDock() {
        // === Eltern ===
        for (Person person : targets.isEmpty() ? List.of(DocumentController.getInstance().getSelectedPerson()) : targets) {
            // A person is skipped only when both pickers are empty; if just one is empty,
            // `resolveParent` falls back to that picker's new parent.
            if (fatherBox.getSelectedPerson() == null && motherBox.getSelectedPerson() == null) {
                continue;
            }
            Person father = resolveParent(fatherBox, fatherPerson, person);
            Person mother = resolveParent(motherBox, motherPerson, person);

            if (DateFormats.isFixed(person)) {
                // Puts the person one generation below the younger-numbered parent: parents at 4
                // and 3 give 2.
                person.setGeneration(Math.min(father.getGeneration(), mother.getGeneration()) - 1);
            } else {
                // parents that only have each other and exactly this sibling group move one generation above the person
                Set<Person> siblings = DateFormats.getSiblings(person);
                siblings.add(person);
                // Parents are moved only when each has exactly one partner, both have the same
                // parent families, and the father's children are exactly the person and their
                // siblings.
                if (father.getPartners().size() == 1 &&
                        mother.getPartners().size() == 1 &&
                        father.getParentFamilies().equals(mother.getParentFamilies()) &&
                        father.getChildren().equals(siblings)) {
                    father.setGeneration(person.getGeneration() + 1);
                    mother.setGeneration(person.getGeneration() + 1);
                }
            }
        }

        // Partner and birth-group changes only apply when a single person was edited.
        if (targets.isEmpty()) {
            Person selected = DocumentController.getInstance().getSelectedPerson();
            // The flag is read inside the lambda below and changed there, hence the atomic holder;
            // it lets only the first partner set the selected person's generation.
            AtomicBoolean fixed = new AtomicBoolean(DateFormats.isFixed(selected));
            // === Partnerlogik ===
            if (selected.getLifeStatus().equals(LifeStatus.BORN)) {
                // Partners removed in the list are unlinked before the remaining ones are linked.
                selected.getPartners().stream().filter(Predicate.not(partners::contains)).forEach(selected::removePartner);
                // With no birth date, today's date is the reference for the distance ordering.
                LocalDate selectedBirth = selected.getBirthDate().orElse(LocalDate.now());
                // Non-fixed partners sort before fixed ones, then by closest birth date, then by
                // name. For a person born 1950-01-01, a partner born 1949-01-01 (365 days) comes
                // before one born 1952-01-01 (730 days). Partners without a birth date come last.
                partners.stream()
                        .sorted(Comparator.comparing(DateFormats::isFixed)
                                .thenComparing(p -> p.getBirthDate()
                                        .map(p2 -> Math.abs(ChronoUnit.DAYS.between(selectedBirth, p2)))
                                        .orElse(Long.MAX_VALUE))
                                .thenComparing(Person::getName))
                        .forEach(p -> {
                            // If the selected person is fixed, they adopt the first partner's
                            // generation once. Later fixed partners are then moved to the selected
                            // person's generation.
                            if (fixed.get()) {
                                selected.setGeneration(p.getGeneration());
                                fixed.set(false);
                            } else if (DateFormats.isFixed(p)) {
                                p.setGeneration(selected.getGeneration());
                            }
                            p.addPartner(selected);
                            selected.addPartner(p);
                        });

                // === Platzhalter übernehmen ===
                for (Person placeholder : placeholders) {
                    // Placeholders become real persons on the selected person's generation and are
                    // linked both ways.
                    Person copy = placeholder.materialize(selected.getGeneration());
                    copy.addPartner(selected);
                    selected.addPartner(copy);
                }
            }

            // The old group is always removed; a new one is only added if it still describes a
            // multiple birth.
            if (originalFamily != null) {
                DocumentController.getInstance().getDocument().removeBirthGroup(originalFamily);
            }
            // Saved only when the group has more than one person and at least one cluster holds
            // more than one person.
            if (family.getPersons().size() > 1 && family.getZygoticClusters().stream().anyMatch(cluster -> cluster.getPersons().size() > 1)) {
                family.getZygoticClusters().forEach(cluster -> {
                    // Clusters of exactly two are checked: a male and female pair, with neither
                    // marked diverse, has its zygotic value set to NO.
                    if (cluster.getPersons().size() == 2) {
                        List<Person> twin = cluster.getPersons().stream().map(DocumentController.getInstance()::getPerson).toList();
                        if (!twin.getFirst().getGender().equals(twin.getLast().getGender()) && twin.stream().noneMatch(twinPerson -> twinPerson.getGender().equals(Gender.DIVERSE))) {
                            cluster.setZygotic(YesNo.NO);
                        }
                    }
                });
                // The edited copy replaces the original group in the document.
                DocumentController.getInstance().getDocument().addBirthGroup(family);
            }
        }

        // Layout neu berechnen und schließen
        DocumentController.getInstance().getTreeBuilder().refresh();
        // Closes after the tree refresh and before the undo state is stored, so the saved state
        // includes every change above.
        closeOrUndock();
        UndoManager.saveState();
    }

    /**
     * Returns the parent to use for one side. A new parent is linked only when it differs from the
     * one recorded at build time, and any earlier parent on that side is unlinked first.
     */
    private Person resolveParent(ParentPicker pp, Person original, Person person) {
        Person p = pp.getSelectedPerson();
        if (p == null) p = pp.getNewParent();
        // An unchanged parent is neither unlinked nor linked again.
        if (!p.equals(original)) {
            if (original != null) person.removeParent(original);
            // A placeholder gets the picker's generation and the gender of its side before it
            // becomes a real person.
            if (p.isPlaceholder()) {
                pp.applyGeneration();
                p.setGender(pp == fatherBox ? Gender.MALE : Gender.FEMALE);
                p.materialize(p.getGeneration());
            }
            person.addParent(p);
        } else if (p.getName() == null) {
            // An unchanged parent without a name is materialized one generation above the person
            // and linked.
            person.addParent(p.materialize(person.getGeneration() + 1));
        }
        // The picker's person is returned, and the caller reads its generation.
        return p;
    }

}
