/*
 * Builds only part of the main window on a new stage: a menu bar with a File menu beside the
 * Report/Questionnaire menu. It drives the report and questionnaire actions through that bar.
 * MainWindow's static stage and file chooser are replaced for each test and put back afterwards.
 * The replacement chooser returns files from the chosen list. fire runs a menu item while a 50 ms
 * timeline watches for new windows, records dialog texts in dialogTexts and passes each window to
 * a handler that answers or closes it. Tests then read tabs and persons through DocumentController
 * and check PDFs with PDFBox.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static de.cydalin.stammbaum.FxTestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.pdf.template.FormTemplate;
import de.cydalin.stammbaum.controller.pdf.template.Template;
import de.cydalin.stammbaum.controller.pdf.template.TemplateData;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 22-25: the Report/Questionnaire menu as the main window builds it. */
class ReportQuestionnaireMenuTest {

    @TempDir
    Path dir;

    /**
     * Stage the menus live on; it serves as MainWindow.mainStage during the test.
     */
    private Stage stage;
    private BorderPane root;
    private ReportQuestionnaireMenu menu;
    /**
     * Static values found before the test, put back in closeMainWindowPieces so later tests see
     * the real window pieces.
     */
    private Stage oldMainStage;
    private FileChooserWrapper oldChooser;
    /** What the stand-in for the OS file chooser hands back. */
    private final List<File> chosen = new ArrayList<>();
    /** Header and content text of every dialog that opened. */
    private final List<String> dialogTexts = new ArrayList<>();

    @BeforeEach
    void openMainWindowPieces() throws Exception {
        // No application start-up runs here, so the glossary is loaded by hand.
        de.cydalin.stammbaum.controller.Glossary.load(); // done by I18n.setLocale at start-up
        runFx(() -> {
            // The static fields are saved before they are replaced, all on the FX thread.
            oldMainStage = MainWindow.mainStage;
            oldChooser = MainWindow.fileChooser;
            stage = new Stage();
            MainWindow.mainStage = stage;
            // Single-file dialogs return the first queued file, or null when nothing is queued.
            // Multi-file dialogs return a copy of all queued files, so a test may queue several.
            MainWindow.fileChooser = new FileChooserWrapper(stage) {
                @Override
                public File openFileDialog(String title, ExtFilter... extFilters) {
                    return chosen.isEmpty() ? null : chosen.getFirst();
                }

                @Override
                public List<File> openMultipleFilesDialog(String title, ExtFilter... extFilters) {
                    return List.copyOf(chosen);
                }
            };
            root = new BorderPane();
            FileMenu fileMenu = new FileMenu(root);
            // Opened trees end up in a TabPane in the root's center, which tabNames and the
            // cleanup read.
            menu = new ReportQuestionnaireMenu(stage);
            root.setTop(new MenuBar(fileMenu, menu));
            stage.setScene(new Scene(root, 1000, 700));
            stage.show();
        });
    }

    @AfterEach
    void closeMainWindowPieces() throws Exception {
        runFx(() -> {
            // Tabs opened by a test are removed from the shared AppContext tab contexts as well as
            // from the pane, so no tree carries over into the next test.
            if (root.getCenter() instanceof TabPane tabs) {
                tabs.getTabs().forEach(tab -> AppContext.getInstance().getTabContexts().remove(tab));
                tabs.getTabs().clear();
            }
            stage.close();
            MainWindow.mainStage = oldMainStage;
            MainWindow.fileChooser = oldChooser;
        });
    }

