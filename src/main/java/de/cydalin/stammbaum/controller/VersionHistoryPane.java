package de.cydalin.stammbaum.controller;

import com.fasterxml.jackson.databind.JsonNode;

import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.io.snapshot.AuditBatch;
import de.cydalin.stammbaum.data.io.snapshot.AuditRecord;
import de.cydalin.stammbaum.data.io.snapshot.ChangeAnalyzer;
import de.cydalin.stammbaum.data.io.snapshot.SnapshotDiffer;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.render.NodeDecorator;
import de.cydalin.stammbaum.gui.fx.pane.stage.DockableStage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class VersionHistoryPane extends DockableStage {
    private final DocumentController documentController;
    /**
     * Expanded states are keyed by pane title, so two entries with the same title share one state.
     */
    Map<String, Boolean> expandedStates = new HashMap<>();

    public VersionHistoryPane(DocumentController documentController) {
        super(I18n.translate("label.sys.version_history"), false,
                AppContext.getInstance().getSettings().isSaveHistoryVisible());
        this.documentController = documentController;
    }

    @Override
    protected boolean allowsDocking() {
        // Docking is allowed only while this pane's document is one of the app's tab contexts.
        return AppContext.getInstance().getTabContexts().containsValue(documentController);
    }

    @Override
    protected javafx.scene.layout.VBox buildContent() {
        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(0);
        HBox header = createHeader(I18n.translate("label.sys.version_history"));

        VBox container = new VBox(10);
        container.setPadding(new Insets(10, 10, 10, 10));
        container.setFillWidth(true);

        ObservableList<AuditBatch> batches = documentController.getSnapshots();
        container.getChildren().add(buildChangesPane(batches));

        ObservableList<FamilyTreeFile.ChangeEntry> entries = documentController.getEntries();

        VBox entriesBox = new VBox(10);
        entriesBox.setPadding(new Insets(0, 0, 0, 0));
        entriesBox.setFillWidth(true);

        Runnable rebuild = () -> {
            entriesBox.getChildren().clear();
            List<FamilyTreeFile.ChangeEntry> sortedEntries = new ArrayList<>(entries);
            for (int i = 0; i < sortedEntries.size(); i++) {
                // The first entry is diffed against documentController.getTitle(); every later
                // entry is diffed against the snapshot of the entry before it.
                String prevSnapshot = (i == 0)
                        ? documentController.getTitle()
                        : sortedEntries.get(i - 1).getSnapshotJson();
                entriesBox.getChildren().add(buildEntryPane(sortedEntries.get(i), prevSnapshot));
            }
        };
        rebuild.run();
        // List changes may arrive on another thread, so the rebuild is deferred to the FX thread.
        entries.addListener((InvalidationListener) c -> Platform.runLater(rebuild));
        container.getChildren().add(entriesBox);

        // Footer: Creation timestamp, italic
        Label creationDate = new Label(I18n.translate("format.msg.tree_created",
                documentController.getDocument().getCreated().format(DateFormats.DATE_TIME_FORMAT)));
        creationDate.setStyle("-fx-font-style: italic; -fx-text-fill: gray; -fx-padding: 10 0 0 0;");
        container.getChildren().add(creationDate);

        ScrollPane scrollPane = new ScrollPane(container);
        scrollPane.setFitToWidth(true);
        scrollPane.setPannable(true);

        root.getChildren().addAll(header, scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        return root;
    }

    /**
     * Builds a TitledPane listing the current changes (batches) in the same row format
     * as {@link #buildEntryPane(FamilyTreeFile.ChangeEntry, String)}; it is hidden while
     * there are none.
     */
    private Node buildChangesPane(ObservableList<AuditBatch> batches) {
        VBox list = new VBox(5);
        list.setPadding(new Insets(5, 10, 5, 10));
        ScrollPane scrollPane = wrapScroll(list);

        TitledPane pane = new TitledPane("● " + I18n.translate("label.log.current_changes"), scrollPane);
        expandedStates.putIfAbsent(pane.getText(), false);

        String baselineSnapshot = documentController.getTitle();
        Runnable rebuild = () -> {
            List<AuditBatch> currentBatches = new ArrayList<>(batches);
            List<AuditBatch> remaining = new ArrayList<>(currentBatches);
            list.getChildren().clear();

            // Replay starts from the current document and walks the batches newest first. Each
            // batch is reverted after its row is built, so each row sees the state right after
            // that batch.
            SnapshotState state = new SnapshotState(parseJson(
                    FamilyTreeFile.ChangeEntry.snapshotOf(documentController)));
            for (AuditBatch batch : currentBatches.reversed()) {
                // later holds this batch and every batch before it in list order; loading applies
                // them to the baseline snapshot.
                ArrayList<AuditBatch> later = new ArrayList<>(remaining);
                remaining.remove(batch);
                Node row = buildChangeRow(batch, createLoadAction(baselineSnapshot, later), state);
                if (row != null) list.getChildren().add(row);
                state.apply(batch);
            }
            // The pane is hidden and takes no layout space when no batch produced a visible row.
            pane.setVisible(!list.getChildren().isEmpty());
            pane.setManaged(!list.getChildren().isEmpty());
        };
        rebuild.run();
        batches.addListener((InvalidationListener) c -> Platform.runLater(rebuild));

        // The pane is expanded only from the stored state. Because the title does not change,
        // later rebuilds keep whatever the user chose.
        pane.setExpanded(expandedStates.get(pane.getText()));
        pane.setStyle("-fx-text-fill: #e67e22; -fx-font-weight: bold;");
        return pane;
    }

    /**
     * Builds the action that loads the document derived from the given snapshot and batches,
     * keeping the current change entries, and resets the tree view and the undo history.
     */
    private Runnable createLoadAction(String baselineSnapshot, List<AuditBatch> laterBatches) {
        Runnable load = () -> {
            try {
                String restored = SnapshotDiffer.applyAuditRecords(baselineSnapshot, laterBatches);
                var loadedDoc = FamilyTreeFile.fromJson(restored);
                // Loading is itself a change of the current state; its batch keeps the baseline
                // plus the current batches equal to the document.
                SnapshotDiffer.diffSnapshots(FamilyTreeFile.ChangeEntry.snapshotOf(documentController), restored);
                // The loaded document takes over the current entries, so loading an older state
                // does not lose the history.
                loadedDoc.setChangeEntries(documentController.getEntries());
                loadedDoc.setCreated(documentController.getDocument().getCreated());
                documentController.loadDocument(loadedDoc);
                var graph = loadedDoc.getGraphContainer();
                documentController.getTreeBuilder().reset();
                documentController.getTreeBuilder().setGraph(graph);
                // The undo history is cleared because its steps refer to the document that was
                // just replaced.
                UndoManager.reset();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        // The log's own tree is loaded, not the tab shown: getInstance answers its controller meanwhile.
        return () -> {
            DocumentController.runFor(documentController, load);
            // The Edit menu shows the undo history of the tab shown again, if a tab is shown.
            if (DocumentController.getInstance() != null) UndoManager.refreshMenuItems();
        };
    }

    private Node buildEntryPane(FamilyTreeFile.ChangeEntry entry, String previousSnapshot) {
        SnapshotState state = new SnapshotState(parseJson(previousSnapshot));

        VBox entryList = new VBox(5);
        entryList.setPadding(new Insets(5, 10, 5, 10));
        if (entry.getAudit() != null) {
            List<AuditBatch> remaining = new ArrayList<>(entry.getAudit());
            // This iterates a reversed copy; remaining is used for slicing, so the loop's own list
            // is never changed while iterating.
            for (AuditBatch record : new ArrayList<>(entry.getAudit()).reversed()) {
                ArrayList<AuditBatch> later = new ArrayList<>(remaining);
                remaining.remove(record);
                Node row = buildChangeRow(record, createLoadAction(entry.getSnapshotJson(), later), state);
                if (row != null) {
                    entryList.getChildren().add(row);
                }
                state.apply(record);
            }
        }
        ScrollPane scrollPane = wrapScroll(entryList);

        // Append the change count to the title, in brackets
        int changeCount = entry.getAudit() != null ? entry.getAudit().size() : 0;
        String changesStr = entry.getAudit() != null ? " (" + I18n.translate("format.log.changes_count", changeCount) + ")" : "";

        TitledPane pane = new TitledPane(entry + changesStr, scrollPane);
        expandedStates.putIfAbsent(pane.getText(), false);
        pane.setExpanded(expandedStates.get(pane.getText()));
        pane.setAnimated(true);

        return pane;
    }

    /** Wraps a change-list box in a scroll pane whose height is capped at 400 px. */
    private static ScrollPane wrapScroll(VBox entryList) {
        var scrollPane = new ScrollPane(entryList);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
        scrollPane.setMaxHeight(400);
        return scrollPane;
    }

    private Node buildChangeRow(AuditBatch record, Runnable loadAction, SnapshotState state) {
        ChangeAnalyzer.ChangeResult result =
                new ChangeAnalyzer(this::resolveName, state.node, Set.copyOf(state.seenKeys))
                        .analyze(record);

        // A null row is skipped by the caller, but the state is still reverted for that batch.
        if (result.isEmpty()) return null; // nothing to show for this batch

        VBox changeItem = new VBox(2);
        changeItem.setFillWidth(true);

        Label timeLabel = new Label(record.getTimestamp().format(DateFormats.DATE_TIME_FORMAT));
        timeLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Label summaryLabel = createWrappedLabel(result.getSummary());
        summaryLabel.setStyle("-fx-text-fill: #7f8c8d;");

        Button loadBtn = new Button(I18n.translate("action.load.state"));
        loadBtn.setStyle("-fx-font-size: 10px; -fx-base: #ecf0f1;");
        loadBtn.setOnAction(e -> loadAction.run());

        changeItem.getChildren().add(timeLabel);
        // The summary is shown only when more than one group exists.
        if (result.getGroups().size() > 1) {
            changeItem.getChildren().add(summaryLabel);
        }
        changeItem.getChildren().add(loadBtn);

        VBox details = new VBox(1);
        details.setPadding(new Insets(4, 0, 4, 6));
        for (ChangeAnalyzer.ChangeGroup group : result.getGroups()) {
            Label groupLabel = createWrappedLabel(group.getTitle());
            groupLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-padding: 4 0 0 0;");
            details.getChildren().add(groupLabel);

            for (ChangeAnalyzer.ChangeItem item : group.getItems()) {
                Label left = new Label(item.getType().getSymbol());
                left.setMinWidth(Region.USE_PREF_SIZE);
                left.setStyle(styleFor(item.getType()));

                Label oldVal = createWrappedLabel(item.getOldText());
                oldVal.setStyle("-fx-text-fill: #7f8c8d; -fx-font-weight: bold;");

                HBox firstLine = new HBox(6, left, oldVal);
                // With the min width 0 set in createWrappedLabel, the old value can shrink and
                // wrap instead of pushing the row wider.
                HBox.setHgrow(oldVal, Priority.ALWAYS); // Allow shrinking -> text wraps

                Label newVal = createWrappedLabel(item.getNewText());

                // Approximate values are italic grey with a hint
                if (item.isApproximate()) {
                    newVal.setStyle("-fx-text-fill: #7f8c8d; -fx-font-style: italic;");
                    newVal.setTooltip(new Tooltip(I18n.translate("label.log.approximate_hint")));
                } else {
                    newVal.setStyle("-fx-text-fill: #34495e;");
                }

                VBox.setMargin(newVal, new Insets(0, 0, 3, 18));

                details.getChildren().addAll(firstLine, newVal);
            }
        }

        changeItem.getChildren().add(details);

        changeItem.setStyle("-fx-border-color: #f0f0f0; -fx-border-width: 0 0 1 0; -fx-padding: 5;");
        return changeItem;
    }

    /** Mutable replay state for sequential diffing: the snapshot and the collection keys revealed so far. */
    private static final class SnapshotState {
        JsonNode node;
        final Set<String> seenKeys = new HashSet<>();

        SnapshotState(JsonNode initial) {
            this.node = initial;
        }

        void apply(AuditBatch record) {
            // Once the snapshot is unreadable (null), reverting stops and the later rows are
            // diffed without old values.
            if (node != null) node = SnapshotDiffer.revertRecords(node, record, seenKeys);
        }
    }

    private static JsonNode parseJson(String json) {
        // A null or blank snapshot yields null, which means the rows are diffed without old
        // values.
        if (json == null || json.isBlank()) return null;
        try {
            return FamilyTreeFile.jsonMapper.readTree(json);
        } catch (Exception e) {
            return null; // unreadable snapshot -> diff without old values
        }
    }

    /** A label that wraps to the available width and can always shrink to it. */
    private static Label createWrappedLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinWidth(0);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /**
     * Resolves a person ID to a display name, prefixed with the person's ordinal label
     * when there is one; {@code null} for unknown persons or when nothing is left to show.
     * The ordinal's group is counted on the tab shown, so a log rebuilt while its tab is not
     * shown (e.g. closed after a save) gets none.
     */
    private String resolveName(String personId) {
        Person person = documentController.getPerson(personId);
        if (person == null) return null;

        String name = person.getName() == null ? "" : person.getName().trim();
        Optional<String> ordinal = documentController.getTreeBuilder() == null || DocumentController.getInstance() != documentController
                ? Optional.empty()
                : NodeDecorator.ordinalLabel(person, documentController.getTreeBuilder().getGenerationOffsets());
        if (ordinal.isPresent()) {
            // The ordinal is used alone when the name is blank; null is returned only when there
            // is neither ordinal nor name.
            return name.isEmpty() ? ordinal.get() : ordinal.get() + " " + name;
        }
        return name.isEmpty() ? null : name;
    }

    private static String styleFor(AuditRecord.ChangeType type) {
        return switch (type) {
            case ADD -> "-fx-text-fill: green; -fx-font-weight: bold;";
            case DELETE -> "-fx-text-fill: red; -fx-font-weight: bold;";
            default -> "-fx-text-fill: blue; -fx-font-weight: bold;";
        };
    }
}
