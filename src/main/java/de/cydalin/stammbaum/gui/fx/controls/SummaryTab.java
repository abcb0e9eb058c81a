/*
 * Builds a tab that shows a read-only text summary taken from a supplier each time the tab becomes
 * selected. A button copies the shown text to the system clipboard and confirms this with a toast
 * on the owning stage.
 */
package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.I18n;

import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Read-only "Summary" tab showing a text summary that is refreshed whenever
 * the tab is selected and can be copied to the clipboard.
 */
public class SummaryTab extends Tab {

    private final TextArea summaryArea = new TextArea();
    /**
     * The supplier is called on every selection of the tab and never at construction, so the area
     * stays empty until the tab is first selected.
     */
    private final Supplier<String> summarySupplier;

    public SummaryTab(String title, Supplier<String> summarySupplier) {
        super(title);
        this.summarySupplier = summarySupplier;
        setClosable(false);

        summaryArea.setEditable(false);
        summaryArea.setWrapText(true);
        summaryArea.setStyle("-fx-font-family: monospace;");
        VBox.setVgrow(summaryArea, Priority.ALWAYS);

        Label descriptionLabel = new Label(I18n.translate("help.dev.summary"));
        descriptionLabel.setWrapText(true);
        // Keep the label at least as tall as its wrapped text.
        descriptionLabel.setMinHeight(Region.USE_PREF_SIZE);

        Button copyButton = new Button(I18n.translate("action.copy.to_clipboard"));
        // Copies the text last shown, without calling the supplier again.
        copyButton.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(summaryArea.getText());
            Clipboard.getSystemClipboard().setContent(content);
            // The toast needs a Stage, so it is skipped when the tab is in no TabPane or its
            // window is another kind; the tab title fills the message.
            if (getTabPane() != null && getTabPane().getScene().getWindow() instanceof Stage stage)
                Toast.showToast(stage, I18n.translate("msg.info.copied_to_clipboard", title));
        });
        HBox buttonBox = new HBox(copyButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(10, descriptionLabel, summaryArea, buttonBox);
        content.setPadding(new Insets(20));
        // Zero min and pref size let the dialog shrink below the size of the
        // full summary text.
        content.setMinSize(0, 0);
        content.setPrefSize(0, 0);
        setContent(content);

        // The handler also fires on deselection, hence the isSelected check.
        setOnSelectionChanged(e -> {
            if (isSelected()) {
                refreshSummary();
            }
        });
    }

    /**
     * Any exception from the supplier is shown in the area as a translated error with its message
     * instead of leaving the handler.
     */
    private void refreshSummary() {
        try {
            summaryArea.setText(summarySupplier.get());
        } catch (Exception e) {
            summaryArea.setText(I18n.translate("msg.error.summary_failed", e.getMessage()));
        }
    }
}
