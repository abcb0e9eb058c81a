/*
 * Tests the person context menu on a tree opened fresh for each test by the fixture, with Rita and
 * her parents. Each test fires menu items by translation key through contextAction. Any dialog or
 * window an action opens is answered by a handler registered beforehand with whenWindow or
 * whenDialogs. Results are checked on three things: the Person relations, the drawn nodes, and the
 * count of undo steps. That count grows by one for each action and for each lone() call, and not
 * for the opened tree itself.
 */
package de.cydalin.stammbaum.gui.fx;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.contextAction;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.drawing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.nodes;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.undoSteps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.pane.FamilyTreePane;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 64-70: the person context menu of a tree of three generations. */
@ExtendWith(TreeWindowFixture.class)
class RelationsEditingTest {

    /**
     * Set anew before each test; every test builds on her or on her parents.
     */
    private Person rita;

    @BeforeEach
    void openTree() throws Exception {
        // A new tree per test keeps persons, undo steps and the drawing from leaking between
        // tests.
        rita = TreeWindowFixture.newTreeWithParents("Verwandte");
    }

    /**
     * Matches on the translated text, not the key, so it finds what the user sees; orElseThrow
     * fails the test with NoSuchElementException when no such button is under the node.
     */
    private static Button button(Node in, String key) {
        return nodes(in, Button.class).filter(b -> I18n.translate(key).equals(b.getText())).findFirst().orElseThrow();
    }

    /** A person of generation 0 without any relation. */
    private static Person lone(String name, Gender gender) {
        // Person.create() alone gives no drawn node; the refresh adds one, which groupAction needs
        // for getNodeById.
        Person person = Person.create();
        person.setName(name);
        person.setGender(gender);
        person.setGeneration(0);
        doc().getTreeBuilder().refresh();
        // Records one undo step, so each lone() call counts in undoSteps(): in the move test, lone
        // plus three moves gives 4.
        UndoManager.saveState();
        return person;
    }

    /** Selects the persons on the canvas, then the group action under a right click on the first. */
    private static void groupAction(String key, Person... persons) {
        // Clearing first means only the given persons end up selected, whatever earlier actions
        // left highlighted.
        drawing().clearHighlights();
        for (Person p : persons) {
            drawing().getNodeById(p.getId()).setSelected(true);
        }
        // The right click goes to the first person, so at least one person must be passed.
        contextAction(persons[0], key);
    }

    private Person mother() {
        // Throws when Rita has no female parent, which the fixture's tree is expected to supply.
        return rita.getParents().stream().filter(p -> p.getGender() == Gender.FEMALE).findFirst().orElseThrow();
    }

    private List<Person> children(LifeStatus status) {
        return rita.getChildren().stream().filter(p -> p.getLifeStatus() == status).toList();
    }

    @Test
    void quickItemsAddRelativesOneUndoStepEach() throws Exception {
        // Seven quick items on Rita plus "add parents" on Paul are eight actions, hence eight undo
        // steps.
        FxTestSupport.runFx(() -> {
            for (String key : List.of("action.add.partner", "label.family.son", "label.family.daughter",
                    "label.med.abortion", "label.repro.pregnancy", "label.family.brother", "label.family.sister")) {
                contextAction(rita, key);
            }
            Person paul = rita.getPartners().iterator().next();
            contextAction(paul, "action.add.parents");
            assertEquals(8, undoSteps());
            // Son and daughter are the only BORN children, so their genders form exactly {MALE,
            // FEMALE}.
            assertEquals(Set.of(Gender.MALE, Gender.FEMALE), children(LifeStatus.BORN).stream().map(Person::getGender).collect(Collectors.toSet()));
            assertEquals(1, children(LifeStatus.ABORTED).size());
            assertEquals(1, children(LifeStatus.PREGNANCY).size());
            // Every child of Rita, born or not, must also have Paul as a parent and lie at
            // generation -1.
            assertTrue(rita.getChildren().stream().allMatch(c -> c.getParents().contains(paul) && c.getGeneration() == -1));
            // Brother and sister are added as children of Rita's mother, so she ends with three
            // children.
            assertEquals(3, mother().getChildren().size(), "Rita, brother and sister");
            assertEquals(2, paul.getParents().size());
            // Nodes whose id is no person id are filtered out, so the count compares drawn persons
            // with visible persons only.
            assertEquals(doc().getVisiblePersons().size(), drawing().getNodes().stream()
                    .filter(n -> doc().getPerson(n.getId()) != null).count(), "everyone is drawn");
        });
    }

