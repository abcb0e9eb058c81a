/*
 * Builds a scrollable sidebar listing the changelog: a bold heading, then, for each release from
 * Changelog.releases() in the order returned, a header row with the version and date, followed by
 * one card for each change in that release. The content VBox is created in the super constructor
 * call and picked up by the field initializer, so every helper that touches content relies on that
 * ordering.
 */
package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.license.StammbaumApp;

import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Seitenleiste, die Neuerungen und Änderungen anzeigt.
 */
public class ChangelogPane extends ScrollPane {

    /**
     * Field initializers run right after the super(...) call returns, so getContent() here yields
     * the VBox handed to the ScrollPane constructor, not null.
     */
    VBox content = (VBox) this.getContent();

    public ChangelogPane() {
        // The VBox with 15 px spacing must be passed here, because the content field is read from
        // getContent() right after this call.
        super(new VBox(15));

        // Runs after the field initializer, so content is already the VBox from the super call.
        styleContent();

        // Fitting to width makes the VBox follow the viewport width, and with the horizontal bar
        // disabled only vertical scrolling remains.
        this.setFitToWidth(true);
        this.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        Label header = new Label();
        header.setText("Changelog / Neuigkeiten");
        header.setStyle("-fx-font-size: 18; -fx-font-weight: bold; -fx-padding: 0 0 10 0;");

        content.getChildren().clear();
        content.getChildren().add(header);

        for (Changelog.Release release : Changelog.releases()) {
            content.getChildren().add(createVersionHeader(release.getVersion(), release.getDate()));
            for (Changelog.Change change : release.getChanges()) {
                // An empty Optional link becomes null, which createChangeEntry takes to mean that
                // the card gets no hyperlink.
                content.getChildren().add(createChangeEntry(
                        change.getType(), change.getTitle(), change.getText(),
                        change.getLink().orElse(null)));
            }
        }
    }

    private void styleContent() {
        content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color: #f4f4f4;");
        content.setPrefWidth(400);
    }


    /**
     * Hilfsmethode zur Erzeugung eines schön formatierten Change-Eintrags.
     */
    private Node createChangeEntry(String tag, String title, String description, Changelog.Link link) {
        VBox entry = new VBox(3);
        entry.setPadding(new Insets(10));
        entry.setPrefWidth(260);
        // Design: Karte mit leichtem Schatten
        entry.setStyle("-fx-background-color: white; " +
                "-fx-background-radius: 8; " +
                "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.1), 5, 0, 0, 2);");


        // The tag is upper-cased before matching, so "fix" and "Fix" both map to "#dc3545", and an
        // unknown tag such as "Info" falls to the grey default; a null tag would throw here.
        String color = switch (tag.toUpperCase()) {
            case "NEU" -> "#28a745";
            case "ÄNDERUNG" -> "#6f42c1";
            case "FIX" -> "#dc3545";
            case "UPDATE" -> "#007bff";
            case "WICHTIG" -> "#b45309";
            default -> "#6c757d";
        };

        // 1. Tag Label
        Label tagLabel = new Label(tag.toUpperCase());
        tagLabel.setStyle("-fx-background-color: " + color + "; " +
                "-fx-text-fill: white; " +
                "-fx-font-size: 9; " +
                "-fx-font-weight: bold; " +
                "-fx-padding: 2 5 2 5; " +
                "-fx-background-radius: 3;");

        // 2. Titel Label
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13;");
        titleLabel.setWrapText(true);

        // 3. Beschreibung Text
        Label descLabel = new Label(description);
        descLabel.setStyle("-fx-font-size: 11; -fx-text-fill: #555555;");
        descLabel.setWrapText(true);

        // Elemente zusammenfügen
        entry.getChildren().addAll(tagLabel, titleLabel, descLabel);

        // Only cards with a link get a Hyperlink, and it is appended after the description.
        // Clicking it opens the URL through StammbaumApp.hostServices, so that field must be set
        // before the user clicks.
        if (link != null) {
            Hyperlink linkLabel = new Hyperlink(link.getLabel());
            linkLabel.setStyle("-fx-padding: 0;");
            // Keeps the link out of keyboard focus traversal, so tabbing does not stop on each
            // changelog card.
            linkLabel.setFocusTraversable(false);
            linkLabel.setOnAction(event ->
                    StammbaumApp.hostServices.showDocument(link.getUrl()));
            entry.getChildren().addAll(linkLabel);
        }
        return entry;
    }

    /**
     * Hilfsmethode zur Erzeugung eines Version-Headers.
     */
    private Node createVersionHeader(String version, LocalDate date) {
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(10);
        header.setPadding(new Insets(20, 0, 5, 0));

        Label versionLabel = new Label("Version " + version);
        versionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px; -fx-text-fill: #333;");

        // A release without a date gets an empty label, so the version and the divider line still
        // keep their positions.
        Label dateLabel = new Label((date == null) ? "" : date.format(DateFormats.DATE_FORMAT));
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #888;");


        // The empty Region grows to take all width left after the two labels, and its 1 px min and
        // max height turn it into a thin divider line.
        Region line = new Region();
        HBox.setHgrow(line, Priority.ALWAYS);
        line.setStyle("-fx-background-color: #ddd; -fx-min-height: 1; -fx-max-height: 1;");

        header.getChildren().addAll(versionLabel, dateLabel, line);
        return header;
    }
}
