/*
 * Opens a window-modal editor for the selected person's FBREK data, with a criteria tab, a risk
 * tab from RiskPane and a summary tab. The criteria tab evaluates the inclusion criteria over
 * every visible person who shares a relative with the person. It also creates one combo box per
 * testable gene and per receptor status, kept in the three maps by id. save() first lets RiskPane
 * accept its input, then writes those maps into the person's clinical data and may strip
 * duplicated gene lines from the note text. It then refreshes the tree and records an undo state.
 * checkCriteria is static and depends only on its arguments.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.Kinship;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.fbrek.FbrekDecision;
import de.cydalin.stammbaum.data.model.fbrek.FbrekFamily;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.Gene.GeneId;
import de.cydalin.stammbaum.data.model.fbrek.GeneMentionFinder;
import de.cydalin.stammbaum.data.model.fbrek.Result;
import de.cydalin.stammbaum.data.model.fbrek.Status.StatusId;
import de.cydalin.stammbaum.data.model.fbrek.Test;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskReport;
import de.cydalin.stammbaum.data.model.value.ValueRef;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.SummaryTab;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.pane.risk.RiskPane;
import de.cydalin.stammbaum.gui.fx.pane.stage.GeneDuplicateDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * FBREK-Angaben der ausgewählten Person: Prüfung der Einschlusskriterien für ihre Familie, Gentests mit Ergebnis und Rezeptorstatus für den
 * FBREK-/CanRisk-Export, dazu die CanRisk-Risikofaktoren ({@link RiskPane}). Gene, die im
 * Notiztext genannt, aber noch ohne Ergebnis erfasst sind, werden angezeigt; nach dem Speichern
 * bietet {@link GeneDuplicateDialog} an, die nun doppelten Genzeilen aus dem Text zu löschen.
 */
public class FBREKWindow {

    /** Abschnitt, der beim Öffnen vorne liegt. */
    public enum Section {
        FBREK, RISK
    }

    private final Stage owner;
    private final Section section;

    /**
     * These maps are filled by buildFbrekContent and read back by save(); a later open()
     * overwrites the entries.
     */
    private final Map<GeneId, ComboBox<Test>> testBoxes = new EnumMap<>(GeneId.class);
    private final Map<GeneId, ComboBox<Result>> resultBoxes = new EnumMap<>(GeneId.class);
    private final Map<StatusId, ComboBox<Result>> statusBoxes = new EnumMap<>(StatusId.class);

    public FBREKWindow(Stage owner) {
        this(owner, Section.FBREK);
    }

    public FBREKWindow(Stage owner, Section section) {
        this.owner = owner;
        this.section = section;
    }

