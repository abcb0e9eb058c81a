package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Shared scaffolding for the modal dialogs. Every dialog opens on a titled,
 * window-modal {@link Stage}, builds its {@link GridPane} form, and finally calls
 * {@link #addButtonRow(GridPane, Button, Button, HBox)} or
 * {@link #addTabbedContent} to add the button row and show the dialog. Grid row
 * positioning and column group bookkeeping are handled here.
 */
public abstract class BaseDialog {

    /**
     * Tallest column group seen so far, in rows; only endColumnGroup raises it.
     */
    private int groupHeight = 0;
    /**
     * Next free grid row in the current column group; starts at 0 and resets to 0 at every
     * endColumnGroup.
     */
    private int nextRow = 0;

    private final Stage stage = new Stage();

    /**
     * Only configures the stage; nothing is shown until a subclass calls addButtonRow or
     * addTabbedContent.
     */
    public BaseDialog(Stage owner, String title) {
        stage.getIcons().add(MainWindow.logo);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle(title);
        // Registers this dialog's help topic (subclasses override getHelpTopic).
        HelpSupport.setHelpPage(stage, this::getHelpTopic);
    }

    /** The help topic of this dialog. Override per dialog. */
    protected String getHelpTopic() {
        return "";
    }

    /**
     * Subclasses build their form here and end by calling addButtonRow or addTabbedContent, which
     * blocks until the dialog closes.
     */
    protected abstract void buildContent();

    protected Stage getStage() {
        return stage;
    }

    /**
     * The button row goes below every existing row and spans all columns, so it must be added
     * after the form is complete. This call blocks until the dialog closes.
     */
    protected void addButtonRow(GridPane dialogPane, Button cancelButton, Button okButton,
                                HBox cornersPane) {
        cornersPane.setPadding(new Insets(5, 0, 5, 0));
        cornersPane.setAlignment(Pos.CENTER_RIGHT);
        dialogPane.add(cornersPane, 0, dialogPane.getRowCount(), dialogPane.getColumnCount(), 1);
        showDialog(dialogPane, cancelButton, okButton);
    }

    /**
     * Groups the form into a TabPane with a general tab, an HPO tab and a
     * non-closable summary tab, above a non-tabbed button row - so OK/Cancel
     * stay visible from every tab.
     */
    protected void addTabbedContent(GridPane generalPane, Node hpoPane, boolean startOnHpo,
                                    Supplier<String> summaryProvider,
                                    Button cancelButton, Button okButton, HBox cornersPane) {
        Tab generalTab = new Tab(I18n.translate("label.hpo.tab_general"), generalPane);
        Tab hpoTab = new Tab(I18n.translate("label.hpo.tab"), hpoPane);
        TabPane tabs = new TabPane(generalTab, hpoTab, new SummaryTab(
                I18n.translate("label.risk.tab_summary"), summaryProvider));
        // All three tabs stay open, so OK and Cancel can never lose the pages they read from.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        if (startOnHpo) {
            tabs.getSelectionModel().select(hpoTab);
        }
        // The HPO tab has its own help topic, otherwise the dialog topic applies.
        HelpSupport.setHelpPage(stage, () ->
                hpoTab.isSelected() ? "phaenotyp-hpo" : getHelpTopic());

        cornersPane.setPadding(new Insets(5, 25, 15, 25));
        cornersPane.setAlignment(Pos.CENTER_RIGHT);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        showDialog(new VBox(tabs, cornersPane), cancelButton, okButton);
    }

    /**
     * Blocks in showAndWait until the stage closes.
     */
    private void showDialog(Parent dialogPane, Button cancelButton, Button okButton) {
        // Dialog content is wrapped in a scroll pane that may shrink to zero.
        ScrollPane content = new ScrollPane(dialogPane);
        content.setMinHeight(0);
        content.setMinWidth(0);
        content.setFitToWidth(true);
        content.setFitToHeight(true);

        Scene scene = new Scene(content);
        // Escape and Enter act as Cancel and OK from anywhere in the scene, even while another
        // control has focus.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.ESCAPE), cancelButton::fire);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.ENTER), okButton::fire);

        stage.setScene(scene);
        // Sizing must follow setScene, because the window takes its size from the scene content.
        stage.sizeToScene();
        DialogSupport.keepStageInBoundsOnShow(stage);

        // Nudge the width once the window is shown so the layout is recomputed.
        Platform.runLater(() -> {
            // Adding a tenth of a pixel changes the width so a new layout pass runs. Without it,
            // content can keep the layout from before the window was shown.
            stage.setWidth(stage.getWidth() + 0.1);
            content.requestLayout();
        });
        stage.showAndWait();
    }

    protected void close() {
        stage.close();
    }


    // helpers shared by the concrete dialogs

    protected void addHeading(String title, GridPane dialogPane, int cols) {
        Label heading = new Label(title);
        heading.setStyle("-fx-font-weight: bold;");
        addSpanningRow(heading, dialogPane, cols);
    }

    /**
     * Takes the next row of the current column group and centres the node across cols columns.
     */
    protected void addSpanningRow(Node node, GridPane dialogPane, int cols) {
        dialogPane.add(node, 0, allocateRow());
        GridPane.setColumnSpan(node, cols);
        GridPane.setHalignment(node, HPos.CENTER);
    }

    protected int getGroupHeight() {
        return groupHeight;
    }

    protected int getNextRow() {
        return nextRow;
    }

    /**
     * Call after each column group; the next group starts again at row 0, and getGroupHeight gives
     * the tallest group so far. Example: groups of 4 and 6 rows give 6.
     */
    protected void endColumnGroup() {
        groupHeight = Math.max(groupHeight, nextRow);
        nextRow = 0;
    }

    /**
     * Returns the current row, then advances; the first call after a reset returns 0.
     */
    protected int allocateRow() {
        return nextRow++;
    }

    protected static <T> void configureComboBox(ComboBox<T> control, StringConverter<T> converter, TextFormatter<T> formatter) {
        control.setEditable(true);
        control.setConverter(converter);
        control.getEditor().setTextFormatter(formatter);
        // Equal pref, min and max widths fix the box at 100 px, whatever the item text.
        control.setPrefWidth(100);
        control.setMinWidth(100);
        control.setMaxWidth(100);
    }
}
