package de.cydalin.stammbaum.data.io;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 and 12: a tree saved as .sav and opened again; files of a newer format and legacy XML. */
class FamilyTreeFileTest {

    /**
     * A fresh folder for each test, so the .sav files of one test never meet another.
     */
    @TempDir
    Path dir;

    /**
     * System properties are JVM-wide; the first class to set the data folder decides it for all
     * the others.
     */
    @BeforeAll
    static void useOwnDataDir() throws Exception {
        if (System.getProperty(AppStorage.DATA_DIR_PROPERTY) == null) {
            System.setProperty(AppStorage.DATA_DIR_PROPERTY, Files.createTempDirectory("tree-file-test").toString());
        }
    }

    @Test
    void treeIsLoadedBackAsSaved() throws Exception {
        Path file = dir.resolve("family.sav");
        onFx(() -> {
            DocumentController original = new DocumentController();
            // save takes no document, and nothing below adds the persons to a document explicitly,
            // so the supplier must point at original before the tree is built.
            DocumentController.setInstanceSupplier(() -> original);
            Person father = person("Karl Muster", Gender.MALE, -1);
            Person mother = person("Eva Muster", Gender.FEMALE, -1);
            father.addPartner(mother);
            mother.getMedical().addDiagnose(DiagnoseId.OC, 52, true);
            mother.getDeath().setDeath(true);
            mother.getDeath().setDeathAge(60);
            Person daughter = person("Lea Muster", Gender.FEMALE, 0);
            Person twinA = person("Tom Muster", Gender.MALE, 0);
            Person twinB = person("Tim Muster", Gender.MALE, 0);
            for (Person child : new Person[]{daughter, twinA, twinB}) {
                child.addParent(father);
                child.addParent(mother);
            }
            // The twins are linked by a zygotic cluster in a birth group, not by their relations;
            // the reload must keep both members and YES.
            ZygoticData twins = new ZygoticData();
            twins.getZygoticClusters().add(new ZygoticData.ZygoticCluster(YesNo.YES, Set.of(twinA.getId(), twinB.getId())));
            original.getDocument().addBirthGroup(twins);
            Person grandchild = person("Mia Muster", Gender.FEMALE, 1);
            grandchild.addParent(daughter);
            daughter.setIndex(true);

            FamilyTreeFile.save(file.toString(), false);
            // The export of the original, taken right after saving, is the reference that the
            // reopened document is compared with.
            String saved = FamilyTreeFile.toJsonForExport(original.getDocument());

            DocumentController reopened = new DocumentController();
            // A second controller, so no object of the first can leak into the reload; the
            // supplier switches before load.
            DocumentController.setInstanceSupplier(() -> reopened);
            reopened.loadDocument(FamilyTreeFile.load(file));

            assertTrue(FamilyTreeFile.sameJson(saved, FamilyTreeFile.toJsonForExport(reopened.getDocument())),
                    () -> saved + "\n---\n" + reopened.getDocument());
            // Beyond equal JSON, relations must resolve to Person objects of the reopened
            // controller, looked up by id.
            Person loadedTwin = reopened.getPerson(twinA.getId());
            assertEquals(Set.of(reopened.getPerson(father.getId()), reopened.getPerson(mother.getId())), loadedTwin.getParents());
            assertEquals(Set.of(reopened.getPerson(mother.getId())), reopened.getPerson(father.getId()).getPartners());
            assertEquals(Set.of(reopened.getPerson(grandchild.getId())), reopened.getPerson(daughter.getId()).getChildren());
            assertEquals(YesNo.YES, reopened.getDocument().findDecision(twinB.getId()).orElseThrow().getZygotic());
            assertEquals(Set.of(twinA.getId(), twinB.getId()), reopened.getDocument().findDecision(twinA.getId()).orElseThrow().getPersons());
            assertEquals(60, reopened.getPerson(mother.getId()).getDeath().getDeathAge().orElseThrow());
            assertEquals(52, reopened.getPerson(mother.getId()).getMedical().findDiagnosis(DiagnoseId.OC).orElseThrow().getValue());
            // After one save the log holds one entry.
            assertEquals(1, reopened.getEntries().size(), "one save-log entry");
            return null;
        });
    }

    @Test
    void aFullSaveLogDropsItsOldestEntry() throws Exception {
        onFx(() -> {
            DocumentController controller = new DocumentController();
            DocumentController.setInstanceSupplier(() -> controller);
            // 51 changes into a log that holds 50: U-1 is dropped, U-51 comes first and U-2 last,
            // so entries run newest first.
            for (int i = 1; i <= 51; i++) {
                controller.getDocument().recordChange("U-" + i);
            }
            assertEquals(50, controller.getEntries().size());
            assertTrue(controller.getEntries().getFirst().toString().endsWith(", U-51"), "the newest stays");
            assertTrue(controller.getEntries().getLast().toString().endsWith(", U-2"), "the oldest went");
            return null;
        });
    }

    /**
     * Birth year is 1950 + 25 x (generation + 1): generation -1 gives 1950, 0 gives 1975, 1 gives
     * 2000.
     */
    private static Person person(String name, Gender gender, int generation) {
        Person person = Person.create();
        person.setName(name);
        person.setGender(gender);
        person.setGeneration(generation);
        person.setBirthDate(LocalDate.of(1950 + 25 * (generation + 1), 5, 17));
        return person;
    }

    @Test
    void newerFormatIsRefused() throws Exception {
        Path file = dir.resolve("future.sav");
        // One version above MAX_FORMAT_VERSION is refused; the exception carries both the file's
        // version and the savedWith text.
        Files.writeString(file, "{\"formatVersion\": " + (FamilyTreeFile.MAX_FORMAT_VERSION + 1)
                + ", \"savedWith\": \"9.0.0\", \"item\": []}");
        FormatVersionException e = assertThrows(FormatVersionException.class, () -> FamilyTreeFile.load(file));
        assertEquals(FamilyTreeFile.MAX_FORMAT_VERSION + 1, e.getFormatVersion());
        assertEquals("9.0.0", e.getWriterVersion());
    }

    @Test
    void legacyXmlIsReadAndRewrittenAsJson() throws Exception {
        Path file = dir.resolve("legacy.sav");
        // The legacy file is XML; loading rewrites it in place as JSON that keeps the external id
        // and the diagnose value.
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FamilyTreeFile><externalId>KIS-4711</externalId>"
                + "<item><item><id>1</id><fbrek><Diagnose><BC1>40</BC1></Diagnose></fbrek></item></item></FamilyTreeFile>");
        onFx(() -> {
            DocumentController controller = new DocumentController();
            DocumentController.setInstanceSupplier(() -> controller);
            FamilyTreeFile.load(file);
            return null;
        });
        // The check reads the file on disk, because load rewrote the file itself.
        String rewritten = Files.readString(file).strip();
        assertTrue(rewritten.startsWith("{"), rewritten);
        assertTrue(rewritten.contains("KIS-4711"), rewritten);
        // This load runs outside onFx and must still find person 1 with the BC1 value 40 from the
        // XML.
        Person reopened = FamilyTreeFile.load(file).getDataById().get("1");
        assertEquals(40, reopened.getMedical().findDiagnosis(DiagnoseId.BC1).orElseThrow().getValue(), rewritten);
    }
}
