/*
 * Shows one shared, read-only help window with translated text on the program's general rules, its
 * internal calculations, what reduced views leave out, and how export values are produced. open()
 * keeps a single instance and rebuilds it only after it has been hidden. The layout is a fixed
 * header, a scrolling content column and a footer with a close button. Three helpers return the
 * styled pieces: section headers, tinted cards and plain justified rows.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class CalcInfoWindow extends Stage {

    /**
     * The open window or null; open() sets it and the onHidden handler clears it.
     */
    private static CalcInfoWindow instance;

    /**
     * Creates the window when none exists, restores it from minimised, shows it and raises it, so
     * repeated calls reuse one window.
     */
    public static void open() {
        if (instance == null) {
            instance = new CalcInfoWindow();
            // Allow a fresh window to be created after this one is closed
            instance.setOnHidden(e -> instance = null);
        }

        instance.setIconified(false);
        instance.show();
        instance.toFront();
    }

    private CalcInfoWindow() {
        setTitle(I18n.translate("label.view.calc_info"));

        // Zero spacing lets the header, scroll area and footer touch, with the header's bottom
        // border as the only divider.
        VBox container = new VBox(0);
        container.setStyle("-fx-background-color: white;");

        VBox header = new VBox(5);
        header.setPadding(new Insets(25));
        header.setAlignment(Pos.CENTER);
        // CSS border widths run top, right, bottom, left, so "0 0 1 0" draws just a bottom line
        // under the header.
        header.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-width: 0 0 1 0;");

        // toUpperCase() without an argument applies the default locale's case rules.
        Label title = new Label("SMART-Pedigree".toUpperCase());
        title.setFont(Font.font("System", FontWeight.BLACK, 28));
        title.setTextFill(Color.web("#2196F3"));

        Label sub = new Label(I18n.translate("label.view.app_subtitle"));
        sub.setFont(Font.font("System", FontWeight.LIGHT, 14));
        sub.setTextFill(Color.GRAY);

        header.getChildren().addAll(title, sub);

        VBox content = new VBox(20);
        content.setPadding(new Insets(25));
        // The width cap equals the window width; with fitToWidth the column stretches to the
        // viewport up to 750 pixels.
        content.setMaxWidth(750);

        // Sections run general, calculations, reduced views, export. The calculation and
        // reduced-view entries use tinted cards; the general and export entries use plain rows.
        content.getChildren().add(createSectionHeader(I18n.translate("label.group.general_info")));
        content.getChildren().add(createInfoRow(I18n.translate("help.export.general_title"), I18n.translate("help.export.general_desc")));

        content.getChildren().add(createSectionHeader(I18n.translate("label.group.internal_calcs")));
        content.getChildren().add(createInfoCard(I18n.translate("help.calc.alcohol_title"), I18n.translate("help.calc.alcohol_desc")));
        content.getChildren().add(createInfoCard(I18n.translate("label.bio.bmi"), I18n.translate("help.calc.bmi_desc")));
        content.getChildren().add(createInfoCard(I18n.translate("help.calc.ssw_title"), I18n.translate("help.calc.ssw_desc")));
        content.getChildren().add(createInfoCard(I18n.translate("help.calc.consanguinity_title"), I18n.translate("help.calc.consanguinity_desc")));

        content.getChildren().add(createSectionHeader(I18n.translate("label.group.redacted_info")));
        content.getChildren().addAll(
                createInfoCard(I18n.translate("help.view.reduced_gender_title"), I18n.translate("help.view.reduced_gender_desc")),
                createInfoCard(I18n.translate("help.view.reduced_gen_title"), I18n.translate("help.view.reduced_gen_desc")),
                createInfoCard(I18n.translate("help.view.reduced_type_title"), I18n.translate("help.view.reduced_type_desc"))
        );

        content.getChildren().add(createSectionHeader(I18n.translate("label.group.export_val")));
        content.getChildren().addAll(
                createInfoRow(I18n.translate("help.export.filter_title"), I18n.translate("help.export.filter_desc")),
                createInfoRow(I18n.translate("help.export.bc_title"), I18n.translate("help.export.bc_desc")),
                createInfoRow(I18n.translate("help.export.clinical_title"), I18n.translate("help.export.clinical_desc"))
        );

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        // -fx-background sets the viewport colour to white, and the transparent background-color
        // hides the ScrollPane's own frame colour, so the content blends with the container.
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: white;");

        HBox footer = new HBox();
        footer.setPadding(new Insets(15));
        footer.setAlignment(Pos.CENTER_RIGHT);
        Button close = new Button(I18n.translate("action.close"));
        close.setOnAction(e -> close());
        close.setPrefWidth(120);
        footer.getChildren().add(close);

        container.getChildren().addAll(header, scrollPane, footer);
        // ALWAYS hands all extra height to the scroll area, so the header and footer keep their
        // preferred heights when the window grows.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        Scene scene = new Scene(container);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::close);

        setWidth(750);
        setHeight(750);
        getIcons().add(MainWindow.logo);
        setScene(scene);
        DialogSupport.keepStageInBoundsOnShow(this);
    }

    /**
     * A bold 18-point label over a separator, with 10 pixels above and 5 below to set the section
     * apart from the entries before it.
     */
    private Node createSectionHeader(String text) {
        VBox box = new VBox(5);
        Label l = new Label(text);
        l.setFont(Font.font("System", FontWeight.BOLD, 18));
        l.setTextFill(Color.web("#2c3e50"));
        Separator sep = new Separator();
        box.getChildren().addAll(l, sep);
        box.setPadding(new Insets(10, 0, 5, 0));
        return box;
    }

    /**
     * Both the border radius and the background radius are 5, so the fill stays inside the rounded
     * corners.
     */
    private Node createInfoCard(String title, String desc) {
        VBox card = new VBox(5);
        card.setPadding(new Insets(10));
        card.setStyle("-fx-background-color: #f1f8ff; -fx-border-color: #c8e1ff; -fx-border-radius: 5; -fx-background-radius: 5;");

        Label l1 = new Label(title);
        l1.setFont(Font.font("System", FontWeight.BOLD, 13));
        Label l2 = new Label(desc);
        l2.setWrapText(true);
        l2.setFont(Font.font("System", 12));

        card.getChildren().addAll(l1, l2);
        return card;
    }

    /**
     * A bold title over a justified, wrapping description, with 10 pixels of bottom padding. Label
     * line spacing is in pixels, so 1.2 adds 1.2 pixels between lines and is not a multiplier.
     */
    private Node createInfoRow(String title, String desc) {
        VBox box = new VBox(5);
        Label t = new Label(title);
        t.setFont(Font.font("System", FontWeight.BOLD, 14));
        t.setTextFill(Color.web("#444444"));
        Label d = new Label(desc);
        d.setWrapText(true);
        d.setTextAlignment(TextAlignment.JUSTIFY);
        // Adds 1.2 pixels between wrapped lines of the description.
        d.setLineSpacing(1.2);
        box.getChildren().addAll(t, d);
        box.setPadding(new Insets(0, 0, 10, 0));
        return box;
    }
}
