/*
 * Shows the result of an export check in a dockable window. Issues are grouped first by severity,
 * highest first, and then by subject, with each subject shown as an expanded titled section
 * listing its entries. The worst severity across all issues chooses both the header icon and the
 * footer. At WARNING or above, the user can cancel or retry through onRetry. Below that, the
 * results go to onConfirm as soon as the content is built, and only a close button is offered.
 */
package de.cydalin.stammbaum.gui.fx.pane;

import static de.cydalin.stammbaum.controller.I18n.translate;

import de.cydalin.stammbaum.controller.ExportIssue;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Export;
import de.cydalin.stammbaum.gui.fx.pane.stage.DockableStage;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class ExportValidationPane extends DockableStage {
    /**
     * Per-person export outcome; nothing here reads it, it is only handed to onConfirm.
     */
    Map<Person, Map<Export, List<String>>> results;
    List<ExportIssue> problems;
    /**
     * Only reachable from the retry button, which exists only when the overall severity ranks at
     * WARNING or above.
     */
    Runnable onRetry;
    Consumer<Map<Person, Map<Export, List<String>>>> onConfirm;

    public ExportValidationPane(Map<Person, Map<Export, List<String>>> results, List<ExportIssue> problems, Runnable onRetry, Consumer<Map<Person, Map<Export, List<String>>>> onConfirm) {
        super(translate("label.view.export_validation"), false, true);
        this.results = results;
        this.problems = problems;
        this.onRetry = onRetry;
        this.onConfirm = onConfirm;
    }

    @Override
    protected VBox buildContent() {
        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: white;");

        // 1. Header
        HBox header = createHeader(translate("label.view.export_validation"));
        // Severities are ranked by Alert.AlertType declaration order (NONE, INFORMATION, WARNING,
        // CONFIRMATION, ERROR), so the max is the worst one. An empty problem list yields
        // INFORMATION, which leads to the confirm path in the footer.
        Alert.AlertType overallType = problems.stream().map(ExportIssue::getSeverity).max(Comparator.comparingInt(Enum::ordinal)).orElse(Alert.AlertType.INFORMATION);
        header.getChildren().addFirst(createIcon(overallType, 15));

        // 2. Content - Categorized List
        VBox content = new VBox(5);
        content.setPadding(new Insets(10));
        content.setFillWidth(true);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // Group problems by status (severity) then subject
        problems.stream()
                .collect(Collectors.groupingBy(it -> it.getSeverity().ordinal()))
                .entrySet().stream()
                .sorted(Comparator.comparingInt(Map.Entry<Integer, List<ExportIssue>>::getKey).reversed()) // high to low
                .map(Map.Entry::getValue)
                .forEach(problemsForStatus -> {
                    // The outer groups are keyed by severity ordinal and sorted descending, so
                    // ERROR (4) sections come before WARNING (2). Within one severity, subjects
                    // come from groupingBy, whose map order is not guaranteed. A subject that
                    // occurs under two severities gets two separate sections.
                    problemsForStatus.stream()
                            .collect(Collectors.groupingBy(ExportIssue::getSubject))
                            .forEach((subject, issues) -> {
                                VBox categoryBox = new VBox(5);
                                categoryBox.setPadding(new Insets(10));

                                for (ExportIssue issue : issues) {
                                    Label descLabel = new Label(issue.getDescription());
                                    descLabel.setStyle("-fx-font-weight: bold;");
                                    descLabel.setWrapText(true);
                                    // A label gets a max width only once the scroll pane's width
                                    // changes, and then wraps at 50 px less, e.g. 600 gives 550.
                                    // One listener is added per description label and is never
                                    // removed.
                                    scrollPane.widthProperty().addListener((obs, ov, nv) -> descLabel.setMaxWidth(nv.doubleValue() - 50));
                                    categoryBox.getChildren().add(descLabel);

                                    issue.getEntries().forEach(entry -> {
                                        // If the issue's detail map holds a node for this entry,
                                        // that node is shown in a red-bordered box. Entries
                                        // without a node, or issues with no map at all, fall back
                                        // to a bullet label showing the entry's string form.
                                        if (issue.getDetailNodes() != null && issue.getDetailNodes().get(entry) != null) {
                                            VBox details = new VBox(issue.getDetailNodes().get(entry));
                                            details.setStyle("-fx-background-color: #fdecea; -fx-padding: 10; -fx-border-color: #f44336; -fx-border-radius: 5; -fx-background-radius: 5;");
                                            categoryBox.getChildren().add(details);
                                        } else {
                                            categoryBox.getChildren().add(new Label("• " + entry));
                                        }
                                    });
                                }

                                // The count sums entries over all issues of this subject and
                                // severity, e.g. two issues with 3 and 1 entries give "Subject
                                // (4)".
                                TitledPane tp = new TitledPane(subject + " (" + issues.stream().map(ExportIssue::getEntries).mapToInt(List::size).sum() + ")", categoryBox);
                                // Every issue in this group shares one severity ordinal, so the
                                // max just picks that severity for the smaller icon.
                                tp.setGraphic(createIcon(issues.stream().map(ExportIssue::getSeverity).max(Comparator.comparingInt(Enum::ordinal)).orElse(Alert.AlertType.INFORMATION), 10));
                                tp.setExpanded(true);
                                content.getChildren().add(tp);
                            });
                });

        // 3. Footer Buttons
        HBox footer = new HBox(10);
        footer.setPadding(new Insets(15));
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setStyle("-fx-background-color: #f4f4f4; -fx-border-color: #cccccc; -fx-border-width: 1 0 0 0;");

        // CONFIRMATION and ERROR rank above WARNING by ordinal, so they also get the cancel/retry
        // footer.
        if (overallType.ordinal() >= Alert.AlertType.WARNING.ordinal()) {
            Button back = new Button(translate("action.cancel"));
            back.setOnAction(e -> closeOrUndock());

            Button retry = new Button(translate("action.validate.retry"));
            retry.setStyle("-fx-base: #2196F3; -fx-text-fill: white; -fx-font-weight: bold;");
            retry.setOnAction(e -> {
                closeOrUndock();
                onRetry.run();
            });

            footer.getChildren().addAll(back, retry);
        } else {
            // onConfirm fires here, while the content is being built, not when the button is
            // pressed; the button only closes the window.
            onConfirm.accept(results);
            Button close = new Button(translate("label.common.noted"));
            close.setOnAction(e -> closeOrUndock());
            footer.getChildren().addAll(close);
        }
        root.getChildren().addAll(header, scrollPane, footer);
        return root;
    }

    /**
     * Draws a filled circle with a white letter on top: a red X for ERROR, an amber ! for WARNING,
     * and a blue i for any other type. The font size is 1.2 times the radius, e.g. radius 15 gives
     * 18px and radius 10 gives 12px.
     */
    private Node createIcon(Alert.AlertType type, double radius) {
        StackPane icon = new StackPane();
        Circle c = new Circle(radius);
        Label l = new Label();
        l.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: " + (radius * 1.2) + "px;");
        if (type == Alert.AlertType.ERROR) {
            c.setFill(Color.web("#F44336"));
            l.setText("X");
        } else if (type == Alert.AlertType.WARNING) {
            c.setFill(Color.web("#FFC107"));
            l.setText("!");
        } else {
            c.setFill(Color.web("#2196F3"));
            l.setText("i");
        }
        icon.getChildren().addAll(c, l);
        return icon;
    }
}
