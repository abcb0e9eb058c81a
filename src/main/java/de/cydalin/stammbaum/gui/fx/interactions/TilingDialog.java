/*
 * Lets the user choose how a drawing is split across printed pages and shows the result live. The
 * dialog holds controls for orientation, mode, columns, rows, scale and skipping empty pages. Any
 * change runs one update step: it builds a fresh PrintTiling.TilingPlan from the current control
 * state, writes the page count and scale into a summary line and repaints a scaled preview on a
 * canvas. The ink map and the preview image are produced lazily, at most once per dialog object,
 * and kept in fields for every later update and later calls of open.
 */
package de.cydalin.stammbaum.gui.fx.interactions;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PrintTiling;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.awt.image.BufferedImage;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * Print preview: the drawing on the page grid, either fitted onto a chosen number of columns and
 * rows or printed at a chosen scale over as many pages as needed; empty pages can be left out.
 * Returns the chosen plan, or null when cancelled.
 */
public class TilingDialog {

    /**
     * Side of the square preview canvas in pixels; the preview image is rendered at twice this
     * width, 840 pixels.
     */
    private static final double PREVIEW_SIZE = 420;
    /**
     * Points per millimetre, about 2.835, so 210 mm becomes about 595 points; it converts the
     * drawing's millimetres into the unit of the plan's page positions.
     */
    private static final double POINTS_PER_MM = 72.0 / 25.4;

    private final IntFunction<Image> previewImage;
    private final Supplier<BufferedImage> inkMapSupplier;
    private final double drawingWidth;
    private final double drawingHeight;
    private final PrintTiling.PageSize portrait;
    private final PrintTiling.PageSize landscape;

    /**
     * Cached ink map, null until the skip-empty option first needs it.
     */
    private BufferedImage inkMap;
    /**
     * Cached preview image; a change of plan only moves and resizes it, so it is never rendered
     * again.
     */
    private Image preview;

    /**
     * @param previewImage   renders the drawing to an image of the requested pixel width
     * @param inkMapSupplier the ink map of the drawing (see PrintTiling.ImageTiler), made on demand
     * @param drawingWidth   drawing width in mm
     * @param drawingHeight  drawing height in mm
     */
    public TilingDialog(IntFunction<Image> previewImage, Supplier<BufferedImage> inkMapSupplier,
                        double drawingWidth, double drawingHeight,
                        PrintTiling.PageSize portrait, PrintTiling.PageSize landscape) {
        this.previewImage = previewImage;
        this.inkMapSupplier = inkMapSupplier;
        this.drawingWidth = drawingWidth;
        this.drawingHeight = drawingHeight;
        this.portrait = portrait;
        this.landscape = landscape;
    }

    /** Shows the dialog and waits; the plan for the chosen settings, or null if cancelled. */
    public PrintTiling.TilingPlan open() {
        Dialog<PrintTiling.TilingPlan> dialog = new Dialog<>();
        dialog.setTitle(I18n.translate("title.print.tiling"));
        // The owner is set only when the main stage exists, so the dialog can also open without
        // it.
        if (MainWindow.mainStage != null) dialog.initOwner(MainWindow.mainStage);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        ToggleGroup orientation = new ToggleGroup();
        RadioButton portraitButton = new RadioButton(I18n.translate("label.print.portrait"));
        RadioButton landscapeButton = new RadioButton(I18n.translate("label.print.landscape"));
        portraitButton.setToggleGroup(orientation);
        landscapeButton.setToggleGroup(orientation);
        // The orientation follows the drawing's shape at first.
        (drawingWidth > drawingHeight ? landscapeButton : portraitButton).setSelected(true);

        ToggleGroup mode = new ToggleGroup();
        RadioButton fitButton = new RadioButton(I18n.translate("label.print.fit"));
        RadioButton scaleButton = new RadioButton(I18n.translate("label.print.scale"));
        fitButton.setToggleGroup(mode);
        scaleButton.setToggleGroup(mode);
        fitButton.setSelected(true);
        // Columns and rows range from 1 to 20; the scale ranges from 5 to 400 percent in steps of
        // 5 and starts at 100.
        Spinner<Integer> columns = new Spinner<>(1, 20, 1);
        Spinner<Integer> rows = new Spinner<>(1, 20, 1);
        Spinner<Integer> scale = new Spinner<>(5, 400, 100, 5);
        for (Spinner<?> spinner : new Spinner<?>[]{columns, rows, scale}) {
            spinner.setEditable(true);
            spinner.setPrefWidth(80);
        }
        CheckBox skipEmpty = new CheckBox(I18n.translate("label.print.skip_empty"));
        // Starts checked, so the very first update already asks for the ink map.
        skipEmpty.setSelected(true);
        Label summary = new Label();
        Canvas canvas = new Canvas(PREVIEW_SIZE, PREVIEW_SIZE);

        GridPane settings = new GridPane();
        settings.setHgap(8);
        settings.setVgap(8);
        settings.addRow(0, portraitButton, landscapeButton);
        settings.addRow(1, fitButton, new HBox(6, new Label(I18n.translate("label.print.columns")), columns,
                new Label(I18n.translate("label.print.rows")), rows));
        settings.addRow(2, scaleButton, scale);
        settings.add(skipEmpty, 0, 3, 2, 1);
        VBox content = new VBox(10, settings, canvas, summary);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);

