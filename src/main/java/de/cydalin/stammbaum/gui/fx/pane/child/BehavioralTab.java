/*
 * A tab holding a free-text field for behavioral observations in the selected person's child
 * history, placed below a guide of translated prompts grouped into three age bands. The text is
 * read from the model once, at construction, and written back only when refreshSummary is called.
 * Both of those calls go through whichever person DocumentController has selected at that moment.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import static de.cydalin.stammbaum.controller.I18n.translate;

import de.cydalin.stammbaum.controller.DocumentController;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class BehavioralTab extends Tab implements Savable {
    /**
     * The only editable control in the tab; its text is the value written back to the model.
     */
    private TextArea notes;

    public BehavioralTab(String title) {
        super(title);
        buildContent();
    }

    private void buildContent() {
        setClosable(false);

        notes = new TextArea();
        // Loaded once here, so later changes to the model do not show until a new tab is built.
        notes.setText(DocumentController.getInstance().getSelectedPerson().getChildHistory().getBehavioralProblems());
        notes.setPromptText(translate("label.behavioral.prompt"));
        notes.setWrapText(true);
        // Lets the text area take whatever height root has to spare.
        VBox.setVgrow(notes, Priority.ALWAYS);

        VBox guide = createGuide();

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));
        root.getChildren().addAll(
                guide,
                new Label(translate("label.dev.observations") + ":"),
                notes
        );

        // fitToWidth makes root follow the viewport width instead of scrolling sideways.
        ScrollPane scrollPane = new ScrollPane(root);
        scrollPane.setFitToWidth(true);
        setContent(scrollPane);
    }

    @Override
    public void refreshSummary() {
        // Overwrites the stored text with whatever the field holds, an empty string included.
        DocumentController.getInstance().getSelectedPerson().getChildHistory().setBehavioralProblems(notes.getText());
    }

    /**
     * Builds a static help box: a title, then each age band as a bold heading followed by bullet
     * items, with separators between bands. All text comes from translation keys.
     */
    private VBox createGuide() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(15));
        box.setStyle("-fx-background-color: #f0f7ff; -fx-border-color: #d0e0f0; -fx-border-radius: 5; -fx-background-radius: 5;");

        Label title = new Label(translate("help.behavioral.title"));
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        box.getChildren().add(title);

        // Infants
        box.getChildren().add(createHeading("label.behavioral.infants"));
        box.getChildren().add(createItem("label.behavioral.infants.movements"));
        box.getChildren().add(createItem("label.behavioral.infants.fixation"));
        box.getChildren().add(createItem("label.behavioral.infants.smile"));
        box.getChildren().add(createItem("label.behavioral.infants.traction"));
        box.getChildren().add(createItem("label.behavioral.infants.tone"));

        box.getChildren().add(new Separator());

        // Over 12 months
        box.getChildren().add(createHeading("label.behavioral.over12m"));
        box.getChildren().add(createItem("label.behavioral.over12m.strangers"));
        box.getChildren().add(createItem("label.behavioral.over12m.exploration"));
        box.getChildren().add(createItem("label.behavioral.over12m.contact"));

        box.getChildren().add(new Separator());

        // Over 24 months
        box.getChildren().add(createHeading("label.behavioral.over24m"));
        box.getChildren().add(createItem("label.behavioral.over24m.language"));
        box.getChildren().add(createItem("label.behavioral.over24m.naming"));
        box.getChildren().add(createItem("label.behavioral.over24m.hopping"));

        return box;
    }

    private Label createHeading(String key) {
        Label l = new Label(translate(key));
        l.setStyle("-fx-font-weight: bold; -fx-padding: 5 0 0 0;");
        return l;
    }

    private Label createItem(String key) {
        // The leading bullet and 10px left padding indent each item under its heading.
        Label l = new Label(" • " + translate(key));
        l.setPadding(new Insets(0, 0, 0, 10));
        return l;
    }
}
