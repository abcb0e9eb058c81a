/*
 * Hosts a pane built by a subclass either in its own floating window or inside the current tab's
 * info pane, and moves it between the two. The subclass supplies the pane through buildContent and
 * normally places createHeader's bar in it; that bar's dock and close buttons drive toggleDock and
 * closeOrUndock. While docked, dockedParent holds the info pane, and the saved children,
 * visibility and managed flag let undockWindow put that pane back as it was found. Whether the
 * pane is docked is judged only by dockedParent being non-null, and updateDockButton relabels the
 * header after each switch.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.Toast;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public abstract class DockableStage extends Stage {

    private VBox contentPane;
    private VBox dockedParent;
    private Button dockButton;
    private Button closeButton;

    /**
     * Snapshot of the info pane's children taken when docking, which undockWindow puts back in the
     * same order.
     */
    private final List<Node> savedChildren = new ArrayList<>();
    /**
     * Visibility and managed flag of the info pane before docking; dockWindow forces both to true
     * and undockWindow restores these.
     */
    private boolean savedVisible = false;
    private boolean savedManaged = false;

    public DockableStage(String title, boolean isSearchWindow, boolean autoShow) {
        setTitle(title);
        getIcons().add(MainWindow.logo);

        initModality(Modality.NONE);
        // Deferred with runLater because buildContent is abstract: called directly here, it would
        // run before the subclass's field initializers, so controls created in those fields would
        // still be null.
        Platform.runLater(() -> {
            contentPane = buildContent(); // Lazy build after construction
            if (autoShow) {
                // Docking needs an open document; without one, for search windows, or when docking
                // is not allowed, the content is shown as a floating window.
                if (isSearchWindow || !allowsDocking() || DocumentController.getInstance() == null) {
                    showWindow(); // Must remain a floating window
                } else {
                    dockWindow(); // Snap to the MainWindow immediately on creation
                }
            }
        });
    }


    /**
     * Called once, on the FX thread after construction; the returned pane is both the floating
     * scene's root and the node that gets moved into the info pane.
     */
    protected abstract VBox buildContent();
    
    /**
     * Subclasses return false to keep the content floating, in which case the constructor and
     * toggleShown pick showWindow.
     */
    protected boolean allowsDocking() { return true; }

    /**
     * Also stores the dock and close buttons in fields, so updateDockButton has nothing to update
     * until a subclass has called this from buildContent; a second call rebinds the fields to the
     * newest header.
     */
    protected HBox createHeader(String titleText) {
        HBox header = new HBox(15);
        header.setPadding(new Insets(15, 20, 15, 20));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle("-fx-background-color: #ffffff; -fx-border-color: #cccccc; -fx-border-width: 0 0 1 0;");
        
        Label hdr = new Label(titleText);
        hdr.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #000000;");
        hdr.setMinWidth(0);
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        dockButton = new Button();
        dockButton.setStyle("-fx-font-size: 11px;");
        dockButton.setOnAction(e -> toggleDock());

        closeButton = new Button("✕");
        closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: gray; -fx-font-size: 14px; -fx-cursor: hand; -fx-font-weight: bold;");
        closeButton.setOnAction(e -> closeOrUndock());
        closeButton.setOnMouseEntered(e -> closeButton.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: red; -fx-font-size: 14px; -fx-cursor: hand; -fx-font-weight: bold;"));
        closeButton.setOnMouseExited(e -> closeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: gray; -fx-font-size: 14px; -fx-cursor: hand; -fx-font-weight: bold;"));
        closeButton.setTooltip(new Tooltip(de.cydalin.stammbaum.controller.I18n.translate("action.close.view")));
        
        updateDockButton();
        // With the title label's min width at 0, a narrow header shrinks the title first, while
        // both buttons keep the width of their text.
        dockButton.setMinWidth(Region.USE_PREF_SIZE);
        closeButton.setMinWidth(Region.USE_PREF_SIZE);
        header.getChildren().addAll(hdr, spacer, dockButton, closeButton);
        return header;
    }

    /**
     * When docked, the pane is detached first so it has no parent when showWindow makes it a new
     * scene's root; when floating, the window is hidden and then the pane is moved into the info
     * pane.
     */
    private void toggleDock() {
        if (DocumentController.getInstance() == null) {
            Toast.showToast(MainWindow.mainStage, de.cydalin.stammbaum.controller.I18n.translate("msg.warn.dock_requires_tree"));
            return;
        }
        if (dockedParent != null) {
            undockWindow();
            showWindow();
        } else {
            close();
            dockWindow();
        }
    }

    /**
     * Builds a fresh 780 by 850 scene on every call; Escape and Enter both close it, because
     * closeOrUndock closes the window while dockedParent is null.
     */
    private void showWindow() {
        Scene scene = new Scene(contentPane, 780, 850);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::closeOrUndock);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), this::closeOrUndock);
        setScene(scene);
        updateDockButton();
        DialogSupport.keepStageInBoundsOnShow(this);
        setResizable(true);
        show();
    }

    /**
     * Expects a current tab whose info pane exists; dockedParent is set before updateDockButton
     * runs, so the header switches to its docked labels.
     */
    private void dockWindow() {
        VBox target = de.cydalin.stammbaum.controller.AppContext.getInstance().getCurrentTabContent().getInfoPane();
        dockedParent = target;
        savedVisible = target.isVisible();
        savedManaged = target.isManaged();
        
        savedChildren.clear();
        savedChildren.addAll(target.getChildren());
        
        // The content pane may still be the root of the window's scene;
        // give that scene an empty root so the pane can be moved.
        if (contentPane.getScene() != null && contentPane.getScene().getRoot() == contentPane) {
            contentPane.getScene().setRoot(new Region());
        }
        
        // Cleared only after the snapshot above, which keeps references to the removed nodes for
        // undockWindow.
        target.getChildren().clear();
        
        VBox.setVgrow(contentPane, Priority.ALWAYS);
        target.getChildren().add(contentPane);
        
        target.setVisible(true);
        target.setManaged(true);
        
        contentPane.applyCss();
        updateDockButton();
    }

    /**
     * Does nothing when not docked; the clear also removes the content pane, which stays detached
     * until it is shown again, and the saved list is kept until the next dock clears it.
     */
    private void undockWindow() {
        if (dockedParent != null) {
            dockedParent.getChildren().clear();
            dockedParent.setVisible(savedVisible);
            dockedParent.setManaged(savedManaged);
            for (Node child : savedChildren) {
                dockedParent.getChildren().add(child);
            }
            dockedParent = null;
        }
    }

    /**
     * Used by the close button and by the floating window's Escape and Enter keys: a docked pane
     * is handed back to the info pane, a floating window is closed.
     */
    public void closeOrUndock() {
        if (dockedParent != null) {
            undockWindow();
        } else {
            close();
        }
    }

    /**
     * Returns early while no header has been built; the close button is visible and takes layout
     * space only when docked.
     */
    private void updateDockButton() {
        if (dockButton == null) return;
        if (dockedParent != null) {
            dockButton.setText("🗔 " + de.cydalin.stammbaum.controller.I18n.translate("label.common.window"));
            closeButton.setVisible(true);
            closeButton.setManaged(true);
        } else {
            dockButton.setText("📌 " + de.cydalin.stammbaum.controller.I18n.translate("action.dock"));
            closeButton.setVisible(false);
            closeButton.setManaged(false);
        }
    }

    /**
     * A docked pane counts only while it is still a child of dockedParent and that pane sits in a
     * scene, so it reports false once the info pane is detached, even though dockedParent is still
     * set.
     */
    public boolean isShownOrDocked() {
        return isShowing() || (dockedParent != null && dockedParent.getScene() != null && dockedParent.getChildren().contains(contentPane));
    }

    /**
     * Has no effect while docked, since the window is not showing then.
     */
    public void bringToFront() {
        if (isShowing()) { setIconified(false); toFront(); }
    }

    /**
     * If the content is showing or docked, closeOrUndock hides it.
     */
    public void toggleShown() {
        boolean shown = isShowing();
        boolean docked = dockedParent != null;
        // A hidden window is opened docked, or floating when docking is not possible.
        if (!shown && !docked) {
            if (allowsDocking() && DocumentController.getInstance() != null) dockWindow(); else showWindow();
        } else closeOrUndock();
    }
}
