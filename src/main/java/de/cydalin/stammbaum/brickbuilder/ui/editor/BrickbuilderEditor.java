/*
 * Opens a modal window for editing the rule set of letters and text modules that is stored as
 * brickGenerator.json in the application data directory. The constructor reads that file into two
 * observable lists, builds the menu bar, top bar, module tree, editor form and preview, and then
 * wires their callbacks together. Those two lists are the shared state: the tree, form, logic
 * check and sync panel all receive them, and every edit goes straight into them. Each change that
 * matters for output ends in refreshPreview, which builds the letter or score preview on a
 * background task from a copy of the module list. Save writes the lists back to the same file, and
 * closing asks first whenever they differ from it.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.FormulaParser;
import de.cydalin.stammbaum.brickbuilder.preview.LetterPreview;
import de.cydalin.stammbaum.brickbuilder.FormulaParser.PreviewBuilder;
import de.cydalin.stammbaum.brickbuilder.preview.ScorePreview;
import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.LexiconBuilder;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter.ScoreSection;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.brickbuilder.ui.LetterSelectionDialog;
import de.cydalin.stammbaum.brickbuilder.ui.ModuleEditor;
import de.cydalin.stammbaum.brickbuilder.ui.RuleSyncPanel;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class BrickbuilderEditor extends BorderPane {
	/**
	 * Sorts modules by section, then priority, then name; the list is re-sorted with it after
	 * loading, importing, adding, cloning and every priority or section change, so the list and
	 * the tree keep this order.
	 */
	public static Comparator<TextModule> MODULE_ORDER =
		Comparator.comparing(TextModule::getSection)
		.thenComparing(TextModule::getPriority)
		.thenComparing(TextModule::getName);

	/**
	 * Minimum width of the module tree; its preferred width is bound separately to 390, or 520
	 * while the stage is maximized.
	 */
	private static final double SIDEBAR_WIDTH = 260;
	/**
	 * Used both for the initial scene size and as this pane's minimum size, so a smaller window
	 * scrolls instead of squeezing the layout.
	 */
	private static final double WINDOW_WIDTH = 1150;
	private static final double WINDOW_HEIGHT = 750;

	/**
	 * The single live module list shared with the tree, form, logic check and sync panel; any
	 * change to it triggers a preview rebuild through the listener added in bindListeners.
	 */
	private final ObservableList<TextModule> modules;
	/**
	 * Each letter lists the ids of the modules it uses, so adding, cloning and deleting modules
	 * also edits these id lists.
	 */
	private final ObservableList<Letter> letters;

	/**
	 * Scene root; the logic and score editors are pushed onto it as dimming overlays and removed
	 * again to close, and child components receive it as their overlay host.
	 */
	private final StackPane root = new StackPane();
	private final Stage stage;
	/**
	 * Letter name to preselect, compared exactly with getName; when nothing matches, the first
	 * letter in sort order is used.
	 */
	private final String initialLetterKey;

	/**
	 * Follows the tree selection through the onModuleSelected callback; it stays null until a
	 * module is selected, and delete and clone do nothing while it is null.
	 */
	private TextModule      currentModule;
	/**
	 * Holds the overlay opened most recently; the save and cancel buttons of both overlay editors
	 * remove whatever this field holds when they are clicked.
	 */
	private VBox            overlay;

	private ComboBox<Letter>  letterMenuButton;
	private ModuleTreePane    moduleTree;
	private ModuleEditorForm  editorForm;
	private ModulePreview     preview;
	private LogicCheckController  logicCheck;

	/**
	 * Installed over the root by the constructor; its rule set supplies the standard modules that
	 * resetModule copies from.
	 */
	private final RuleSyncPanel syncPanel = new RuleSyncPanel();

	/**
	 * Builds sentence-letter previews; invalidate(m) is called whenever a module's template,
	 * scope, conditions or whole content change, before the preview is rebuilt.
	 */
	private final PreviewBuilder previewBuilder = new PreviewBuilder();
	/**
	 * Every template edit restarts this timer, so the preview is rebuilt only once no further edit
	 * has arrived for 250 ms.
	 */
	private final PauseTransition debounce = new PauseTransition(Duration.millis(250));

	/**
	 * Opens the editor with no preselected letter, so the first letter in sort order is chosen.
	 */
	public static void show(final Window owner) {
		show(owner, null);
	}

	/**
	 * Creates a modal stage; the constructor puts its scene into that stage, and showAndWait
	 * blocks the caller until the window is closed.
	 */
	public static void show(final Window owner, String initialKey) {
		Stage stage = new Stage();
		stage.setTitle(I18n.translate("title.module"));
		HelpSupport.setHelpPage(stage, () -> "arztbrief-schreiben-nach-der-genetischen-beratung-textmodul");
		stage.initModality(Modality.APPLICATION_MODAL);
		if(owner != null)
			stage.initOwner(owner);
		stage.getIcons().add(MainWindow.logo);
		new BrickbuilderEditor(stage, initialKey);
		stage.showAndWait();
	}

	public BrickbuilderEditor(final Stage stage) {
		this(stage, null);
	}

	/**
	 * The order below matters: buildLayout creates the controls that bindListeners wires together,
	 * and the form mode is set by hand because the letter listener reacts only to later changes.
	 * The final refreshPreview covers the initially selected letter, which fired no change event.
	 */
	public BrickbuilderEditor(final Stage stage, final String initialLetterKey) {
		this.stage = stage;
		// The condition editor and the variable pickers list the lexicon, so it must be built.
		if (LexiconBuilder.sortedEntries().isEmpty()) LexiconBuilder.rebuild();

		// Same file that saveRules writes and confirmClose compares against.
		RuleSet ruleSet = RuleSet.read(AppStorage.getDataDirectory().resolve("brickGenerator.json").toFile());

		// Copies the loaded modules into an observable list and sorts it once, so the tree starts
		// in MODULE_ORDER.
		this.modules    = FXCollections.observableArrayList(ruleSet.getModules());
		modules.sort(MODULE_ORDER);
		this.letters    = FXCollections.observableArrayList(ruleSet.getLetters());
		this.initialLetterKey = initialLetterKey;

		setPadding(new Insets(15));

		stage.initOwner(MainWindow.mainStage);
		// Consuming the close event keeps the window open when the user cancels the save prompt.
		stage.setOnCloseRequest(e -> {
			if (!confirmClose()) e.consume();
		});

		buildLayout();
		bindListeners();

		// Score letters get the score form and all other letters, or no letter at all, get the
		// sentence form.
		editorForm.setMode(letterMenuButton.getValue() != null
			&& letterMenuButton.getValue().getKind() == Letter.Kind.SCORE
			? ModuleEditorForm.FormMode.SCORE : ModuleEditorForm.FormMode.SENTENCE);
		syncPanel.install(root, modules, letters);
		logicCheck.runCheck();

		stage.setScene(new Scene(root, WINDOW_WIDTH, WINDOW_HEIGHT));

		// With no modules there is nothing to select, and the form keeps its empty state.
		if (!modules.isEmpty())
			moduleTree.selectFirstModule();

		refreshPreview();
	}

    /**
     * Creates the menus, the top bar with letter chooser and actions, and then the tree on the
     * left, editor form in the center and preview at the bottom. This pane is wrapped in a scroll
     * pane under the menu bar, and that column becomes the only base child of root. The logic
     * check controller is also created here, so it exists before bindListeners uses it.
     */
    private void buildLayout() {
        MenuBar menuBar = new MenuBar();

        HBox topBar = new HBox(12);
		topBar.setPadding(new Insets(0, 0, 15, 0));
		topBar.setAlignment(Pos.CENTER_LEFT);

		// The combo shows letters in ScoreLetter.ORDER; because the SortedList wraps the live
		// list, letters added or removed later show up in the combo without further code.
		SortedList<Letter> sortedLetters = new SortedList<>(letters, ScoreLetter.ORDER);
		letterMenuButton = new ComboBox<>(sortedLetters);
		// Picks the letter whose name equals initialLetterKey; with a null or unknown key it takes
		// the first sorted letter, and with no letters the value is null.
		Letter initiallySelected =
			sortedLetters.stream().filter(l -> l.getName().equals(initialLetterKey)).findFirst()
			.orElse(sortedLetters.isEmpty() ? null : sortedLetters.get(0));
		letterMenuButton.setValue(initiallySelected);
		// Score letters are shown with a translated prefix in front of their name, and other
		// letters by their plain name.
		letterMenuButton.setCellFactory(lv -> new ListCell<>() {
			@Override protected void updateItem(final Letter item, final boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null
					: (item.getKind() == Letter.Kind.SCORE ? I18n.translate("label.letter.kind_score_prefix") : "") + item.getName());
			}
		});
		// Reuses the same cell factory for the closed combo, so the selected letter shows the same
		// prefix as the list.
		letterMenuButton.setButtonCell(letterMenuButton.getCellFactory().call(null));

		Button btnScoreEdit = new Button(I18n.translate("action.edit.score_config"));
		btnScoreEdit.setOnAction(e -> {
			if(letterMenuButton.getValue() instanceof ScoreLetter sc)
				showScoreEditor(sc);
		});
		// The score configuration button is enabled only while the selected letter is of kind
		// SCORE.
		btnScoreEdit.disableProperty().bind(Bindings.createBooleanBinding(() ->
			letterMenuButton.getValue() == null || letterMenuButton.getValue().getKind() != Letter.Kind.SCORE,
			letterMenuButton.valueProperty()));

        MenuItem miAddLetter = new MenuItem(I18n.translate("action.add.letter_type"));
        miAddLetter.setOnAction(e -> createLetter());
        MenuItem miAddScoreLetter = new MenuItem(I18n.translate("action.new.score_letter"));
        miAddScoreLetter.setOnAction(e -> createScoreLetter());
        MenuItem miDelete = new MenuItem(I18n.translate("action.delete.letter_type"));
        miDelete.setOnAction(e -> deleteLetter());
        // The label of this delete entry switches with the selected letter type, and deleteLetter
        // chooses its dialog texts the same way.
        miDelete.textProperty().bind(Bindings.createStringBinding(() ->
            letterMenuButton.getValue() instanceof ScoreLetter
                ? I18n.translate("action.delete.score_letter")
                : I18n.translate("action.delete.letter_type"),
            letterMenuButton.valueProperty()));
        MenuItem miDeleteAllLetters = new MenuItem(I18n.translate("action.delete.all_letters"));
        miDeleteAllLetters.setOnAction(e -> deleteAllLetters());

        Button btnAdd = new Button(I18n.translate("action.add.module"));
        btnAdd.setOnAction(e -> addModule());
        Button btnClone = new Button(I18n.translate("action.clone.module"));
        btnClone.setOnAction(e -> cloneModule());

        Button btnCheck = new Button(I18n.translate("action.validate.logic"));
        // Receives the check button and the stage so that it can wire that button itself.
        logicCheck = new LogicCheckController(modules, btnCheck, stage);

        MenuItem miModuleDelete = new MenuItem(I18n.translate("action.delete.module"));
        miModuleDelete.setOnAction(e -> deleteModule());
        MenuItem miModuleDeleteAll = new MenuItem(I18n.translate("action.delete.all_modules"));
        miModuleDeleteAll.setOnAction(e -> deleteAllModules());

        MenuItem miSaveClose = new MenuItem(I18n.translate("action.save.apply_and_close"));
        miSaveClose.setOnAction(e -> { saveRules(); stage.close(); });
        MenuItem miSave = new MenuItem(I18n.translate("action.save"));
        miSave.setOnAction(e -> saveRules());
        MenuItem miClose = new MenuItem(I18n.translate("action.close"));
        miClose.setOnAction(e -> { if (confirmClose()) stage.close(); });
        MenuItem miExport = new MenuItem(I18n.translate("action.rules.export"));
        miExport.setOnAction(e -> exportRules());
        MenuItem miImport = new MenuItem(I18n.translate("action.rules.import"));
        miImport.setOnAction(e -> importRules());

        Menu mbFile = new Menu(I18n.translate("label.file.title"));
        mbFile.getItems().addAll(miSave, miSaveClose, new SeparatorMenuItem(), miExport, miImport, new SeparatorMenuItem(), miClose);

        Menu mbLetters = new Menu(I18n.translate("label.report.type"));
        mbLetters.getItems().addAll(miAddLetter, miAddScoreLetter, new SeparatorMenuItem(), miDelete, new SeparatorMenuItem(), miDeleteAllLetters);

        Menu mbModules = new Menu(I18n.translate("label.module.menu_title"));
        mbModules.getItems().addAll(miModuleDelete, new SeparatorMenuItem(), miModuleDeleteAll);

        menuBar.getMenus().addAll(mbFile, mbLetters, mbModules);

		topBar.getChildren().addAll(
			new Label(I18n.translate("label.module.letter_type_label")), letterMenuButton,
			btnScoreEdit,
			new Separator(Orientation.VERTICAL),
			btnAdd, btnClone,
			new Separator(Orientation.VERTICAL),
			btnCheck,
			syncPanel.getSyncButton()
		);
		setTop(topBar);

		// The tree reads the selected letter through this supplier each time it refreshes, rather
		// than holding a copy.
		moduleTree = new ModuleTreePane(modules, letterMenuButton::getValue);
		setLeft(moduleTree);
		moduleTree.setMinWidth(SIDEBAR_WIDTH);
		moduleTree.prefWidthProperty().bind(
			Bindings.when(stage.maximizedProperty()).then(520).otherwise(390));

		// The form receives both shared lists, the root as overlay host, and suppliers for the
		// current letter and the tree's two filter switches.
		editorForm = new ModuleEditorForm(
			modules, letters, root, letterMenuButton::getValue,
			moduleTree::isActiveOnly, moduleTree::isMemberOnly);
		setCenter(editorForm);

		preview = new ModulePreview(root);
		setBottom(preview);

		setMinWidth(WINDOW_WIDTH);
		setMinHeight(WINDOW_HEIGHT);

        // Because the pane has a minimum size of 1150 by 750, a smaller window scrolls it instead
        // of shrinking it.
        ScrollPane scrollPane = new ScrollPane(this);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox vboxWithMenu = new VBox(menuBar, scrollPane);
        vboxWithMenu.setMaxWidth(Double.MAX_VALUE);
        vboxWithMenu.setMaxHeight(Double.MAX_VALUE);

        root.getChildren().add(vboxWithMenu);
    }

    /**
     * Connects the tree, form, letter chooser, preview and logic check. Most callbacks end in
     * refreshPreview; pure text edits only redraw the tree, and priority or section edits re-sort
     * the module list first.
     */
    private void bindListeners() {
        // The only place currentModule changes on selection, so any path that selects in the tree,
        // including the preview and logic check links below, also updates the form and preview.
        moduleTree.setOnModuleSelected(m -> {
            currentModule = m;
            editorForm.setModule(m);
            preview.showModule(m);
        });
        moduleTree.setOnChange(() -> {
            editorForm.refreshActive();
            refreshPreview();
        });

        // A new letter switches the form between score and sentence mode, and the tree refreshes
        // because it reads the selected letter through its supplier.
        letterMenuButton.valueProperty().addListener((obs, oldLetter, newLetter) -> {
            editorForm.setMode(newLetter != null && newLetter.getKind() == Letter.Kind.SCORE
                ? ModuleEditorForm.FormMode.SCORE : ModuleEditorForm.FormMode.SENTENCE);
            moduleTree.refresh();
            refreshPreview();
        });
        preview.getSourceChooser().valueProperty().addListener((obs, oldV, newV) -> refreshPreview());
        // Fires on every add, remove, clear, setAll and reordering sort, so methods that change
        // the list also rebuild the preview through this listener.
        modules.addListener((ListChangeListener<TextModule>) c -> refreshPreview());

        // Only tree labels depend on the text, so the preview is left alone.
        editorForm.setOnTextChanged(() -> moduleTree.refresh());
        editorForm.setOnActiveChanged(() -> {
            moduleTree.refresh();
            refreshPreview();
        });
        // Re-sorts because priority is the second key of MODULE_ORDER.
        editorForm.setOnPriorityChanged(() -> {
            modules.sort(MODULE_ORDER);
            moduleTree.refresh();
        });
        editorForm.setOnSectionChanged(m -> {
            modules.sort(MODULE_ORDER);
            moduleTree.refresh();
            refreshPreview();
        });
        // A scope change alters what the previewBuilder produces for this module, so its entry is
        // invalidated first.
        editorForm.setOnScopeChanged(m -> {
            previewBuilder.invalidate(m);
            refreshPreview();
        });
        // Template edits are debounced so the preview is not rebuilt on every keystroke
        editorForm.setOnTemplateChanged(m -> {
            debounce.stop();
            debounce.setOnFinished(ev -> {
                previewBuilder.invalidate(m);
                refreshPreview();
            });
            debounce.playFromStart();
        });
		editorForm.getLetterMenu().setOnChanged(selected -> {
			moduleTree.refresh();
			refreshPreview();
		});
		editorForm.setOnConditionsRequested(this::showLogicEditor);
        editorForm.setOnResetRequested(this::resetModule);
        // Suppression links between modules are part of what the logic check inspects, so it runs
        // again.
        editorForm.setOnSuppressesChanged(() -> {
            logicCheck.runCheck();
            refreshPreview();
        });

        // Clicking a module in the preview or in the logic check results selects it in the tree,
        // which then goes through the selection callback above.
        preview.setSelectionListener(moduleTree::selectModule);
        logicCheck.setOnModuleSelected(moduleTree::selectModule);
    }

    /**
     * Overwrites the rule file with the current lists without asking; export writes the same
     * structure to a chosen file.
     */
    private void saveRules() {
        RuleSet.write(new RuleSet(letters, modules), AppStorage.getDataDirectory().resolve("brickGenerator.json").toFile());
    }

    /**
     * A cancelled file chooser returns null, and nothing is written in that case.
     */
    private void exportRules() {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.translate("action.rules.export"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        fc.setInitialFileName("regelset.json");
        File target = fc.showSaveDialog(stage);
        if (target != null) exportRules(target);
    }

    /** Writes the letters and modules being edited to the file chosen for the export. */
    void exportRules(final File target) {
        RuleSet.write(new RuleSet(letters, modules), target);
        Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.ruleset_exported"));
    }

    private void importRules() {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.translate("action.rules.import"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        File source = fc.showOpenDialog(stage);
        if (source != null) importRules(source);
    }

    /** Asks, then replaces all letters and modules with those of the chosen rule file. */
    void importRules(final File source) {
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle(I18n.translate("action.rules.import"));
		confirm.initOwner(stage);
		confirm.setHeaderText(I18n.translate("msg.ask.import_ruleset"));
		((Stage) confirm.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
		// Only OK proceeds. RuleSet.read runs before any list is replaced, so a file that fails to
		// read leaves both lists unchanged and only shows the error dialog.
		confirm.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(r -> {
			try {
				RuleSet ruleSet = RuleSet.read(source);
				letters.setAll(ruleSet.getLetters());
				modules.setAll(ruleSet.getModules());
				modules.sort(MODULE_ORDER);
				// Selects the first letter in the combo's own order, or null when the file has no
				// letters; setting the value also fires the letter listener.
				letterMenuButton.setValue(letters.stream().min(ScoreLetter.ORDER).orElse(null));
				moduleTree.refresh();
				if (!modules.isEmpty()) moduleTree.selectFirstModule();
				logicCheck.runCheck();
				refreshPreview();
				Toast.showToast(MainWindow.mainStage, I18n.translate("msg.info.ruleset_imported"));
			} catch (Exception ex) {
				DialogSupport.showTextAlert(I18n.translate("msg.error.general"), null,
					I18n.translate("msg.error.ruleset_import_failed"), Alert.AlertType.ERROR, stage);
			}
		});
    }

	/**
	 * Returns true at once when the lists match the stored file. Otherwise it offers save, discard
	 * or cancel, and returns false only for cancel or a dialog closed without a choice; discard
	 * returns true without writing.
	 */
	private boolean confirmClose() {
		if (new RuleSet(letters, modules).matchesFile(AppStorage.getDataDirectory().resolve("brickGenerator.json").toFile())) return true;

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(I18n.translate("label.confirm.save_changes"));
		alert.setContentText(I18n.translate("label.info.save_before_close"));
		((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
		alert.initOwner(stage);
		ButtonType yes = new ButtonType(I18n.translate("action.save"));
		ButtonType no = new ButtonType(I18n.translate("action.discard"));
		ButtonType cancel = new ButtonType(I18n.translate("action.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(yes, no, cancel);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isEmpty() || result.get() == cancel) return false;
		if (result.get() == yes) saveRules();
		return true;
	}

    /**
     * Works only on modules copied from a standard rule, that is, those with an origin id. After a
     * YES it looks up the rule with that id in the sync panel's rule set and copies its content,
     * suppressions and origin hash into the module. When no such rule exists, it shows a warning
     * instead.
     */
    private void resetModule(final TextModule m) {
        if (m.getOriginId() == null) return;
        Alert prompt = new Alert(Alert.AlertType.CONFIRMATION,
            I18n.translate("format.module.reset_confirm", m.getName()),
            ButtonType.YES, ButtonType.NO);
        prompt.initOwner(stage);
        ((Stage) prompt.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
        prompt.showAndWait().filter(bt -> bt == ButtonType.YES).ifPresent(bt ->
            syncPanel.getRuleSet().getModules().stream()
                .filter(rule -> rule.getId() == m.getOriginId())
                .findFirst()
                .ifPresentOrElse(rule -> {
                    m.copyFrom(rule);
                    // The standard rule's suppressed ids refer to standard modules, so they are
                    // translated into the ids of the matching local modules.
                    m.setSuppressedIds(mapRuleIds(rule.getSuppressedIds()));
                    m.setOriginHash(rule.getOriginHash());
                    previewBuilder.invalidate(m);
                    editorForm.setModule(m);
                    moduleTree.refresh();
                    refreshPreview();
                }, () -> DialogSupport.showTextAlertOnMainWindow(null, null, I18n.translate("msg.warn.rule_not_in_standard"), Alert.AlertType.WARNING)));
    }

	// Translates ids of standard rule modules into the ids of the local modules created from them
	private List<Integer> mapRuleIds(final List<Integer> ruleIds) {
		Map<Integer, Integer> ruleToLocal = modules.stream()
			.filter(mod -> mod.getOriginId() != null)
			.collect(Collectors.toMap(TextModule::getOriginId, TextModule::getId, (first, dup) -> first));
		return ruleIds.stream().map(ruleToLocal::get).filter(Objects::nonNull).toList();
	}

    /**
     * The deletion runs inside the result converter and only for OK. The module is removed and its
     * id dropped from every module's suppressed ids. The entry before it is selected next:
     * deleting index 3 selects index 2, and deleting index 0 selects the new first module. An
     * empty list leaves a placeholder TextModule(0) in the form, and that placeholder is not added
     * to the list.
     */
    private void deleteModule() {
        if (currentModule == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(I18n.translate("action.delete.module"));
        ((Stage) confirm.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
        confirm.initOwner(stage);
        confirm.setHeaderText(I18n.translate("format.module.delete_confirm", currentModule, I18n.translateEnumConstant(currentModule.getSection())));
        confirm.setResultConverter(b -> {
            if (b == ButtonType.OK) {
                int index = modules.indexOf(currentModule);
                int deletedId = currentModule.getId();
                modules.remove(currentModule);
                letters.forEach(letter -> letter.getModuleIds().remove(deletedId));
                // Integer.valueOf makes this remove the element equal to the id rather than the
                // element at that index.
                modules.forEach(mod -> mod.getSuppressedIds().remove(Integer.valueOf(deletedId)));
                if (modules.isEmpty()) {
                    currentModule = new TextModule(0);
                    editorForm.setModule(currentModule);
                } else {
                    int targetIndex = Math.max(0, index - 1);
                    moduleTree.selectModule(modules.get(targetIndex));
                }
                logicCheck.runCheck();
                refreshPreview();
            }
            return null;
        });
        confirm.showAndWait();
    }

    /**
     * Removes only the letter; modules stay in the list. When a module is selected, the form and
     * tree are refreshed so that letter-dependent parts are redrawn.
     */
    private void deleteLetter() {
		Letter selected = letterMenuButton.getValue();
		if (selected == null) return;
		boolean isScore = selected instanceof ScoreLetter;
		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle(I18n.translate(isScore ? "action.delete.score_letter" : "action.delete.letter_type"));
		((Stage) confirm.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
		confirm.initOwner(stage);
		confirm.setHeaderText(I18n.translate(isScore ? "format.score.delete_confirm" : "format.letter.delete_confirm", selected));
		confirm.setResultConverter(b -> {
			if (b == ButtonType.OK) {
				letters.remove(selected);
				if (currentModule != null) {
					editorForm.setModule(currentModule);
					moduleTree.refresh();
				}
				refreshPreview();
			}
			return null;
		});
		confirm.showAndWait();
    }

    /**
     * Clears every module and empties each letter's module id list, then shows a placeholder
     * TextModule(0) that is not in the list.
     */
    private void deleteAllModules() {
        if (modules.isEmpty()) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(I18n.translate("action.delete.all_modules"));
        ((Stage) confirm.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
        confirm.initOwner(stage);
        confirm.setHeaderText(I18n.translate("format.module.delete_all_confirm", modules.size()));
        confirm.setResultConverter(b -> {
            if (b == ButtonType.OK) {
                modules.clear();
                letters.forEach(letter -> letter.getModuleIds().clear());
                currentModule = new TextModule(0);
                editorForm.setModule(currentModule);
                moduleTree.refresh();
                logicCheck.runCheck();
                refreshPreview();
            }
            return null;
        });
        confirm.showAndWait();
    }

    /**
     * Clears the chooser as well. Since refreshPreview returns early without a letter, the preview
     * is emptied directly with an empty result list.
     */
    private void deleteAllLetters() {
        if (letters.isEmpty()) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(I18n.translate("action.delete.all_letters"));
        ((Stage) confirm.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
        confirm.initOwner(stage);
        confirm.setHeaderText(I18n.translate("format.letter.delete_all_confirm", letters.size()));
        confirm.setResultConverter(b -> {
            if (b == ButtonType.OK) {
                letters.clear();
                letterMenuButton.setValue(null);
                moduleTree.refresh();
                preview.showResults(List.of(), null);
            }
            return null;
        });
        confirm.showAndWait();
    }

	/**
	 * Shows the condition editor as a dimmed overlay over the whole window. The editor is loaded
	 * with the module's requirements. Save first writes the edited expression as the module's
	 * condition, then copies the editor's module into m, invalidates its preview entry, closes the
	 * overlay and reruns the logic check. Cancel only removes the overlay.
	 */
	private void showLogicEditor(TextModule m) {
		overlay = new VBox();
		overlay.setAlignment(Pos.CENTER);
		overlay.setPadding(new Insets(40));
		overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

		VBox dialogContent = new VBox(15);
		dialogContent.setPadding(new Insets(20));
		dialogContent.setStyle("-fx-background-color: #f4f4f4; -fx-background-radius: 10; -fx-border-color: #bbb; -fx-border-radius: 10;");

		final double margin = 40;
		// Keeps a 40 px margin on every side; a root 1150 px wide gives a dialog at most 1070 px
		// wide.
		dialogContent.maxWidthProperty().bind(root.widthProperty().subtract(margin * 2));
		dialogContent.maxHeightProperty().bind(root.heightProperty().subtract(margin * 2));

		Label headerLabel = new Label(I18n.translate("format.module.logic_editor_header", m));
		headerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

		ModuleEditor logicEditor = new ModuleEditor(null, root);
		logicEditor.setModule(m.getRequirements());

		ScrollPane scrollPane = new ScrollPane(logicEditor);
		scrollPane.setFitToWidth(false);
		scrollPane.setPrefHeight(500);
		scrollPane.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);

		Button btnSave = new Button(I18n.translate("action.save.apply_and_close"));
		btnSave.setOnAction(e -> {
			m.setCondition(logicEditor.getExpression());
			m.copyFrom(logicEditor.getModule());
			previewBuilder.invalidate(m);
			root.getChildren().remove(overlay);
			editorForm.setModule(m);
			logicCheck.runCheck();
			refreshPreview();
		});
		Button btnCancel = new Button(I18n.translate("action.cancel"));
		btnCancel.setOnAction(e -> root.getChildren().remove(overlay));

		HBox buttonRow = new HBox(10, DialogSupport.createSpacer(), btnCancel, btnSave);

		dialogContent.getChildren().addAll(headerLabel, new Separator(), scrollPane, new Separator(), buttonRow);
		overlay.getChildren().add(dialogContent);
		root.getChildren().add(overlay);
	}

    /**
     * Does nothing without a selected letter. The module list is copied, and the source person is
     * read on the FX thread, so the background task never reads the live list while edits
     * continue. Score letters go through FormulaParser.buildScore and all other letters through
     * previewBuilder. Each call starts its own thread, and the success and failure handlers of a
     * Task run on the FX thread, where they update the preview.
     */
    private void refreshPreview() {
        if (letterMenuButton.getValue() == null) return;
        Letter letter = letterMenuButton.getValue();
        List<TextModule> snapshot = new ArrayList<>(modules);
        Person source = preview.getSourceChooser().getValue();

        if (letter instanceof ScoreLetter score) {
            Task<ScorePreview> task = new Task<>() {
                @Override protected ScorePreview call() {
                    return FormulaParser.buildScore(score, snapshot, source);
                }
            };
            task.setOnSucceeded(e -> preview.showScore(task.getValue(), score));
            task.setOnFailed(e -> preview.showError(task.getException()));
            new Thread(task, "live-preview-score").start();
            return;
        }

        Task<List<LetterPreview>> t = new Task<>() {
            @Override protected List<LetterPreview> call() {
                return previewBuilder.build(letter, snapshot, source);
            }
        };
        t.setOnSucceeded(ev -> preview.showResults(t.getValue(), letter));
        t.setOnFailed(ev -> preview.showError(t.getException()));
        new Thread(t, "live-preview-build").start();
    }

    /**
     * After the letter dialog returns the chosen letter names, the new module gets the highest
     * existing id plus one, or 1 when the list is empty; for ids 3, 7 and 12 that is 13. The id is
     * added to each chosen letter, then the list is re-sorted and the new module selected.
     */
    private void addModule() {
        LetterSelectionDialog.show(root, letters, letterMenuButton.getValue(), selectedKeys -> {
        	TextModule newModule = new TextModule(modules.stream().mapToInt(TextModule::getId).max().orElse(0) + 1);
        	for (Letter letter : letters) 
        		if(selectedKeys.contains(letter.getName()))
        			letter.getModuleIds().add(newModule.getId());
            modules.add(newModule);
            modules.sort(MODULE_ORDER);
            moduleTree.selectModule(newModule);
            logicCheck.runCheck();
        });
    }

    /**
     * Uses the same id rule and letter assignment as addModule, then copies the current module's
     * content into the clone and prefixes its name with the translated clone label.
     */
    private void cloneModule() {
        if (currentModule == null) return;
        LetterSelectionDialog.show(root, letters, letterMenuButton.getValue(), selectedKeys -> {
        	TextModule clone = new TextModule(modules.stream().mapToInt(TextModule::getId).max().orElse(0) + 1);
        	for (Letter letter : letters)
        		if(selectedKeys.contains(letter.getName()))
        			letter.getModuleIds().add(clone.getId());
            clone.copyFrom(currentModule);
            clone.setName(I18n.translate("label.module.clone_prefix") + " " + currentModule.getName());
            modules.add(clone);
            modules.sort(MODULE_ORDER);
            moduleTree.selectModule(clone);
            logicCheck.runCheck();
        });
    }

    /**
     * The OK button stays disabled while the trimmed name is empty or equals an existing letter
     * name ignoring case; with a letter called Report, typing " report " keeps OK disabled.
     */
    private void createLetter() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(I18n.translate("title.letter.create"));
		dialog.setHeaderText(I18n.translate("msg.prompt.enter_letter_name"));
		dialog.initOwner(stage);
		((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
		dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
			Bindings.createBooleanBinding(() ->
				dialog.getEditor().getText().trim().isEmpty()
				|| letters.stream().anyMatch(l -> l.getName().equalsIgnoreCase(dialog.getEditor().getText().trim())),
			dialog.getEditor().textProperty()));
		dialog.showAndWait().ifPresent(name -> {
			Letter letter = new Letter(name);
			letters.add(letter);
			letterMenuButton.setValue(letter);
		});
    }

    /**
     * Same name rules as createLetter; the new score letter is selected and its configuration
     * overlay opens at once.
     */
    private void createScoreLetter() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(I18n.translate("title.score.create"));
		dialog.setHeaderText(I18n.translate("msg.prompt.enter_score_name"));
		dialog.initOwner(stage);
		((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
		dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
			Bindings.createBooleanBinding(() ->
				dialog.getEditor().getText().trim().isEmpty()
				|| letters.stream().anyMatch(l -> l.getName().equalsIgnoreCase(dialog.getEditor().getText().trim())),
			dialog.getEditor().textProperty()));
		dialog.showAndWait().ifPresent(name -> {
			ScoreLetter score = new ScoreLetter(name);
			letters.add(score);
			letterMenuButton.setValue(score);
			showScoreEditor(score);
		});
    }

/**
 * Shows the score configuration as an overlay with one editable row per section plus formula,
 * threshold, recommendation and source fields. Nothing touches the letter until save, which
 * rebuilds its sections from the rows still present and writes the other fields back. Cancel only
 * removes the overlay.
 */
private void showScoreEditor(final ScoreLetter sc) {
	overlay = new VBox();
	overlay.setAlignment(Pos.CENTER);
	overlay.setPadding(new Insets(40));
	overlay.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

	VBox dialogContent = new VBox(15);
	dialogContent.setMaxWidth(900);
	dialogContent.setMaxHeight(700);
	dialogContent.setPadding(new Insets(20));
	dialogContent.setStyle("-fx-background-color: #f4f4f4; -fx-background-radius: 10; -fx-border-color: #bbb; -fx-border-radius: 10;");

	// The 40 subtracted matches the dialog's 20 px padding on each side, so wrapped labels fit
	// inside it.
	Function<String, Label> styledLabel = key -> {
		Label label = createTextLabel(key);
		label.maxWidthProperty().bind(dialogContent.widthProperty().subtract(40));
		return label;
	};

	Function<String, Label> styledHint = key -> {
		Label label = createHintLabel(key);
		label.maxWidthProperty().bind(dialogContent.widthProperty().subtract(40));
		return label;
	};

	Label headerLabel = styledLabel.apply("label.score.dialog_header");
	headerLabel.setText(headerLabel.getText() + " - " + sc.getName());
	headerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

	VBox sectionsBox = new VBox(8);
	// Tracks the rows still on screen; the remove button takes a row out of this list and the box
	// together, so save never sees a removed row.
	List<ScoreSectionRow> rowControls = new ArrayList<>();

	Consumer<ScoreSection> addSectionRow = section -> {
		// A null section yields an empty row for a new section.
		TextField idField = new TextField(section != null ? section.getId() : "");
		idField.setPromptText(I18n.translate("label.score.section_id"));
		idField.setPrefWidth(60);
		TextField labelField = new TextField(section != null ? section.getLabel() : "");
		labelField.setPromptText(I18n.translate("label.score.section_label"));
		labelField.setPrefWidth(220);
		Map<Section, CheckBox> categoryBoxes = new LinkedHashMap<>();
		MenuButton categoryMenu = createCategoryMenu(section, categoryBoxes);
		Button removeButton = new Button("x");
		HBox row = new HBox(10, idField, labelField, categoryMenu, removeButton);
		row.setAlignment(Pos.CENTER_LEFT);
		ScoreSectionRow controls = new ScoreSectionRow(idField, labelField, categoryBoxes, row);
		rowControls.add(controls);
		removeButton.setOnAction(e -> {
			rowControls.remove(controls);
			sectionsBox.getChildren().remove(row);
		});
		sectionsBox.getChildren().add(row);
	};

	for (ScoreSection section : sc.getSections())
		addSectionRow.accept(section);

	Button btnAddSection = new Button(I18n.translate("action.add.section"));
	btnAddSection.setOnAction(e -> addSectionRow.accept(null));

	Label finalFormulaLabel = styledLabel.apply("label.score.final_formula");
	TextField finalFormulaField = new TextField(sc.getFinalFormula());

	Label validationLabel = new Label();
	validationLabel.setStyle("-fx-text-fill: #c0392b; -fx-font-size: 11px;");
	validationLabel.setWrapText(true);
	validationLabel.maxWidthProperty().bind(dialogContent.widthProperty().subtract(40));
	validationLabel.setMinHeight(Region.USE_PREF_SIZE);
	// An unmanaged, hidden label takes no space until an error is shown.
	validationLabel.setManaged(false);
	validationLabel.setVisible(false);

	// Validation runs when the field loses focus and only shows or hides the message; it does not
	// change the field or the letter.
	finalFormulaField.focusedProperty().addListener((obs, oldVal, newVal) -> {
		if (!newVal) {
			String error = FormulaParser.validate(finalFormulaField.getText());
			validationLabel.setText(error == null ? "" : I18n.translate("msg.error.invalid_formula", error));
			validationLabel.setManaged(error != null);
			validationLabel.setVisible(error != null);
		}
	});

	Label recommendationThresholdLabel = styledLabel.apply("label.score.recommendation_threshold");
	// A missing threshold shows as an empty field.
	TextField recommendationThresholdField = new TextField(sc.getRecommendationThreshold() == null ? "" : formatNumber(sc.getRecommendationThreshold()));
	// Accepts an optional minus, digits and one decimal separator, either point or comma: "1,5",
	// "-2" and "3." are allowed, while "1.2.3" or a letter is rejected.
	recommendationThresholdField.setTextFormatter(new TextFormatter<>(change ->
		change.getControlNewText().matches("-?\\d*([.,]\\d*)?") ? change : null));

	Label recommendationTextLabel = styledLabel.apply("label.score.recommendation_text");
	TextField recommendationTextField = new TextField(sc.getRecommendationText());
	Label recommendationHint = styledHint.apply("label.score.recommendation_hint");

	Label sourceLabel = styledLabel.apply("label.score.source");
	TextArea sourceArea = new TextArea(sc.getSource() == null ? "" : sc.getSource());
	sourceArea.setWrapText(true);
	sourceArea.setPrefRowCount(2);
	sourceArea.setPromptText(I18n.translate("label.score.source_prompt"));
	Label sourceHint = styledHint.apply("label.score.source_hint");

	Button btnSave = new Button(I18n.translate("action.save.apply_and_close"));
	btnSave.setOnAction(e -> {
		List<ScoreSection> sections = new ArrayList<>();
		// Rows with a blank id are skipped. The categories come out in Section.values() order
		// because the check box map was filled in that order.
		for (ScoreSectionRow row : rowControls) {
			String id = row.idField().getText().trim();
			if (id.isEmpty()) continue;
			Set<Section> categories = new LinkedHashSet<>();
			row.categoryBoxes().forEach((section, check) -> {
				if (check.isSelected()) categories.add(section);
			});
			sections.add(new ScoreSection(id, row.labelField().getText().trim(), categories));
		}
		// The section list is replaced in place, so anything holding this letter sees the new
		// sections.
		sc.getSections().clear();
		sc.getSections().addAll(sections);
		sc.setFinalFormula(finalFormulaField.getText());
		// The comma becomes a point for Double.valueOf, so "1,5" is stored as 1.5, and an empty
		// field stores null.
		String threshold = recommendationThresholdField.getText().trim().replace(',', '.');
		sc.setRecommendationThreshold(threshold.isEmpty() ? null : Double.valueOf(threshold));
		sc.setRecommendationText(recommendationTextField.getText());
		// A blank source is stored as null rather than as an empty string.
		String source = sourceArea.getText() == null ? "" : sourceArea.getText().trim();
		sc.setSource(source.isEmpty() ? null : source);

		root.getChildren().remove(overlay);
		refreshPreview();
	});

	Button btnCancel = new Button(I18n.translate("action.cancel"));
	btnCancel.setOnAction(e -> root.getChildren().remove(overlay));

	HBox buttonRow = new HBox(10, DialogSupport.createSpacer(), btnCancel, btnSave);

	VBox finalFormulaBox = new VBox(4, finalFormulaLabel, finalFormulaField,
		validationLabel, styledHint.apply("label.score.final_formula_hint"));
	VBox thresholdBlock = new VBox(4, recommendationThresholdLabel, recommendationThresholdField);
	VBox recommendationTextBlock = new VBox(4, recommendationTextLabel, recommendationTextField, recommendationHint);
	VBox sourceBox = new VBox(4, sourceLabel, sourceArea, sourceHint);

	ScrollPane scrollPane = new ScrollPane(sectionsBox);
	scrollPane.setFitToWidth(true);
	scrollPane.setPrefHeight(300);
	VBox.setVgrow(scrollPane, Priority.ALWAYS);

	dialogContent.getChildren().addAll(headerLabel, new Separator(),
		styledHint.apply("label.score.sections_hint"), scrollPane, btnAddSection,
		new Separator(), finalFormulaBox, new Separator(),
		thresholdBlock, recommendationTextBlock, new Separator(),
		sourceBox, new Separator(), buttonRow);

	overlay.getChildren().add(dialogContent);
	root.getChildren().add(overlay);
}

/**
 * Adds one check box per Section value, ticked when the given section already has that category
 * and never ticked for a new row. The button text shows how many are ticked out of the total and
 * updates on every toggle. hideOnClick is off, so several boxes can be ticked without the menu
 * closing.
 */
private MenuButton createCategoryMenu(final ScoreSection scoreSection, final Map<Section, CheckBox> categoryBoxes) {
	MenuButton menu = new MenuButton();
	Runnable updateSummary = () -> {
		long selectedCount = categoryBoxes.values().stream().filter(CheckBox::isSelected).count();
		menu.setText(I18n.translate("format.score.categories_summary", selectedCount, Section.values().length));
	};
	for (Section section : Section.values()) {
		CheckBox box = new CheckBox(I18n.translateEnumConstant(section));
		box.setSelected(scoreSection != null && scoreSection.getCategories().contains(section));
		categoryBoxes.put(section, box);
		box.selectedProperty().addListener((obs, oldV, newV) -> updateSummary.run());
		CustomMenuItem item = new CustomMenuItem(box);
		item.setHideOnClick(false);
		menu.getItems().add(item);
	}
	updateSummary.run();
	return menu;
}

/**
 * A wrapping text label shown in smaller grey type for hints.
 */
private static Label createHintLabel(final String key) {
	Label label = createTextLabel(key);
	label.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");
	return label;
}

/**
 * Wraps text and keeps its preferred height as the minimum, so long translations grow downward
 * instead of being cut off.
 */
private static Label createTextLabel(final String key) {
	Label label = new Label(I18n.translate(key));
	label.setWrapText(true);
	label.setMaxWidth(Double.MAX_VALUE);
	label.setMinHeight(Region.USE_PREF_SIZE);
	return label;
}

/**
 * Whole numbers lose their fraction: 2.0 gives "2" and 2.5 gives "2.5".
 */
private static String formatNumber(final double value) {
	return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
}

/**
 * The controls of one section row in the score configuration: id, label, one check box per
 * category, and the row itself.
 */
private record ScoreSectionRow(TextField idField, TextField labelField, Map<Section, CheckBox> categoryBoxes, HBox row) {
}
}
