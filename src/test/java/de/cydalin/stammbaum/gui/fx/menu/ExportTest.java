/*
 * Fires the File menu's export entries and Save as against a fresh fixture family and reads the
 * written files back. Each test queues its target in FileJobsSupport.chosen and, where a
 * confirmation dialog appears, registers an OK answer before firing the menu item, because the
 * item uses both while it runs. Risk files are split into tab-separated rows and checked column by
 * column against the fixture family. Images are read with ImageIO, PDFs with PDFBox and
 * documentation as plain text. Two static helpers walk the node tree to collect label texts and to
 * find a button by its text.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.doc;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.fileMenu;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.person;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.press;
import static de.cydalin.stammbaum.gui.fx.TreeWindowFixture.whenDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.data.model.Gender;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13, 17, 18, 19, 20: save as several formats, image/PDF, CanRisk, HerediCaRe, documentation. */
@ExtendWith(FileJobsSupport.class)
class ExportTest {

    /**
     * JUnit's per-test directory; every export target is created here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void open() throws Exception {
        FileJobsSupport.newFamily("Muster");
    }

    /**
     * Item 9 of the File menu is the Export submenu; as used below, its item 0 is image or PDF, 1
     * and 2 are the two risk formats and 3 is the documentation.
     */
    private static MenuItem exportItem(int index) {
        return ((Menu) fileMenu.getItems().get(9)).getItems().get(index);
    }

    /** Export › CanRisk or HerediCaRe: the reference person dialog is confirmed, the chooser gives the file. */
    private static void exportRisk(int index, File target) {
        // Queued before firing, because the fake chooser polls this queue when the export asks for
        // a target; an empty queue means cancel.
        FileJobsSupport.chosen.add(target);
        whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
        exportItem(index).fire();
    }

    @Test
    void canRiskAndHerediCaReFilesHoldTheFamily() throws Exception {
        File canRisk = dir.resolve("Muster_canrisk.txt").toFile();
        File heredicare = dir.resolve("Muster_heredicare.txt").toFile();
        FxTestSupport.runFx(() -> {
            // a cancer typed in the person dialog is an illness line only
            person("Mia Berg").getMedical().setIllness("Breast cancer left 24");
            exportRisk(1, canRisk);
            exportRisk(2, heredicare);
        });
        List<String> lines = Files.readAllLines(canRisk.toPath());
        // The first line is the format header; all comment lines start with ##.
        assertEquals("##CanRisk 4.0", lines.getFirst());
        List<String> rows = lines.stream().filter(l -> !l.startsWith("##")).toList();
        // Seven data rows, one per person of the fixture family.
        assertEquals(7, rows.size());
        String lea = person("Lea Muster").getId();
        // FamID, Name, Target, IndivID, FathID, MothID, Sex, MZtwin, Dead, Age, Yob, BC1, BC2, OC ...
        String[] index = rows.stream().map(r -> r.split("\t")).filter(c -> c[3].equals(lea)).findFirst().orElseThrow();
        // Checks FamID, the Target flag, the father and mother IDs, sex, the twin flag and the
        // dead flag: Target is 1 for the index person, and twin and dead are 0.
        assertEquals(List.of("Muster", "1", person("Karl Muster").getId(), person("Eva Muster").getId(), "F", "0", "0"),
                List.of(index[0], index[2], index[4], index[5], index[6], index[7], index[8]));
        // Column 13 is the ovarian cancer age: 52, from the index person's diagnosis.
        assertEquals("52", index[13]);
        String[] eva = rows.stream().map(r -> r.split("\t")).filter(c -> c[3].equals(person("Eva Muster").getId())).findFirst().orElseThrow();
        // The grandmother's row: Dead 1, Age 70 from her death age, birth year 1942, first breast
        // cancer at 48.
        assertEquals(List.of("1", "70", "1942", "48"), List.of(eva[8], eva[9], eva[10], eva[11]));
        // The illness text typed for the youngest daughter ends in 24, and column 11 must hold
        // that 24.
        assertEquals("24", rows.stream().map(r -> r.split("\t")).filter(c -> c[3].equals(person("Mia Berg").getId())).findFirst().orElseThrow()[11]);
        // Column 7 marks identical twins; only the two twin sons carry 1.
        assertEquals(2, rows.stream().filter(r -> r.split("\t")[7].equals("1")).count(), "identical twins");

        List<String> hLines = Files.readAllLines(heredicare.toPath());
        assertEquals("##HerediCaRe 1.0", hLines.getFirst());
        // The header row must end with the DCIS1, DCIS2 and XC columns.
        assertTrue(hLines.stream().anyMatch(l -> l.startsWith("##FamID") && l.endsWith("DCIS1\tDCIS2\tXC")), hLines.toString());
        assertEquals(7, hLines.stream().filter(l -> !l.startsWith("##")).count());
    }

    @Test
    void validationIssuesAreListedAndNothingIsWrittenUntilMended() throws Exception {
        File canRisk = dir.resolve("Muster_canrisk.txt").toFile();
        FxTestSupport.runFx(() -> {
            // A diverse gender fails validation; the listed issue must name the person and mention
            // M and F.
            person("Paul Berg").setGender(Gender.DIVERSE);
            exportRisk(1, canRisk);
        });
        // the pane is built on the next pulse and docked into the tab's side panel
        String shown = FxTestSupport.onFx(() -> texts(AppContext.getInstance().getCurrentTabContent().getInfoPane()));
        assertTrue(shown.contains("Paul Berg") && shown.contains("M and F"), shown);
        // Export stops at validation, so no file exists yet.
        assertFalse(canRisk.exists());
        FxTestSupport.runFx(() -> {
            person("Paul Berg").setGender(Gender.MALE);
            // After the gender is changed, Check again in the info pane reruns validation, and
            // this time the file is written.
            find(AppContext.getInstance().getCurrentTabContent().getInfoPane(), "Check again").fire();
        });
        // Counts the non-comment lines: seven persons give 7, plus 1 equals 8.
        assertEquals(8, Files.readAllLines(canRisk.toPath()).stream().filter(l -> !l.startsWith("##")).count() + 1);
    }