    @Test
    void webSurveyImportOpensOneTabPerQuestionnaire() throws Exception {
        Path json = dir.resolve("familie.json");
        // Four survey persons: twins sharing group z as monozygotic and their two parents. The
        // mother has null diseases and zygosity, which the import must accept.
        Files.writeString(json, """
                {"persons": [
                  {"id": "k", "name": "Kim", "sex": "F", "birthDate": "2015", "poi": true, "parentIds": ["m", "v"],
                   "multipleGroupId": "z", "zygosity": "mono", "diseases": [{"termKey": "C50.9", "ageAtDiagnosis": "8"}]},
                  {"id": "t", "name": "Tom", "sex": "M", "birthDate": "2015", "parentIds": ["m", "v"],
                   "multipleGroupId": "z", "zygosity": "mono"},
                  {"id": "m", "name": "Maria", "sex": "F", "partnerIds": ["v"], "diseases": null, "zygosity": null},
                  {"id": "v", "name": "Paul", "sex": "M", "isDeceased": true, "deathAge": 60}
                ], "birthData": {"BirthWeeks": 38, "BirthWeight": 2900.0}}
                """);
        Path empty = dir.resolve("ohne-code.png");
        // A blank 300×300 image that holds no code and must be reported, not imported.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 300,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", empty.toFile());
        // Both files go through the multi-file dialog in one run.
        chosen.addAll(List.of(json.toFile(), empty.toFile()));

        // A dialog with a combo box gets index 2 picked and is confirmed; every other dialog is
        // cancelled.
        fire("action.load.web_survey", dialog -> {
            if (dialog.getScene().getRoot() instanceof DialogPane pane
                    && pane.lookupAll(".combo-box").stream().findFirst().orElse(null)
                    instanceof javafx.scene.control.ComboBox<?> combo) {
                // the glossary offers other terms for the key: take the second one
                ((javafx.scene.control.ComboBox<String>) combo).getSelectionModel().select(2);
                pressButton(dialog, ButtonBar.ButtonData.OK_DONE);
            } else {
                pressButton(dialog, ButtonBar.ButtonData.CANCEL_CLOSE);
            }
        });

        // One tab named after the JSON file, and none for the image.
        assertEquals(List.of("familie"), tabNames());
        Map<String, Person> persons = personsByName();
        assertEquals(Set.of("Kim", "Tom", "Maria", "Paul"), persons.keySet());
        Person kim = persons.get("Kim");
        assertEquals(Set.of(persons.get("Maria"), persons.get("Paul")), kim.getParents());
        assertTrue(kim.isIndex());
        assertEquals(kim.getGeneration() + 1, persons.get("Maria").getGeneration()); // parents one row up
        assertEquals(60, persons.get("Paul").getDeath().getDeathAge().orElseThrow());
        // The illness text is the picked term followed by the diagnosis age 8.
        assertEquals("Carcinoma of the breast 8", kim.getMedical().getIllness());
        // The twins' shared group id yields exactly one birth group.
        assertEquals(1, DocumentController.getInstance().getDocument().getBirthGroup().size());
        // the image without a code is reported by its file name and reason
        assertTrue(dialogTexts.stream().anyMatch(text -> text.contains("ohne-code.png")
                && text.contains(I18n.translate("msg.error.web_import.no_data"))), dialogTexts::toString);
    }

