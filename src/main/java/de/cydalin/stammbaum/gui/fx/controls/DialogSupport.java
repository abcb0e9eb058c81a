package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Shared static helper methods for dialogs and related controls:
 * lightweight alerts, stage sizing and screen placement, monitor
 * selection, the help icon and other small reusable building blocks
 * used by several dialogs.
 */
public class DialogSupport {
    /**
     * Public constant that no method in this class reads; its value is used as it stands.
     */
    public final static String marker = "efndf";
    private static final double MAX_TEXT_WIDTH = 500;
    private static final double MAX_TEXT_HEIGHT = 400;
    /**
     * The stylesheet is inlined as a base64 data URL, so it needs no resource file; it removes
     * background, focus ring, border and padding so the read-only text area looks like plain label
     * text.
     */
    private static final String STYLESHEET_URL = "data:text/css;base64," + Base64.getEncoder().encodeToString(("""
            .selectable-text,
            .selectable-text .scroll-pane,
            .selectable-text .scroll-pane > .viewport,
            .selectable-text .content {
                -fx-background-color: transparent;
                -fx-background-insets: 0;
                -fx-background-radius: 0;
            }
            .selectable-text {
                -fx-focus-color: transparent;
                -fx-faint-focus-color: transparent;
                -fx-text-box-border: transparent;
            }
            .selectable-text .scroll-pane,
            .selectable-text .content {
                -fx-padding: 0;
            }
            """).getBytes(StandardCharsets.UTF_8));
    private static final double TOOLTIP_MAX_WIDTH = 320;
    private static final double MIN_STAGE_WIDTH = 600;
    private static final double MIN_STAGE_HEIGHT = 400;
    private static final double SCROLLBAR_FALLBACK_WIDTH = 16;

    // -------------------------------------------------------------------------
    // Lightweight informational/error alerts
    // -------------------------------------------------------------------------

