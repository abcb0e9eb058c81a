/*
 * Builds the right-click menu for one or more selected persons in the family-tree editor.
 * `fillMenu` fills it for a single selection and `fillGroupMenu` for a multi-selection. Each
 * `add…Item` helper decides from the selection's state whether to offer its entry: life status,
 * parents, partners, birth groups, reduction, custom positions and the global read-only flag. Each
 * action changes the shared document through `DocumentController` or `FamilyTreeEditor`, refreshes
 * the tree builder where it needs to, and then calls `UndoManager.saveState()` to record the
 * result. Every handler keeps the person list given at fill time, so a menu is filled once for a
 * selection and then shown with `showAt`.
 */
package de.cydalin.stammbaum.gui.fx.interactions;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;
import de.cydalin.stammbaum.gui.fx.pane.child.ChildDevelopmentWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.ChildrenDialog;
import de.cydalin.stammbaum.gui.fx.pane.window.FBREKWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.InfoWindow;
import de.cydalin.stammbaum.gui.fx.pane.window.RelationsPane;
import de.cydalin.stammbaum.gui.fx.pane.window.ZygosityDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A context menu whose entries are added only by the fill methods and `expand`; calling a fill
 * method twice on one instance appends a second set of entries.
 */
public class PersonContextMenu extends ContextMenu {
    /**
     * Owner stage passed to the info, child-development and children windows that the menu opens.
     */
    private final Stage stage;

    public PersonContextMenu(Stage stage) {
        this.stage = stage;
    }

    /**
     * Expects a non-empty list, because `getFirst()` is read without a check. In read-only mode
     * the menu stays empty. The order of the calls below sets the order of the entries: parents,
     * partner, children, siblings, relations, generation, FBREK and child development, info,
     * index, reset position, remove.
     */
    public void fillMenu(List<Person> listOfPersons) {
        if (AppContext.getInstance().getReadOnlyProperty().get()) return;

        addParentsItem(listOfPersons);
        addPartnerItem(listOfPersons);

        // Child entries are offered only when the first person is BORN; for an aborted or
        // pregnancy entry the whole children submenu is left out.
        if (listOfPersons.getFirst().getLifeStatus().equals(LifeStatus.BORN)) {
            final Menu childrenMenu = new Menu(I18n.translate("action.add.children"));
            this.addSonItem(listOfPersons, childrenMenu);
            this.addDaughterItem(listOfPersons, childrenMenu);
            this.addAbortionItem(listOfPersons, childrenMenu);
            this.addPregnancyItem(listOfPersons, childrenMenu);
            this.addAdvancedChildItem(listOfPersons, childrenMenu);
            getItems().addAll(childrenMenu);
        }
        final Menu siblingsMenu = new Menu(I18n.translate("action.add.siblings"));
        this.addBrotherItem(listOfPersons, siblingsMenu);
        this.addSisterItem(listOfPersons, siblingsMenu);
        this.addAdvancedSiblingItem(listOfPersons, siblingsMenu);
        getItems().addAll(siblingsMenu);
        addRelationsItem();
        this.addGenerationMenu(listOfPersons);
        this.addFbrekItems();
        this.addInfoItem();
        this.addSetIndexItem(listOfPersons);
        this.addResetPositionItem(listOfPersons);
        this.addRemoveItem(listOfPersons);
    }