    @Test
    void saveAsWritesEveryChosenFormatUnderOneName() throws Exception {
        // Five types are chosen, and Save as must write each one as a file under the name picked
        // in the chooser.
        AppContext.getInstance().getSettings().setFilesForDragAndDrop(EnumSet.of(FileType.SAVE, FileType.CANRISK,
                FileType.HEREDICARE, FileType.IMAGE, FileType.DOCUMENTATION));
        FxTestSupport.runFx(() -> {
            // Akte.sav sets the base name; the other files add type suffixes to it.
            FileJobsSupport.chosen.add(dir.resolve("Akte.sav").toFile());
            // Posted before the menu item fires, so it runs on a later pulse once the Save-as
            // window is showing. It searches every showing stage for a Save as button, registers
            // OK for any follow-up dialog, then presses that button.
            Platform.runLater(() -> {
                Button save = Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing())
                        .map(w -> find(w.getScene().getRoot(), "Save as")).filter(b -> b != null).findFirst().orElseThrow();
                whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
                save.fire();
            });
            fileMenu.getItems().get(6).fire(); // File › Save as (Shift+Shortcut+S)
        });
        // The image suffix comes from the image type in the settings: its first filter pattern
        // without the star, so a pattern *.png gives .png.
        String ext = AppContext.getInstance().getSettings().getImageExportType().getExtensionFilter().getExtensions().getFirst().replace("*", "");
        for (String name : List.of("Akte.sav", "Akte_canrisk.txt", "Akte_heredicare.txt", "Akte_documentation.doc", "Akte_image" + ext)) {
            // More than 100 bytes tells a real export from an empty file.
            assertTrue(Files.size(dir.resolve(name)) > 100, name);
        }
        // The save file holds a fixture person's name as plain text.
        assertTrue(Files.readString(dir.resolve("Akte.sav")).contains("Tim Berg"));
    }

    @Test
    void imagePdfAndDocumentationExports() throws Exception {
        File png = dir.resolve("Muster_image.png").toFile();
        File jpg = dir.resolve("Muster_image.jpg").toFile();
        File pdf = dir.resolve("Muster_image.PDF").toFile();
        File doc = dir.resolve("Muster_documentation.doc").toFile();
        File txt = dir.resolve("Muster_documentation.txt").toFile();
        FxTestSupport.runFx(() -> {
            // The typed text must come back in the documentation export.
            doc().getRichTextEditor().setText("Typed family information");
            // Each target's suffix selects the format, the upper-case PDF included; the loop
            // queues one chooser answer per fire.
            for (File file : List.of(png, jpg, pdf)) {
                FileJobsSupport.chosen.add(file);
                exportItem(0).fire();
            }
            for (File file : List.of(doc, txt)) {
                FileJobsSupport.chosen.add(file);
                // The documentation export shows a dialog that must be confirmed before the file
                // is written.
                whenDialogs(pane -> press(pane, ButtonBar.ButtonData.OK_DONE));
                exportItem(3).fire();
            }
        });
        // The PNG must be wider than 500 px and the JPEG taller than 500 px.
        assertTrue(ImageIO.read(png).getWidth() > 500);
        assertTrue(ImageIO.read(jpg).getHeight() > 500);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            // One page whose longer side rounds to 842 points, in either orientation.
            assertEquals(842, Math.round(Math.max(document.getPage(0).getMediaBox().getWidth(), document.getPage(0).getMediaBox().getHeight())));
            assertTrue(new PDFTextStripper().getText(document).contains("Muster"));
        }
        String docText = Files.readString(doc.toPath());
        // The HTML documentation embeds an image and lists the persons.
        assertTrue(docText.startsWith("<html>") && docText.contains("<img") && docText.contains("Tim Berg"), docText);
        assertTrue(docText.contains("Typed family information"), docText);
        String plain = Files.readString(txt.toPath());
        // The .txt target gives plain text: the names are there, the HTML is not.
        assertTrue(plain.contains("Eva Muster") && !plain.contains("<html>"), plain);
    }

    /** All texts of labelled nodes below the node. */
    static String texts(Node node) {
        // Depth-first, one text per line. The content of a TitledPane or ScrollPane is walked as
        // well as the children list, and a node without labels yields an empty string.
        StringBuilder out = new StringBuilder();
        if (node instanceof Labeled labeled) {
            out.append(labeled.getText()).append('\n');
        }
        if (node instanceof javafx.scene.control.TitledPane titled) {
            out.append(texts(titled.getContent()));
        }
        if (node instanceof javafx.scene.control.ScrollPane scroll) {
            out.append(texts(scroll.getContent()));
        }
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> out.append(texts(child)));
        }
        return out.toString();
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly; returns
     * null when none matches.
     */
    static Button find(Node node, String text) {
        if (node instanceof Button button && text.equals(button.getText())) {
            return button;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Button found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
