/*
 * Opens an editor for the rich-text notes of the person currently selected in the document, with
 * that person in the title. The constructor loads the stored info bytes into the editor. Saving,
 * by button or by the editor's own save action, writes the editor bytes back to the selected
 * person, repaints the tree drawing, records an undo state and closes; cancel closes without
 * writing.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public class InfoWindow extends BaseDialog {

    private final RichTextEditor richTextEditor = new RichTextEditor();

    @Override
    protected String getHelpTopic() {
        return "beratungsnotizen-direkt-in-smart-pedigree";
    }

    public InfoWindow(Stage stage){
        super(stage, I18n.translate("format.common.info_for", DocumentController.getInstance().getSelectedPerson()));
        richTextEditor.load(DocumentController.getInstance().getSelectedPerson().getInfo());
        buildLayout();
    }

    private void buildLayout(){
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(25, 25, 25, 25));

        // The editor takes all spare grid space and has an unbounded maximum size, so it grows
        // with the window.
        grid.add(richTextEditor, 0, allocateRow());
        GridPane.setHgrow(richTextEditor, Priority.ALWAYS);
        GridPane.setVgrow(richTextEditor, Priority.ALWAYS);
        richTextEditor.setMaxWidth(Double.MAX_VALUE);
        richTextEditor.setMaxHeight(Double.MAX_VALUE);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        grid.add(separator, 0, allocateRow(), 1, 1);

        Button save = new Button(I18n.translate("action.save"));
        Button abort = new Button(I18n.translate("action.cancel"));
        grid.setPrefHeight(800);
        grid.setPrefWidth(600);
        save.setPrefWidth(100);
        abort.setPrefWidth(100);

        save.setOnAction(e -> buildContent());
        abort.setOnAction(e -> close());
        // The editor's save action fires the save button, so both take the same buildContent path.
        richTextEditor.setOnSave(() -> save.fire());

        HBox navigation = new HBox(10, abort, save);
        addButtonRow(grid, abort, save, navigation);
    }

    @Override
    public void buildContent() {
        DocumentController.getInstance().getSelectedPerson().setInfo(richTextEditor.toBytes());
        // The drawing is repainted so the changed info shows in the tree, and the undo state is
        // recorded after the change so it can be undone.
        DocumentController.getInstance().getTreeBuilder().getDrawing().paint();
        UndoManager.saveState();
        close();
    }
}