    /**
     * The menu is split into a "single action" block and a "group action" block by disabled header
     * items. The reduce, set-index, reset-position and remove entries always come last.
     */
    public void fillGroupMenu(List<Person> persons) {
        // The editing block runs only when the document is writable. The reduce entry further down
        // is added in read-only mode too.
        if (!AppContext.getInstance().getReadOnlyProperty().get()) {
            // Registers the header stylesheet on the main scene before any header item is created.
            addHeaderStyle();
            CustomMenuItem itemHeader = createHeader(I18n.translate("label.common.single_action"));
            getItems().addAll(itemHeader, new SeparatorMenuItem());
            addRelationsItem();
            this.addFbrekItems();
            this.addInfoItem();
            itemHeader = createHeader(I18n.translate("label.common.group_action"));
            getItems().addAll(new SeparatorMenuItem(), itemHeader, new SeparatorMenuItem());
            addParentsItem(persons);
            addPartnerItem(persons);
            // In a group, one BORN person is enough to show the children submenu. The child
            // handlers then skip the persons who are not BORN.
            if (persons.stream().anyMatch(p -> p.getLifeStatus().equals(LifeStatus.BORN))) {
                final Menu childrenMenu = new Menu(I18n.translate("action.add.children"));
                addSonItem(persons, childrenMenu);
                addDaughterItem(persons, childrenMenu);
                this.addAbortionItem(persons, childrenMenu);
                this.addPregnancyItem(persons, childrenMenu);
                getItems().addAll(childrenMenu);
            }
            final Menu brothers = new Menu(I18n.translate("action.add.siblings"));
            this.addBrotherItem(persons, brothers);
            this.addSisterItem(persons, brothers);
            getItems().addAll(brothers);
            this.addMakeSiblingsItem(persons);
            this.addMultiRelationsItem(persons);
            this.addAttachInfoItem(persons);
            // The consanguinity entries apply only to exactly two persons who are partners. An
            // existing nonzero degree offers removal; a degree of 0 offers setting one.
            if (persons.size() == 2 && persons.getFirst().getPartners().contains(persons.getLast())) {
                if (persons.getFirst().getConsanguinity(persons.getLast()) != 0)
                    this.addRemoveConsanguinityItem(persons);
                else
                    this.addConsanguinityItem(persons);
            }
            final Person p = persons.getFirst();
            // The multiples entries need every selected person to have parents and all of them to
            // share the first person's parent list. Example: twins with parents {M, F} qualify,
            // while a person without parents excludes the whole selection.
            if (persons.stream().noneMatch(p2 -> p2.getParents().isEmpty()) && persons.stream().allMatch(p2 -> p.getParents().equals(p2.getParents()))) {
                // If any person is not yet in a birth group, the selection can be made multiples.
                // Only when every person already belongs to a group is cancelling offered instead.
                if (persons.stream().anyMatch(p2 -> DocumentController.getInstance().getDocument().findBirthGroup(p2.getId()).isEmpty()))
                    this.addMakeMultiplesItem(persons);
                else
                    this.addCancelMultiplesItem(persons);
            }

            this.addGenerationMenu(persons);
        }
        // do last
        if (persons.stream().noneMatch(Person::isIndex))
            this.addReduceItem(persons);
        // Read-only mode stops here, so reduce is the only entry it can get.
        if (AppContext.getInstance().getReadOnlyProperty().get()) return;
        this.addSetIndexItem(persons);
        this.addResetPositionItem(persons);
        this.addRemoveItem(persons);
    }

    /**
     * Returns true only for one BORN person, or two BORN partners of the same generation, none of
     * them reduced, whose set differs from the current visible index set. Example: if A is already
     * the only visible index, selecting A returns false, while selecting A with partner B returns
     * true.
     */
    public static boolean canSetIndex(List<Person> persons) {
        // Keys of the reduction map are person ids; a reduced person cannot become an index.
        final Map<?, ?> reduction = DocumentController.getInstance().getDocument().getReduction();
        if (persons.isEmpty() || persons.size() > 2
            || persons.stream().anyMatch(p -> !p.getLifeStatus().equals(LifeStatus.BORN) || reduction.containsKey(p.getId())))
            return false;
        // a pair must be partners of the same generation
        if (persons.size() == 2) {
            final Person child = persons.getFirst();
            final Person mom = persons.getLast();
            if (!child.getPartners().contains(mom) || child.getGeneration() != mom.getGeneration())
                return false;
        }
        // The visible index persons are compared as a set with the selection, so order and
        // duplicates do not matter.
        return !DocumentController.getInstance().getVisiblePersons().stream()
                .filter(Person::isIndex).collect(Collectors.toSet()).equals(new HashSet<>(persons));
    }

