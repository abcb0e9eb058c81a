/*
 * Shows a button that reports how far the live rule set has drifted from the default rules, and
 * opens an overlay where the user reviews and applies the differences. install wires everything:
 * it hides the button when defaults are unavailable. Otherwise it builds a RuleSet over the live
 * letter and module lists and starts a background compare that re-runs on module list changes. The
 * dialog compares again synchronously and builds sections for new, updated, conflicting and
 * local-only modules. It gathers the user's letter and conflict choices into two collections that
 * RuleMerger consumes on Apply. After applying, the module list is re-sorted and a background
 * check refreshes the button count.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.brickbuilder.relation.ModuleDefaults;
import de.cydalin.stammbaum.brickbuilder.relation.RuleMerger;
import de.cydalin.stammbaum.brickbuilder.ui.editor.BrickbuilderEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Owns the default-rule sync button and the sync dialog.
 * <p>
 * Usage:
 * 1. Call {@link #install} with the module list and the letter list.
 * 2. Add {@link #getSyncButton()} to the UI layout.
 * The button is hidden if the default rules are unavailable.
 * <p>
 * The sync check runs on a background thread.
 * It is re-run whenever the module list changes and after a sync is applied, so the count stays
 * fresh; the dialog compares the rules afresh when it opens.
 */
public class RuleSyncPanel {

    /**
     * Holds the last compare result; opening the dialog replaces it with a fresh one.
     */
    private final Button syncButton = new Button(I18n.translate("label.rules.default_sync"));
    /**
     * One compare service shared by the background check and the dialog.
     */
    private final ModuleDefaults standardRuleService = new ModuleDefaults();
    /**
     * Null until the first compare finishes; updateSyncButton treats null like an up-to-date
     * result and shows the plain label.
     */
    private ModuleDefaults.SyncResult syncResult;

    /**
     * Initialise the panel.
     *
     * @param root    the current scene root (needed for dialog overlays)
     * @param modules live module list — updated in-place when rules are applied
     * @param letters live letter list
     */
    public void install(StackPane root, ObservableList<TextModule> modules, ObservableList<Letter> letters) {
        // When defaults are unavailable the button is both invisible and unmanaged, so it takes no
        // layout space, and no listener or check is set up.
        boolean available = RuleSet.isAvailable();
        syncButton.setVisible(available);
        syncButton.setManaged(available);
        if (!available) return;

        RuleSet ruleSet = new RuleSet(letters, modules);
        // The apply callback re-sorts the live module list by the editor's module order.
        syncButton.setOnAction(e -> showSyncDialog(root, ruleSet, () -> modules.sort(BrickbuilderEditor.MODULE_ORDER)));
        // Each change to the module list starts a fresh background check, so the count follows
        // edits made elsewhere.
        modules.addListener((ListChangeListener<TextModule>) c -> startSyncCheck(ruleSet));
        startSyncCheck(ruleSet);
    }

    /**
     * The button that triggers the sync dialog. Add this to the UI.
     */
    public Button getSyncButton() {
        return syncButton;
    }

    /**
     * Starts (or restarts) the background sync check against the default rules.
     */
    private void startSyncCheck(RuleSet ruleSet) {
        // call runs off the FX thread: it loads the default rule set and compares it with the live
        // one, so the loading and comparing don't block the UI.
        Task<ModuleDefaults.SyncResult> task = new Task<ModuleDefaults.SyncResult>() {
            @Override
            protected ModuleDefaults.SyncResult call() throws Exception {
                RuleSet localRS = getRuleSet();
                return standardRuleService.compare(ruleSet, localRS);
            }
        };
        // JavaFX runs a Task's success handler on the FX thread, so the result can be stored and
        // the button restyled directly.
        task.setOnSucceeded(e -> {
            syncResult = task.getValue();
            updateSyncButton();
        });
        // A failed check only prints the stack trace; the previous result and button text stay as
        // they were.
        task.setOnFailed(e -> task.getException().printStackTrace());
        // Each check gets its own new thread, named for the check.
        Thread t = new Thread(task, "default-rule-sync-check");
        t.start();
    }

    private void updateSyncButton() {
        // A missing result counts as up to date, so the button shows the plain label with no count
        // or highlight.
        if (syncResult == null || syncResult.isUpToDate()) {
            syncButton.setText(I18n.translate("label.rules.default_sync"));
            syncButton.setStyle("");
        } else {
            // Sums new, updated and conflicting modules; local-only modules are not counted. For
            // example, 2 new, 1 updated and 3 conflicts show the label followed by " (6)" in bold
            // amber.
            int count = syncResult.getNewModules().size() + syncResult.getUpdatedModules().size() + syncResult.getConflicts().size();
            syncButton.setText(I18n.translate("label.rules.default_sync") + " (" + count + ")");
            syncButton.setStyle("-fx-font-weight: bold; -fx-text-fill: #b45309;");
        }
    }

    /**
     * The default rule set.
     */
    public RuleSet getRuleSet() {
        // Loads the defaults afresh on each call; showSyncDialog calls it separately for the
        // compare, for the letter list and for the merge.
        return RuleSet.loadDefaults();
    }

