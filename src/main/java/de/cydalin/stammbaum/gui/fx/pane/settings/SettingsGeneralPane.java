/*
 * Builds the general settings page as a vertical stack of titled sections, each a small layout
 * holding controls taken from the shared SettingsControls. The constructor stores that instance
 * and calls addSections, which appends the sections through addSection in a fixed order. Each
 * build method creates a new layout but reuses the existing control objects, so this pane becomes
 * their parent. Most sections use createGrid's form, with labels on the left and controls on the
 * right. The export section builds its own grid.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocsUrl;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.StammbaumApp;

import java.text.MessageFormat;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SettingsGeneralPane extends VBox {
    private final SettingsControls settings;
    private final double labelWidth = 250.0;

    private static final String percentileHelpUrl = DocsUrl.docsUrlFor("perzentile");

    /**
     * settings must be assigned before addSections runs, because every build method reads its
     * controls from it.
     */
    public SettingsGeneralPane(SettingsControls settings) {
        this.settings = settings;
        setSpacing(20.0);
        setPadding(new Insets(25));
        addSections();
    }

    /**
     * Display order equals call order, since addSection appends to the children. The HPO section
     * is a new HpoSettingsPane rather than controls from SettingsControls.
     */
    private void addSections() {
        addSection("label.einstellungen.gruppe.language", buildLanguageSection());
        addSection("label.einstellungen.gruppe.speicher", buildStorageSection());
        addSection("label.einstellungen.gruppe.sicherung", buildBackupSection());
        addSection("label.einstellungen.gruppe.automatisierung", buildAutomationSection());
        addSection("label.einstellungen.gruppe.darstellung", buildDisplaySection());
        addSection("label.einstellungen.gruppe.hpo", new HpoSettingsPane());
        addSection("label.einstellungen.gruppe.export", buildExportSection());
    }

    /**
     * titleKey is translated once, when the section is built, so a later language change does not
     * retitle an existing section. The title, separator and content stack with 10 px spacing.
     */
    private void addSection(String titleKey, Node content) {
        Label title = new Label(I18n.translate(titleKey));
        title.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-font-size: 14px;");
        Separator separator = new Separator();
        VBox section = new VBox(10, title, separator, content);
        getChildren().add(section);
    }

    /**
     * Column 0 is fixed and right-aligns its content, so labels end flush against their controls.
     * Column 1 takes all remaining width.
     */
    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);

        // def. left column width same as pedigree pane
        ColumnConstraints col1 = new ColumnConstraints(250);
        col1.setHalignment(javafx.geometry.HPos.RIGHT);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);
        return grid;
    }

    /**
     * Row 0 holds the path behaviour pair. Row 1 holds the directory text above its button, in
     * column 1 only. Rows 2 to 4 hold the history, log and id controls. row++ in each column-1 add
     * uses the current row first, so each label and control share a row.
     */
    private Node buildStorageSection() {
        GridPane grid = createGrid();
        int row = 0;

        grid.add(new Label(settings.pathBehaviorField.getLabel()), 0, row);
        grid.add(settings.pathBehaviorField.getControl(), 1, row++);

        VBox dirBox = new VBox(5, settings.standardDirText, settings.changeStandardDirButton);
        grid.add(dirBox, 1, row++);
        grid.add(new Text(I18n.translate("settings.save.force_id")), 0, row);
        grid.add(settings.saveHistoryCheck, 1, row++);

        // MessageFormat puts DATE_FORMAT into the translated pattern's placeholder. MessageFormat
        // treats single quotes as escapes, so a literal apostrophe in the translation must be
        // doubled.
        grid.add(new Text(MessageFormat.format(I18n.translate("format.settings.show_log_on_open"), DateFormats.DATE_FORMAT)), 0, row);
        grid.add(settings.showLogCheck, 1, row++);

        grid.add(new Text(MessageFormat.format(I18n.translate("format.save.id_for"), DateFormats.DATE_FORMAT)), 0, row);
        grid.add(settings.saveIdField, 1, row++);

        return grid;
    }

    /**
     * This pane attaches no handlers to these buttons; they are only registered with ControlBinder
     * in SettingsControls.
     */
    private Node buildBackupSection() {
        HBox box = new HBox(10, settings.exportButton, settings.importButton);
        return box;
    }

    private Node buildAutomationSection() {
        GridPane grid = createGrid();
        int row = 0;

        grid.add(new Label(I18n.translate("settings.sys.auto_update")), 0, row);
        grid.add(settings.autoUpdatesCheck, 1, row++);

        grid.add(new Label(I18n.translate("settings.automation.autosave")), 0, row);
        grid.add(settings.autosaveCheck, 1, row++);

        Label secLabel = new Label(I18n.translate("settings.automation.security_log"));
        // The tooltip is on the label, so it shows when hovering the text, not the checkbox.
        secLabel.setTooltip(new Tooltip(I18n.translate("settings.automation.security_log.tooltip")));
        grid.add(secLabel, 0, row);
        grid.add(settings.securityLogCheck, 1, row++);

        grid.add(new Label(I18n.translate("settings.automation.gen_ancestors")), 0, row);
        grid.add(settings.autoGenParentsCheck, 1, row++);



        return grid;
    }

    private Node buildPercentileSection() {
        GridPane grid = createGrid();
        int row = 0;

        // Intro text
        javafx.scene.text.Text hint = new javafx.scene.text.Text(I18n.translate("help.percentile.settings_intro"));
        hint.setWrappingWidth(650);
        hint.setStyle("-fx-fill: gray; -fx-font-style: italic;");
        grid.add(hint, 0, row++, 2, 1);

        // Externer Link zum Percentile-Guide
        javafx.scene.control.Hyperlink percentileHelpLink = new javafx.scene.control.Hyperlink(percentileHelpUrl);
        percentileHelpLink.setOnAction(e -> StammbaumApp.hostServices.showDocument(percentileHelpUrl));
        grid.add(percentileHelpLink, 0, row++, 2, 1);

        grid.add(new Label(I18n.translate("settings.percentile.path")), 0, row);
        javafx.scene.layout.HBox pathBox = new javafx.scene.layout.HBox(10,
                settings.percentilePathField,
                settings.percentilePathButton,
                settings.resetDefaultButton);
        HBox.setHgrow(settings.percentilePathField, Priority.ALWAYS);
        grid.add(pathBox, 1, row++);

        javafx.scene.layout.HBox buttonBox = new javafx.scene.layout.HBox(10,
                settings.percentileCheckButton,
                settings.percentileCheckResult);
        grid.add(buttonBox, 1, row++);

        settings.percentileOutputArea.setEditable(false);
        settings.percentileOutputArea.setWrapText(true);
        settings.percentileOutputArea.setPrefRowCount(6);
        grid.add(settings.percentileOutputArea, 1, row++);

        grid.add(new Label(I18n.translate("settings.percentile.growth_source")), 0, row);
        grid.add(settings.growthSourceCombo, 1, row++);

        grid.add(new Label(I18n.translate("settings.percentile.birth_source")), 0, row);
        grid.add(settings.birthSourceCombo, 1, row++);

        return grid;
    }

    /**
     * The hint goes in column 1 of row 1, under the combo, and wraps at 450 px.
     */
    private Node buildLanguageSection() {
        GridPane grid = createGrid();
        int row = 0;
        grid.add(new Label(I18n.translate("action.select_language")), 0, row);
        grid.add(settings.languageCombo, 1, row++);

        Text info = new Text(I18n.translate("help.sys.translation_hint"));
        info.setWrappingWidth(450);
        info.setStyle("-fx-fill: gray; -fx-font-style: italic;");
        grid.add(info, 1, row++);
        return grid;
    }

    private Node buildDisplaySection() {
        GridPane grid = createGrid();
        int row = 0;
        grid.add(new Label(I18n.translate("settings.view.default_font")), 0, row);
        grid.add(settings.fontFamilyCombo, 1, row++);

        grid.add(new Label(I18n.translate("settings.view.default_size")), 0, row);
        grid.add(settings.fontSizeCombo, 1, row++);
        return grid;
    }

    /**
     * This grid skips createGrid's column constraints, so both columns size to their content. Rows
     * 0 to 3 hold the heading and six file-type checkboxes in two columns, and the image checkbox
     * shares its cell with the file filter choice.
     */
    private Node buildExportSection() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 0, 0, 20));

        grid.add(new Label(I18n.translate("settings.export.file_selection")), 0, 0, 2, 1);
        grid.add(settings.saveFileCheck, 0, 1);
        grid.add(settings.infoFileCheck, 1, 1);
        grid.add(settings.pdfFileCheck, 0, 2);
        grid.add(new HBox(10, settings.imageFileCheck, settings.fileFilterChoice), 1, 2);
        grid.add(settings.canRiskCheck, 0, 3);
        grid.add(settings.heredicareCheck, 1, 3);

        Label docLabel = new Label(I18n.translate("label.export.documentation_parts"));
        GridPane.setMargin(docLabel, new Insets(10, 0, 0, 0));
        grid.add(docLabel, 0, 4, 2, 1);

        // Places the documentation checkboxes two per row from row 5 in EnumMap order: col
        // alternates 0, 1, 0 and row advances after each right-hand box. With three parts, this
        // gives (0,5), (1,5), then (0,6), leaving row 6 and col 1.
        int row = 5;
        int col = 0;
        for (CheckBox check : settings.documentationChecks.values()) {
            grid.add(check, col, row);
            col = (col == 0) ? 1 : 0;
            if (col == 0) row++;
        }
        // Adding col steps past a half-filled last row. Three parts give 6 + 1 = 7, two parts end
        // at row 6 col 0 giving 6, and no parts give 5.
        row = row + col;

        HBox dpiBox = new HBox(10, new Label(I18n.translate("settings.export.dpi")), settings.dpiCombo);
        dpiBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        GridPane.setMargin(dpiBox, new Insets(10, 0, 0, 0));
        // The DPI row spans both columns on the first free row.
        grid.add(dpiBox, 0, row, 2, 1);

        return grid;
    }

}