    /**
     * The index is changed only after the user confirms with OK; Cancel or closing the dialog
     * changes nothing.
     */
    private void addSetIndexItem(List<Person> persons) {
        if (!canSetIndex(persons)) return;
        final MenuItem set = new MenuItem(I18n.translate("action.modify.set_index"));
        ControlBinder.bind(set, "setIndex", this.getClass());
        set.setOnAction(event -> {
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(MainWindow.mainStage);
            alert.setTitle(I18n.translate("action.modify.set_index") + "?");
            alert.setHeaderText(null);
            alert.setContentText(I18n.translate("msg.confirm.set_index"));
            // The window only exists once the alert is shown, so the app logo is added to its
            // icons in the on-shown handler.
            alert.setOnShown(e -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
            Optional<ButtonType> res = alert.showAndWait();
            res.filter(ButtonType.OK::equals).ifPresent(r -> {
                DocumentController.getInstance().getTreeBuilder().setIndex(persons);
                UndoManager.saveState();
            });
        });
        getItems().add(set);
    }

    /**
     * Adds only the expand entry, which undoes a reduction of the given person.
     */
    public void expand(Person p) {
        this.addExpandItem(p);
    }

    /**
     * The header is disabled so it cannot be chosen. `setHideOnClick(false)` keeps a click on it
     * from closing the menu.
     */
    private static CustomMenuItem createHeader(String title) {
        final Label label = new Label(title);
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: gray; -fx-padding: 2 5 2 5;");
        final CustomMenuItem item = new CustomMenuItem(label);
        item.getStyleClass().add("menu-header-no-interaction");
        item.setHideOnClick(false);
        item.setDisable(true);
        return item;
    }

    /**
     * The CSS is passed as a data URI. Spaces are replaced by %20 so the text stays a valid URL,
     * and the rules keep header items from lighting up on hover or focus.
     */
    private static void addHeaderStyle() {
        String css = """
                .menu-header-no-interaction.menu-item:focused,
                .menu-header-no-interaction.menu-item:hover,
                .menu-header-no-interaction.menu-item:armed {
                    -fx-background-color: transparent;
                }
                .menu-header-no-interaction .label {
                    -fx-text-fill: #888888;
                    -fx-font-weight: bold;
                    -fx-font-size: 0.9em;
                }
                """.replace(" ", "%20");
        // The stylesheet goes onto the main stage's scene, not onto this menu.
        MainWindow.mainStage.getScene().getStylesheets().add("data:text/css," + css);
    }

    private void addReduceItem(List<Person> persons) {
        final MenuItem reduce = new MenuItem(I18n.translate("action.view.reduce"));
        ControlBinder.bind(reduce, "reduce", this.getClass());
        // Merges the selected persons into equivalent ones, then redraws and records the undo
        // state in that order.
        reduce.setOnAction(event -> {
            PersonReducer.mergeEquivalentPersons(persons);
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        });
        getItems().add(reduce);
    }

    /**
     * Takes each selected person out of its multiples decision. A birth group that is left without
     * persons is deleted.
     */
    private void addCancelMultiplesItem(List<Person> persons) {
        final MenuItem sib = new MenuItem(I18n.translate("action.modify.cancel_multiples"));
        ControlBinder.bind(sib, "toSibling", this.getClass());
        sib.setOnAction(event -> {
            for (Person p : persons) {
                // The birth group is looked up before the person is removed from its decision, so
                // the empty check below sees the state after the removal.
                final var group = DocumentController.getInstance().getDocument().findBirthGroup(p.getId());
                DocumentController.getInstance().getDocument().findDecision(p.getId())
                        .ifPresent(dec -> dec.getPersons().remove(p.getId()));
                group.filter(g -> g.getPersons().isEmpty()).ifPresent(g -> DocumentController.getInstance().getDocument().removeBirthGroup(g));
            }

            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        });
        getItems().addAll(sib); //To sibling
    }

    private void addMakeMultiplesItem(List<Person> persons) {
        final MenuItem sib = new MenuItem(I18n.translate("action.modify.make_multiples"));
        ControlBinder.bind(sib, "makeMultiple", this.getClass());
        // Marks the selection as one birth group, for example twins or triplets, with one zygosity
        // decision.
        sib.setOnAction(event -> {
            YesNo decision = null;
            // Two persons of different genders, neither DIVERSE, are set to `YesNo.NO` without
            // asking. Every other selection goes through `ZygosityDialog`, and cancelling it
            // leaves the document unchanged.
            if (persons.size() == 2 && !persons.getFirst().getGender().equals(persons.getLast().getGender())
                    && persons.stream().noneMatch(p -> p.getGender().equals(Gender.DIVERSE)))
                decision = YesNo.NO;
            else {
                final Optional<YesNo> val = ZygosityDialog.show(persons);
                if (val.isEmpty())
                    return;
                decision = val.get();
            }
            final FamilyTreeFile doc = DocumentController.getInstance().getDocument();
            // Each person is first taken out of any earlier decision. Its old birth group is
            // deleted when it has at most one member, so no single-person group remains.
            persons.forEach(p -> {
                final var group = doc.findBirthGroup(p.getId());
                doc.findDecision(p.getId()).ifPresent(df -> {
                    df.getPersons().remove(p.getId());
                    group.filter(l -> l.getPersons().size() <= 1)
                            .ifPresent(l -> DocumentController.getInstance().getDocument().removeBirthGroup(l));
                });
            });
            // The new birth group holds one cluster with all selected ids and the chosen decision.
            final ZygoticData.ZygoticCluster cluster = new ZygoticData.ZygoticCluster();
            cluster.setPersons(persons.stream().map(Person::getId).collect(Collectors.toSet()));
            cluster.setZygotic(decision);
            final ZygoticData birth = new ZygoticData();
            birth.getZygoticClusters().add(cluster);
            doc.addBirthGroup(birth);
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        });
        getItems().add(sib);
    }

    private void addConsanguinityItem(List<Person> persons) {
        final MenuItem consanguinity = new MenuItem(I18n.translate("label.family.consanguinity"));
        ControlBinder.bind(consanguinity, "consanguine", this.getClass());
        consanguinity.setOnAction(event -> {
            // A combo box offering the degrees -1 to 5, starting on -1. Its getter and setter
            // lambdas do nothing useful, so the dialog's selection is the only value source.
            final ComboFormField<Integer> depthField = new ComboFormField<>("", i -> -1, (i, p) -> {},
                    List.of(-1, 1, 2, 3, 4, 5), -1);
            depthField.load(null);
            depthField.getControl().getSelectionModel().selectFirst();
            final VBox vbox = new VBox(10, depthField.getControl());
            final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(I18n.translate("action.select_degree"));
            alert.setHeaderText(I18n.translate("msg.prompt.select_consanguinity"));
            alert.initOwner(MainWindow.mainStage);
            alert.setOnShown(e -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
            alert.getDialogPane().setContent(vbox);
            // A refused degree is named in a warning and the dialog stays open.
            alert.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
                try {
                    depthField.getValue();
                } catch (IllegalArgumentException refused) {
                    e.consume();
                    DialogSupport.showTextAlert(null, refused.getMessage(), null, Alert.AlertType.WARNING, alert.getDialogPane().getScene().getWindow());
                }
            });
            final Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // The degree is stored on the first person toward the second only. The value is
                // read again here and has already passed the check in the filter.
                persons.getFirst().setConsanguinity(persons.getLast(), depthField.getValue());
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            }
        });
        getItems().add(consanguinity);
    }

    private void addRemoveConsanguinityItem(List<Person> persons) {
        final MenuItem noConsanguinity = new MenuItem(I18n.translate("action.remove.consanguinity"));
        ControlBinder.bind(noConsanguinity, "consanguineRemove", this.getClass());
        noConsanguinity.setOnAction(event -> {
            // Consanguinity is removed in both directions, so neither partner keeps a degree
            // toward the other.
            persons.getFirst().removeConsanguinity(persons.getLast());
            persons.getLast().removeConsanguinity(persons.getFirst());
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        });
        getItems().add(noConsanguinity);
    }

    private void addAttachInfoItem(List<Person> listOfPersons) {
        final MenuItem attach = new MenuItem(I18n.translate("action.view.attach_visual_info"));
        ControlBinder.bind(attach, "multiInfo", this.getClass());
        attach.setOnAction(event -> {
            // The entered lines are appended below any existing info lines (the notes shown on the
            // symbol); empty info simply receives them, so there is no leading blank line.
            final Optional<String> result = DialogSupport.promptMultilineText(I18n.translate("label.common.info_text"),
                    I18n.translate("msg.info.append_text_all"));
            // Cancelling leaves every person unchanged. Otherwise each line of the entered text
            // becomes one note entry for every selected person.
            if (result.isPresent()) {
                listOfPersons.forEach(p -> p.getNotes().addAll(result.get().lines().toList()));
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            }
        });
        getItems().add(attach);//Attach visual info to all
    }

    private void addMakeSiblingsItem(List<Person> persons) {
        // Offered only when all persons share one generation, none has parents and no two of them
        // are partners of each other.
        if (persons.stream().map(Person::getGeneration).distinct().count() == 1
                && persons.stream().allMatch(p -> p.getParents().isEmpty())
                && persons.stream().noneMatch(p -> p.getPartners().stream().anyMatch(persons::contains))) {
            final MenuItem sib = new MenuItem(I18n.translate("action.modify.make_siblings"));
            ControlBinder.bind(sib, "makeSibling", this.getClass());
            sib.setOnAction(event -> {
                // The first person gets new default parents, and every other person is then given
                // those same parents one by one, which makes them all siblings.
                FamilyTreeEditor.addDefaultParents(persons.getFirst());
                persons.stream().skip(1).forEach(p -> persons.getFirst().getParents().forEach(p::addParent));
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            });
            getItems().add(sib);//Make siblings
        }
    }

    private void addExpandItem(Person p) {
        final MenuItem expand = new MenuItem(I18n.translate("action.expand"));
        ControlBinder.bind(expand, "expand", this.getClass());
        expand.setOnAction(event -> {
            // Reverses the reduction of this person, then redraws and saves the undo state.
            PersonReducer.unreduce(p);
            DocumentController.getInstance().getTreeBuilder().refresh();
            UndoManager.saveState();
        });
        getItems().add(expand);
    }

    private void addInfoItem() {
        final MenuItem info = new MenuItem(I18n.translate("label.common.info"));
        ControlBinder.bind(info, "info", this.getClass());
        // Opening the window is all this handler does; no undo state is recorded.
        info.setOnAction(event -> new InfoWindow(this.stage));
        info.setAccelerator(new KeyCodeCombination(KeyCode.I));
        getItems().add(info);
    }

    private void addFbrekItems() {
        final MenuItem fbrek = new MenuItem(I18n.translate("label.fbrek.criteria"));
        fbrek.setAccelerator(new KeyCodeCombination(KeyCode.F));
        ControlBinder.bind(fbrek, "fbrek", this.getClass());
        fbrek.setOnAction(event -> {
            // The FBREK window and the child-development window only open views and record no undo
            // state.
            new FBREKWindow(this.stage).open();
        });
        getItems().add(fbrek);
        final MenuItem childDev = new MenuItem(I18n.translate("label.dev.title"));
        ControlBinder.bind(childDev, "childDevelopment", this.getClass());
        childDev.setOnAction(event -> new ChildDevelopmentWindow(stage));
        childDev.setAccelerator(new KeyCodeCombination(KeyCode.D));
        getItems().add(childDev);
    }

    private void addResetPositionItem(List<Person> persons) {
        // The entry appears only if at least one selected person has a manually set position.
        // Resetting still applies to the whole selection.
        if (persons.stream().noneMatch(p -> DocumentController.getInstance().getTreeBuilder().hasCustomPosition(p)))
            return;

        final MenuItem reset = new MenuItem(I18n.translate("action.modify.reset_position"));
        ControlBinder.bind(reset, "resetPosition", this.getClass());
        reset.setOnAction(event -> {
            DocumentController.getInstance().getTreeBuilder().resetPositions(persons);
            UndoManager.saveState();
        });
        getItems().add(reset);
    }

    private void addRemoveItem(List<Person> listOfPersons) {
        final MenuItem remove = new MenuItem(I18n.translate("action.remove"));
        ControlBinder.bind(remove, "remove", this.getClass());
        remove.setOnAction(event -> {
            // Duplicates are dropped through the set. The selection is cleared and the state saved
            // only when `removePersons` reports that something was removed.
            if (FamilyTreeEditor.removePersons(new HashSet<>(listOfPersons))) {
                DocumentController.getInstance().selectPerson("");
                UndoManager.saveState();
            }
        });
        getItems().addAll(remove);
    }

    private void addGenerationMenu(List<Person> persons) {
        // Moving between generations is offered only for one isolated person with no parents,
        // children or partners, because any link would tie their generation to others.
        if (persons.size() == 1 && persons.stream().allMatch(p -> p.getParents().isEmpty() && p.getChildren().isEmpty() && p.getPartners().isEmpty())) {
            final Menu moveToGen = new Menu(I18n.translate("label.pedigree.generation"));
            final MenuItem upTree = new MenuItem(I18n.translate("action.move.up"));
            ControlBinder.bind(upTree, "up", this.getClass());
            final MenuItem downTree = new MenuItem(I18n.translate("action.move.down"));
            ControlBinder.bind(downTree, "down", this.getClass());
            upTree.setOnAction(event -> {
                // Up adds one to the generation number and down subtracts one. For example,
                // generation 3 becomes 4 or 2; the children dialog places children at the parent's
                // number minus one.
                persons.forEach(p -> p.setGeneration(persons.getFirst().getGeneration() + 1));
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            });
            downTree.setOnAction(event -> {
                persons.forEach(p -> p.setGeneration(persons.getFirst().getGeneration() - 1));
                DocumentController.getInstance().getTreeBuilder().refresh();
                UndoManager.saveState();
            });
            moveToGen.getItems().addAll(upTree, downTree);
            getItems().add(moveToGen);
        }
    }

    private void addRelationsItem() {
        final MenuItem connection = new MenuItem(I18n.translate("action.edit_relations"));
        connection.setAccelerator(new KeyCodeCombination(KeyCode.C));
        ControlBinder.bind(connection, "connection", this.getClass());
        // Opens the relations pane without a person list.
        connection.setOnAction(event -> new RelationsPane());
        getItems().addAll(connection);
    }

    private void addMultiRelationsItem(List<Person> listOfPersons) {
        // Each person must either have no birth group or belong to one whose members are all
        // selected. Example: with twins A and B, selecting A alone hides the entry, while
        // selecting A and B shows it.
        if (listOfPersons.stream().allMatch(p -> DocumentController.getInstance().getDocument().findBirthGroup(p.getId())
                .map(l -> new HashSet<>(listOfPersons).containsAll(l.getPersons())).orElse(true))) {
            final MenuItem connection2 = new MenuItem(I18n.translate("action.edit_relations"));
            ControlBinder.bind(connection2, "multi connection", this.getClass());
            connection2.setOnAction(event -> new RelationsPane(listOfPersons));
            getItems().addAll(connection2);
        }
    }

    private void addAdvancedSiblingItem(List<Person> persons, Menu menu) {
        final MenuItem sisters = new MenuItem(I18n.translate("label.common.extended"));
        sisters.setAccelerator(new KeyCodeCombination(KeyCode.G));
        ControlBinder.bind(sisters, "advancedSibling", this.getClass());
        // One children dialog opens per selected person, seeded with that person's parents and the
        // person's own generation, so new children land beside the person as siblings.
        sisters.setOnAction(event -> persons.forEach(p -> new ChildrenDialog(stage, p,
                DateFormats.toList(p.getParents().stream()), p.getGeneration())));
        menu.getItems().addAll(sisters); //Advanced Sibling input
    }

    private void addSisterItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem sister = new MenuItem(I18n.translate("label.family.sister"));
        sister.setAccelerator(new KeyCodeCombination(KeyCode.W));
        ControlBinder.bind(sister, "fastSister", this.getClass());
        sister.setOnAction(event -> {
            // Every selected person gets a new sister, born or not. One undo state is saved after
            // the whole batch.
            listOfPersons.forEach(p -> FamilyTreeEditor.addSibling(p, Gender.FEMALE));
            UndoManager.saveState();
        });
        menu.getItems().addAll(sister);
    }

    private void addBrotherItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem brother = new MenuItem(I18n.translate("label.family.brother"));
        brother.setAccelerator(new KeyCodeCombination(KeyCode.B));
        ControlBinder.bind(brother, "fastBrother", this.getClass());
        brother.setOnAction(event -> {
            // Same as the sister entry, but with a male sibling.
            listOfPersons.forEach(p -> FamilyTreeEditor.addSibling(p, Gender.MALE));
            UndoManager.saveState();
        });
        menu.getItems().addAll(brother);
    }

    private void addAdvancedChildItem(List<Person> persons, Menu menu) {
        final MenuItem openInput = new MenuItem(I18n.translate("label.common.extended"));
        openInput.setAccelerator(new KeyCodeCombination(KeyCode.K));
        ControlBinder.bind(openInput, "advancedChild", this.getClass());
        openInput.setOnAction(event -> persons.forEach(p -> {
            // The dialog is seeded with the person and only the first partner, or null when there
            // is none. The new children are placed one generation number below the person.
            final List<Person> others = DateFormats.toList(
                    Stream.of(p, p.getPartners().stream().findFirst().orElse(null)));
            new ChildrenDialog(stage, p, others, p.getGeneration() - 1);
        }));
        menu.getItems().add(openInput); //Advanced Children input
    }

    private void addPregnancyItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem pregnancy = new MenuItem(I18n.translate("label.repro.pregnancy"));
        pregnancy.setAccelerator(new KeyCodeCombination(KeyCode.U));
        ControlBinder.bind(pregnancy, "pregnancy", this.getClass());
        pregnancy.setOnAction(event -> {
            // The child entries add a child only to BORN persons, because a group may also contain
            // aborted or pregnancy entries.
            listOfPersons.stream().filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                    .forEach(p -> FamilyTreeEditor.addChild(p, Gender.DIVERSE, LifeStatus.PREGNANCY));
            UndoManager.saveState();
        });
        menu.getItems().addAll(pregnancy);
    }

    private void addAbortionItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem abort = new MenuItem(I18n.translate("label.med.abortion"));
        abort.setAccelerator(new KeyCodeCombination(KeyCode.A));
        ControlBinder.bind(abort, "abort", this.getClass());
        abort.setOnAction(event -> {
            // Adds an aborted child of DIVERSE gender to each BORN person.
            listOfPersons.stream().filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                    .forEach(p -> FamilyTreeEditor.addChild(p, Gender.DIVERSE, LifeStatus.ABORTED));
            UndoManager.saveState();
        });
        menu.getItems().addAll(abort);
    }

    private void addDaughterItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem daughter = new MenuItem(I18n.translate("label.family.daughter"));
        daughter.setAccelerator(new KeyCodeCombination(KeyCode.T));
        ControlBinder.bind(daughter, "fastDaughter", this.getClass());
        daughter.setOnAction(event -> {
            // Adds a born daughter to each BORN person and saves one undo state for the batch.
            listOfPersons.stream().filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                    .forEach(p -> FamilyTreeEditor.addChild(p, Gender.FEMALE, LifeStatus.BORN));
            UndoManager.saveState();
        });
        menu.getItems().addAll(daughter);
    }

    private void addSonItem(List<Person> listOfPersons, Menu menu) {
        final MenuItem son = new MenuItem(I18n.translate("label.family.son"));
        son.setAccelerator(new KeyCodeCombination(KeyCode.S));
        ControlBinder.bind(son, "fastSon", this.getClass());
        son.setOnAction(event -> {
            // Adds a born son to each BORN person and saves one undo state for the batch.
            listOfPersons.stream().filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                    .forEach(p -> FamilyTreeEditor.addChild(p, Gender.MALE, LifeStatus.BORN));
            UndoManager.saveState();
        });
        menu.getItems().addAll(son);
    }

    private void addPartnerItem(List<Person> listOfPersons) {
        // The entry appears when at least one person is BORN, and only those persons get a new
        // partner.
        if (listOfPersons.stream().anyMatch(p -> p.getLifeStatus().equals(LifeStatus.BORN))) {
            final MenuItem partner = new MenuItem(I18n.translate("action.add.partner"));
            partner.setAccelerator(new KeyCodeCombination(KeyCode.P));
            ControlBinder.bind(partner, "partner", this.getClass());
            partner.setOnAction(event -> {
                listOfPersons.stream().filter(p -> p.getLifeStatus().equals(LifeStatus.BORN))
                        .forEach(FamilyTreeEditor::addPartner);
                UndoManager.saveState();
            });
            getItems().add(partner);
        }
    }

    private void addParentsItem(List<Person> listOfPersons) {
        // The entry appears when at least one person has no parents. Default parents are added
        // only to those persons, so existing parents are never replaced.
        if (listOfPersons.stream().anyMatch(p -> p.getParents().isEmpty())) {
            final MenuItem parents = new MenuItem(I18n.translate("action.add.parents"));
            parents.setAccelerator(new KeyCodeCombination(KeyCode.E));
            ControlBinder.bind(parents, "parents", this.getClass());
            parents.setOnAction(event -> {
                listOfPersons.stream().filter(p -> p.getParents().isEmpty()).forEach(FamilyTreeEditor::addDefaultParents);
                UndoManager.saveState();
            });
            getItems().add(parents);
        }
    }

    /**
     * The menu is placed at the mouse event's screen coordinates, next to the given node.
     */
    public void showAt(Node node, MouseEvent e) {
        this.show(node, e.getScreenX(), e.getScreenY());
    }

    public void hideMenu() {
        hide();
    }

}
