/*
 * Connects the settings form's controls to the shared Settings object held by AppContext. The
 * constructor fills the combos and sets up converters, cell renderers and button handlers once.
 * loadSettings then copies the stored values into the controls, and saveSettings copies them back,
 * saves the settings and the options store, and rebuilds or repaints the open tree. The percentile
 * tab reloads reference sources from a chosen folder and refills the growth and birth combos each
 * time that folder changes. Import replaces the current settings and reruns loadSettings, so the
 * constructor must have run before either load.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.percentile.PercentileEntry;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.controller.percentile.ReferenceSourceLoader;
import de.cydalin.stammbaum.controller.percentile.ReferenceUsage;
import de.cydalin.stammbaum.data.model.DeltaX;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.options.DocumentationPart;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.data.model.options.StandardDir;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.Toast;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;
import de.cydalin.stammbaum.gui.fx.menu.FileType;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Keeps no setting values of its own; every value passes between the form and AppContext's current
 * Settings during each load or save.
 */
public class SettingsBinder {

    /**
     * Holds the controls that are read and written here; its lists and maps of combos, checks and
     * image views are used by index or key throughout.
     */
    private final SettingsControls form;
    /**
     * Owner window for the directory, file and confirmation dialogs opened from this form.
     */
    private final Stage stage;
    /** Runs at the end of each load, e.g. to show the loaded proxy in the proxy tab. */
    private Runnable onLoad = () -> { };

    /**
     * Only wires up the controls and selects no values, so loadSettings has to be called
     * afterwards to show the stored settings.
     */
    public SettingsBinder(SettingsControls form, Stage stage) {
        this.form = form;
        this.stage = stage;

        // ── Percentile tab -------------------------------------------------------
        setupPercentileBoxes();

        // ── Appearance & behaviour ------------------------------------------------
        form.distanceXCombo.getItems().addAll(DeltaX.values());

        // Language: use available locales, show their display name, restart toast
        form.languageCombo.getItems().addAll(I18n.getAvailableLocales());
        // Shows each locale's language in that language itself, for example German as Deutsch;
        // fromString returns null, so typed text never yields a locale.
        form.languageCombo.setConverter(new StringConverter<Locale>() {
            @Override public String toString(Locale locale) {
                return locale.getDisplayLanguage(locale);
            }
            @Override public Locale fromString(String s) { return null; }
        });
        // Only shows a notice that a restart applies the language; the chosen locale is stored
        // later, by saveSettings.
        form.languageCombo.setOnAction(e -> Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.restart_for_lang")));

        // ── Drag & drop ----------------------------------------------------------
        form.fileFilterChoice.getItems().addAll(FileChooserWrapper.ExtFilter.JPG, FileChooserWrapper.ExtFilter.PNG, FileChooserWrapper.ExtFilter.PDF);
        // The export file type only matters when image files are offered for drag and drop, so the
        // choice is disabled while that box is unticked.
        form.imageFileCheck.selectedProperty().addListener((obs, old, on) ->
                form.fileFilterChoice.setDisable(!on));

        // ── Pattern combos -------------------------------------------------------
        final List<String> diagnosisNames = Arrays.stream(Diagnose.DiagnoseId.values()).map(Diagnose.DiagnoseId::getDisplayName)
                .filter(c -> !c.startsWith(I18n.translate("label.med.breast_cancer")))
                .toList();
        // Each rotation combo lists the breast-cancer label first and then the other diagnosis
        // names. Names beginning with that label were dropped above, so it appears only once, as a
        // single generic entry.
        form.rotation0Combo.getItems().addAll(diagnosisNames);
        form.rotation0Combo.getItems().addFirst(I18n.translate("label.med.breast_cancer"));
        form.rotation90Combo.getItems().addAll(diagnosisNames);
        form.rotation90Combo.getItems().addFirst(I18n.translate("label.med.breast_cancer"));
        form.rotation180Combo.getItems().addAll(diagnosisNames);
        form.rotation180Combo.getItems().addFirst(I18n.translate("label.med.breast_cancer"));
        form.rotation270Combo.getItems().addAll(diagnosisNames);
        form.rotation270Combo.getItems().addFirst(I18n.translate("label.med.breast_cancer"));

        // Editable, so a pattern name that is not in the list can be typed in; saveSettings stores
        // any text that is not blank.
        form.rotation0Combo.setEditable(true);
        form.rotation90Combo.setEditable(true);
        form.rotation180Combo.setEditable(true);
        form.rotation270Combo.setEditable(true);

        // Keeps only constants with a digit right after BOX_; for example, BOX_25_0_90_180_270
        // matches because 2 follows BOX_.
        final List<GradientPercent> boxes = Arrays.stream(GradientPercent.values())
                .filter(p -> p.name().matches("BOX_[0-9].*"))
                .toList();
        form.firstGradientCombo.getItems().addAll(boxes);
        form.firstGradientCombo.setCellFactory(list -> new BoxListCell());
        // The closed combo uses the same renderer as the popup, so it also shows icon and text;
        // the factory ignores its list argument, which allows the call with null.
        form.firstGradientCombo.setButtonCell(form.firstGradientCombo.getCellFactory().call(null));

        // Only these four sets are offered; loadBoxPreviews takes their names apart, so any entry
        // added here needs the same underscore layout.
        form.secondGradientCombo.getItems().addAll(
                GradientPercent.BOX_25_0_90_180_270, GradientPercent.BOX_25_0_90_180_270_SCHRAFFIERT,
                GradientPercent.BOX_25_45_135_225_315, GradientPercent.BOX_25_45_135_225_315_SCHRAFFIERT);
        form.secondGradientCombo.setCellFactory(list -> new BoxPickerCell());
        form.secondGradientCombo.setButtonCell(form.secondGradientCombo.getCellFactory().call(null));
        // Each new selection redraws the four preview images; the listener does not fire when the
        // value stays the same.
        form.secondGradientCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> loadBoxPreviews(val));

        // Each selection slot combo shows its entries and its closed state with the same icon
        // renderer.
        form.percentileBoxes.forEach(p -> {
            p.setCellFactory(list -> new BoxSlotCell());
            p.setButtonCell(p.getCellFactory().call(null));
        });

        // export / import
        form.exportButton.setOnAction(e -> exportSettings());
        form.importButton.setOnAction(e -> importSettings());
    }