    @Test
    void extendedChildrenDialogCreatesSeveralChildrenAndMultiples() throws Exception {
        FxTestSupport.runFx(() -> {
            // Registered before the menu item, because the item opens the window and the handler
            // must be ready to fill it.
            TreeWindowFixture.whenWindow(w -> {
                // The count pickers are recognised as choice boxes of ten items starting at 0;
                // each is set to 1.
                nodes(w.getScene().getRoot(), ChoiceBox.class)
                        .filter(c -> c.getItems().size() == 10 && Integer.valueOf(0).equals(c.getItems().getFirst()))
                        .forEach(c -> ((ChoiceBox<Integer>) c).setValue(1));
                // Saving closes the dialog; the checks run in the next FX block, after the
                // children were created.
                button(w.getScene().getRoot(), "action.save").fire();
            });
            contextAction(rita, "label.common.extended");
        });
        FxTestSupport.runFx(() -> {
            assertEquals(1, children(LifeStatus.ABORTED).size());
            assertEquals(1, children(LifeStatus.PREGNANCY).size());
            // With every count at 1, six born children are expected, the last of which belongs to
            // a birth group of three.
            assertEquals(6, children(LifeStatus.BORN).size(), "one of each gender and three multiples");
            Person multiple = children(LifeStatus.BORN).getLast();
            assertEquals(3, doc().getDocument().findBirthGroup(multiple.getId()).orElseThrow().getPersons().size());
            // The whole dialog is recorded as a single undo step, however many children it made.
            assertEquals(1, undoSteps());
        });
    }

    @Test
    void relationsPaneGivesALonePersonParents() throws Exception {
        // The relations editor opens in the info pane of the selected tab and is looked up in the
        // next FX block.
        Person tom = FxTestSupport.onFx(() -> {
            Person t = lone("Tom", Gender.MALE);
            contextAction(t, "action.edit_relations");
            return t;
        });
        FxTestSupport.runFx(() -> {
            FamilyTreePane tab = (FamilyTreePane) TreeWindowFixture.tabs().getSelectionModel().getSelectedItem().getContent();
            // Pickers offering Rita's mother are the parent choice boxes; only the first is set to
            // her.
            List<ChoiceBox> pickers = nodes(tab.getInfoPane(), ChoiceBox.class)
                    .filter(c -> c.getItems().contains(mother())).toList();
            ((ChoiceBox<Person>) pickers.getFirst()).setValue(mother());
            Person father = rita.getParents().stream().filter(p -> p != mother()).findFirst().orElseThrow();
            // Every picker offering the father is set to him, so Tom ends with both of Rita's
            // parents.
            nodes(tab.getInfoPane(), ChoiceBox.class).filter(c -> c.getItems().contains(father))
                    .forEach(c -> ((ChoiceBox<Person>) c).setValue(father));
            button(tab.getInfoPane(), "action.save").fire();
            assertEquals(Set.copyOf(rita.getParents()), Set.copyOf(tom.getParents()), "Tom is Rita's brother");
            // One step from lone() and one from saving the editor.
            assertEquals(2, undoSteps());
            // Two partners are added so the editor shows both in its partner list.
            contextAction(rita, "action.add.partner");
            contextAction(rita, "action.add.partner");
            contextAction(rita, "action.edit_relations");
        });
        FxTestSupport.runFx(() -> {
            FamilyTreePane tab = (FamilyTreePane) TreeWindowFixture.tabs().getSelectionModel().getSelectedItem().getContent();
            Set<Person> partners = Set.copyOf(rita.getPartners());
            assertEquals(2, partners.size());
            // both partners selected, one click on the remove button
            nodes(tab.getInfoPane(), ListView.class).filter(l -> l.getItems().containsAll(partners))
                    .forEach(l -> l.getSelectionModel().selectAll());
            // The "◀" button moves every selected entry out of the partner list; with all
            // selected, one click drops both.
            nodes(tab.getInfoPane(), Button.class).filter(b -> "◀".equals(b.getText())).findFirst().orElseThrow().fire();
            button(tab.getInfoPane(), "action.save").fire();
            assertTrue(rita.getPartners().isEmpty(), "both partners dropped in the dialog");
            contextAction(lone("Uta", Gender.FEMALE), "action.edit_relations");
        });
        FxTestSupport.runFx(() -> {
            FamilyTreePane tab = (FamilyTreePane) TreeWindowFixture.tabs().getSelectionModel().getSelectedItem().getContent();
            // For a person without parents, the pickers whose first item is a placeholder are the
            // parent pickers; selecting that first item asks for a new person.
            List<ChoiceBox<Person>> pickers = nodes(tab.getInfoPane(), ChoiceBox.class).filter(c -> !c.getItems().isEmpty()
                    && c.getItems().getFirst() instanceof Person p && p.isPlaceholder()).map(c -> (ChoiceBox<Person>) c).toList();
            pickers.forEach(c -> c.getSelectionModel().selectFirst());
            // Values are read before saving, so the check can see whether the saved parents are
            // these same objects.
            List<Person> added = pickers.stream().map(ChoiceBox::getValue).toList();
            button(tab.getInfoPane(), "action.save").fire();
            assertEquals(List.of(Gender.MALE, Gender.FEMALE), added.stream().map(Person::getGender).toList(), "new father, new mother");
            // The identity check with doc().getPerson shows the placeholders became real persons
            // of the tree.
            assertTrue(added.stream().allMatch(p -> TreeWindowFixture.person("Uta").getParents().contains(p) && doc().getPerson(p.getId()) == p), "persons of the tree");
        });
    }

