package de.cydalin.stammbaum.data.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodeOrdering;
import de.cydalin.stammbaum.data.render.NodePrefixes;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.canvas.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tree builder lays a family out: parents above their children, partners side by side. */
class TreeBuilderTest {

    @BeforeAll
    static void useOwnDataDir() throws Exception {
        // Own data folder, set before any controller is created in this class.
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("treebuilder-test").toString());
    }

    @Test
    void placesParentsAboveChildrenAndPartnersSideBySide() throws Exception {
        FxTestSupport.runFx(TreeBuilderTest::check);
    }

    @Test
    void ordersChildrenByBirthBelowTheirParents() throws Exception {
        FxTestSupport.runFx(() -> {
            DocumentController controller = new DocumentController();
            // The static instance supplier is pointed at this controller before any person is
            // created or laid out.
            DocumentController.setInstanceSupplier(() -> controller);
            // Generation 0 is the root row; negative numbers are descendants, positive ones
            // ancestors.
            Person son = person(0, Gender.MALE);
            son.markAsRoot();
            Person wife = person(0, Gender.FEMALE);
            son.addPartner(wife);
            Person older = person(-1, Gender.MALE);
            Person younger = person(-1, Gender.FEMALE);
            // Only the birth dates distinguish the two children, so they alone must decide the
            // order.
            older.setBirthDate(java.time.LocalDate.of(2005, 1, 1));
            younger.setBirthDate(java.time.LocalDate.of(2007, 1, 1));
            for (Person child : List.of(older, younger)) {
                child.addParent(son);
                child.addParent(wife);
            }
            Drawing drawing = layOut(controller);
            double o = drawing.getNodeById(older.getId()).getX();
            double y = drawing.getNodeById(younger.getId()).getX();
            double couple = (drawing.getNodeById(son.getId()).getX() + drawing.getNodeById(wife.getId()).getX()) / 2;
            assertTrue(o < y, "born 2005 left of born 2007");
            // The midpoint of the children must equal the midpoint of the couple.
            assertEquals(couple, (o + y) / 2, 1e-6, "the children hang centred below their parents");
        });
    }

    /** A tree gets the same layout every time it is built, whatever hash codes its persons get. */
    @Test
    void laysTheSameTreeOutTheSameEveryTime() throws Exception {
        FxTestSupport.runFx(() -> {
            // Twenty builds with fresh persons and hash codes; a single element in the set means
            // every layout matched.
            java.util.Set<List<Double>> layouts = new java.util.HashSet<>();
            for (int run = 0; run < 20; run++) {
                DocumentController controller = new DocumentController();
                DocumentController.setInstanceSupplier(() -> controller);
                Person anna = person(0, Gender.FEMALE);
                anna.markAsRoot();
                Person peter = person(0, Gender.MALE);
                anna.addPartner(peter);
                Person hans = person(1, Gender.MALE), maria = person(1, Gender.FEMALE);
                hans.addPartner(maria);
                anna.addParent(hans);
                anna.addParent(maria);
                for (Person parent : List.of(hans, maria)) {
                    Person grandfather = person(2, Gender.MALE), grandmother = person(2, Gender.FEMALE);
                    grandfather.addPartner(grandmother);
                    parent.addParent(grandfather);
                    parent.addParent(grandmother);
                }
                for (Gender gender : List.of(Gender.MALE, Gender.FEMALE)) {
                    Person child = person(-1, gender);
                    child.addParent(anna);
                    child.addParent(peter);
                }
                Drawing drawing = layOut(controller);
                // Positions are taken relative to anna, so a shift of the whole tree does not
                // count as a difference; the fixed sort lets the lists be compared by position.
                layouts.add(controller.getVisiblePersons().stream().sorted(NodeOrdering.byBirthThenId)
                        .map(p -> drawing.getNodeById(p.getId()).getX() - drawing.getNodeById(anna.getId()).getX()).toList());
            }
            assertEquals(1, layouts.size(), "layouts built: " + layouts);
        });
    }

    /** Builds the controller's tree on a new canvas, as a tab does, and gives the drawing. */
    private static Drawing layOut(DocumentController controller) {
        // An 800 × 600 canvas, as a tab would provide.
        Drawing drawing = new Drawing(new Canvas(800, 600), controller);
        controller.setTreeBuilder(new TreeBuilder(drawing));
        // The builder is bound to the drawing; refresh lays the tree out into it.
        controller.getTreeBuilder().refresh();
        return drawing;
    }

    private static Person person(int generation, Gender gender) {
        Person person = Person.create();
        person.setGeneration(generation);
        person.setGender(gender);
        return person;
    }

    /**
     * A family over four generations: the root couple, three children, a daughter-in-law,
     * grandparents, the uncle's family and a grandchild.
     */
    private static void check() {
        DocumentController controller = new DocumentController();
        DocumentController.setInstanceSupplier(() -> controller);
        Person father = person(0, Gender.MALE);
        father.markAsRoot();
        Person mother = person(0, Gender.FEMALE);
        father.addPartner(mother);
        Person son = person(-1, Gender.MALE);
        Person daughter = person(-1, Gender.FEMALE);
        for (Person child : List.of(son, daughter)) {
            child.addParent(father);
            child.addParent(mother);
        }
        Person daughterInLaw = person(-1, Gender.FEMALE);
        son.addPartner(daughterInLaw);
        // A third child, grandparents with an uncle's family, and a grandchild.
        Person youngest = person(-1, Gender.MALE);
        youngest.addParent(father);
        youngest.addParent(mother);
        // The grandparents are at generation 1; the uncle and aunt are at 0, the same row as the
        // root couple.
        Person grandfather = person(1, Gender.MALE), grandmother = person(1, Gender.FEMALE);
        Person uncle = person(0, Gender.MALE), aunt = person(0, Gender.FEMALE), cousin = person(-1, Gender.FEMALE);
        grandfather.addPartner(grandmother);
        uncle.addPartner(aunt);
        for (Person child : List.of(father, uncle)) {
            child.addParent(grandfather);
            child.addParent(grandmother);
        }
        cousin.addParent(uncle);
        cousin.addParent(aunt);
        Person grandchild = person(-2, Gender.MALE);
        grandchild.addParent(son);
        grandchild.addParent(daughterInLaw);

        Drawing drawing = layOut(controller);

        VisualNode f = drawing.getNodeById(father.getId());
        VisualNode m = drawing.getNodeById(mother.getId());
        VisualNode s = drawing.getNodeById(son.getId());
        VisualNode d = drawing.getNodeById(daughter.getId());
        VisualNode w = drawing.getNodeById(daughterInLaw.getId());
        for (VisualNode node : List.of(f, m, s, d, w)) {
            assertNotNull(node);
            assertEquals(VisualNode.NodeType.PERSON, node.getType());
        }

        // Parents stand one row above their children; partners share a row.
        assertEquals(f.getY(), m.getY(), 1e-6);
        assertEquals(s.getY(), d.getY(), 1e-6);
        assertEquals(s.getY(), w.getY(), 1e-6);
        assertTrue(f.getY() < s.getY(), "parents above children");

        // Partners side by side: one spacing apart, with nobody between them.
        assertPartnersAdjacent(drawing, f, m);
        assertPartnersAdjacent(drawing, s, w);
        // The son may drift at most two large spacings from his parents' midpoint.
        assertTrue(Math.abs(s.getX() - (f.getX() + m.getX()) / 2) <= 2 * NodePrefixes.spacingLarge, "the son's family stays under his parents");

        // The couple's node sits on the partner line between them, the children hang below it.
        VisualNode pair = drawing.getNodeById(NodePrefixes.pairId(father.getId(), mother.getId()));
        assertNotNull(pair);
        assertEquals(f.getY(), pair.getY(), 1e-6);
        assertTrue(pair.getX() > Math.min(f.getX(), m.getX()) && pair.getX() < Math.max(f.getX(), m.getX()));
        assertTrue(drawing.getEdges().values().stream().anyMatch(e -> e.getEnd() == s || e.getStart() == s),
                "a line leads to the son");
        // No two persons of a row overlap.
        for (VisualNode a : drawing.getNodes()) {
            for (VisualNode b : drawing.getNodes()) {
                if (a != b && a.getType() == VisualNode.NodeType.PERSON && b.getType() == VisualNode.NodeType.PERSON
                        && Math.abs(a.getY() - b.getY()) < 1) {
                    assertTrue(Math.abs(a.getX() - b.getX()) >= NodePrefixes.spacingLarge - 1e-6, a.getId() + "/" + b.getId());
                }
            }
        }
    }

    /**
     * Partners stand exactly spacingLarge apart, with no person node strictly between them on
     * their row.
     */
    private static void assertPartnersAdjacent(Drawing drawing, VisualNode a, VisualNode b) {
        double left = Math.min(a.getX(), b.getX());
        double right = Math.max(a.getX(), b.getX());
        assertEquals(NodePrefixes.spacingLarge, right - left, 1e-6, a.getId() + " and " + b.getId());
        assertTrue(drawing.getNodes().stream()
                .filter(n -> n.getType() == VisualNode.NodeType.PERSON && Math.abs(n.getY() - a.getY()) < 1)
                .noneMatch(n -> n.getX() > left + 1e-6 && n.getX() < right - 1e-6));
    }
}
