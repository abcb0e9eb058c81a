/*
 * A detail form that edits one TextModule: name, priority, scope, section, a preview of the
 * availability condition, the template or formula, suppressed modules, the active flag and letter
 * membership. Each control's listener writes straight into the current module and then runs an
 * optional callback, so owners hear of a change only after the model holds it. setModule fills the
 * controls while the module field is null, so those listeners skip writing back, and setMode
 * switches the template area between sentence template and JEXL formula. Editing conditions and
 * resetting are handed to callbacks, and suppressions are chosen in a selection dialog.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.FormulaParser;
import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.brickbuilder.relation.ModuleDefaults;
import de.cydalin.stammbaum.brickbuilder.ui.LexiconDialogs;
import de.cydalin.stammbaum.brickbuilder.ui.ModuleSelectionDialog;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

/**
 * Detailbereich des Text-Module-Editors. Zeigt je nach
 * {@link FormMode} entweder die Prosa-Eingabe ({@code SENTENCE}) oder den JEXL-Formeleditor
 * ({@code SCORE}).
 */
public class ModuleEditorForm extends VBox {

    /**
     * Der Detail-Bereich hat zwei Betriebsmodi: {@code SENTENCE} zeigt das Template-Feld für den
     * Text-Baustein-Baukasten, {@code SCORE} das JEXL-Formel-Feld für den Score-Baukasten.
     */
    public enum FormMode {
        SENTENCE,
        SCORE
    }

    /**
     * The full module list, used to resolve suppressed ids, to judge customization via
     * ModuleDefaults.isCustomized and as input to the selection dialog.
     */
    private final ObservableList<TextModule> textModules;
    /**
     * Null before the first setModule and while it fills the controls; every listener and button
     * handler checks it, so edits made then are not stored.
     */
    private TextModule module;
    /**
     * Starts as SENTENCE; because setMode ignores a call with the current mode, the constructor
     * sets up sentence mode itself.
     */
    private FormMode mode = FormMode.SENTENCE;

    private final TextField textInput = new TextField();
    /**
     * Reads and writes the priority through the module's getter and setter with an integer
     * converter; load fills it from a module.
     */
    private final ComboFormField<TextModule> priorityField =
        new ComboFormField<>(I18n.translate("label.module.priority"),
            TextModule::getPriority, TextModule::setPriority,
            DateFormats.INTEGER_CONVERTER, -1);
    private final ComboBox<TextModule.Scope> scopeBox =
        new ComboBox<>(FXCollections.observableArrayList(TextModule.Scope.values()));
    private final ComboBox<Section> sectionBox =
        new ComboBox<>(FXCollections.observableArrayList(Section.values()));
    private final TextArea templateArea = new TextArea();
    private final Label templateLabel = new Label();
    private final Label templateHelp =
        DialogSupport.createHelpIcon(I18n.translate("help.editor.module.template_sentence"));
    private final Button insertVariableButton = new Button();
    /** Rote Hinweiszeile unter dem Formelfeld – nur im Bewertungsmodus und nur bei ungültiger Formel. */
    private final Label errorLabel = new Label();
    private final ListView<TextModule> suppressList = new ListView<>();
    private final CheckBox activeCheckBox =
        new CheckBox(I18n.translate("label.module.global_active"));
    private final Button resetButton =
        new Button(I18n.translate("label.module.reset"));
    /** Badge mit dem Abweichungsstatus gegenüber dem Stammdatensatz (unverändert/angepasst). */
    private final Label statusBadge = new Label();
    /** Lesbare Vorschau der Verfügbarkeitsbedingung; die Bedingung selbst wird im Bedingungsdialog angelegt. */
    private final Label conditionPreview = new Label();
    /**
     * Built from the letter list here; setModule and refreshLetters pass the current module on to
     * it.
     */
    private final LetterMenuButton letterMenu;
    private HBox suppressBox;
    private StackPane dialogHost;
    /**
     * The three suppliers are read only when the add button opens the selection dialog.
     */
    private Supplier<Letter> letterSupplier;
    private Supplier<Boolean> firstFlagSupplier;
    private Supplier<Boolean> secondFlagSupplier;