    /**
     * Shows a small modal alert whose optional body text is selectable and
     * copyable. The dialog grows with the text up to a comfortable maximum.
     *
     * @param title       dialog window title
     * @param header      short headline shown prominently
     * @param text        optional body text (may be null or blank)
     * @param type        alert type (INFORMATION, ERROR, ...)
     * @param owner       owner window shown with the dialog
     */
    public static void showTextAlert(String title, String header, String text, Alert.AlertType type, Window owner) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.initOwner(owner);
        alert.setHeaderText(header);
        alert.setResizable(true);
        if (text != null && !text.isBlank()) {
            // Blank or null text gets no text area, and the alert shows only its header.
            TextArea textArea = buildSelectableTextArea(text, MAX_TEXT_WIDTH, MAX_TEXT_HEIGHT);
            alert.getDialogPane().setContent(textArea);
            // The supplier reads the header when the shortcut is pressed, so a header changed
            // after this call is still what gets copied.
            addCopyShortcut(alert.getDialogPane(), textArea, () ->
                    joinHeaderAndText(alert.getHeaderText(), text));
        }
        // The 60 pixels leave room for the dialog pane's padding around a text area up to
        // MAX_TEXT_WIDTH plus its own 24 pixels.
        alert.getDialogPane().setPrefWidth(MAX_TEXT_WIDTH + 60);
        alert.setOnShown(e -> {
            ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
            // The content is checked again here, so a caller that replaced the content before
            // showing is not resized as a text area.
            if (alert.getDialogPane().getContent() instanceof TextArea ta) {
                fitTextAreaHeight(ta, MAX_TEXT_HEIGHT);
            }
        });
        alert.showAndWait();
    }

    /** Convenience overload for a small informational/error dialog on the main window. */
    public static void showTextAlertOnMainWindow(String title, String header, String text, Alert.AlertType type) {
        showTextAlert(title, header, text, type, MainWindow.mainStage);
    }

    /**
     * Installs a per-dialog fallback that shows the dialog content text in a
     * selectable and copyable text area when no real content node was set
     * (e.g. dialogs that only provide header and content text).
     *
     * @param dialog the dialog to enhance
     */
    public static void installContentFallback(final Alert dialog) {
        // The check runs on DIALOG_SHOWING rather than now, so content text or content nodes set
        // after this call are still taken into account.
        dialog.addEventHandler(DialogEvent.DIALOG_SHOWING, e -> {
            DialogPane dialogPane = dialog.getDialogPane();
            String text = dialog.getContentText();
            // A dialog that already has a content node is left unchanged; only plain content text
            // is replaced.
            if (dialogPane.getContent() == null && text != null && !text.isBlank()) {
                TextArea textArea = buildSelectableTextArea(text, 360, MAX_TEXT_HEIGHT);
                dialogPane.setContent(textArea);
                addCopyShortcut(dialogPane, textArea, () ->
                        joinHeaderAndText(dialog.getHeaderText(), text));
                // Each showing that builds a new text area adds one more SHOWN handler; earlier
                // handlers resize text areas that are no longer shown.
                dialog.addEventHandler(DialogEvent.DIALOG_SHOWN, r -> fitTextAreaHeight(textArea, MAX_TEXT_HEIGHT));
            }
        });
    }

    static TextArea buildSelectableTextArea(String text, double maxWidth, double maxHeight) {
        TextArea textArea = new TextArea(text);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setFocusTraversable(false);
        textArea.getStyleClass().addAll("content", "selectable-text");
        textArea.getStylesheets().add(STYLESHEET_URL);

        double textWidth = 0;
        // The limit -1 keeps empty lines, including trailing ones, so the widest line is measured
        // over every line break style.
        for (String line : text.split("\\R", -1)) {
            textWidth = Math.max(textWidth, new Text(line).getLayoutBounds().getWidth());
        }

        // The width is clamped between 120 and maxWidth; for example, a widest line of 80.3 px
        // gives 120 and one of 900 px gives maxWidth.
        double width = Math.min(maxWidth, Math.max(120, Math.ceil(textWidth)));
        // The full text is wrapped at the chosen width to estimate its height; 24 px is added for
        // the text area's insets, and the height is capped at maxHeight.
        Text measuredText = new Text(text);
        measuredText.setWrappingWidth(width);
        textArea.setPrefWidth(width + 24);
        textArea.setPrefHeight(Math.min(maxHeight, Math.ceil(measuredText.getLayoutBounds().getHeight()) + 24));
        textArea.setMaxWidth(Double.MAX_VALUE);
        return textArea;
    }

    /**
     * Corrects the estimate from buildSelectableTextArea using the real wrapped text node once the
     * skin has laid it out.
     */
    static void fitTextAreaHeight(TextArea textArea, double maxHeight) {
        // Runs later because the inner ".text" node and its wrapping width exist only after the
        // skin's first layout pass.
        Platform.runLater(() -> {
            // If there is no text node yet, or it is not wrapped, the height stays as first
            // estimated.
            if (!(textArea.lookup(".text") instanceof Text textNode) || textNode.getWrappingWidth() <= 0) {
                return;
            }
            Insets padding = textArea.getPadding();
            textArea.setPrefHeight(Math.min(maxHeight, Math.ceil(textNode.getLayoutBounds().getHeight())
                    + padding.getTop() + padding.getBottom() + 4));
            if (textArea.getScene() != null && textArea.getScene().getWindow() != null) {
                // Only the window is resized to the new preferred height; it is not moved.
                textArea.getScene().getWindow().sizeToScene();
            }
        });
    }

    private static void addCopyShortcut(DialogPane dialogPane, TextArea textArea,
            Supplier<String> copiedText) {
        KeyCodeCombination copyCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
        // An event filter sees Shortcut+C before the text area does, so the whole text can be
        // copied even though the area never takes focus.
        dialogPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // With a selection, the event passes on to the text area's own copy, which copies only
            // the selected part.
            if (copyCombination.match(event) && textArea.getSelectedText().isEmpty()) {
                ClipboardContent content = new ClipboardContent();
                content.putString(copiedText.get());
                Clipboard.getSystemClipboard().setContent(content);
                event.consume();
            }
        });
    }

    private static String joinHeaderAndText(String header, String text) {
        // A null or blank header copies the text alone; otherwise the header and text are
        // separated by a blank line.
        return (header == null || header.isBlank()) ? text : header + "\n\n" + text;
    }

    // -------------------------------------------------------------------------
    // Stage sizing and screen placement
    // -------------------------------------------------------------------------

    /**
     * Whenever the stage is shown it is sized to fit its screen and
     * centered on that screen, so the title bar is always reachable.
     */
    public static void keepStageInBoundsOnShow(Stage stage) {
        // setOnShown replaces any earlier onShown handler on this stage.
        stage.setOnShown(e -> fitStageToScreen(stage));
    }

    /**
     * Sizes and centers {@code stage} on the screen chosen by
     * {@link #findScreenFor(Window)}.
     * <ul>
     *   <li>Width and height are reduced to the chosen screen's visual bounds.</li>
     *   <li>The maximum size is set to the visual bounds less 25 pixels so the
     *       stage cannot be resized larger than the monitor.</li>
     *   <li>The stage is centered on the chosen screen.</li>
     * </ul>
     * Intended to be called once the stage is shown, so that its size is known.
     */
    public static void fitStageToScreen(Stage stage) {
        Screen screen = findScreenFor(stage);
        Rectangle2D bounds = screen.getVisualBounds();
        // Maximum size is 25 px under the visual bounds, while the current size below is clamped
        // to the full bounds. A stage between the two sizes keeps its size until it is next
        // resized.
        double maxWidth  = bounds.getWidth()  - 25;
        double maxHeight = bounds.getHeight() - 25;
        stage.setMaxWidth(maxWidth);
        stage.setMaxHeight(maxHeight);
        if (stage.getHeight() > bounds.getHeight()) {
            stage.setHeight(bounds.getHeight());
        }
        if (stage.getWidth() > bounds.getWidth()) {
            stage.setWidth(bounds.getWidth());
        }
        // Example: bounds with minX 1920, width 1920 and a 1000 px stage give X = 1920 + 460 =
        // 2380.
        double centeredX = bounds.getMinX() + (bounds.getWidth()  - stage.getWidth())  / 2;
        double centeredY = bounds.getMinY() + (bounds.getHeight() - stage.getHeight()) / 2;
        stage.setX(centeredX);
        stage.setY(centeredY);
    }

    /**
     * Returns the screen that fits the given window best. Starts with the
     * owner window, then with {@link MainWindow#mainStage} (when there is no
     * owner) and finally with the window itself as fallback.
     * <br>
     * The screen whose area overlaps the reference window the most is chosen
     * (see {@link #findBestScreenIndex}). If the reference window has no
     * position yet or no screen is found, the primary screen is used.
     */
    public static Screen findScreenFor(Window stage) {
        // Only a Stage can have an owner; any other Window starts with no reference.
        Window ref = (stage instanceof Stage s) ? s.getOwner() : null;
        // Wenn der Stage keinen Owner hat und das MainWindow ein anderes, sichtbares Fenster ist, nutzen wir dessen Position.
        if (ref == null && MainWindow.mainStage != null
                && MainWindow.mainStage != stage && MainWindow.mainStage.isShowing()) {
            ref = MainWindow.mainStage;
        }
        // Wenn die Informationen des Owners ungültig sind, nutzen wir den Stage selbst.
        if (ref == null || Double.isNaN(ref.getX()) || Double.isNaN(ref.getWidth())) {
            ref = stage;
        }
        // If the window itself has no position either, overlap cannot be worked out.
        if (Double.isNaN(ref.getX())) {
            return Screen.getPrimary();
        }
        Rectangle2D ownerBounds = new Rectangle2D(ref.getX(), ref.getY(),
                Math.max(1, ref.getWidth()), Math.max(1, ref.getHeight()));
        List<Screen> all = Screen.getScreens();
        int idx = findBestScreenIndex(ownerBounds,
                all.stream().map(Screen::getBounds).toList());
        return (idx < 0) ? Screen.getPrimary() : all.get(idx);
    }

    /**
     * Of the screen bounds, returns the index of the screen whose area overlaps
     * the owner bounds the most. If no screen overlaps at all, the index of the
     * screen whose center is closest to the center of the owner bounds is
     * returned instead ("nearest screen" fallback).
     *
     * @return index of the best screen or {@code -1} if {@code screenBounds} is empty
     */
    static int findBestScreenIndex(Rectangle2D ownerBounds, List<Rectangle2D> screenBounds) {
        int bestIndex = -1;
        // Starting at 0 with strict greater-than means only positive overlap counts, and on equal
        // overlap the first screen wins.
        double bestArea = 0;
        for (int i = 0; i < screenBounds.size(); i++) {
            Rectangle2D b = screenBounds.get(i);
            double iw = Math.min(ownerBounds.getMaxX(), b.getMaxX()) - Math.max(ownerBounds.getMinX(), b.getMinX());
            double ih = Math.min(ownerBounds.getMaxY(), b.getMaxY()) - Math.max(ownerBounds.getMinY(), b.getMinY());
            double area = (iw > 0 && ih > 0) ? iw * ih : 0;
            if (area > bestArea) {
                bestArea = area;
                bestIndex = i;
            }
        }
        // Fallback "nearest screen" when no screen overlaps at all
        if (bestIndex < 0 && !screenBounds.isEmpty()) {
            // Distances are compared squared; this keeps their order, so no square root is needed.
            double cx = ownerBounds.getMinX() + ownerBounds.getWidth() / 2;
            double cy = ownerBounds.getMinY() + ownerBounds.getHeight() / 2;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < screenBounds.size(); i++) {
                Rectangle2D b = screenBounds.get(i);
                double dx = (b.getMinX() + b.getWidth()  / 2) - cx;
                double dy = (b.getMinY() + b.getHeight() / 2) - cy;
                double dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Sizes a dialog stage to a ScrollPane's content, capped to the current
     * screen's visual bounds.
     * <p>
     * This helper queries the preferred size of {@code viewRegion}, sets
     * {@code prefViewportWidth/Height} and triggers {@code sizeToScene()}. The
     * viewport height is at least 320 and at most 60% of the screen height.
     *
     * @param stage      dialog stage, used for monitor lookup (via owner)
     * @param scrollPane the dialog's contained ScrollPane
     * @param viewRegion the ScrollPane's content
     * @param minWidthTargets regions whose {@code minWidth} is reset to zero
     *                   and whose {@code prefWidth} follows the viewport width
     */
    public static void sizeStageToContent(Stage stage, ScrollPane scrollPane, Region viewRegion, Region... minWidthTargets) {
        Screen screen = findScreenFor(stage);
        Rectangle2D screenBounds = screen.getVisualBounds();

        Scene scene = stage.getScene();
        // The stage must already have a scene; the root is used for layout and to measure the
        // dialog chrome.
        Parent dialogRoot = scene.getRoot();

        // Force layout so width/height values are computed
        dialogRoot.applyCss();
        dialogRoot.layout();
        viewRegion.applyCss();
        viewRegion.layout();

        // Set viewport height: preferred content height + small margin (1px ScrollPane border + 1px rounding).
        final double IRRGHEIGT = 2;
        // Example: content 500 px high gives 502; on a 1000 px screen the viewport is clamped to
        // between 320 and 600, so it is 502.
        double contentPrefH = viewRegion.prefHeight(-1) + IRRGHEIGT;
        double minViewport = 320;
        double maxViewport = screenBounds.getHeight() * 0.60;
        double finalViewportHeight = Math.min(Math.max(contentPrefH, minViewport), maxViewport);
        scrollPane.setPrefViewportHeight(finalViewportHeight);

        // Viewport width: preferred content width + the same margin, plus the
        // width of the vertical scrollbar when the content is taller than the viewport.
        double ScrollBarWidth = (contentPrefH > finalViewportHeight) ? verticalScrollBarWidth(scrollPane) : 0;
        double nodePrefW = viewRegion.prefWidth(-1) + IRRGHEIGT + ScrollBarWidth;
        // This first width is set so that the root's preferred width, measured next, includes it;
        // the chrome is the difference between the two.
        setViewportWidth(scrollPane, nodePrefW, minWidthTargets);

        // The viewport width is at least the minimum stage width and at most
        // the screen width - 25, each less the dialog chrome around the viewport.
        double chrome = Math.max(0, dialogRoot.prefWidth(-1) - nodePrefW) + SCROLLBAR_FALLBACK_WIDTH; // DialogPane chrome plus a safety margin
        // stageLimit makes the dialog at least MIN_STAGE_WIDTH wide in total; screenLimit keeps it
        // inside the screen less 25 px.
        double stageLimit = Math.min(MIN_STAGE_WIDTH, screenBounds.getWidth() - 25) - chrome;
        double screenLimit = screenBounds.getWidth() - 25 - chrome;
        setViewportWidth(scrollPane, Math.min(Math.max(nodePrefW, stageLimit), screenLimit), minWidthTargets);

        // Size the stage to the desired width and height. Do not yet center it,
        // this is done by fitStageToScreen().
        stage.sizeToScene();

        // Minimum stage size, capped to the screen
        stage.setMinWidth(Math.min(MIN_STAGE_WIDTH, screenBounds.getWidth() - 25));
        stage.setMinHeight(Math.min(MIN_STAGE_HEIGHT, screenBounds.getHeight() - 25));

        // Finally, make sure the stage fits on the screen and is centered.
        fitStageToScreen(stage);
    }

    private static void setViewportWidth(ScrollPane scrollPane, double width, Region... minWidthTargets) {
        scrollPane.setPrefViewportWidth(width);
        for (Region r : minWidthTargets) {
            // Minimum width 0 stops child content from forcing the viewport wider than the width
            // set here.
            r.setMinWidth(0);
            r.setPrefWidth(width);
            r.setMaxWidth(Double.MAX_VALUE);
        }
    }

    /** Width of ScrollPane's vertical {@code scroll-bar}; fallback default width. */
    private static double verticalScrollBarWidth(ScrollPane scrollPane) {
        for (Node n : scrollPane.lookupAll(".scroll-bar")) {
            if (n instanceof ScrollBar bar
                    && bar.getOrientation() == Orientation.VERTICAL) {
                // A bar not yet skinned reports 0 or less, so the fallback width is used for it.
                double w = bar.prefWidth(-1);
                if (w > 0) {
                    return w;
                }
            }
        }
        return SCROLLBAR_FALLBACK_WIDTH;
    }

    // -------------------------------------------------------------------------
    // Dialog building blocks: help icon, spacer, keyboard/tab/toggle handling
    // -------------------------------------------------------------------------

    /**
     * Creates a small info icon ("?") for use next to a labeled field. The
     * tooltip max width is capped so that long texts wrap.
     *
     * @param tooltipText the tooltip text
     * @return ready-configured {@link Label} to render as graphic
     */
    public static Label createHelpIcon(String tooltipText) {
        Label label = new Label("?");
        label.setMinSize(14, 14);
        label.setMaxSize(14, 14);
        label.setAlignment(Pos.CENTER);
        label.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 10px; -fx-font-weight: bold; "
                + "-fx-border-color: #94a3b8; -fx-border-radius: 7; -fx-background-radius: 7; "
                + "-fx-cursor: hand;");
        Tooltip tooltip = new Tooltip(tooltipText);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(TOOLTIP_MAX_WIDTH);
        // Short show delay, no auto-hide and no hide delay make the help text appear quickly and
        // stay while the pointer is on the icon.
        tooltip.setShowDelay(Duration.millis(150));
        tooltip.setShowDuration(Duration.INDEFINITE);
        tooltip.setHideDelay(Duration.ZERO);
        Tooltip.install(label, tooltip);
        // Hide the tooltip instantly when the mouse leaves the icon.
        label.setOnMouseExited(e -> tooltip.hide());
        return label;
    }

    /** Flexible spacer Region in HBox (pushes following children to the right). */
    public static Region createSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Guides the selection focus in dialogs with a multi-line TextArea:
     * The TAB key jumps to the passed focus target, Shortcut+Enter adds a
     * line break, Enter alone triggers {@code actionOnEnter}.
     */
    public static EventHandler<KeyEvent> createEnterKeyHandler(TextArea TextArea, Consumer<Object> actionOnEnter, Node focusTargetOnTab) {
        // TAB is consumed, so focus is never passed to the next focus target in order, only to
        // focusTargetOnTab.
        return EnterEvent -> {
            if (EnterEvent.getCode() == KeyCode.TAB) {
                EnterEvent.consume();
                focusTargetOnTab.requestFocus();
            }
            if (EnterEvent.getCode() == KeyCode.ENTER) {
                if (EnterEvent.isShortcutDown()) {
                    // The caret is moved on by hand after the line break is inserted, so typing
                    // goes on after the new line.
                    int caret = TextArea.getCaretPosition();
                    TextArea.insertText(caret, "\n");
                    TextArea.positionCaret(caret + 1);
                } else {
                    // The empty string only starts the action; its value has no meaning.
                    actionOnEnter.accept("");
                }
                EnterEvent.consume();
            }
        };
    }

    /**
     * Asks for multi-line text; Shortcut+Enter adds a line break, Enter submits.
     */
    public static Optional<String> promptMultilineText(String title, String header) {
        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.initOwner(MainWindow.mainStage);

        TextArea textArea = new TextArea();
        textArea.setPromptText(I18n.translate("help.editor.new_line"));
        textArea.setWrapText(true);
        VBox.setVgrow(textArea, Priority.ALWAYS);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setPrefRowCount(5);

        VBox content = new VBox(10);
        content.getChildren().add(textArea);
        dialog.getDialogPane().setContent(content);

        ButtonType confirm = new ButtonType(I18n.translate("action.confirm"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(I18n.translate("action.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getButtonTypes().setAll(confirm, cancel);

        // Interactions for the dialog
        Platform.runLater(textArea::requestFocus); // Make the field get the focus when the dialog was fully created
        dialog.setOnShown(e -> {
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                // The filter is on the stage, so plain Enter confirms even while the text area has
                // focus.
                if (!event.isShortcutDown() && event.getCode() == KeyCode.ENTER) {
                    ((Button) dialog.getDialogPane().lookupButton(confirm)).fire();
                    event.consume();
                } else if (event.getCode() == KeyCode.ENTER) {
                    // Shortcut+Enter is not consumed, so a line break is appended at the end of
                    // the text, not at the caret.
                    textArea.appendText("\n");
                }
            });
            dialogStage.getIcons().add(MainWindow.logo);
        });

        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window or cancelling gives empty; an empty confirmed text is returned as an
        // empty string.
        if (result.isPresent() && result.get() == confirm) {
            return Optional.of(textArea.getText());
        }
        return Optional.empty();
    }

    // -------------------------------------------------------------------------
    // Small Unicode-free SVGPath icons
    // -------------------------------------------------------------------------

    /**
     * Creates an {@link SVGPath} with stroke-only styling for the check icon.
     */
    public static SVGPath checkIcon() {
        return createIcon("M1,6 L4.5,9.5 L11,2", "#16a34a");
    }

    /**
     * Creates an {@link SVGPath} with stroke-only styling for the X icon.
     */
    public static SVGPath crossIcon() {
        return createIcon("M1,1 L10,10 M10,1 L1,10", "#dc2626");
    }

    private static SVGPath createIcon(String content, String colorHex) {
        SVGPath path = new SVGPath();
        path.setContent(content);
        path.setFill(Color.TRANSPARENT);
        path.setStroke(Color.web(colorHex));
        path.setStrokeWidth(2.0);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        return path;
    }

    // -------------------------------------------------------------------------
    // Toggle button helpers
    // -------------------------------------------------------------------------

    /**
     * Creates a toggle button with icon graphic and tooltip text.
     *
     * @param icon    graphic node (e.g. {@link #checkIcon()})
     * @param tooltip tooltip text and accessible text
     * @param userData user data stored on the button
     * @param group   ToggleGroup the button is added to
     */
    public static ToggleButton createToggleButton(Node icon, String tooltip, Object userData, ToggleGroup group) {
        ToggleButton btn = new ToggleButton();
        btn.setGraphic(icon);
        btn.setTooltip(new Tooltip(tooltip));
        btn.setAccessibleText(tooltip);
        btn.setMinSize(34, 26);
        btn.setPrefSize(34, 26);
        btn.setUserData(userData);
        btn.setToggleGroup(group);
        return btn;
    }

    /**
     * Stops the group from ending up with no selection: clicking the selected button again selects
     * it once more.
     */
    public static void keepToggleSelected(ToggleGroup group) {
        // Keep the current toggle selected. Therefore if the user clicks on the selected button again nothing happens, the toggle button keeps its selected state.
        group.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null && oldValue != null) {
                group.selectToggle(oldValue);
            }
        });
    }
}