        // Reads all controls anew on each call. The ink map is passed only when empty pages are to
        // be skipped, otherwise null. A scale of 150 percent becomes the factor 1.5.
        Supplier<PrintTiling.TilingPlan> plan = () -> {
            boolean isLandscape = landscapeButton.isSelected();
            PrintTiling.PageSize page = isLandscape ? landscape : portrait;
            BufferedImage ink = skipEmpty.isSelected() ? inkMap() : null;
            return fitButton.isSelected()
                    ? PrintTiling.TilingPlan.fit(page, isLandscape, drawingWidth, drawingHeight, columns.getValue(), rows.getValue(), ink)
                    : PrintTiling.TilingPlan.atScale(page, isLandscape, drawingWidth, drawingHeight, scale.getValue() / 100.0, ink);
        };
        // Greys out the spinners of the mode not chosen, then recomputes the plan; a plan scale of
        // 0.4837 is shown as 48 percent.
        Runnable update = () -> {
            columns.setDisable(!fitButton.isSelected());
            rows.setDisable(!fitButton.isSelected());
            scale.setDisable(fitButton.isSelected());
            PrintTiling.TilingPlan current = plan.get();
            summary.setText(I18n.translate("format.print.plan", current.getPageCount(),
                    Math.round(current.getScale() * 100)));
            drawPreview(canvas.getGraphicsContext2D(), current);
        };
        // Every control feeds the same update, so the preview and summary always match the current
        // settings.
        orientation.selectedToggleProperty().addListener((o, a, b) -> update.run());
        mode.selectedToggleProperty().addListener((o, a, b) -> update.run());
        columns.valueProperty().addListener((o, a, b) -> update.run());
        rows.valueProperty().addListener((o, a, b) -> update.run());
        scale.valueProperty().addListener((o, a, b) -> update.run());
        skipEmpty.selectedProperty().addListener((o, a, b) -> update.run());
        // Runs once up front, so the preview and summary are filled before the user changes
        // anything.
        update.run();

        // OK builds the plan once more from the final control state; Cancel or closing the window
        // yields null.
        dialog.setResultConverter(button -> button == ButtonType.OK ? plan.get() : null);
        return dialog.showAndWait().orElse(null);
    }

    private BufferedImage inkMap() {
        if (inkMap == null) inkMap = inkMapSupplier.get();
        return inkMap;
    }

    /**
     * The pages as laid out on the poster (neighbours overlap by their margins), the drawing at
     * its place on them, left-out pages greyed and the others numbered.
     */
    private void drawPreview(GraphicsContext gc, PrintTiling.TilingPlan plan) {
        // Pages overlap, so the poster's extent is the last column's x plus one page width, not
        // columns times width. For example, column positions 0 and 555 with pages 595 wide give
        // 1150.
        double posterW = plan.columnX(plan.getColumnCount() - 1) + plan.getPageWidth();
        double posterH = plan.rowY(plan.getRowCount() - 1) + plan.getPageHeight();
        // One factor for both axes keeps the aspect ratio. For a 1150 by 842 poster, k is
        // min(0.365, 0.499) = 0.365, so the width fills the canvas.
        double k = Math.min(PREVIEW_SIZE / posterW, PREVIEW_SIZE / posterH);
        // The light grey background shows where the poster does not reach; the poster area is then
        // painted white over it.
        gc.setFill(Color.LIGHTGRAY);
        gc.fillRect(0, 0, PREVIEW_SIZE, PREVIEW_SIZE);
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, posterW * k, posterH * k);
        // Drawing size in canvas pixels: millimetres to points, times the plan's scale, times the
        // preview factor.
        double drawingW = drawingWidth * POINTS_PER_MM * plan.getScale() * k;
        double drawingH = drawingHeight * POINTS_PER_MM * plan.getScale() * k;
        // Rendered on first use only, at double the canvas size, then drawn stretched to the
        // drawing's place on the poster.
        if (preview == null) preview = previewImage.apply((int) (PREVIEW_SIZE * 2));
        gc.drawImage(preview, plan.getOffsetX() * k, plan.getOffsetY() * k, drawingW, drawingH);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        for (int row = 0; row < plan.getRowCount(); row++) {
            for (int col = 0; col < plan.getColumnCount(); col++) {
                double x = plan.columnX(col) * k, y = plan.rowY(row) * k;
                double w = plan.getPageWidth() * k, h = plan.getPageHeight() * k;
                // Left-out pages get a translucent grey fill and no number; the others show their
                // page number at their centre.
                if (plan.isSkipped(col, row)) {
                    gc.setFill(Color.rgb(128, 128, 128, 0.35));
                    gc.fillRect(x, y, w, h);
                } else {
                    gc.setFill(Color.rgb(0, 120, 215));
                    gc.fillText(String.valueOf(plan.getPageNumber(col, row)), x + w / 2, y + h / 2);
                }
                gc.setStroke(Color.rgb(0, 120, 215));
                gc.setLineWidth(1);
                gc.strokeRect(x, y, w, h);
            }
        }
    }
}