    /**
     * All callbacks are optional and run only when set.
     */
    private Runnable onTextChanged;
    private Runnable onPriorityChanged;
    private Runnable onActiveChanged;
    private Runnable onSuppressesChanged;
    private java.util.function.Consumer<TextModule> onConditionsRequested;
    private java.util.function.Consumer<TextModule> onResetRequested;
    private java.util.function.Consumer<TextModule> onScopeChanged;
    private java.util.function.Consumer<TextModule> onSectionChanged;
    /** Meldet eine geänderte Mustervorlage. */
    private java.util.function.Consumer<TextModule> onTemplateChanged;

    public ModuleEditorForm(ObservableList<TextModule> textModules,
                            ObservableList<Letter> letters,
                            StackPane dialogHost,
                            Supplier<Letter> letterSupplier,
                            Supplier<Boolean> firstFlagSupplier,
                            Supplier<Boolean> secondFlagSupplier) {
        this.textModules = textModules;
        this.letterMenu = new LetterMenuButton(letters);
        this.dialogHost = dialogHost;
        this.letterSupplier = letterSupplier;
        this.firstFlagSupplier = firstFlagSupplier;
        this.secondFlagSupplier = secondFlagSupplier;

        setSpacing(10);
        setPadding(new Insets(0, 15, 0, 15));

        // toString alone matters here, since the box is not made editable; null shows as an empty
        // string.
        scopeBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(TextModule.Scope s) {
                return s != null ? s.getLabel() : "";
            }

            @Override
            public TextModule.Scope fromString(String s) {
                return null;
            }
        });

        sectionBox.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Section item, boolean empty) {
                super.updateItem(item, empty);
                // For example a section with ordinal 3 shows as "3 - " followed by its translated
                // name.
                setText(empty || item == null ? null
                    : item.ordinal() + " - " + I18n.translateEnumConstant(item));
            }
        });
        // The closed box uses the same factory, so it shows the same "ordinal - name" text as the
        // list.
        sectionBox.setButtonCell(sectionBox.getCellFactory().call(null));

        insertVariableButton.setText(I18n.translate("action.insert.variable"));
        insertVariableButton.setMaxWidth(Double.MAX_VALUE);
        templateArea.setWrapText(true);
        // Formelfehler erst nach dem Verlassen des Feldes zeigen, nicht mitten im Tippen.
        templateArea.focusedProperty().addListener((obs, was, istFocused) -> {
            // Runs on every focus loss; showFormulaError itself does nothing outside SCORE mode.
            if (!istFocused) {
                showFormulaError();
            }
        });
        errorLabel.setStyle("-fx-text-fill: #c0392b; -fx-font-size: 11px;");
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        // Unmanaged and invisible, so the line takes no layout space until a formula error is
        // shown.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);
        templateLabel.setText(I18n.translate("label.module.template_label"));
        HBox templateLabelRow = new HBox(5, templateLabel, templateHelp);
        // buildClippedRow fixes the template area at 3 × 26 = 78 px in all directions and clips
        // it.
        HBox templateRow = buildClippedRow(templateArea, 3, templateLabelRow, insertVariableButton);
        // Das Template-Feld nimmt im Detail-Panel den freien Rest ein statt einer festen Zeilenzahl.
        templateArea.setMaxHeight(Double.MAX_VALUE);
        // The row takes the form's spare height; with the area's maximum lifted just above, it
        // grows past 78 px while its minimum stays 78 px.
        VBox.setVgrow(templateRow, Priority.ALWAYS);
        // Needed here since setMode(SENTENCE) would return early and never install the sentence
        // help and picker.
        refreshTemplateAction();
        suppressBox = buildSuppressBox();

        HBox priorityLbl = new HBox(5, new Label(priorityField.getLabel()),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.priority")));
        VBox priorityBox = new VBox(5, priorityLbl, priorityField.getControl());
        priorityField.getControl().setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(priorityBox, Priority.ALWAYS);

        HBox scopeLbl = new HBox(5, new Label(I18n.translate("label.module.scope")),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.scope")));
        VBox scopeBuildBox = new VBox(5, scopeLbl, scopeBox);
        scopeBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(scopeBuildBox, Priority.ALWAYS);

        HBox sectionLbl = new HBox(5, new Label(I18n.translate("label.module.section")),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.category")));
        VBox sectionBuildBox = new VBox(5, sectionLbl, sectionBox);
        sectionBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(sectionBuildBox, Priority.ALWAYS);

        // Reset: setzt den Stammdatensatz-Block auf sein mitgeliefertes Original zurück.
        resetButton.setOnAction(e -> {
            // The form resets nothing itself; the owner must reload the module after resetting it.
            if (module != null && onResetRequested != null) {
                onResetRequested.accept(module);
            }
        });
        // Set once here; setModule only enables or disables the button and never changes this
        // text.
        resetButton.setTooltip(new Tooltip(I18n.translate("label.module.reset.disabled_tooltip")));

        HBox firstRow = new HBox(20, priorityBox, scopeBuildBox, sectionBuildBox);
        firstRow.setAlignment(Pos.TOP_LEFT);

        // Status-Badge: zeigt den Abweichungsstatus zum mitgelieferten Stammdatensatz — nur für Blöcke,
        // die aus dem Stammdatensatz stammen.
        statusBadge.setStyle("-fx-padding: 2 8 2 8; -fx-background-radius: 10; -fx-font-size: 10px;");
        // Stays hidden until setModule shows it for a module with an origin id.
        statusBadge.setManaged(false);
        statusBadge.setVisible(false);

        // Verfügbarkeitsbedingung: die Bedingung wird nicht von Hand getippt, sondern im
        // Bedingungsdialog zusammengesetzt; hier steht nur die lesbare Vorschau.
        Button defineConditionButton = new Button(I18n.translate("action.define.conditions"));
        defineConditionButton.setOnAction(e -> {
            // The condition is built in an outside dialog; refreshing the preview then needs a new
            // setModule.
            if (module != null && onConditionsRequested != null) {
                onConditionsRequested.accept(module);
            }
        });
        conditionPreview.setStyle("-fx-text-fill: #666; -fx-font-size: 11px; -fx-font-family: monospace;");
        conditionPreview.setWrapText(true);
        HBox conditionLbl = new HBox(5, new Label(I18n.translate("label.module.condition_label")),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.condition")));
        // Starts as a 2-row clipped field of 52 px; the next lines loosen that height.
        HBox conditionRow = buildClippedRow(conditionPreview, 2, conditionLbl, defineConditionButton);
        // Minimum stays 52 px (two rows), maximum becomes 104 px (four rows), and the preferred
        // height follows the wrapped text in between, with the clip tracking the label's size.
        conditionPreview.setMinHeight(52);
        conditionPreview.setPrefHeight(Region.USE_COMPUTED_SIZE);
        conditionPreview.setMaxHeight(104);

        // Active flag and letter menu share one row.
        HBox activeBuildBox = new HBox(20, activeCheckBox, letterMenu);
        activeBuildBox.setAlignment(Pos.CENTER_LEFT);

        HBox couplingLbl = new HBox(5, new Label(I18n.translate("label.module.short_description")),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.short_description")));

        // The order here is the vertical order of the form.
        getChildren().addAll(
            new HBox(10, couplingLbl, new Separator(Orientation.VERTICAL), statusBadge, resetButton),
            textInput,
            new Separator(),
            firstRow,
            new Separator(),
            conditionRow,
            new Separator(),
            templateRow,
            errorLabel,
            new Separator(),
            suppressBox,
            new Separator(),
            new Label(I18n.translate("label.module.activation_label")),
            activeBuildBox
        );

        // Jede Änderung am Detail-Bereich wird direkt in den Baustein geschrieben.

        scopeBox.valueProperty().addListener((obs, old, val) -> {
            // Skipped while setModule fills the box, because module is null then.
            if (module != null) {
                module.setScope(val);
                if (onScopeChanged != null) onScopeChanged.accept(module);
            }
        });

        sectionBox.valueProperty().addListener((obs, old, val) -> {
            if (module != null) {
                // The section is written first, so onSectionChanged already sees the new value.
                module.setSection(val);
                if (onSectionChanged != null) onSectionChanged.accept(module);
            }
        });

        // Every keystroke sets the name and fires onTextChanged.
        textInput.textProperty().addListener((obs, old, val) -> {
            if (module != null) {
                module.setName(val);
                if (onTextChanged != null) onTextChanged.run();
            }
        });

        templateArea.textProperty().addListener((obs, old, val) -> {
            if (module != null) {
                // Each edit is stored unchecked; formula checking waits for focus loss.
                module.setTemplate(val);
                if (onTemplateChanged != null) onTemplateChanged.accept(module);
            }
        });

        priorityField.getControl().getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (module != null) {
                // Fires on each change of the selected priority item.
                module.setPriority(val);
                if (onPriorityChanged != null) onPriorityChanged.run();
            }
        });

        // An action handler, not a selection listener, so only user clicks store the flag;
        // setSelected calls in setModule and refreshActive do not trigger it.
        activeCheckBox.setOnAction(e -> {
            if (module != null) {
                module.setActive(activeCheckBox.isSelected());
                if (onActiveChanged != null) onActiveChanged.run();
            }
        });
    }

    /**
     * The module must not be null, since its getters are called directly. Ends by storing it, so
     * all listeners stay silent while the controls are filled.
     */
    public void setModule(TextModule module) {
        // this.module während des Befüllens auf null setzen, damit die Listener früh zurückkehren
        // und nichts in den Baustein zurückschreiben.
        this.module = null;
        // Compared against the full module list, the same list used for resolving suppressions.
        boolean customized = ModuleDefaults.isCustomized(module, textModules);
        // Reset ist nur sinnvoll, wenn der Block tatsächlich vom Stammdatensatz abweicht.
        resetButton.setDisable(!customized);
        // Where RuleSet is not available the reset button is hidden and takes no space, though its
        // disabled state is still set.
        resetButton.setVisible(RuleSet.isAvailable());
        resetButton.setManaged(RuleSet.isAvailable());
        // Standard-Abweichungs-Status nur für Blöcke, die aus dem Stammdatensatz stammen.
        boolean isStandard = module.getOriginId() != null;
        statusBadge.setManaged(isStandard);
        statusBadge.setVisible(isStandard);
        if (isStandard) {
            if (customized) {
                statusBadge.setText(I18n.translate("label.module.customized_standard"));
                statusBadge.setStyle("-fx-padding: 2 8 2 8; -fx-background-radius: 10; -fx-font-size: 10px;"
                    + " -fx-background-color: #ffedd5; -fx-text-fill: #ea580c;");
            } else {
                statusBadge.setText(I18n.translate("label.module.unchanged_standard"));
                statusBadge.setStyle("-fx-padding: 2 8 2 8; -fx-background-radius: 10; -fx-font-size: 10px;"
                    + " -fx-background-color: #f1f5f9; -fx-text-fill: #64748b;");
            }
        }
        // Null or blank conditions show a placeholder instead of an empty preview.
        conditionPreview.setText(module.getCondition() != null && !module.getCondition().isBlank()
                ? module.getCondition()
                : I18n.translate("label.module.condition_preview_empty"));

        textInput.setText(module.getName());
        priorityField.load(module);

        // Setting values fires the value listeners, which return early because module is still
        // null.
        sectionBox.setValue(module.getSection());

        templateArea.setText(module.getTemplate());

        activeCheckBox.setSelected(module.isActive());
        scopeBox.setValue(module.getScope());

        // The letter menu has its own updating guard, so this does not alter letter membership.
        letterMenu.setModule(module);

        // Unterdrückungsliste enthält IDs, ListView braucht TextModule —
        // die Objekte werden per ID aufgelöst; unbekannte IDs werden übersprungen.
        Map<Integer, TextModule> byId = textModules.stream()
            .collect(Collectors.toMap(TextModule::getId, m -> m));
        // Keeps the order of the suppressed ids and drops ids not in the list; for example ids 4
        // and 9 with only 4 present show just module 4. Collectors.toMap throws if two modules
        // share an id.
        suppressList.getItems().setAll(module.getSuppressedIds().stream()
            .map(byId::get)
            .filter(Objects::nonNull)
            .toList());
        // Eine neu gewählte Formel beginnt ohne Fehlerhinweis; die Prüfung erfolgt erst
        // beim Verlassen des Formelfeldes.
        errorLabel.setManaged(false);
        // A newly loaded formula starts without an error line.
        errorLabel.setVisible(false);

        // Set last, so the listeners store edits again only once every control holds the new
        // values.
        this.module = module;
    }

    /** Stellt den Abschnitt für den Score-Baukasten auf Formelmodus um bzw. zurück. */
    public void setMode(FormMode mode) {
        // Calling with the current mode changes nothing, not even the error line.
        if (this.mode == mode) return;
        this.mode = mode;
        boolean score = mode == FormMode.SCORE;
        templateLabel.setText(I18n.translate(score
            ? "label.module.formula_label" : "label.module.template_label"));
        // Clears an error left from the formula; in SENTENCE mode it cannot come back, since
        // showFormulaError returns early.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);
        refreshTemplateAction();
    }

    /** Richtet die Hilfe und den Einfügen-Dialog auf den jeweiligen Modus ein. */
    private void refreshTemplateAction() {
        // Each call installs a fresh tooltip and replaces the button's handler, so exactly one
        // picker matches the mode.
        boolean score = mode == FormMode.SCORE;
        Tooltip.install(templateHelp, new Tooltip(I18n.translate(score
            ? "help.editor.module.template_score" : "help.editor.module.template_sentence")));
        if (score) {
            insertVariableButton.setOnAction(e -> LexiconDialogs.showInvocationPicker(dialogHost,
                I18n.translate("label.module.variable_picker_header_jexl"),
                I18n.translate("action.save.apply"),
                code -> {
                    // Inserts at the caret; the template text listener then stores the change in
                    // the module as well.
                    templateArea.insertText(templateArea.getCaretPosition(), code);
                    templateArea.requestFocus();
                }));
        } else {
            insertVariableButton.setOnAction(e -> LexiconDialogs.showKeyPicker(dialogHost,
                I18n.translate("label.module.variable_picker_header"),
                I18n.translate("action.save.apply"),
                key -> {
                    // Same as in score mode, but with a key from the sentence key picker.
                    templateArea.insertText(templateArea.getCaretPosition(), key);
                    templateArea.requestFocus();
                }));
        }
    }

    /** Prüft die Formel und zeigt einen möglichen Syntaxfehler unter dem Feld an. */
    private void showFormulaError() {
        if (mode != FormMode.SCORE) return;
        // A null result means the formula is valid; otherwise the message is put into the
        // translated error text.
        String error = FormulaParser.validate(templateArea.getText());
        errorLabel.setText(error == null ? ""
            : I18n.translate("msg.error.invalid_formula", error));
        // The line takes layout space only while an error is shown.
        errorLabel.setManaged(error != null);
        errorLabel.setVisible(error != null);
    }

    public void refreshLetters() {
        // Re-syncs the checkboxes after letter membership changed elsewhere; without a module it
        // does nothing.
        if (module != null) letterMenu.setModule(module);
    }

    public void refreshActive() {
        // Does not run onActiveChanged, because setSelected fires no action event.
        if (module != null) activeCheckBox.setSelected(module.isActive());
    }

    /**
     * Gives owners the menu, for example to set its onChanged callback.
     */
    public LetterMenuButton getLetterMenu() {
        return letterMenu;
    }

    /**
     * Each setter keeps a single callback and replaces any earlier one.
     */
    public void setOnTextChanged(Runnable callback)        { this.onTextChanged = callback; }
    public void setOnPriorityChanged(Runnable callback)    { this.onPriorityChanged = callback; }
    public void setOnActiveChanged(Runnable callback)      { this.onActiveChanged = callback; }
    public void setOnSuppressesChanged(Runnable callback)  { this.onSuppressesChanged = callback; }
    public void setOnConditionsRequested(java.util.function.Consumer<TextModule> cb) { this.onConditionsRequested = cb; }
    /** Löst einen Rücksetzen-Auftrag für den angezeigten Stammdatensatz-Block aus. */
    public void setOnResetRequested(java.util.function.Consumer<TextModule> callback) { this.onResetRequested = callback; }
    public void setOnScopeChanged(java.util.function.Consumer<TextModule> callback)   { this.onScopeChanged = callback; }
    public void setOnSectionChanged(java.util.function.Consumer<TextModule> callback) { this.onSectionChanged = callback; }
    public void setOnTemplateChanged(java.util.function.Consumer<TextModule> callback) { this.onTemplateChanged = callback; }

    /** Sichtbare Zeilenhöhe eines Formularfelds in Pixeln. */
    private static final double ROW_UNIT = 26;

    /**
     * Baut eine Zeile aus einer linken Spalte (Label, Schaltflächen) und einem Feld, das genau
     * {@code rows} Zeilen hoch ist und seinen Inhalt an den eigenen Grenzen <b>abschneidet</b>:
     * ein Wachsen seines Inhalts verändert weder die Formularhöhe noch übrige Felder.
     */
    private HBox buildClippedRow(Region field, int rows, Node... leftNodes) {
        // The left column is held at its preferred height, so it stays at the top while the field
        // is taller, and at its preferred width so labels are not squeezed.
        VBox left = new VBox(5, leftNodes);
        left.setMaxHeight(Region.USE_PREF_SIZE);
        left.setMinWidth(Region.USE_PREF_SIZE);

        // For example rows = 2 gives 52 px, used as minimum, preferred and maximum height.
        double height = rows * ROW_UNIT;
        // With a preferred width of 0 and HGrow ALWAYS, the width comes from spare space, not
        // content, so long text does not widen the form.
        field.setPrefWidth(0);
        field.setMaxWidth(Double.MAX_VALUE);
        field.setMinHeight(height);
        field.setPrefHeight(height);
        field.setMaxHeight(height);
        HBox.setHgrow(field, Priority.ALWAYS);

        // Bound to the field's size, so content beyond its bounds is cut and the clip follows
        // later size changes.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(field.widthProperty());
        clip.heightProperty().bind(field.heightProperty());
        field.setClip(clip);

        HBox row = new HBox(15, left, field);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private HBox buildSuppressBox() {
        suppressList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(TextModule item, boolean empty) {
                super.updateItem(item, empty);
                // Shows the translated section in brackets, then the name.
                setText(empty || item == null ? null
                    : "[" + I18n.translateEnumConstant(item.getSection()) + "] " + item.getName());
            }
        });
        Button addBtn = new Button("+ " + I18n.translate("action.add"));
        addBtn.setOnAction(e -> {
            // Without a loaded module the button does nothing.
            if (module == null) return;
            // A copy, so the preselection cannot change the module's ids before the dialog
            // confirms.
            Set<Integer> preSelected = new HashSet<>(module.getSuppressedIds());
            Letter suppressLetter = letterSupplier != null ? letterSupplier.get() : null;
            // A supplier that is unset or yields null or false gives false.
            boolean suppressIsFirst = firstFlagSupplier != null && Boolean.TRUE.equals(firstFlagSupplier.get());
            boolean suppressIsSecond = secondFlagSupplier != null && Boolean.TRUE.equals(secondFlagSupplier.get());
            ModuleSelectionDialog.show(dialogHost, textModules, module, preSelected,
                suppressLetter, suppressIsFirst, suppressIsSecond, selectedModules -> {
                // Replaces the suppressed ids in the order of the dialog's selection, and the list
                // shows the selected modules directly.
                module.getSuppressedIds().clear();
                module.getSuppressedIds().addAll(selectedModules.stream().map(TextModule::getId).toList());
                suppressList.getItems().setAll(selectedModules);
                if (onSuppressesChanged != null) onSuppressesChanged.run();
            });
        });
        Button removeBtn = new Button("- " + I18n.translate("action.remove"));
        removeBtn.setOnAction(e -> {
            TextModule sel = suppressList.getSelectionModel().getSelectedItem();
            if (sel != null && module != null) {
                // Removes every entry equal to the selected module's id, then its list row.
                module.getSuppressedIds().removeIf(id -> id == sel.getId());
                suppressList.getItems().remove(sel);
                if (onSuppressesChanged != null) onSuppressesChanged.run();
            }
        });
        HBox suppressLbl = new HBox(5, new Label(I18n.translate("label.module.suppresses")),
            DialogSupport.createHelpIcon(I18n.translate("help.editor.module.suppresses")));
        // Built as a 2-row clipped field, but the bindings below replace its fixed heights.
        HBox suppressRow = buildClippedRow(suppressList, 2,
            suppressLbl, new HBox(5, addBtn, removeBtn));
        // A fixed cell height lets the list height be computed from the item count.
        suppressList.setFixedCellSize(24);
        // Mindestens zwei Zeilen, höchstens sechs; größere Listen laufen im Bereich.
        NumberBinding suppressHeight = Bindings.max(2, Bindings.min(6, Bindings.size(suppressList.getItems()))).multiply(suppressList.getFixedCellSize()).add(2);
        // Height is the item count clamped to 2..6, times 24, plus 2: no items gives 50 px, 4 give
        // 98 px, 10 give 146 px and scroll.
        suppressList.minHeightProperty().bind(suppressHeight);
        suppressList.prefHeightProperty().bind(suppressHeight);
        suppressList.maxHeightProperty().bind(suppressHeight);
        return suppressRow;
    }

}
