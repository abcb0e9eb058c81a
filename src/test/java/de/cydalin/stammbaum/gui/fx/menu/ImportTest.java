/*
 * Drives the File › Import submenu end to end on the FX thread. Each test prepares a file and
 * scripts the dialogs that will open with whenDialogs. It then fires the matching import item
 * through importItem and checks the tab, persons, relations and diagnoses the import built. One
 * test writes the family's CanRisk and HerediCaRe files from a fresh tree and reads each back into
 * a new tab. The others feed a malformed CanRisk file, plain text, a Pligu XML file and a CanRisk
 * report PDF. Dialog texts are collected in StringBuilders inside the FX lambdas and checked once
 * the FX work is done.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.fileMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.newTree;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.person;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.press;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.pressing;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.tabs;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.whenDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.data.model.fbrek.risk.BCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.data.model.value.ValueRef;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 and 16: Pligu XML import, CanRisk/HerediCaRe files exported and read back, CanRisk report PDF. */
@ExtendWith(FileJobsSupport.class)
class ImportTest {

    /**
     * JUnit gives each test a fresh directory, so exported and copied files never collide between
     * tests.
     */
    @TempDir
    Path dir;

    /** File › Import › Pligu (0) or CanRisk (1) with the chooser giving the file. */
    private static void importItem(int index, File file) {
        // The file is queued before the item fires, so it is already there when the fired action
        // asks for a file.
        FileJobsSupport.chosen.add(file);
        // The Import submenu is found by its fixed position 8 in the File menu and its entries by
        // index, so reordering either menu breaks every test here.
        MenuItem item = ((Menu) fileMenu.getItems().get(8)).getItems().get(index);
        item.fire();
    }

    private static Person index() {
        // Takes the first visible person flagged as index; orElseThrow fails the test when an
        // import marked nobody as index.
        return doc().getVisiblePersons().stream().filter(Person::isIndex).findFirst().orElseThrow();
    }

    private static String diagnoses(Person person) {
        // Joins the disease values in list order with commas, so values 48 and 60 give "48,60" and
        // a person without diseases gives an empty string.
        return person.getMedical().getDiseases().stream().map(ValueRef::getValue).map(String::valueOf).collect(Collectors.joining(","));
    }

    @Test
    void exportedRiskFilesAreReadBackWithPersonsRelationsAndDiagnoses() throws Exception {
        File canRisk = dir.resolve("Muster_canrisk.txt").toFile();
        File heredicare = dir.resolve("Muster_heredicare.txt").toFile();
        StringBuilder prsDialog = new StringBuilder();
        FxTestSupport.runFx(() -> {
            newTree("Muster");
            FileJobsSupport.buildFamily();
            // alpha 0.497 belongs to two studies: the import has to ask
            person("Lea Muster").getRiskProfile().setPrsBcAlpha(BCAlpha.EGLH_CEN303);
            // The z-score must come back unchanged from both files, as the end of the loop checks.
            person("Lea Muster").getRiskProfile().setPrsBcZScore(1.25);
            // A second diagnosis at age 60 for the mother, which later appears in her illness text
            // and after the 48 she already holds.
            person("Eva Muster").getMedical().addDiagnose(DiagnoseId.BC2, 60, true);
            // Both files are written in one call for the same index person, so importing either
            // must rebuild the same tree.
            RiskExporter.writeCanRiskFiles(canRisk, heredicare, person("Lea Muster"));
        });
        // Each file is imported into its own new tab, so the checks inside the loop always look at
        // the tree just read.
        for (File file : List.of(canRisk, heredicare)) {
            FxTestSupport.runFx(() -> {
                // Scripts the study choice: the header is kept for the final check, and the last
                // study in the combo box is picked, which must be EGLH_CEN303 for the alpha
                // assertion to hold.
                whenDialogs(pane -> {
                    prsDialog.append(pane.getHeaderText()).append('\n');
                    ComboBox<?> studies = (ComboBox<?>) pane.lookup(".combo-box");
                    studies.getSelectionModel().select(studies.getItems().size() - 1);
                    press(pane, ButtonBar.ButtonData.OK_DONE);
                });
                importItem(1, file);
                // The import must rebuild all seven persons of the exported family, no more and no
                // fewer.
                assertEquals(7, doc().getVisiblePersons().size());
                Person lea = index();
                assertEquals("F", lea.getGender().getCode());
                assertEquals("52", diagnoses(lea));
                assertEquals(3, lea.getChildren().size());
                // The mother is found among the index person's parents by the gender code F.
                Person eva = lea.getParents().stream().filter(p -> p.getGender().getCode().equals("F")).findFirst().orElseThrow();
                assertEquals("48,60", diagnoses(eva));
                assertEquals(70, eva.getDeath().getDeathAge().orElseThrow());
                assertEquals(1942, eva.getBirthDate().orElseThrow().getYear());
                // Generation numbers grow upwards, so a parent sits exactly one above her child.
                assertEquals(1, eva.getGeneration() - lea.getGeneration());
                // The illness text must name the added diagnosis followed by " 60"; the message
                // argument prints the actual text on failure.
                assertTrue(eva.getMedical().getIllness().contains(DiagnoseId.BC2.getDisplayName() + " 60"), eva.getMedical().getIllness());
                // The twins come back as the first zygotic cluster of the first birth group,
                // holding exactly two person ids.
                Set<String> twins = doc().getDocument().getBirthGroup().getFirst().getZygoticClusters().getFirst().getPersons();
                assertEquals(2, twins.size());
                // Only the first twin's decision is read; it must record the pair as zygotic YES.
                assertEquals(YesNo.YES, doc().getDocument().findDecision(twins.iterator().next()).orElseThrow().getZygotic());
                // Both twin ids must be among the index person's children.
                assertTrue(lea.getChildren().stream().map(Person::getId).collect(Collectors.toSet()).containsAll(twins));
                assertEquals(BCAlpha.EGLH_CEN303, lea.getRiskProfile().getPrsBcAlpha());
                assertEquals(1.25, lea.getRiskProfile().getPrsBcZScore());
            });
        }
        // Three tabs: the tree built at the start plus one per imported file.
        assertEquals(3, tabs().getTabs().size());
        // The study dialog must have opened and named the shared alpha value in its header.
        assertTrue(prsDialog.toString().contains("0.497"), prsDialog.toString());
    }