    private void showSyncDialog(StackPane root, RuleSet ruleSet, Runnable onApplied) {
        // Compares synchronously on the FX thread so the dialog shows current differences. The
        // button is refreshed to match even if the user then cancels.
        syncResult = standardRuleService.compare(ruleSet, getRuleSet());
        updateSyncButton();

        VBox overlay = new VBox();
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(40));
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dialog = new VBox(15);
        dialog.setMaxWidth(700);
        dialog.setMaxHeight(600);
        dialog.setPadding(new Insets(20));
        dialog.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-color: #ccc; -fx-border-radius: 15;");

        Label header = new Label(I18n.translate("label.rules.default_sync"));
        header.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        VBox content = new VBox(20);
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(420);

        // Maps each new module's id to the set of letter names ticked for it; filled by
        // createNewModuleBox and passed to RuleMerger on Apply.
        Map<Integer, Set<String>> moduleLetterSelections = new HashMap<>();
        // The checkbox letters come from the default rule set, not from the live letter list.
        List<Letter> letters = getRuleSet().getLetters();

        // --- Section: New rules ---
        if (!syncResult.getNewModules().isEmpty()) {
            content.getChildren().add(createHeader(I18n.translate("label.info.module.new_rules") + " (" + syncResult.getNewModules().size() + ")"));
            for (TextModule m : syncResult.getNewModules()) {
                content.getChildren().add(createNewModuleBox(m, letters, moduleLetterSelections));
            }
        }

        // --- Section: Auto-updates ---
        if (!syncResult.getUpdatedModules().isEmpty()) {
            content.getChildren().add(createHeader(I18n.translate("label.info.module.updated") + " (" + syncResult.getUpdatedModules().size() + ")"));
            for (ModuleDefaults.UpdatedModule um : syncResult.getUpdatedModules()) {
                content.getChildren().add(createUpdatedBox(um));
            }
        }

        // --- Section: Conflicts ---
        Set<Integer> conflictApplyIds = new HashSet<>();
        if (!syncResult.getConflicts().isEmpty()) {
            content.getChildren().add(createHeader(I18n.translate("label.info.module.conflicts") + " (" + syncResult.getConflicts().size() + ")"));
            for (ModuleDefaults.ConflictModule cm : syncResult.getConflicts()) {
                content.getChildren().add(createConflictBox(cm, conflictApplyIds));
            }
        }

        // --- Section: Separate modules (no standard counterpart) ---
        if (!syncResult.getLocalOnlyModules().isEmpty()) {
            // Local-only modules are listed for information only; they get no controls here.
            content.getChildren().add(createHeader(I18n.translate("labels.info.module.not_standard") + " (" + syncResult.getLocalOnlyModules().size() + ")"));
            for (TextModule localOnly : syncResult.getLocalOnlyModules()) {
                Label ml = new Label("• " + localOnly.getName() + " " + I18n.translate("label.info.module.separate_module"));
                ml.setWrapText(true);
                content.getChildren().add(ml);
            }
        }

        Button applyBtn = new Button(I18n.translate("action.save.apply"));
        applyBtn.setDefaultButton(true);
        applyBtn.setOnAction(e -> {
            // Merges using the dialog's syncResult plus the user's choices. The overlay is
            // removed, the list re-sorted, and only then a new check started, so the next count
            // reflects the merged, sorted list.
            new RuleMerger().applyRules(ruleSet, getRuleSet(), syncResult, moduleLetterSelections, conflictApplyIds);
            root.getChildren().remove(overlay);
            onApplied.run();
            startSyncCheck(ruleSet);
        });

        Button cancelBtn = new Button(I18n.translate("action.cancel"));
        // Cancel discards the collected choices; nothing is passed to RuleMerger.
        cancelBtn.setOnAction(e -> root.getChildren().remove(overlay));

        HBox footer = new HBox(10, DialogSupport.createSpacer(), cancelBtn, applyBtn);