    @Test
    void aLonePersonMovesAGenerationUpAndDown() throws Exception {
        FxTestSupport.runFx(() -> {
            Person tom = lone("Tom", Gender.MALE);
            // Moving up raises the generation from 0 to 1, and the node is drawn higher, that is
            // with a smaller y.
            contextAction(tom, "action.move.up");
            assertEquals(1, tom.getGeneration());
            assertTrue(drawing().getNodeById(tom.getId()).getY() < drawing().getNodeById(rita.getId()).getY());
            contextAction(tom, "action.move.down");
            contextAction(tom, "action.move.down");
            // Two steps down from generation 1 give -1.
            assertEquals(-1, tom.getGeneration());
            assertEquals(4, undoSteps());
            // Rita has relations, so her menu lacks the item and contextAction finds nothing to
            // fire.
            assertThrows(NoSuchElementException.class, () -> contextAction(rita, "action.move.up"),
                    "only for a person without relations");
            TreeWindowFixture.closeDialogs();
        });
    }

    @Test
    void setIndexAsksThenMovesTheIndex() throws Exception {
        FxTestSupport.runFx(() -> {
            contextAction(rita, "action.add.partner");
            Person paul = rita.getPartners().iterator().next();
            // Setting the index asks for confirmation first; the handler answers OK.
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, new StringBuilder()));
            contextAction(paul, "action.modify.set_index");
            // Exactly one index person remains, and it is Paul, so the old index lost the flag.
            assertEquals(List.of(paul), doc().getAllPersons().stream().filter(Person::isIndex).toList());
            assertEquals(2, undoSteps());
        });
    }

    @Test
    void removeDeletesButProtectsTheRootAndParentsWithChildren() throws Exception {
        FxTestSupport.runFx(() -> {
            contextAction(rita, "label.family.brother");
            // The brother is found as the mother's other child, since Rita has no direct sibling
            // list here.
            Person brother = mother().getChildren().stream().filter(p -> p != rita).findFirst().orElseThrow();
            contextAction(brother, "action.remove");
            assertFalse(doc().getAllPersons().contains(brother));
            // Adding the brother and removing him are two steps.
            assertEquals(2, undoSteps());
            StringBuilder seen = new StringBuilder();
            // Each refused removal opens one dialog, so a handler is registered before each; both
            // write into seen.
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen));
            contextAction(rita, "action.remove");
            // Rita is the index person and may not be removed.
            assertTrue(seen.toString().contains(I18n.translate("msg.error.index_no_remove")));
            TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, seen));
            contextAction(mother(), "action.remove");
            // The mother has children, so her node is protected.
            assertTrue(seen.toString().contains(I18n.translate("msg.error.node_protected")));
            assertTrue(doc().getAllPersons().contains(rita));
            assertEquals(2, rita.getParents().size());
            // Both refusals left the model untouched and added no undo step.
            assertEquals(2, undoSteps(), "a refused removal is no undo step");
        });
    }

    @Test
    void groupActionsOnSeveralPersons() throws Exception {
        FxTestSupport.runFx(() -> {
            Person tom = lone("Tom", Gender.MALE);
            Person uta = lone("Uta", Gender.FEMALE);
            // Two lone persons made siblings get two shared parents.
            groupAction("action.modify.make_siblings", tom, uta);
            assertEquals(2, tom.getParents().size());
            assertEquals(tom.getParents(), uta.getParents());

            // The multiples record keeps both ids and a zygosity; a male and a female get NO
            // without any question asked.
            groupAction("action.modify.make_multiples", tom, uta);
            YesNo twins = doc().getDocument().findDecision(tom.getId()).orElseThrow().getZygotic();
            assertEquals(Set.of(tom.getId(), uta.getId()), doc().getDocument().findDecision(uta.getId()).orElseThrow().getPersons());
            assertSame(YesNo.NO, twins, "two genders are not identical");
            // Cancelling removes the birth group that making multiples created.
            groupAction("action.modify.cancel_multiples", tom, uta);
            assertTrue(doc().getDocument().findBirthGroup(tom.getId()).isEmpty());
            contextAction(tom, "label.family.brother");
            // Ben is Tom's new brother, the parents' child other than Tom and Uta.
            Person ben = tom.getParents().iterator().next().getChildren().stream()
                    .filter(p -> p != tom && p != uta).findFirst().orElseThrow();
            // Two brothers are of one gender, so a question about identical twins comes up;
            // answering yes stores YES.
            TreeWindowFixture.whenDialogs(pane -> button(pane, "common.yes").fire());
            groupAction("action.modify.make_multiples", tom, ben);
            assertSame(YesNo.YES, doc().getDocument().findDecision(ben.getId()).orElseThrow().getZygotic(), "asked");

            contextAction(rita, "action.add.partner");
            Person paul = rita.getPartners().iterator().next();
            TreeWindowFixture.whenDialogs(pane -> {
                // The consanguinity dialog takes the degree from a combo box; 2 is chosen and then
                // stored for the pair.
                nodes(pane, ComboBox.class).findFirst().orElseThrow().getSelectionModel().select(Integer.valueOf(2));
                TreeWindowFixture.press(pane, ButtonBar.ButtonData.OK_DONE);
            });
            groupAction("label.family.consanguinity", rita, paul);
            assertEquals(2, rita.getConsanguinity(paul));
            // Removing consanguinity brings the value back to 0.
            groupAction("action.remove.consanguinity", rita, paul);
            assertEquals(0, rita.getConsanguinity(paul));

            int steps = undoSteps();
            TreeWindowFixture.whenDialogs(pane -> {
                // Each line of the text becomes one entry of the notes, so "Zwillinge?\nklären"
                // yields two notes.
                nodes(pane, TextArea.class).findFirst().orElseThrow().setText("Zwillinge?\nklären");
                TreeWindowFixture.press(pane, ButtonBar.ButtonData.OK_DONE);
            });
            groupAction("action.view.attach_visual_info", tom, uta);
            assertEquals(List.of("Zwillinge?", "klären"), uta.getNotes());
            assertEquals(steps + 1, undoSteps(), "attaching info is one undo step");
            // Firing the undo item reverts the attached info; Uta is looked up by id afterwards
            // and has no notes.
            UndoManager.getUndoItem().fire();
            assertTrue(doc().getPerson(uta.getId()).getNotes().isEmpty());

            // the mother's side: her parents and herself become one symbol
            Person mother = mother();
            List<Person> side = Stream.concat(Stream.of(mother), mother.getParents().stream()).toList();
            int shown = doc().getVisiblePersons().size();
            // Reducing the mother and her two parents replaces three visible persons with one
            // symbol, so two fewer are visible.
            groupAction("action.view.reduce", side.toArray(Person[]::new));
            assertEquals(shown - 2, doc().getVisiblePersons().size(), "one symbol for three");
            // The reduction map is keyed by the symbol's id, which is also a person id of the
            // document.
            String symbol = doc().getDocument().getReduction().keySet().iterator().next();
            // Expanding the symbol restores the visible count from before the reduction.
            contextAction(doc().getPerson(symbol), "action.expand");
            assertEquals(shown, doc().getVisiblePersons().size());
        });
    }
}
