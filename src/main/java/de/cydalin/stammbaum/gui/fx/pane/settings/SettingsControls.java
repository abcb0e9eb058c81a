/*
 * Creates the JavaFX controls that the settings panes lay out, so SettingsGeneralPane and
 * SettingsPedigreePane place the same control instances that were registered with ControlBinder.
 * Field initializers build the controls first, some with translated texts or with values read from
 * the AppContext settings at that moment. The constructor then builds the Demo checkboxes and
 * registers controls with ControlBinder under string keys, passing this object's runtime class.
 * The fields are package-private, so the panes in this package read them directly. A JavaFX node
 * has only one parent, so each control can sit in one pane's layout at a time.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.percentile.PercentileEntry;
import de.cydalin.stammbaum.data.model.DeltaX;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.model.options.DocumentationPart;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.data.model.options.StandardDir;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.FormConverters;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SettingsControls {

    // --- Pedigree ---
    final Map<Demo, CheckBox> demoChecks;
    final ChoiceBox<PosAlgo> posAlgoChoice = new ChoiceBox<>();
    final CheckBox autoGenParentsCheck = new CheckBox();
    final CheckBox smartSpacingCheck = new CheckBox();
    final CheckBox separatorLineCheck = new CheckBox();
    final CheckBox manualMarksCheck = new CheckBox();
    final CheckBox saveHistoryCheck = new CheckBox();
    final CheckBox showLogCheck = new CheckBox();
    final TextField saveIdField = new TextField();

    // --- File Browser & Export ---
    final CheckBox saveFileCheck = new CheckBox(I18n.translate("label.file.save_file"));
    final CheckBox pdfFileCheck = new CheckBox(I18n.translate("label.file.pdf_status"));
    /**
     * No items are added to this choice here; it starts empty.
     */
    ChoiceBox<FileChooserWrapper.ExtFilter> fileFilterChoice = new ChoiceBox<>();
    final CheckBox imageFileCheck = new CheckBox(I18n.translate("label.file.image"));
    final CheckBox infoFileCheck = new CheckBox(I18n.translate("enum.filetype.documentation"));
    /**
     * EnumMap keeps DocumentationPart declaration order, and SettingsGeneralPane lays these boxes
     * out two per row in that order. This toMap overload needs a merge function, but (a, b) -> a
     * is never called because enum constants are distinct keys.
     */
    final Map<DocumentationPart, CheckBox> documentationChecks = Arrays.stream(DocumentationPart.values())
            .collect(Collectors.toMap(Function.identity(), p -> new CheckBox(p.getLocalizedLabel()),
                    (a, b) -> a, () -> new EnumMap<>(DocumentationPart.class)));
    final CheckBox heredicareCheck = new CheckBox(I18n.translate("label.file.heredicare"));
    final CheckBox canRiskCheck = new CheckBox(I18n.translate("label.file.canrisk"));

    // --- Percentiles ---
    final ComboBox<PercentileEntry> growthSourceCombo = new ComboBox<>();
    final ComboBox<PercentileEntry> birthSourceCombo = new ComboBox<>();
    final javafx.scene.control.TextField percentilePathField = new javafx.scene.control.TextField();
    final javafx.scene.control.Button percentilePathButton = new javafx.scene.control.Button(I18n.translate("action.path.browse"));
    final javafx.scene.control.Button resetDefaultButton = new javafx.scene.control.Button(I18n.translate("action.path.reset_default"));
    final javafx.scene.control.Button percentileCheckButton = new javafx.scene.control.Button(I18n.translate("action.percentile.check"));
    final javafx.scene.text.Text percentileCheckResult = new javafx.scene.text.Text();
    final javafx.scene.control.TextArea percentileOutputArea = new javafx.scene.control.TextArea();

    // --- Appearance ---
    ComboBox<Integer> dpiCombo = new ComboBox<>(FXCollections.observableArrayList(300, 600, 900, 1200, 1500));
    ComboBox<Locale> languageCombo = new ComboBox<>();
    ComboBox<DeltaX> distanceXCombo = new ComboBox<>();
    /**
     * Point sizes run from 5 to 72, with steps of 1, then 2, then 4, then 8.
     */
    ComboBox<Integer> fontSizeCombo = new ComboBox<>(FXCollections.observableArrayList(
            5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 22, 24, 28, 32, 36, 40, 48, 56, 64, 72));
    /**
     * Lists the font families known to the JavaFX runtime when this object is constructed.
     */
    ComboBox<String> fontFamilyCombo = new ComboBox<>(FXCollections.observableList(Font.getFamilies()));

    // --- Storage & System ---
    final ChoiceFormField<Settings, StandardDir> pathBehaviorField = new ChoiceFormField<>(
            I18n.translate("settings.sys.path_behavior"), Settings::getStandardDirBehaviour, Settings::setStandardDirBehaviour, FormConverters.STANDARD_DIR_BEHAVIOUR
    );
    final Button changeStandardDirButton = new Button(I18n.translate("action.path.change_default"));
    /**
     * The text is read from the options store once, at construction, and this class never updates
     * it.
     */
    final Text standardDirText = new Text(AppContext.getInstance().getOptionsStore().getStandardDir());
    final Button exportButton = new Button(I18n.translate("action.settings.export"));
    final Button importButton = new Button(I18n.translate("action.settings.import"));

    final CheckBox autoUpdatesCheck = new CheckBox();
    final CheckBox autosaveCheck = new CheckBox();
    final CheckBox securityLogCheck = new CheckBox();

    /**
     * Same pattern as pathBehaviorField, for Settings' additional id of type Roman.
     */
    final ChoiceFormField<Settings, Settings.Roman> genIdExampleField = new ChoiceFormField<>(
            I18n.translate("help.pedigree.gen_id_example"), Settings::getAdditionalId, Settings::setAdditionalId, FormConverters.ROMAN
    );

    // --- Medical ---
    final CheckBox autoPatternCheck = new CheckBox(I18n.translate("settings.med.auto_pattern_recognition"));
    final ComboBox<GradientPercent> firstGradientCombo = new ComboBox<>();
    final ComboBox<GradientPercent> secondGradientCombo = new ComboBox<>();

    // --- Rotation ---
    ComboBox<String> rotation0Combo = new ComboBox<>();
    ComboBox<String> rotation90Combo = new ComboBox<>();
    ComboBox<String> rotation180Combo = new ComboBox<>();
    ComboBox<String> rotation270Combo = new ComboBox<>();
    /**
     * Holds four empty ImageViews. List.of makes the list itself unmodifiable, but the views
     * inside it can still be changed.
     */
    List<ImageView> imageViews = List.of(new ImageView(), new ImageView(), new ImageView(), new ImageView());

    /**
     * Builds one ComboBox per entry of the standard selection pattern in the current settings,
     * each preselected with that entry. The list is built once, at construction.
     */
    List<ComboBox<GradientPercent>> percentileBoxes = AppContext.getInstance().getSettings().getStandardSelectionMuster().stream()
            .map(p -> {
                ComboBox<GradientPercent> box = new ComboBox<>();
                // matches() must cover the whole enum name, so BOX_1 and BOX_12 qualify, but a
                // name with BOX_ elsewhere does not.
                List<GradientPercent> boxItems = Arrays.stream(GradientPercent.values()).filter(e -> e.name().matches("BOX_[0-9].*")).toList();
                box.getItems().addAll(boxItems);
                // setValue accepts p even when p is not one of the BOX_ items; it is then shown
                // without being in the list.
                box.setValue(p);
                return box;
            }).toList();

    /**
     * The constructor runs after all field initializers, so every control used here already
     * exists. Each bind call pairs a control with a key string and getClass(), the runtime class
     * of this object, so a subclass would register under its own class.
     */
    public SettingsControls() {
        // Demo Checks with dynamic labels
        this.demoChecks = Arrays.stream(Demo.values())
                .filter(demo -> !Demo.ILLNESS_AGE.equals(demo))
                .collect(Collectors.toMap(Function.identity(), demo -> {
                    // toMap without a map supplier gives no guaranteed iteration order, so
                    // SettingsPedigreePane orders the boxes by walking Demo.values(). ILLNESS_AGE
                    // is filtered out and gets no box. Each remaining box is bound under its
                    // constant name.
                    CheckBox cb = new CheckBox(demo.getLabel());
                    ControlBinder.bind(cb, demo.name(), getClass());
                    return cb;
                }));

        // Bindings
        ControlBinder.bind(posAlgoChoice, "posAlgo", getClass());
        ControlBinder.bind(autoGenParentsCheck, "autoGenerationParents", getClass());
        ControlBinder.bind(saveHistoryCheck, "saveHistory", getClass());
        ControlBinder.bind(changeStandardDirButton, "standardDirButton", getClass());
        ControlBinder.bind(exportButton, "exportSettingsButton", getClass());
        ControlBinder.bind(importButton, "importSettingsButton", getClass());

        ControlBinder.bind(autoUpdatesCheck, "auto_updates", getClass());
        ControlBinder.bind(autosaveCheck, "autosaveEnabled", getClass());
        ControlBinder.bind(securityLogCheck, "securityLog", getClass());

        // The key here is the field's label, which comes from I18n.translate. It follows the
        // language active at construction rather than a fixed literal.
        ControlBinder.bind(pathBehaviorField.getControl(), pathBehaviorField.getLabel(), getClass());
        ControlBinder.bind(saveIdField, "saveId", getClass());

        // Export bindings
        ControlBinder.bind(saveFileCheck, "saveFile", getClass());
        ControlBinder.bind(pdfFileCheck, "pdfFile", getClass());
        ControlBinder.bind(imageFileCheck, "imageFile", getClass());
        ControlBinder.bind(infoFileCheck, "infoFile", getClass());

        // The key is documentation_ plus the lowercased constant name; for example, a part named
        // COVER would be bound as documentation_cover.
        documentationChecks.forEach((part, check) ->
                ControlBinder.bind(check, "documentation_" + part.name().toLowerCase(), getClass()));

        ControlBinder.bind(fontSizeCombo, "sizeCombo", getClass());
        ControlBinder.bind(dpiCombo, "dpi", getClass());
        ControlBinder.bind(fontFamilyCombo, "familyCombo", getClass());

        ControlBinder.bind(rotation0Combo, "comboBox0", getClass());
        ControlBinder.bind(rotation90Combo, "comboBox90", getClass());
        ControlBinder.bind(rotation180Combo, "comboBox180", getClass());
        ControlBinder.bind(rotation270Combo, "comboBox270", getClass());

        // Percentile bindings
        ControlBinder.bind(percentilePathField, "percentilePath", getClass());
        ControlBinder.bind(percentilePathButton, "percentilePathButton", getClass());
        // This button is registered under percentileReloadButton. The binder sees that key, not
        // the field name.
        ControlBinder.bind(percentileCheckButton, "percentileReloadButton", getClass());
        ControlBinder.bind(growthSourceCombo, "growthProviderSource", getClass());
        ControlBinder.bind(birthSourceCombo, "birthProviderSource", getClass());

    }
}