        dialog.getChildren().addAll(header, scroll, footer);
        overlay.getChildren().add(dialog);
        root.getChildren().add(overlay);
    }

    // -------------------------------------------------------------------------
    // Row builders
    // -------------------------------------------------------------------------

    private Label createHeader(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 10 0 0 0;");
        return l;
    }

    /**
     * Green box for an updated module. The update is applied when the user
     * clicks Apply — no choice needed.
     */
    private VBox createUpdatedBox(ModuleDefaults.UpdatedModule um) {
        VBox box = new VBox(5);
        box.setPadding(new Insets(8));
        box.setStyle("-fx-background-color: #f0fdf4; -fx-border-color: #bbf7d0; -fx-border-radius: 5;");

        Label title = new Label(um.getLocal().getName());
        title.setStyle("-fx-font-weight: bold;");

        VBox diffBox = new VBox(2);
        // Only fields that differ get a line, as addDiffLabel skips equal pairs.
        diffBox.getChildren().addAll(diffLabels(um.getLocal(), um.getStandard()));

        Label note = new Label(I18n.translate("label.info.module.automatic_applied"));
        note.setStyle("-fx-text-fill: #16a34a; -fx-font-size: 10px; -fx-font-style: italic;");

        box.getChildren().addAll(title, diffBox, note);
        return box;
    }

    private VBox createNewModuleBox(TextModule module, List<Letter> letters, Map<Integer, Set<String>> selections) {
        VBox box = new VBox(5);
        box.setPadding(new Insets(8));
        box.setStyle("-fx-background-color: #f9f9f9; -fx-border-color: #ddd; -fx-border-radius: 5;");

        Label title = new Label(module.getName());
        title.setStyle("-fx-font-weight: bold;");

        Label condLabel = new Label(I18n.translate("label.module.condition") + ": " + truncate(module.getCondition()));
        condLabel.setStyle("-fx-text-fill: #444; -fx-font-size: 11px; -fx-font-family: monospace;");
        condLabel.setWrapText(true);

        Label tmplLabel = new Label(I18n.translate("label.module.template") + ": " + truncate(module.getTemplate()));
        tmplLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 11px;");
        tmplLabel.setWrapText(true);

        Set<String> selectedCodes = new HashSet<>();
        // The empty set is registered before the checkboxes are built, so a new module with no
        // ticked letter still has an entry in the map.
        selections.put(module.getId(), selectedCodes);

        HBox letterRow = new HBox(10);
        for (Letter letter : letters) {
            // A letter starts ticked when its module id list already contains this module's id,
            // and its name is recorded at once so the set matches the initial checkbox state.
            boolean previouslyUsed = letter.getModuleIds().contains(module.getId());
            CheckBox cb = new CheckBox(letter.getName());
            cb.setSelected(previouslyUsed);
            if (previouslyUsed) selectedCodes.add(letter.getName());
            // Keeps the set in step with the checkbox; letters are recorded by name, not by
            // object.
            cb.selectedProperty().addListener((obs, ov, nv) -> {
                if (nv) selectedCodes.add(letter.getName());
                else selectedCodes.remove(letter.getName());
            });
            letterRow.getChildren().add(cb);
        }

        box.getChildren().addAll(title, condLabel, tmplLabel, letterRow);
        return box;
    }

    private VBox createConflictBox(ModuleDefaults.ConflictModule cm, Set<Integer> applyIds) {
        VBox box = new VBox(5);
        box.setPadding(new Insets(8));
        box.setStyle("-fx-background-color: #fff7ed; -fx-border-color: #fdba74; -fx-border-radius: 5;");

        Label title = new Label(cm.getLocal().getName());
        title.setStyle("-fx-font-weight: bold;");

        VBox diffBox = new VBox(2);
        diffBox.getChildren().addAll(diffLabels(cm.getLocal(), cm.getStandard()));

        // Both radio buttons share one toggle group, so only one can be selected. Keep-version
        // starts selected, so by default a conflict is left unchanged.
        ToggleGroup tg = new ToggleGroup();
        RadioButton onlyNew = new RadioButton(I18n.translate("label.module.keep_version"));
        RadioButton applyOld = new RadioButton(I18n.translate("label.module.apply_update"));

        onlyNew.setToggleGroup(tg);
        applyOld.setToggleGroup(tg);
        onlyNew.setSelected(true);

        // Only the apply-update button has a listener: selecting it adds the local module's id,
        // and switching back to keep-version deselects it and removes the id.
        applyOld.selectedProperty().addListener((obs, ov, nv) -> {
            if (nv) applyIds.add(cm.getLocal().getId());
            else applyIds.remove(cm.getLocal().getId());
        });

        HBox radioRow = new HBox(15, onlyNew, applyOld);
        box.getChildren().addAll(title, diffBox, radioRow);
        return box;
    }

    /**
     * Compares section, condition, truncated template and priority in that order, so an unchanged
     * module yields an empty list. Templates are compared after truncation, so two templates
     * longer than 60 characters that share their first 60 show no template line.
     */
    private List<Label> diffLabels(TextModule local, TextModule standard) {
        List<Label> result = new ArrayList<>();
        addDiffLabel(result, "label.module.category", local.getSection(), standard.getSection());
        addDiffLabel(result, "label.module.condition", local.getCondition(), standard.getCondition());
        addDiffLabel(result, "label.module.template", truncate(local.getTemplate()), truncate(standard.getTemplate()));
        addDiffLabel(result, "label.module.priority", local.getPriority(), standard.getPriority());
        return result;
    }

    private void addDiffLabel(List<Label> list, String labelKey, Object localVal, Object standardVal) {
        // Objects.equals copes with null on either side; a null value is printed as the text null
        // in the label.
        if (Objects.equals(localVal, standardVal)) return;
        Label l = new Label(I18n.translate(labelKey) + ": \"" + localVal + "\" → \"" + standardVal + "\"");
        l.setStyle("-fx-font-size: 11px;");
        l.setWrapText(true);
        list.add(l);
    }

    private String truncate(String s) {
        if (s == null) return "";
        // Keeps at most 60 characters plus an ellipsis: a 75-character string becomes its first 60
        // characters followed by …, while a string of exactly 60 is returned unchanged. Null
        // becomes an empty string.
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }
}