    /** Öffnet das Fenster für die ausgewählte Person und wartet, bis es geschlossen ist. */
    public void open() {
        DocumentController controller = DocumentController.getInstance();
        // With no controller or no selection, a toast is shown and no window opens.
        Person person = controller == null ? null : controller.getSelectedPerson();
        if (person == null) {
            Toast.showToast(MainWindow.mainStage, I18n.translate("msg.error.no_active_tree"));
            return;
        }
        Stage stage = new Stage();
        stage.initOwner(owner);
        // WINDOW_MODAL blocks only the owner window; showAndWait returns once this stage closes.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.getIcons().add(MainWindow.logo);
        stage.setTitle(I18n.translate("label.fbrek.dialog_title") + " – " + person);
        HelpSupport.setHelpPage(stage, () -> "fbrek-kriterien");

        // One RiskPane serves the risk tab, the summary supplier and save(), so all three see the
        // same input.
        RiskPane riskPane = new RiskPane(person);
        Tab fbrekTab = new Tab(I18n.translate("label.fbrek.criteria"), buildFbrekContent(person));
        fbrekTab.setClosable(false);
        Tab riskTab = riskPane.createTab();
        // Die Zusammenfassung zeigt die eingegebenen Risikofaktoren, wie sie gespeichert würden.
        TabPane tabs = new TabPane(fbrekTab, riskTab, new SummaryTab(I18n.translate("label.risk.tab_summary"),
                () -> riskPane.computeRisk().render(RiskReport.describePerson(person))));
        tabs.getSelectionModel().select(section == Section.RISK ? riskTab : fbrekTab);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        Button cancel = new Button(I18n.translate("action.cancel"));
        Button save = new Button(I18n.translate("action.save"));
        ControlBinder.bind(cancel, "cancel", getClass());
        ControlBinder.bind(save, "save", getClass());
        // Save stays disabled while the application is read-only.
        save.disableProperty().bind(AppContext.getInstance().getReadOnlyProperty());
        cancel.setOnAction(e -> stage.close());
        save.setOnAction(e -> {
            // A failed save keeps the window open and brings the risk tab forward, where the
            // rejecting field shows its reason.
            if (save(person, riskPane, stage)) {
                stage.close();
            } else {
                tabs.getSelectionModel().select(riskTab);
            }
        });
        HBox buttons = new HBox(10, cancel, save);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10, 25, 15, 25));

        Scene scene = new Scene(new VBox(tabs, buttons));
        // Escape fires the cancel button, so it behaves exactly like a click on it.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), cancel::fire);
        stage.setScene(scene);
        DialogSupport.keepStageInBoundsOnShow(stage);
        stage.showAndWait();
    }

    private ScrollPane buildFbrekContent(Person person) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        grid.setPadding(new Insets(25));
        int row = 0;

        // Kriterienprüfung über die Blutsverwandten der Person
        List<String> reasons = new ArrayList<>();
        // blood relatives share an ancestor (or are one); Person.getFamilyId joins in-laws through common children
        Set<Person> line = Kinship.relativeDistances(person).keySet();
        // A visible person joins the family when their relative set and the person's have at least
        // one member in common. relativeDistances is computed once for each visible person.
        FbrekDecision decision = checkCriteria(DocumentController.getInstance().getVisiblePersons().stream()
                .filter(p -> !Collections.disjoint(Kinship.relativeDistances(p).keySet(), line)).toList(), reasons);
        Label decisionLabel = heading(I18n.translate("label.fbrek.criteria") + ": " + I18n.translateEnumConstant(decision));
        // The switch expression has no default, so it must cover every FbrekDecision constant to
        // compile.
        decisionLabel.setStyle(decisionLabel.getStyle() + switch (decision) {
            case ACCEPTED -> "-fx-text-fill: #16a34a;";
            case UNCLEAR -> "-fx-text-fill: #b45309;";
            case REJECTED -> "-fx-text-fill: #6c757d;";
        });
        // Headings and reasons span three columns: label, test and result.
        grid.add(decisionLabel, 0, row++, 3, 1);
        for (String reason : reasons) {
            Label reasonLabel = new Label("• " + reason);
            reasonLabel.setWrapText(true);
            grid.add(reasonLabel, 0, row++, 3, 1);
        }

        Map<GeneId, Gene> genes = person.getClinicalData().getGeneList();
        grid.add(heading(I18n.translate("label.fbrek.genes")), 0, row++, 3, 1);
        for (GeneId id : GeneId.testableGenes()) {
            Gene gene = genes.get(id);
            ComboBox<Test> test = new ComboBox<>();
            test.getItems().setAll(Test.values());
            // An unrecorded gene shows as UNTESTED and UNKNOWN, the same pair save() treats as no
            // entry.
            test.setValue(gene == null ? Test.UNTESTED : gene.getTest());
            ComboBox<Result> result = new ComboBox<>();
            result.getItems().setAll(Result.values());
            result.setValue(gene == null ? Result.UNKNOWN : gene.getResult());
            // Ohne Test gibt es kein Ergebnis.
            result.disableProperty().bind(test.valueProperty().isEqualTo(Test.UNTESTED));
            ControlBinder.bind(test, "test" + id.name(), getClass());
            ControlBinder.bind(result, "result" + id.name(), getClass());
            testBoxes.put(id, test);
            resultBoxes.put(id, result);
            grid.add(new Label(id.getLabel()), 0, row);
            grid.add(test, 1, row);
            grid.add(result, 2, row++);
        }

        // Im Text genannte Gene, die getestet, aber noch ohne Ergebnis erfasst sind
        Set<GeneId> open = GeneMentionFinder.findGenesNeedingTest(notesOf(person), genes);
        // The hint appears only when some genes were found, with their labels joined by commas.
        if (!open.isEmpty()) {
            Label hint = new Label(I18n.translate("format.fbrek.genes_without_result",
                    open.stream().map(GeneId::getLabel).collect(Collectors.joining(", "))));
            hint.setWrapText(true);
            hint.setStyle("-fx-text-fill: #b45309;");
            grid.add(hint, 0, row++, 3, 1);
        }

        Map<StatusId, Result> receptors = person.getClinicalData().getStatusList();
        grid.add(heading(I18n.translate("label.fbrek.receptor_status")), 0, row++, 3, 1);
        for (StatusId id : StatusId.values()) {
            ComboBox<Result> status = new ComboBox<>();
            status.getItems().setAll(Result.values());
            // A missing status shows as UNKNOWN, which save() removes again.
            status.setValue(receptors.getOrDefault(id, Result.UNKNOWN));
            ControlBinder.bind(status, "status" + id.name(), getClass());
            statusBoxes.put(id, status);
            grid.add(new Label(id.getDisplayName()), 0, row);
            grid.add(status, 1, row++);
        }
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Schreibt Gene, Rezeptorstatus und Risikofaktoren in die Person und legt einen
     * Rückgängig-Schritt an. Lehnt ein Risikofaktor-Feld seine Eingabe ab, wird nichts gespeichert
     * (false); das Feld nennt den Grund.
     */
    boolean save(Person person, RiskPane riskPane, Stage stage) {
        // RiskPane is asked first, so a rejected field leaves genes, statuses and notes untouched.
        if (!riskPane.updatePedigree(person)) {
            return false;
        }
        Map<GeneId, Gene> genes = person.getClinicalData().getGeneList();
        Map<GeneId, Result> newResults = new HashMap<>();
        testBoxes.forEach((id, testBox) -> {
            Test test = testBox.getValue();
            // UNTESTED forces UNKNOWN, whatever the disabled result box still shows.
            Result result = test == Test.UNTESTED ? Result.UNKNOWN : resultBoxes.get(id).getValue();
            newResults.put(id, result);
            // UNTESTED with UNKNOWN removes the gene entry. Any other pair creates the entry with
            // new Gene(id) if needed and then sets both values.
            if (test == Test.UNTESTED && result == Result.UNKNOWN) {
                genes.remove(id);
            } else {
                Gene gene = genes.computeIfAbsent(id, Gene::new);
                gene.setTest(test);
                gene.setResult(result);
            }
        });
        Map<StatusId, Result> receptors = person.getClinicalData().getStatusList();
        statusBoxes.forEach((id, box) -> {
            // No value or UNKNOWN removes the status, so only known statuses are stored.
            if (box.getValue() == null || box.getValue() == Result.UNKNOWN) {
                receptors.remove(id);
            } else {
                receptors.put(id, box.getValue());
            }
        });
        // Genzeilen im Text, deren Gen jetzt mit Ergebnis erfasst ist, sind doppelt.
        String notes = notesOf(person);
        Set<GeneId> duplicates = GeneMentionFinder.findGenesInLines(notes);
        // Starts from every gene named in the note lines and keeps only those for which hasResult
        // is true on the entry just saved. genes.get gives null for a gene removed above.
        duplicates.removeIf(id -> !GeneMentionFinder.hasResult(genes.get(id)));
        if (!duplicates.isEmpty() && GeneDuplicateDialog.confirmDuplicateRemoval(stage, duplicates)) {
            person.getMedical().setGenes(GeneMentionFinder.removeGeneLines(notes, duplicates));
        }

        // The tree is refreshed and saveState is called once, after all changes are written.
        DocumentController.getInstance().getTreeBuilder().refresh();
        UndoManager.saveState();
        return true;
    }

    /**
     * Prüft die Einschlusskriterien des Konsortiums Familiärer Brust- und Eierstockkrebs (FBREK)
     * für eine Familie (Blutsverwandte einschließlich der Indexperson) anhand der erfassten
     * Diagnosen mit Erkrankungsalter.
     *
     * @param family  die Personen der Familie
     * @param reasons erhält die erfüllten Kriterien (bzw. den Grund für "unklar")
     * @return ACCEPTED, wenn ein Kriterium erfüllt ist; UNCLEAR, wenn nur ein fehlendes Alter die
     * Entscheidung offen lässt; sonst REJECTED
     */
    static FbrekDecision checkCriteria(Collection<Person> family, List<String> reasons) {
        int womenBc = 0;
        int womenOc = 0;
        int bcOrOc = 0;
        boolean womanBcUnder51 = false;
        boolean womanBcUnder36 = false;
        boolean womanBcAndOc = false;
        boolean bilateralUnder51 = false;
        boolean manBc = false;
        boolean unknownAge = false;
        for (Person p : family) {
            // Breast-cancer diagnoses; each value is read below as the age at diagnosis.
            List<ValueRef> bc = p.getMedical().diagnoses(FbrekFamily.BC);
            boolean oc = !p.getMedical().diagnoses(FbrekFamily.OC).isEmpty();
            // Counts everyone with either diagnosis, whatever the gender; only the male criterion
            // uses this count.
            if (!bc.isEmpty() || oc) bcOrOc++;
            if (bc.isEmpty()) {
                // Without breast cancer, only a woman's ovarian cancer is counted.
                if (oc && p.getGender() == Gender.FEMALE) womenOc++;
                continue;
            }
            // The earliest positive age among the breast-cancer entries. Null and non-positive
            // values are skipped, so null means no usable age.
            Integer first = bc.stream().map(ValueRef::getValue).filter(a -> a != null && a > 0)
                    .min(Integer::compare).orElse(null);
            // A man with breast cancer sets manBc and is counted no further, whatever his age.
            if (p.getGender() == Gender.MALE) {
                manBc = true;
                continue;
            }
            // A person who is neither male nor female and has breast cancer counts only in bcOrOc.
            if (p.getGender() != Gender.FEMALE) continue;
            womenBc++;
            if (oc) {
                womenOc++;
                womanBcAndOc = true;
            }
            // A woman with breast cancer but no age still counts for the count-based criteria. She
            // counts for none of the age-based ones, and her case makes the result unclear if
            // nothing else is met.
            if (first == null) {
                unknownAge = true;
                continue;
            }
            // The comparisons are strict: a first diagnosis at 50 counts as under 51, at 51 it
            // does not.
            womanBcUnder51 |= first < 51;
            womanBcUnder36 |= first < 36;
            // Two or more breast-cancer entries, or one entry named with the bilateral label,
            // count as bilateral.
            boolean bilateral = bc.size() >= 2 || bc.stream().anyMatch(v -> Diagnose.bilateralLabel.equals(v.getName()));
            bilateralUnder51 |= bilateral && first < 51;
        }
        addIf(reasons, womenBc >= 3, "fbrek.criterion.three_bc");
        addIf(reasons, womenBc >= 2 && womanBcUnder51, "fbrek.criterion.two_bc_one_under_51");
        // Excludes the case where the only woman with breast cancer is also the only woman with
        // ovarian cancer. With one such woman, womenBc=1, womenOc=1 and womanBcAndOc=true, so this
        // is false; the same-woman criterion below covers her.
        addIf(reasons, womenBc >= 1 && womenOc >= 1 && !(womenBc == 1 && womenOc == 1 && womanBcAndOc),
                "fbrek.criterion.bc_and_oc");
        addIf(reasons, womenOc >= 2, "fbrek.criterion.two_oc");
        addIf(reasons, womanBcAndOc, "fbrek.criterion.bc_and_oc_same_woman");
        addIf(reasons, womanBcUnder36, "fbrek.criterion.bc_under_36");
        addIf(reasons, bilateralUnder51, "fbrek.criterion.bilateral_under_51");
        // Male breast cancer counts only with at least one more affected person. A man alone gives
        // bcOrOc=1 and no reason.
        addIf(reasons, manBc && bcOrOc >= 2, "fbrek.criterion.man_bc");
        // Any met criterion accepts, even when another woman's age is missing.
        if (!reasons.isEmpty()) {
            return FbrekDecision.ACCEPTED;
        }
        // UNCLEAR only when no criterion is met and some woman with breast cancer has no usable
        // age.
        if (unknownAge) {
            reasons.add(I18n.translate("fbrek.criterion.age_missing"));
            return FbrekDecision.UNCLEAR;
        }
        return FbrekDecision.REJECTED;
    }

    private static void addIf(List<String> reasons, boolean met, String key) {
        if (met) {
            reasons.add(I18n.translate(key));
        }
    }

    /**
     * A null gene text becomes an empty string before it reaches GeneMentionFinder.
     */
    private static String notesOf(Person person) {
        String notes = person.getMedical().getGenes();
        return notes == null ? "" : notes;
    }

    private static Label heading(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }
}
