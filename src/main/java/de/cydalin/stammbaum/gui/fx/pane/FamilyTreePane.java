/*
 * Lays out the main document view: a canvas drawing area in the centre, a hidden info pane on the
 * right, a collapsible family-information editor on the left and a scrollable status grid at the
 * bottom. The DocumentController supplies the shared nodes and observable values this pane binds
 * to. In return, initLayout gives the controller a TreeBuilder wrapped around a new Drawing of the
 * canvas, and the focus handler later refreshes through it. Status texts follow controller
 * properties through bindings rather than manual updates. The constructor creates infoPane before
 * calling initLayout, because initLayout places that pane on the right.
 */
package de.cydalin.stammbaum.gui.fx.pane;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.VersionHistoryPane;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.TreeBuilder;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.interactions.KeyEvents;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class FamilyTreePane extends BorderPane {

    private final DocumentController controller;
    /**
     * Starts invisible and unmanaged. It is exposed through getInfoPane, and showing it is left to
     * callers.
     */
    private final VBox infoPane;
    private final VersionHistoryPane detailController;

    public FamilyTreePane(DocumentController controller) {
        this.controller = controller;
        // Info-Pane rechts
        infoPane = new VBox(10);
        infoPane.setPadding(new Insets(10));

        // The preferred width is 40 percent of this pane's width, clamped to the range 220 to 350.
        // A width of 700 gives 280, a width of 400 gives 220 (the floor), and a width of 1000
        // gives 350 (the ceiling).
        infoPane.prefWidthProperty().bind(
                Bindings.createDoubleBinding(
                        () -> Math.min(350, Math.max(220, getWidth() * 0.4)),
                        widthProperty()
                )
        );

        infoPane.setStyle("-fx-background-color: #f4f4f4; -fx-border-color: #ccc; -fx-border-width: 0 0 0 1;");
        // Clearing both visible and managed keeps the hidden pane from reserving any space in the
        // BorderPane layout.
        infoPane.setVisible(false);
        infoPane.setManaged(false);

        detailController = new VersionHistoryPane(controller);
        initLayout();

    }

    public VersionHistoryPane getDetailController() {
        return detailController;
    }

    public VBox getInfoPane() {
        return infoPane;
    }

    private GridPane createInfoGrid() {
        GridPane gridPane = new GridPane(10, 1);
        gridPane.setPadding(new Insets(10));
        gridPane.setMaxWidth(Double.MAX_VALUE);
        // The created and modified Text nodes belong to the controller and are placed into each
        // new grid, so they are first detached from a previous bottom grid.
        clearInfoGridNodes();
        gridPane.add(new Text(I18n.translate("label.file.creation_date")), 0, 0);
        gridPane.add(controller.getCreatedText(), 1, 0);
        gridPane.add(new Text(I18n.translate("label.file.mod_date")), 0, 1);
        gridPane.add(controller.getModifiedText(), 1, 1);

        Separator sep1 = new Separator(Orientation.VERTICAL);
        // Each separator spans both rows and divides the column groups: dates in columns 0 and 1,
        // layout and file in column 3, and the quick-edit hint in column 5.
        gridPane.add(sep1, 2, 0, 1, 2);
        Text layout = new Text();
        // The text is re-translated whenever the controller's layout algorithm name changes.
        layout.textProperty().bind(Bindings.createStringBinding(
                () -> I18n.translate("format.layout.selected", controller.getPosAlgoName().get()),
                controller.getPosAlgoName()
        ));
        layout.fillProperty().bind(Bindings.createObjectBinding(() -> {
            final String sel = controller.getPosAlgoName().get();
            // Only the exact name FREESTYLE turns the text red. Any other value, including null,
            // stays black because equals is called on the literal.
            if("FREESTYLE".equals(sel)) return Color.RED;
            return Color.BLACK;
        }, controller.getPosAlgoName()));
        gridPane.add(layout, 3, 0);
        // Speicherort-Zeile
        Text fileLabel = new Text();
        fileLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            java.nio.file.Path path = controller.getDocumentPath().get();
            // While the document has no path, the label is empty rather than showing a translated
            // placeholder.
            return path == null ? "" : I18n.translate("format.file.name", path);
        }, controller.getDocumentPath()));
        gridPane.add(fileLabel, 3, 1);

        // Quick-Edit Hinweis
        Separator sep2 = new Separator(Orientation.VERTICAL);
        gridPane.add(sep2, 4, 0, 1, 2);

        Text quickEditText = new Text();
        // The hint is shown only while the controller's toggle state is true; otherwise the text
        // is the empty string.
        quickEditText.textProperty().bind(Bindings.createStringBinding(
                () -> controller.getToggleStateProperty().get() ? I18n.translate("msg.info.quick_edit_on") : "",
                controller.getToggleStateProperty()
        ));
        quickEditText.setFill(Color.DARKORANGE);
        gridPane.add(quickEditText, 5, 0);

        Text debugText = new Text();
        debugText.setFill(Color.RED);

        Separator sep3 = new Separator(Orientation.VERTICAL);
        sep3.visibleProperty().bind(controller.getToggleStateProperty()); // nur sichtbar, wenn Quick-Edit aktiv ist
        gridPane.add(sep3, 6, 0, 1, 2);

        return gridPane;
    }

    /**
     * Acts only when the current bottom node is itself a GridPane; for any other bottom node,
     * nothing is removed.
     */
    private void clearInfoGridNodes() {
        Node oldBottom = getBottom();
        if (oldBottom instanceof GridPane grid) {
            grid.getChildren().removeAll(controller.getCreatedText(), controller.getModifiedText());
        }
    }

    /**
     * Returns an HBox holding a narrow toggle button followed by a 560-wide pane that contains the
     * controller's rich text editor. The pane starts hidden and unmanaged, so at first only the
     * button takes space.
     */
    private HBox createFamilyInfoPane() {
        VBox pane = new VBox();
        pane.setPrefWidth(560);
        pane.setStyle(
                "-fx-background-color: #f4f4f4; " +
                        "-fx-border-color: #ccc; " +
                        "-fx-border-width: 0 0 0 1;"
        );
        VBox.setVgrow(controller.getRichTextEditor(), Priority.ALWAYS);
        pane.setMaxHeight(Double.MAX_VALUE);
        controller.getRichTextEditor().setMaxHeight(Double.MAX_VALUE);
        controller.getRichTextEditor().setMaxWidth(Double.MAX_VALUE);
        pane.getChildren().add(controller.getRichTextEditor());
        Label label = new Label(I18n.translate("label.view.family_info")); // Familien-Informationen
        label.setStyle(" -fx-font-size: 16px;");
        label.setRotate(-90);

        Button button = new Button();
        button.setPrefHeight(Double.MAX_VALUE);
        button.setMinWidth(30);

        // The rotated label is wrapped in a Group so that its layout bounds include the rotation
        // and the button sizes itself to the vertical text.
        button.setGraphic(new Group(label));
        button.setStyle(
                "-fx-background-color: #ddd; " +
                        "-fx-background-radius: 5 0 0 5; " +
                        "-fx-cursor: hand; " +
                        "-fx-border-color: #bbb; " +
                        "-fx-border-width: 0 1 0 0;"
        );
        VBox.setVgrow(pane, Priority.ALWAYS);

        HBox rightPaneContainer = new HBox();
        rightPaneContainer.getChildren().addAll(button, pane);
        // The editor's toggle action fires this same button, so toggling from the editor and
        // clicking the button run the same handler.
        controller.getRichTextEditor().setToggleAction(button::fire);
        // Toggle-Funktion für das Familien-Panel
        button.setOnAction(e -> {
            boolean show = !pane.isVisible();
            pane.setVisible(show);
            pane.setManaged(show);
            if (show) {
                // The focus request is deferred with runLater so it runs after the pane has been
                // made visible and managed.
                Platform.runLater(() -> controller.getRichTextEditor().requestEditorFocus());
            }

        });
        pane.setVisible(false);
        pane.setManaged(false);
        return rightPaneContainer;
    }

    public void initLayout() {
        // Zeichenbereich (Canvas)
        Canvas canvas = new Canvas();
        Pane canvasPane = new Pane(canvas);

        // Canvas-Größe an den Zeichenbereich anpassen
        InvalidationListener resizeCanvas = obs -> {
            double w = canvasPane.getWidth();
            double h = canvasPane.getHeight();
            if (w <= 0.0 || h <= 0.0 || w >= 5000 || h >= 5000) {
                canvas.setWidth(800);
                canvas.setHeight(1000);
            } else {
                canvas.setWidth(w);
                canvas.setHeight(h);
            }
        };
        canvasPane.widthProperty().addListener(resizeCanvas);
        canvasPane.heightProperty().addListener(resizeCanvas);

        Drawing drawing = new Drawing(canvas, controller);
        // Repainting is triggered only by canvas width changes, so a change in height alone does
        // not repaint here.
        canvas.widthProperty().addListener(obs -> drawing.paint());
        controller.setTreeBuilder(new TreeBuilder(drawing));
        // Bei Fokus und aktivem Quick-Edit ohne Auswahl eine Person auswählen
        canvas.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            // When the canvas gains focus with quick edit on and no person selected, the first
            // visible root person is selected and the tree is refreshed. The findFirst().get()
            // call throws if no visible person is a root.
            if(isFocused && controller.getSelectedPerson() == null && DocumentController.getInstance().getToggleStateProperty().get()) {
                Platform.runLater(() -> {
                    controller.selectPerson(controller.getVisiblePersons().stream()
                            .filter(Person::isRoot)
                            .findFirst().get().getId());
                    controller.getTreeBuilder().refresh();
                });
            }
        });
        // The canvas itself is not focus-traversable. A mouse press hands focus to canvasPane,
        // which is traversable and is the node that carries the KeyEvents handlers.
        canvas.setFocusTraversable(false);
        // Beim Klick auf das Diagramm das ganze Diagramm fokussieren
        canvas.setOnMousePressed(e -> {
            Platform.runLater(canvasPane::requestFocus);
        });
        canvasPane.setFocusTraversable(true);

        // Tastaturbefehle registrieren (KeyEvents)
        KeyEvents.register(canvasPane, MainWindow.mainStage);

        // BorderPane-Layout
        setCenter(canvasPane);
        Button rtButton = new Button(">");
        rtButton.setPrefHeight(Double.MAX_VALUE);
        rtButton.setStyle(
                "-fx-background-color: #ddd; " +
                        "-fx-background-radius: 5 0 0 5; " +
                        "-fx-cursor: hand; " +
                        "-fx-border-color: #bbb; " +
                        "-fx-border-width: 0 0 0 1;"
        );

        setRight(infoPane);
        setLeft(createFamilyInfoPane());

        GridPane bottomInfoGrid = createInfoGrid();
        ScrollPane sp = new ScrollPane(bottomInfoGrid);
        // The status grid sits in a ScrollPane so it can scroll when it is wider than the window.
        setBottom(sp);

        // Fokus auf den Zeichenbereich, damit KeyEvents sicher funktionieren
        Platform.runLater(canvasPane::requestFocus);
    }
}