    /**
     * Sets up the growth and birth source combos and the folder controls; the chooser, reset and
     * check buttons all end in refreshPercentiles, which reads the folder now in the text field.
     */
    private void setupPercentileBoxes() {
        for (ComboBox<PercentileEntry> box : List.of(form.growthSourceCombo, form.birthSourceCombo)) {
            box.setConverter(new StringConverter<>() {
                @Override public String toString(PercentileEntry g) { return g == null ? "" : g.getDisplayName(); }
                @Override public PercentileEntry fromString(String s) { return null; }
            });
            // One tooltip per combo, reused on every change: it shows the chosen entry's
            // description and is taken off while nothing is selected.
            final Tooltip tip = new Tooltip();
            tip.setWrapText(true);
            tip.setMaxWidth(500);
            box.valueProperty().addListener((obs, old, val) -> {
                tip.setText(val == null ? "" : val.getDescription());
                box.setTooltip(val == null ? null : tip);
            });
        }
        // The prompt shows the default folder while the field is empty, and the reset button
        // empties the field to return to it.
        form.percentilePathField.setPromptText(PercentileService.getDefaultPath().toString());
        form.percentilePathButton.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle(I18n.translate("settings.percentile.path"));
            // The chooser starts at the folder that the current text resolves to, but only when
            // that is an existing directory.
            File startDir = PercentileService.resolvePath(form.percentilePathField.getText()).toFile();
            if (startDir.isDirectory()) {
                dirChooser.setInitialDirectory(startDir);
            }
            File selected = dirChooser.showDialog(stage);
            // Cancelling the chooser returns null and leaves both the field and the combos as they
            // were.
            if (selected != null) {
                form.percentilePathField.setText(selected.toString());
                refreshPercentiles();
            }
        });
        form.resetDefaultButton.setOnAction(e -> {
            form.percentilePathField.setText("");
            refreshPercentiles();
        });

        form.percentileCheckButton.setOnAction(e -> refreshPercentiles());
    }

    /**
     * Keeps the user's choice across a reload. Each combo's selected id is passed on, or the
     * stored settings id when the combo is empty, and showPercentiles selects it again if the
     * folder still offers it.
     */
    private void refreshPercentiles() {
        ReferenceSourceLoader.LoadResult result = ReferenceSourceLoader.load(PercentileService.resolvePath(form.percentilePathField.getText()));
        showPercentiles(result,
                form.growthSourceCombo.getValue() == null ? AppContext.getInstance().getSettings().getGrowthSourceId()
                        : form.growthSourceCombo.getValue().getId(),
                form.birthSourceCombo.getValue() == null ? AppContext.getInstance().getSettings().getBirthSourceId()
                        : form.birthSourceCombo.getValue().getId());
    }

    /**
     * Splits the load result by usage into the two combos, then reports the entry count, the
     * source name and the full loader report.
     */
    private void showPercentiles(ReferenceSourceLoader.LoadResult result, String growth, String birth) {
        selectPercentile(form.growthSourceCombo, PercentileService.entriesFor(result, ReferenceUsage.GROWTH), growth);
        selectPercentile(form.birthSourceCombo, PercentileService.entriesFor(result, ReferenceUsage.BIRTH), birth);

        form.percentileCheckResult.setText(I18n.translate("format.percentile.status", result.getEntries().size(), result.getSourceName()));
        // Red text marks a load that had errors; otherwise the style is cleared.
        form.percentileCheckResult.setStyle(result.hasErrors() ? "-fx-fill: #c0392b;" : "");
        form.percentileOutputArea.setText(result.getReport());
    }

    /**
     * Replaces the items with the entries for one usage and picks the one whose id matches without
     * regard to case, falling back to the first entry. For example, id "abc" selects an entry
     * "ABC"; a null id is compared as an empty string.
     */
    private static void selectPercentile(ComboBox<PercentileEntry> box,
                                       List<PercentileEntry> available,
                                       String id) {
        box.getItems().setAll(available);
        // With no entries the combo is disabled and its value becomes null.
        box.setDisable(available.isEmpty());
        box.setValue(available.stream()
                .filter(g -> g.getId().equalsIgnoreCase(id == null ? "" : id))
                .findFirst()
                .orElse(available.isEmpty() ? null : available.getFirst()));
    }

    // ── Export / import --------------------------------------------------------------------------------------------

    private javafx.stage.FileChooser.ExtensionFilter jsonFilter() {
        // A new filter for each chooser, limiting both the export and import dialogs to .json
        // files.
        return new FileChooser.ExtensionFilter("JSON", "*.json");
    }

    /**
     * Writes the settings now held in AppContext, not the unsaved form values, to the chosen file;
     * cancelling the dialog does nothing.
     */
    private void exportSettings() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.translate("action.settings.export"));
        chooser.getExtensionFilters().add(jsonFilter());
        chooser.setInitialFileName("stammbaum-settings.json");
        // Starts in the last opened directory when it still exists; otherwise the chooser uses its
        // own start folder.
        File startDir = new File(AppContext.getInstance().getOptionsStore().getLastOpenDir());
        if (startDir.isDirectory()) {
            chooser.setInitialDirectory(startDir);
        }
        File dest = chooser.showSaveDialog(stage);
        if (dest != null) {
            AppContext.getInstance().getSettings().saveTo(dest.toPath());
            Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.settings_exported"));
        }
    }

    /**
     * Lets the user pick a JSON file and, after confirmation, makes the settings loaded from it
     * current and refreshes the form.
     */
    private void importSettings() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.translate("action.settings.import"));
        chooser.getExtensionFilters().add(jsonFilter());
        File startDir = new File(AppContext.getInstance().getOptionsStore().getLastOpenDir());
        if (startDir.isDirectory()) {
            chooser.setInitialDirectory(startDir);
        }
        File src = chooser.showOpenDialog(stage);
        if (src == null) {
            return;
        }

        // Import replaces all settings, so the user must confirm; any button other than OK leaves
        // everything unchanged.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(I18n.translate("action.settings.import"));
        alert.initOwner(stage);
        alert.setHeaderText(I18n.translate("msg.ask.import_settings"));
        // The icon is added once the dialog is shown, because the dialog's window only exists from
        // then on.
        alert.setOnShown(dialog -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
        alert.showAndWait().ifPresent(response -> {
            if (response.getButtonData() != ButtonBar.ButtonData.OK_DONE)
                return;

            Path path = src.toPath();
            try {
                // The order matters: the loaded settings become current, the percentile service
                // reloads, and only then does loadSettings refresh the form. If loadFrom fails,
                // the earlier settings stay current and an error dialog appears.
                Settings imported = Settings.loadFrom(path);
                AppContext.getInstance().setSettings(imported);
                PercentileService.reload();
                loadSettings();
                Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.settings_imported"));
            } catch (Exception ex) {
                DialogSupport.showTextAlert(
                        I18n.translate("msg.error.general"), null,
                        I18n.translate("msg.error.settings_import_failed"),
                        Alert.AlertType.ERROR, stage);
            }
        });
    }

    // ── preview loading --------------------------------------------------------------------------------------------

    private void loadBoxPreviews(GradientPercent percent) {
        // Builds four single-angle previews from a set's name. BOX_25_0_90_180_270 splits into 6
        // parts; skipping BOX and 25 leaves 0, 90, 180 and 270, which give BOX_25_0 through
        // BOX_25_270. The _SCHRAFFIERT variant has 7 parts, so each preview gets that suffix too.
        String[] parts = percent.name().split("_");
        boolean striped = parts.length == 7;
        List<GradientPercent> previews = Arrays.stream(parts)
                .skip(2).limit(4)
                .map(p -> "BOX_25_" + p + (striped ? "_SCHRAFFIERT" : ""))
                .map(GradientPercent::valueOf)
                .toList();
        showBoxImages(previews);
    }

    /**
     * Fills the image views in order, one per preview, each 40 pixels wide with its aspect kept.
     */
    private void showBoxImages(List<GradientPercent> images) {
        for (int i = 0; i < images.size(); i++) {
            // imageViews needs at least as many views as there are previews, which is four for
            // each set offered.
            javafx.scene.image.ImageView view = form.imageViews.get(i);
            view.setImage(new Image(getClass().getResource("/images/" + images.get(i).name().toLowerCase() + ".png").toExternalForm()));
            view.setFitWidth(40);
            view.setFitHeight(40);
            view.setPreserveRatio(true);
        }
    }

    // ── form <-> settings --------------------------------------------------------------------------------------------------

    public void loadSettings() {
        // Copies every stored value into the controls. The path behaviour and standard directory
        // handlers are set again on each call, replacing the earlier ones, and onLoad runs last.
        Settings settings = AppContext.getInstance().getSettings();

        // ── Features ──────────────────────────────────────────────────────────
        for (Demo demo : Demo.values()) {
            // ILLNESS_AGE has no box; each other box is ticked exactly when its value is stored.
            if (!Demo.ILLNESS_AGE.equals(demo)) {
                form.demoChecks.get(demo).setSelected(AppContext.getInstance().getSettings().getDemo().contains(demo));
            }
        }
        form.autoGenParentsCheck.setSelected(settings.isAutoGenerationParents());
        form.saveHistoryCheck.setSelected(settings.isSaveHistory());
        // The log box mirrors the stored visibility flag for the saved history.
        form.showLogCheck.setSelected(settings.isSaveHistoryVisible());

        // ── Pattern combos ──────────────────────────────────────────────────
        form.rotation0Combo.setValue(settings.getMuster().getOrDefault(0, ""));
        // Keys 0 to 3 belong to the 0, 90, 180 and 270 degree combos; a missing key leaves the
        // combo empty, and saveSettings treats that as no pattern.
        form.rotation90Combo.setValue(settings.getMuster().getOrDefault(1, ""));
        form.rotation180Combo.setValue(settings.getMuster().getOrDefault(2, ""));
        form.rotation270Combo.setValue(settings.getMuster().getOrDefault(3, ""));
        form.autoPatternCheck.setSelected(settings.isAutomaticDetection());
        // Each slot combo shows the stored entry at its index.
        for (int i = 0; i < form.percentileBoxes.size() && i < settings.getStandardSelectionMuster().size(); i++) {
            // The loop stops at the shorter of the two lists, so extra stored entries are ignored
            // and extra combos keep their current value.
            form.percentileBoxes.get(i).setValue(settings.getStandardSelectionMuster().get(i));
        }

        // ── Percentiles: the stored folder and sources ────────────────────────
        form.percentilePathField.setText(settings.getPercentilePath());
        // Loads from the stored folder rather than the field text and selects the stored growth
        // and birth ids, falling back to the first entry of each.
        showPercentiles(ReferenceSourceLoader.load(PercentileService.resolvePath(settings.getPercentilePath())),
                settings.getGrowthSourceId(), settings.getBirthSourceId());

        // ── ID generation ───────────────────────────────────────────────────
        form.genIdExampleField.load(settings);

        // ── Graph layout combos ──────────────────────────────────────────────────
        form.distanceXCombo.setValue(settings.getDeltaX());

        // The export file type is set here; the image box set below enables or disables this
        // choice through its listener.
        form.fileFilterChoice.setValue(settings.getImageExportType());

        // Each drag-and-drop box is ticked only when its file type is in the stored set.
        form.saveFileCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.SAVE));
        form.pdfFileCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.PDF));

        form.infoFileCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.DOCUMENTATION));
        form.documentationChecks.forEach((part, check) -> {
            check.setSelected(settings.getDocumentationParts().contains(part));
            // bind replaces any binding from an earlier call; each documentation part's box is
            // enabled only while the documentation file box is ticked.
            check.disableProperty().bind(form.infoFileCheck.selectedProperty().not());
        });
        form.canRiskCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.CANRISK));
        form.heredicareCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.HEREDICARE));
        form.imageFileCheck.setSelected(settings.getFilesForDragAndDrop().contains(FileType.IMAGE));
        // The items are reset on every load before the stored algorithm is selected by value.
        form.posAlgoChoice.getItems().setAll(PosAlgo.values());
        form.posAlgoChoice.getSelectionModel().select(settings.getPosAlgo());

        // ── Checkboxes ──────────────────────────────────────────────────────────
        form.smartSpacingCheck.setSelected(settings.isMagnetism());
        form.separatorLineCheck.setSelected(settings.isSeparatorLine());
        form.manualMarksCheck.setSelected(settings.isManualMarks());
        // The last ID comes from the options store, not the settings, and saveSettings writes it
        // back there.
        form.saveIdField.setText(AppContext.getInstance().getOptionsStore().getLastId());
        form.pathBehaviorField.load(settings);
        form.autoUpdatesCheck.setSelected(settings.isAutoUpdatesCheck());
        form.autosaveCheck.setSelected(settings.isAutosaveEnabled());
        form.securityLogCheck.setSelected(settings.isSecurityLog());
        // A different standard directory can only be chosen while the path behaviour is DEFAULT;
        // the handler set below keeps this in step when the user changes it.
        form.changeStandardDirButton.setDisable(!StandardDir.DEFAULT.equals(form.pathBehaviorField.getControl().getValue()));


        // ── Appearance ──────────────────────────────────────────────────────────
        // select by item, not by index
        form.fontSizeCombo.getSelectionModel().select(Integer.valueOf(settings.getFontSize()));
        form.dpiCombo.getSelectionModel().select(Integer.valueOf(settings.getDpi()));
        // The stored locale is selected as an item, so it has to equal one of the available
        // locales added in the constructor.
        form.languageCombo.getSelectionModel().select(settings.getLocale());
        form.fontFamilyCombo.getSelectionModel().select(settings.getFont());


        // ── Logic ───────────────────────────────────────────────────────────
        form.pathBehaviorField.getControl().setOnAction(e -> form.changeStandardDirButton.setDisable(!StandardDir.DEFAULT.equals(form.pathBehaviorField.getControl().getValue())));
        // Opens at the current standard directory text when that folder exists and writes the
        // chosen folder into the field; saveSettings stores it in the options store.
        form.changeStandardDirButton.setOnAction(e -> {
            final DirectoryChooser fileChooser = new DirectoryChooser();
            File startDir = new File(form.standardDirText.getText());
            if (startDir.isDirectory()) {
                fileChooser.setInitialDirectory(startDir);
            }
            fileChooser.setTitle(I18n.translate("settings.path.default_dir_alt"));
            File dirName = fileChooser.showDialog(stage);
            // Accepts only a real directory; cancelling returns null and keeps the old text.
            if (dirName != null && dirName.isDirectory()) {
                form.standardDirText.setText(dirName.toString());
            }
        });
        // The direct loadBoxPreviews call below draws the previews even when the set value did not
        // change, since the listener then does not fire.
        form.firstGradientCombo.setValue(settings.getStandardMusterOther());
        form.secondGradientCombo.setValue(settings.getStandardMuster());
        loadBoxPreviews(form.secondGradientCombo.getValue());
        // Runs only after every control is filled, so the callback sees the loaded state.
        onLoad.run();
    }

    /**
     * Replaces the single callback; only the last one set runs.
     */
    public void setOnLoad(Runnable onLoad) {
        this.onLoad = onLoad;
    }

    /**
     * Writes the form into the current Settings object in place, then saves the settings and the
     * options store and updates the open tree.
     */
    public void saveSettings() {
        // The standard directory lives in the options store, not in the settings.
        AppContext.getInstance().getOptionsStore().setStandardDir(form.standardDirText.getText());
        Settings settings = AppContext.getInstance().getSettings();
        form.pathBehaviorField.save(settings);
        // The reference folder and the chosen sources; a combo with no entry keeps the stored id.
        settings.setPercentilePath(form.percentilePathField.getText());
        // A combo with no value, such as one for a folder with no entries, leaves the stored id
        // untouched.
        if (form.growthSourceCombo.getValue() != null) settings.setGrowthSourceId(form.growthSourceCombo.getValue().getId());
        if (form.birthSourceCombo.getValue() != null) settings.setBirthSourceId(form.birthSourceCombo.getValue().getId());
        // Reload runs only after the new folder and source ids are in the settings, so a reload
        // that reads them sees the new values.
        PercentileService.reload();
        settings.setAutoUpdatesCheck(form.autoUpdatesCheck.isSelected());
        settings.setAutosaveEnabled(form.autosaveCheck.isSelected());
        settings.setSecurityLog(form.securityLogCheck.isSelected());
        // Applied at once as well as stored, so security logging switches on or off without a
        // restart.
        SecurityLog.setEnabled(form.securityLogCheck.isSelected());

        // ── Collect data ──────────────────────────────────────────────────────────
        Set<Demo> demo = form.demoChecks.entrySet().stream()
                .filter(e -> e.getValue().isSelected())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        // Built from scratch: a file type is added only when its box is ticked, so unticked types
        // drop out of the stored set.
        Set<FileType> filesForDragAndDrop = new HashSet<>();

        settings.setDeltaX(form.distanceXCombo.getValue());

        if (form.saveFileCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.SAVE);
        }
        if (form.pdfFileCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.PDF);
        }
        if (form.infoFileCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.DOCUMENTATION);
        }

        // Likewise built only from ticked parts; the parts are stored even while the documentation
        // file box is off.
        EnumSet<DocumentationPart> documentationParts = EnumSet.noneOf(DocumentationPart.class);
        form.documentationChecks.forEach((part, check) -> {
            if (check.isSelected()) {
                documentationParts.add(part);
            }
        });
        settings.setDocumentationParts(documentationParts);
        if (form.canRiskCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.CANRISK);
        }
        if (form.heredicareCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.HEREDICARE);
        }
        if (form.imageFileCheck.isSelected()) {
            filesForDragAndDrop.add(FileType.IMAGE);
        }

        // Only combo texts that are not blank are kept, under keys 0 to 3 for 0, 90, 180 and 270
        // degrees, the same keys loadSettings reads.
        Map<Integer, String> patterns = new HashMap<>();
        if (!form.rotation0Combo.getValue().isBlank()) {
            patterns.put(0, form.rotation0Combo.getValue());
        }
        if (!form.rotation90Combo.getValue().isBlank()) {
            patterns.put(1, form.rotation90Combo.getValue());
        }
        if (!form.rotation180Combo.getValue().isBlank()) {
            patterns.put(2, form.rotation180Combo.getValue());
        }
        if (!form.rotation270Combo.getValue().isBlank()) {
            patterns.put(3, form.rotation270Combo.getValue());
        }

        settings.setMuster(patterns);
        // The second combo holds the four-angle set and is stored as the standard pattern; the
        // first is stored as the other one.
        settings.setStandardMuster(form.secondGradientCombo.getValue());
        settings.setStandardMusterOther(form.firstGradientCombo.getValue());
        settings.setAutomaticDetection(form.autoPatternCheck.isSelected());

        form.genIdExampleField.save(settings);


        // One entry per slot combo, in slot order, with null where a combo has no value;
        // loadSettings restores them by the same index.
        settings.setStandardSelectionMuster(form.percentileBoxes.stream().map(ComboBoxBase::getValue).toList());

        settings.setDpi(form.dpiCombo.getValue());
        settings.setLocale(form.languageCombo.getValue());
        settings.setFontSize(form.fontSizeCombo.getValue());
        settings.setFont(form.fontFamilyCombo.getValue());
        settings.setFilesForDragAndDrop(filesForDragAndDrop);
        settings.setImageExportType(form.fileFilterChoice.getValue());


        // ── Apply to domain model ─────────────────────────────────────────────────
        settings.setDemo(demo);
        // Compared before the new value is stored, to choose below between a full rebuild and a
        // repaint.
        boolean posChanged = settings.getPosAlgo() != form.posAlgoChoice.getValue();
        settings.setPosAlgo(form.posAlgoChoice.getValue());
        settings.setMagnetism(form.smartSpacingCheck.isSelected());
        settings.setSeparatorLine(form.separatorLineCheck.isSelected());
        settings.setManualMarks(form.manualMarksCheck.isSelected());
        settings.setAutoGenerationParents(form.autoGenParentsCheck.isSelected());
        settings.setSaveHistory(form.saveHistoryCheck.isSelected());
        for (Tab tabData : AppContext.getInstance().getTabContexts().keySet()) {
        }
        settings.setSaveHistoryVisible(form.showLogCheck.isSelected());
        AppContext.getInstance().getOptionsStore().setLastId(form.saveIdField.getText());
        // Settings and the options store are saved separately, because values edited here go into
        // both.
        settings.save();

        AppContext.getInstance().getOptionsStore().save();

        settings.setPosAlgo(form.posAlgoChoice.getValue());
        // Skipped when no document controller or tree builder exists yet. A changed layout
        // algorithm rebuilds the tree through refresh; any other change only repaints the drawing.
        if (DocumentController.getInstance() != null && DocumentController.getInstance().getTreeBuilder() != null) {
            if (posChanged) {
                DocumentController.getInstance().getTreeBuilder().refresh();
            } else {
                DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
            }
        }
    }

}