    @Test
    void canRiskFileWithABrokenLineLeavesNoTab() throws Exception {
        // Copies the resource to a real file, because the import receives a File from the chooser
        // rather than a classpath resource.
        List<String> lines = new java.util.ArrayList<>(Files.readAllLines(Path.of(getClass().getResource("/fileio/broken_canrisk.txt").toURI())));
        File broken = Files.write(dir.resolve("broken_canrisk.txt"), lines).toFile();
        // The import throws on the FX thread; onFx hands the caught exception back so its cause
        // can be checked here.
        RuntimeException failure = FxTestSupport.onFx(() -> assertThrows(RuntimeException.class, () -> importItem(1, broken)));
        // line 4 holds 9 of the header's 28 columns
        assertEquals(I18n.translate("format.error.canrisk_line", 4, 9, 28), failure.getCause().getMessage());
        // A failed parse must not leave a half-built tab behind.
        FxTestSupport.runFx(() -> assertTrue(tabs().getTabs().isEmpty()));
    }

    @Test
    void refusedTextFileLeavesTheOtherTabAndItsUndoHistory() throws Exception {
        // Two inputs to refuse: text that is not a CanRisk file and an empty file.
        File notCanRisk = Files.writeString(dir.resolve("Notes.txt"), "just notes").toFile();
        File empty = Files.writeString(dir.resolve("Empty.txt"), "").toFile();
        FxTestSupport.runFx(() -> {
            newTree("Muster");
            FileJobsSupport.buildFamily();
            // Saving an undo state first gives the open tab a history whose survival is checked at
            // the end.
            UndoManager.saveState();
            // One OK handler per expected refusal dialog, in the order the two imports run.
            whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE), pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
            importItem(1, notCanRisk);
            importItem(1, empty);
            // Neither refusal may add a tab or disable Undo on the tab that was already open.
            assertEquals(1, tabs().getTabs().size());
            assertFalse(UndoManager.getUndoItem().isDisable());
        });
    }

    @Test
    void pliguImportShowsWarningsAndErrorsAndBuildsTheFamily() throws Exception {
        File pligu = dir.resolve("Pligu.xml").toFile();
        // The sample XML is copied out of the classpath into the temp directory, so the chooser
        // can hand it over as a file.
        Files.copy(getClass().getResourceAsStream("/fileio/pligu.xml"), pligu.toPath());
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            // The warning and error dialogs each show their messages in a TextArea; the text is
            // kept and the dialog confirmed with OK.
            java.util.function.Consumer<javafx.scene.control.DialogPane> read = pane -> {
                seen.append(((javafx.scene.control.TextArea) pane.getContent()).getText()).append('\n');
                press(pane, ButtonBar.ButtonData.OK_DONE);
            };
            // One handler for each of the two dialogs, warnings and errors.
            whenDialogs(read, read);
            importItem(0, pligu);
            assertEquals(4, doc().getVisiblePersons().size());
            Person rita = index();
            assertEquals("Rita Pligu", rita.getName());
            assertEquals("47", diagnoses(rita));
            assertEquals(2, rita.getParents().size());
            assertEquals(1, person("Udo Pligu").getParents().size());
            assertEquals(66, person("Grete Pligu").getDeath().getDeathAge().orElseThrow());
            // Partners are compared as a set, so this person must have exactly one partner.
            assertEquals(Set.of(person("Hans Pligu")), person("Grete Pligu").getPartners());
        });
        // The texts of both dialogs together must quote "Sommer 1970" and "99"; either dialog may
        // hold either value.
        assertTrue(seen.toString().contains("Sommer 1970") && seen.toString().contains("99"), seen.toString());
    }

    @Test
    void canRiskReportPdfBecomesATreeWithTheReportNote() throws Exception {
        File report = dir.resolve("Report.pdf").toFile();
        Files.copy(getClass().getResourceAsStream("/fileio/canrisk-report.pdf"), report.toPath());
        StringBuilder seen = new StringBuilder();
        FxTestSupport.runFx(() -> {
            // Every dialog is confirmed with OK while its text goes into seen, which must name the
            // imported file at the end.
            whenDialogs(pressing(ButtonBar.ButtonData.OK_DONE, seen));
            importItem(1, report);
            // The report yields three persons, the index person and her two parents.
            assertEquals(3, doc().getVisiblePersons().size());
            Person lea = index();
            assertEquals("52", diagnoses(lea));
            assertEquals(2, lea.getParents().size());
            // The info field is rich text, so it is loaded into an editor to search its plain text
            // for 168.
            RichTextEditor note = new RichTextEditor();
            note.load(lea.getInfo());
            assertTrue(note.getText().contains("168"), note.getText());
            // The first disease found across both parents must be BC_UNKNOWN, compared by term
            // key.
            assertEquals(DiagnoseId.BC_UNKNOWN.getTermKey(), lea.getParents().stream()
                    .flatMap(p -> p.getMedical().getDiseases().stream()).findFirst().orElseThrow().getTermKey());
        });
        assertTrue(seen.toString().contains("Report.pdf"), seen.toString());
    }
}
