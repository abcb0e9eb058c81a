/*
 * Shows one page of a PDFBox document at a time as an image in a scroll pane, with toolbar buttons
 * for the previous and next page and for zooming in and out. pageIndex and zoom are the shared
 * state. Each button changes one of them and then calls renderCurrentPage, which updates the page
 * label and starts a background render of that page. The document stays open for the pane's
 * lifetime until close is called.
 */
package de.cydalin.stammbaum.gui.fx.pane;

import de.cydalin.stammbaum.controller.I18n;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPagePane extends BorderPane {

    private final PDDocument document;
    private final PDFRenderer renderer;
    private int pageIndex = 0;
    /**
     * The zoom value is passed directly as the render DPI. It starts at 120, changes in steps of
     * 20, never drops below 60 and has no upper bound.
     */
    private float zoom = 120f;
    /**
     * Holds the most recently started render; a finished task updates the image only if it is
     * still this one.
     */
    private Task<WritableImage> latestTask;

    private final ImageView imageView = new ImageView();
    private final Label pageLabel = new Label();

    public PdfPagePane(PDDocument document) throws IOException {
        this.document = document;
        this.renderer = new PDFRenderer(this.document);
        this.imageView.setPreserveRatio(true);

        ScrollPane scrollPane = new ScrollPane(imageView);
        scrollPane.setFitToWidth(true);

        setTop(createToolBar());
        setCenter(scrollPane);

        renderCurrentPage();
    }

    private ToolBar createToolBar() {
        Button prev = new Button("◀");
        Button next = new Button("▶");
        Button zoomIn = new Button("＋");
        Button zoomOut = new Button("－");

        prev.setOnAction(e -> {
            // Page navigation stops at the first and last pages, which keeps pageIndex within 0 to
            // pageCount minus 1.
            if (pageIndex > 0) {
                pageIndex--;
                renderCurrentPage();
            }
        });

        next.setOnAction(e -> {
            if (pageIndex < document.getNumberOfPages() - 1) {
                pageIndex++;
                renderCurrentPage();
            }
        });

        zoomIn.setOnAction(e -> {
            zoom += 20f;
            renderCurrentPage();
        });

        zoomOut.setOnAction(e -> {
            // Each step is floored at 60, so from 70 one step gives max(60, 50) = 60.
            zoom = Math.max(60f, zoom - 20f);
            renderCurrentPage();
        });

        return new ToolBar(prev, next, zoomOut, zoomIn, pageLabel);
    }

    private void renderCurrentPage() {
        // The label shows a one-based page number, so index 0 of a 5-page document is displayed as
        // page 1 of 5.
        pageLabel.setText(I18n.translate("format.print.page_info", pageIndex + 1, document.getNumberOfPages()));

        // Rendering runs on a new background thread, and the image is applied on the FX thread
        // when the task succeeds. pageIndex and zoom are captured when the task is created;
        // overlapping renders run one at a time and only the latest result is shown. A failed
        // render leaves the previous image in place.
        final int page = pageIndex;
        final float dpi = zoom;
        Task<WritableImage> task = new Task<>() {
            @Override
            protected WritableImage call() throws Exception {
                return renderPageImage();
            }
            private WritableImage renderPageImage() throws Exception {
                BufferedImage awtImage;
                synchronized (renderer) {
                    awtImage = renderer.renderImageWithDPI(page, dpi);
                }
                // Passing null as the target makes SwingFXUtils allocate a new WritableImage sized
                // to the rendered image.
                return SwingFXUtils.toFXImage(awtImage, null);
            }
        };

        latestTask = task;
        task.setOnSucceeded(e -> {
            if (task == latestTask) {
                imageView.setImage(task.getValue());
            }
        });
        new Thread(task).start();
    }

    public void close() throws IOException {
        document.close();
    }
}