    @Test
    void shareWindowShowsTheLinkAndCopiesIt() throws Exception {
        // Link texts found in the share window, in lookup order.
        List<String> shown = new ArrayList<>();
        fire("label.sys.web_survey_link", window -> {
            Node content = window.getScene().getRoot();
            content.lookupAll(".hyperlink").forEach(link -> shown.add(((javafx.scene.control.Hyperlink) link).getText()));
            // If the copy button is missing nothing is fired, and the clipboard check below fails
            // instead.
            lookupButton(window, I18n.translate("action.copy.link")).ifPresent(Button::fire);
            window.close();
        });
        // Exactly one hyperlink is shown, and the clipboard then holds the same text.
        assertEquals(List.of("https://form.example/"), shown);
        assertEquals("https://form.example/", onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()));
    }

    @Test
    void blankQuestionnaireFilledInComesBackAsTree() throws Exception {
        // job 25: the window offers the sections and previews the form
        List<String> previewPages = new ArrayList<>();
        // The handler runs on every tick while a window shows, so its state decides the step. The
        // template window has its preview button fired once, marked in its user data. The preview
        // window's labels are collected and it is closed, and the template window is closed on a
        // later tick.
        fire("action.create.template_file", window -> {
            if (window.getScene().getRoot() instanceof de.cydalin.stammbaum.gui.fx.pane.PdfPagePane preview) {
                preview.lookupAll(".label").forEach(label -> previewPages.add(((javafx.scene.control.Label) label).getText()));
                window.close();
            } else if (previewPages.isEmpty() && window.getUserData() == null) {
                window.setUserData("preview asked");
                // The button fires through runLater so the handler returns before the preview
                // window opens.
                lookupButton(window, I18n.translate("label.template.preview")).ifPresent(b -> javafx.application.Platform.runLater(b::fire));
            } else if (!previewPages.isEmpty()) {
                window.close();
            }
        });
        // The preview shows exactly one page label, page 1 of 5.
        assertEquals(List.of(I18n.translate("format.print.page_info", 1, 5)), previewPages);

        // what Save writes, filled in by a patient
        Path form = dir.resolve("Stammbaumbogen.pdf");
        FormTemplate.saveDocument(FormTemplate.createDocument(List.of(Template.TREE, Template.RISK),
                new TemplateData("Praxis Dr. Beispiel", "Humangenetik", null)), form.toString());
        // The saved form is reopened with PDFBox to check field positions and fill it in.
        try (PDDocument document = Loader.loadPDF(form.toFile())) {
            // job 25: the fields of the five TREE pages stay inside the 500-pt section bars (x 50 to 550)
            for (int page = 0; page < 5; page++) {
                // The failure message names the field by its /T entry and prints its rectangle.
                for (PDAnnotation field : document.getPage(page).getAnnotations()) {
                    assertTrue(field.getRectangle().getLowerLeftX() >= 50 && field.getRectangle().getUpperRightX() <= 550,
                            () -> field.getCOSObject().getString(COSName.T) + " " + field.getRectangle());
                }
            }
            PDAcroForm acro = document.getDocumentCatalog().getAcroForm();
            // Tree-page fields for the index person, mother, father and one sibling, keyed by
            // their AcroForm names.
            Map.of("POI-NAME", "Anna Muster", "POI-BIRTHDAY", "1980", "POI-SEX", "w",
                    "POI-ILLNESS", "Brustkrebs", "POI-ILLNESS_AGE", "41",
                    "MOTHER-NAME", "Maria Muster", "FATHER-NAME", "Paul Muster", "FATHER-DEATH", "70",
                    "SIBLING1-NAME", "Bernd Muster", "SIBLING1-SEX", "m").forEach((name, value) -> setField(acro, name, value));
            // Risk-page fields: the wine frequency uses WEEKLY's own label so the import can map
            // it back, and "Ja" must read as YES.
            Map.of("CR_NAME", "Anna Muster", "Weight", "65", "Height", "170", "Alcohol", "Ja", "Wine_Count", "2",
                    "Wine_Frequency", Alcohol.AlcoholFrequency.WEEKLY.getLabel()).forEach((name, value) -> setField(acro, name, value));
            document.save(form.toFile());
        }

        // job 24: Report › Load filled PDF
        chosen.add(form.toFile());
        fire("action.load.filled_pdf", dialog -> pressButton(dialog, ButtonBar.ButtonData.OK_DONE));

        // The tab takes the PDF's file name without its extension.
        assertEquals(List.of("Stammbaumbogen"), tabNames());
        Map<String, Person> persons = personsByName();
        assertTrue(persons.keySet().containsAll(Set.of("Anna Muster", "Maria Muster", "Paul Muster", "Bernd Muster")),
                persons.keySet()::toString);
        Person anna = persons.get("Anna Muster");
        assertEquals(Gender.FEMALE, anna.getGender());
        assertEquals(Set.of(persons.get("Maria Muster"), persons.get("Paul Muster")), anna.getParents());
        // The sibling must share both parents with the index person.
        assertEquals(anna.getParents(), persons.get("Bernd Muster").getParents());
        assertEquals(70, persons.get("Paul Muster").getDeath().getDeathAge().orElseThrow());
        // The illness text joins the entered disease with the age 41.
        assertEquals("Brustkrebs 41", anna.getMedical().getIllness());
        // the CanRisk page of the same PDF went into the current tree
        assertEquals(65.0, anna.getRiskProfile().getWeight());
        assertEquals(YesNo.YES, anna.getRiskProfile().getAlcohol().getAlcoholEver());
        assertEquals(2, anna.getRiskProfile().getAlcohol().getWineCount());
        assertEquals(Alcohol.AlcoholFrequency.WEEKLY, anna.getRiskProfile().getAlcohol().getWineFrequency());
        // The loaded PDF is also recorded among the controller's files.
        assertTrue(DocumentController.getInstance().getFiles().contains(form.toFile()));
    }

    @Test
    void pdfWithUnknownFieldsIsRefused() throws Exception {
        Path pdf = dir.resolve("fremd.pdf");
        // A one-page PDF whose form has a single text field with a name the importer does not
        // know.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDAcroForm acro = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(acro);
            PDTextField field = new PDTextField(acro);
            field.setPartialName("Kundennummer");
            acro.getFields().add(field);
            // The value is written straight into /V, so no appearance has to be built for this
            // bare form.
            field.getCOSObject().setString(org.apache.pdfbox.cos.COSName.V, "4711");
            document.save(pdf.toFile());
        }
        chosen.add(pdf.toFile());
        // OK is pressed on every dialog, and no tree may be opened.
        fire("action.load.filled_pdf", dialog -> pressButton(dialog, ButtonBar.ButtonData.OK_DONE));
        assertEquals(List.of(), tabNames());
        // The refusal is reported with the general PDF processing message.
        assertTrue(dialogTexts.contains(I18n.translate("msg.error.pdf_processing")), dialogTexts::toString);
    }

    /** Fires the menu item; every window it opens meanwhile goes to the handler, which closes it. */
    private void fire(String key, Consumer<Stage> handler) throws Exception {
        // The item is matched by its translated label; orElseThrow fails when no item carries that
        // text.
        MenuItem item = menu.getItems().stream().filter(i -> I18n.translate(key).equals(i.getText())).findFirst().orElseThrow();
        runFx(() -> {
            // Windows already open before the action are ignored, so only those it opens are
            // handled.
            Set<Window> before = new HashSet<>(Window.getWindows());
            Set<Window> seen = new HashSet<>();
            // The window list is copied so handlers may close windows while it is walked. Dialog
            // texts are recorded once per window through seen, but the handler is called on every
            // pass until the window closes.
            Runnable check = () -> List.copyOf(Window.getWindows()).stream()
                    .filter(w -> !before.contains(w) && w.isShowing() && w instanceof Stage)
                    .forEach(w -> {
                        if (seen.add(w) && w.getScene().getRoot() instanceof DialogPane pane) {
                            dialogTexts.add(pane.getHeaderText());
                            pane.lookupAll(".text-area").forEach(t -> dialogTexts.add(((javafx.scene.control.TextArea) t).getText()));
                        }
                        handler.accept((Stage) w);
                    });
            // A modal dialog keeps item.fire() from returning while it shows, yet the timeline
            // keeps ticking and lets the handler answer it.
            Timeline watch = new Timeline(new KeyFrame(Duration.millis(50), e -> check.run()));
            watch.setCycleCount(Animation.INDEFINITE);
            watch.play();
            try {
                item.fire();
            } finally {
                // Stopped in finally so a failing action leaves no timeline running into later
                // tests.
                watch.stop();
            }
            // The final pass handles windows that opened without blocking fire.
            check.run(); // windows that do not block
        });
    }

    private static void pressButton(Stage dialog, ButtonBar.ButtonData wanted) {
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        // Falls back to the first button when none has the wanted data, e.g. a dialog with only a
        // close button asked for OK.
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == wanted)
                .findFirst().orElse(pane.getButtonTypes().getFirst());
        ((Button) pane.lookupButton(type)).fire();
    }

    private static java.util.Optional<Button> lookupButton(Stage window, String text) {
        // Matches the exact button text and returns an empty Optional when none fits.
        return window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst();
    }

    private static void setField(PDAcroForm acro, String name, String value) {
        try {
            // The checked IOException is wrapped so setField can be called from a Map.forEach
            // lambda.
            acro.getField(name).setValue(value);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> tabNames() throws Exception {
        // Before any tree opens, the center is not a TabPane and the list is empty.
        return onFx(() -> root.getCenter() instanceof TabPane tabs
                ? tabs.getTabs().stream().map(t -> t.getText()).toList() : List.of());
    }

    private static Map<String, Person> personsByName() throws Exception {
        // Persons with blank names are left out, and two persons sharing a name make toMap throw
        // IllegalStateException.
        return onFx(() -> DocumentController.getInstance().getVisiblePersons().stream()
                .filter(p -> !p.getName().isBlank())
                .collect(Collectors.toMap(Person::getName, p -> p)));
    }
}
