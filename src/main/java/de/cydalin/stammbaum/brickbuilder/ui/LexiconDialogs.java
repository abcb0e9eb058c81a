/*
 * Builds modal overlays inside a StackPane: a dimmed blocker VBox holding a white card is added on
 * top of the container's children, and closing always means removing that blocker again.
 * showEntryPicker fills a TreeView with lexicon entries grouped by scope and synonym path, filters
 * it by label as the user types, shows key and description of the selection, and passes the
 * confirmed entry to a consumer. showKeyPicker and showInvocationPicker build on it and, for
 * entries with parameters, first open a second overlay via showParameterForm, then format the
 * collected values into a string. The static lastSelected is shared across all calls and
 * reselected when no initial selection is passed.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.brickbuilder.LexiconBuilder;
import de.cydalin.stammbaum.brickbuilder.LexiconEntry;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.EnumValues;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Modale Auswahl-Dialoge für Lexikon-Variablen.
 * Drei Varianten: Baum-Picker für Lexikon-Einträge, Key-Picker (für Modul-Texte
 * {@code {key}/{key(args)}}) und Invocation-Picker ({@code key.invoke(...)}).
 * Das Ergebnis wird ausschließlich an den übergebenen Konsumenten geliefert.
 * {@code lastSelected} merkt sich die letzte Auswahl über Dialog-Aufrufe hinweg
 * und wählt sie beim nächsten Öffnen im Baum wieder aus.
 */
public final class LexiconDialogs {

    /**
     * Written only when an entry is confirmed in showEntryPicker, and read there when
     * initialSelection is null; being static, it survives across dialogs and containers.
     */
    private static LexiconEntry lastSelected = null;

    private LexiconDialogs() {}

    /**
     * Baum-Picker: modale Auswahl-Ebene über dem Container. Der gewählte Eintrag
     * wird an den Konsumenten übergeben. ESC / Abbrechen = keine Aktion.
     * @param excludeRelationModule blendet Einträge mit dem Key {@code relation} aus
     */
    public static void showEntryPicker(StackPane container, LexiconEntry initialSelection,
                                       boolean excludeRelationModule,
                                       String title, String confirmButtonText,
                                       Consumer<LexiconEntry> entryConsumer) {
        // Dimmed layer stretched over the container's content; the dialog card is centered inside
        // it with 50 px margin.
        VBox blocker = new VBox();
        blocker.setAlignment(Pos.CENTER);
        blocker.setPadding(new Insets(50));
        blocker.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dummyDialog = new VBox(15);
        // The card is capped at 600 x 500; inside it the tree takes the spare height (see the
        // Vgrow below).
        dummyDialog.setMaxWidth(600);
        dummyDialog.setMaxHeight(500);
        dummyDialog.setPadding(new Insets(20));
        dummyDialog.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-color: #ccc; -fx-border-radius: 15;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        TextField filterField = new TextField();
        filterField.setPromptText(I18n.translate("label.module.search_variable"));
        // Baum
        TreeView<Object> tree = new TreeView<>();
        // The root node stays hidden, so scope nodes act as the visible top level; its "Root"
        // value is never displayed.
        tree.setShowRoot(false);
        TreeItem<Object> root = new TreeItem<>("Root");
        tree.setRoot(root);

        // Tree values come in three kinds: Scope nodes at the top, String nodes for synonym
        // segments, and LexiconEntry leaves. Text, graphic and tooltip are reset first because
        // cells are reused; otherwise an empty cell would keep an old tooltip.
        tree.setCellFactory(v -> new TreeCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                setTooltip(null);

                if (!empty && item != null) {
                    if (item instanceof TextModule.Scope) {
                        setText(item.toString());
                    } else if (item instanceof String) {
                        setText(item.toString());
                    } else if (item instanceof LexiconEntry) {
                        LexiconEntry e = (LexiconEntry) item;
                        setText(e.label());
                        // Entries without a description get no tooltip.
                        if (e.description() != null) {
                            setTooltip(createTooltip(e.description()));
                        }
                    }
                }
            }
        });


        // First fill uses an empty filter, so every scope node starts collapsed.
        List<LexiconEntry> sourceVars = LexiconBuilder.sortedEntries();

        // Fülle den Baum
        populateTree(root, sourceVars, "", excludeRelationModule);

        // Detailbereich
        VBox detailBox = new VBox(5);
        detailBox.setPadding(new Insets(10));
        detailBox.setStyle("-fx-background-color: #f9f9f9; -fx-border-color: #ddd; -fx-border-radius: 5;");

        Label detailKey = new Label("Key: -");

        Label detailLabel = new Label();

        // The description pane starts hidden and unmanaged, so it takes no layout space until an
        // entry with a description is chosen.
        ScrollPane detailDesc = wrapInScrollPane(detailLabel);
        detailDesc.setManaged(false);
        detailDesc.setVisible(false);

        detailBox.getChildren().addAll(detailKey, detailDesc);

        // Group nodes (Scope or String) leave selected at null, which resets the key to "-". For
        // an entry with key foo the label reads "Key: {foo}".
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            LexiconEntry selected = null;
            if (val != null) {
                Object obj = val.getValue();
                if (obj instanceof LexiconEntry) {
                    selected = (LexiconEntry) obj;
                }
            }

            String desc = null;
            if (selected != null) {
                detailKey.setText("Key: {" + selected.key() + "}");
                desc = selected.description();
            } else {
                detailKey.setText("Key: -");
            }

            detailLabel.setText(desc == null ? "" : desc);
            // Managed is toggled together with visible so the detail box shrinks when no
            // description exists.
            detailDesc.setManaged(desc != null);
            detailDesc.setVisible(desc != null);
        });


        Button btnConfirm = new Button(confirmButtonText);
        // Being the default button maps ENTER to it, but the blocker's event filter below consumes
        // ENTER first and calls doConfirm directly.
        btnConfirm.setDefaultButton(true);
        // Deaktiviert bei Auswahl, die nicht confirmbar ist — ENTER funktioniert
        // dadurch nur bei gewähltem Eintrag.
        btnConfirm.setDisable(true);
        // The disabled state is the gate doConfirm reads: it is enabled only when the selected
        // node holds a LexiconEntry, so group nodes and an empty selection cannot be confirmed.
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            boolean allowed = val != null && val.getValue() instanceof LexiconEntry;
            btnConfirm.setDisable(!allowed);
        });

        // Close-Logik kapseln
        Runnable doClose = () -> container.getChildren().remove(blocker);
        // ENTER-Auswahl kapseln — feuert nur bei confirmierbarer Auswahl und schliesst danach den Dialog.
        Runnable doConfirm = () -> {
            // The cast below relies on this check: an enabled button implies the selected value is
            // a LexiconEntry.
            if (btnConfirm.isDisabled()) return;
            LexiconEntry chosen = (LexiconEntry)
                    tree.getSelectionModel().getSelectedItem().getValue();
            // The overlay is removed before the consumer runs, so a consumer that opens the
            // parameter form on the same container sees the picker already gone.
            lastSelected = chosen;
            container.getChildren().remove(blocker);
            entryConsumer.accept(chosen);
        };

        // Button-Klick ruft denselben Pfad auf wie ENTER.
        btnConfirm.setOnAction(e -> doConfirm.run());

        // Blocker benötigt Fokus, damit ESC / ENTER ihn über KEY_PRESSED erreichen.
        Platform.runLater(blocker::requestFocus);

        // Cancel only removes the overlay; neither lastSelected nor the consumer is touched.
        Button btnCancel = new Button(I18n.translate("action.cancel"));
        btnCancel.setOnAction(e -> doClose.run());

        // The spacer pushes both buttons to the right edge.
        HBox buttonBox = new HBox(10, DialogSupport.createSpacer(), btnCancel, btnConfirm);
        VBox.setVgrow(tree, Priority.ALWAYS);

        // Dialog Inhalt zusammenbauen
        dummyDialog.getChildren().addAll(titleLabel, filterField, tree, detailBox, buttonBox);

        // Dialog anzeigen
        blocker.getChildren().add(dummyDialog);
        // Added last, the blocker is the topmost child of the StackPane and covers everything
        // below.
        container.getChildren().add(blocker);

        // Blocker-Level Key-Filter: ENTER = confirm, ESC = schliessen ohne Aktion; beide werden consumiert,
        // damit keine weiteren Handler (Button/TreeView/Filter) den Key bekommen.
        blocker.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Only ESC and ENTER are handled; other keys reach the filter field and tree. As an
            // event filter it runs before the focused child's handlers, so ENTER typed in the
            // search field also confirms.
            switch (e.getCode()) {
                case ESCAPE:
                    doClose.run();
                    e.consume();
                    break;
                case ENTER:
                    doConfirm.run();
                    e.consume();
                    break;
            }
        });

        // Suche
        filterField.textProperty().addListener((obs, oldV, newV) ->
                populateTree(root, LexiconBuilder.sortedEntries(), newV, excludeRelationModule)
        );

        // An explicit initialSelection wins over the remembered one; if the target is not in the
        // tree (for example a relation entry while those are excluded), nothing is selected.
        LexiconEntry toSelect = (initialSelection != null) ? initialSelection : lastSelected;
        if (toSelect != null) {
            selectEntry(root, toSelect, tree);
        }
    }

    /**
     * Key-Picker: liefert {@code {key}} bzw. für parametrisierte Keys nach dem
     * Parameter-Formular {@code {key(a,b)}}.
     */
    public static void showKeyPicker(StackPane container, String title, String promptOrButton,
                                     Consumer<String> consumer) {
        // excludeRelation=false: relation-Einträge bleiben sichtbar.
        showEntryPicker(container, null, false, title, promptOrButton, e -> {
            // The consumer is called only if the parameter form is confirmed. For key foo with
            // values 1 and x the result is "{foo(1,x)}", joined without spaces.
            if (e.hasParameters()) {
                showParameterForm(container, e, params -> {
                    String args = String.join(",", params);
                    consumer.accept("{" + e.key() + "(" + args + ")}");
                });
            } else {
                consumer.accept("{" + e.key() + "}");
            }
        });
    }

    /**
     * Invocation-Picker: liefert für parametrisierte Keys {@code key.invoke(args)},
     * sonst den reinen Key-Namen.
     */
    public static void showInvocationPicker(StackPane container,
                                            String title, String promptOrButton,
                                            Consumer<String> consumer) {
        // excludeRelation=true: relation-Einträge werden ausgeblendet.
        showEntryPicker(container, null, true, title, promptOrButton, e -> {
            // For key foo with an Integer 3 and a String it's, the result is "foo.invoke(3,
            // 'it\'s')"; arguments are joined with ", ".
            if (e.hasParameters()) {
                showParameterForm(container, e, params -> {
                    // Nicht-numerische Argumente werden gequotet.
                    String args = IntStream.range(0, params.size())
                            .mapToObj(i -> quoteArgument(params.get(i), e.parameterTypes().get(i)))
                            .collect(Collectors.joining(", "));
                    consumer.accept(e.key() + ".invoke(" + args + ")");
                });
            } else {
                // Nicht-parametrisiert: Rohname.
                consumer.accept(e.key());
            }
        });
    }

    /** Setzt nicht-numerische Werte in einfache Anführungszeichen; Zahlen bleiben roh. */
    private static String quoteArgument(String value, Class<?> type) {
        // Counts as numeric: boxed Number subtypes and the primitives int, long and double; any
        // other type, including other primitives, is quoted.
        boolean numeric = Number.class.isAssignableFrom(type)
                || type == int.class || type == long.class || type == double.class;
        if (numeric) return value;
        // Single quotes inside the value get a backslash, so O'Neil becomes 'O\'Neil'.
        return "'" + value.replace("'", "\\'") + "'";
    }

    /**
     * Builds one input per parameter and keeps a supplier per input in the same order; OK collects
     * them into a list, removes the overlay and passes the list on, while Cancel or ESC only
     * removes the overlay.
     */
    private static void showParameterForm(StackPane container, LexiconEntry e,
                                          Consumer<List<String>> consumer) {
        VBox blocker = new VBox();
        blocker.setAlignment(Pos.CENTER);
        blocker.setPadding(new Insets(50));
        blocker.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        VBox dialog = new VBox(15);
        dialog.setMaxWidth(420);
        dialog.setPadding(new Insets(20));
        dialog.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-border-color: #ccc; -fx-border-radius: 15;");

        Label title = new Label(e.label());
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        List<Supplier<String>> suppliers = new ArrayList<>();
        VBox form = new VBox(10);
        // Reads getParameterNames and parameterTypes by the same index, so the two lists are
        // expected to be equally long.
        for (int i = 0; i < e.getParameterNames().size(); i++) {
            Class<?> paramType = e.parameterTypes().get(i);
            String paramName = e.getParameterNames().get(i);
            Label lbl = new Label(paramName);

            if (paramType.isEnum()) {
                ComboBox<Object> combo = new ComboBox<>(
                        FXCollections.observableArrayList(EnumValues.values(paramType)));
                combo.setConverter(new StringConverter<Object>() {
                    @Override
                    public String toString(Object object) {
                        // Only for display; the value handed on is the constant itself, not this
                        // translated text.
                        return object == null ? "" : I18n.translateValue(object);
                    }

                    @Override
                    public Object fromString(String string) {
                        // The combo box is not editable, so converting typed text back is never
                        // needed.
                        return null;
                    }
                });
                // Preselecting the first value means a plain confirm still yields a value; the
                // supplier passes the constant's name(), not its label.
                combo.getSelectionModel().selectFirst();
                suppliers.add(() -> ((Enum<?>) combo.getValue()).name());
                form.getChildren().addAll(lbl, combo);
            } else {
                TextField tf = new TextField();
                tf.setPromptText(paramName);
                // Text parameters are passed as typed, possibly empty.
                suppliers.add(tf::getText);
                form.getChildren().addAll(lbl, tf);
            }
        }

        Button btnOk = new Button(I18n.translate("action.confirm"));
        btnOk.setDefaultButton(true);
        btnOk.setOnAction(e2 -> {
            // Values are read only at confirm time, in form order.
            List<String> result = suppliers.stream().map(Supplier::get).toList();
            // Removing before calling the consumer matches the picker's order, so the consumer
            // runs with no overlay of this form left.
            container.getChildren().remove(blocker);
            consumer.accept(result);
        });

        Button btnCancel = new Button(I18n.translate("action.cancel"));
        btnCancel.setOnAction(e2 -> container.getChildren().remove(blocker));

        HBox buttonBox = new HBox(10, DialogSupport.createSpacer(), btnCancel, btnOk);

        dialog.getChildren().add(title);
        // The description block appears only when the entry has one.
        if (e.description() != null) {
            Label desc = new Label(e.description());
            dialog.getChildren().add(wrapInScrollPane(desc));
        }
        dialog.getChildren().addAll(form, buttonBox);

        blocker.getChildren().add(dialog);
        container.getChildren().add(blocker);
        // Focus goes to the blocker so its ESC filter receives key presses.
        Platform.runLater(blocker::requestFocus);

        // Only ESC is intercepted here; ENTER reaches the default OK button.
        blocker.addEventFilter(KeyEvent.KEY_PRESSED, e2 -> {
            if (e2.getCode() == KeyCode.ESCAPE) {
                container.getChildren().remove(blocker);
                e2.consume();
            }
        });
    }

    /** Beschreibung in einer auf 110 px Höhe begrenzten ScrollPane; Rest scrollt intern. */
    private static ScrollPane wrapInScrollPane(Label description) {
        // Wrapping plus a minimum height at the preferred size keeps the label from cutting text;
        // its height then follows the wrapped lines.
        description.setWrapText(true);
        description.setMinHeight(Region.USE_PREF_SIZE);

        ScrollPane pane = new ScrollPane(description);
        pane.setFitToWidth(true);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setMaxHeight(110);
        pane.setMinHeight(Region.USE_PREF_SIZE);
        pane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");

        // wrapping height binding
        pane.prefViewportHeightProperty().bind(Bindings.createDoubleBinding(() -> {
            double width = pane.getViewportBounds().getWidth();
            // Before the first layout the viewport width is 0, so 520 is used instead; the negated
            // test also catches NaN.
            if (!(width > 0)) width = 520;
            return Math.min(description.prefHeight(width), 110);
        }, description.textProperty(), pane.viewportBoundsProperty()));

        return pane;
    }

    private static Tooltip createTooltip(String text) {
        // Wraps at 360 px and appears after 300 ms instead of the default delay.
        Tooltip t = new Tooltip(text);
        t.setWrapText(true);
        t.setMaxWidth(360);
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    /**
     * Depth-first search that matches by equals on the node value. On a hit the node is expanded,
     * selected and scrolled to; as the recursion unwinds, every ancestor is expanded too. Returns
     * whether a match was found.
     */
    private static boolean selectEntry(TreeItem<Object> parent, LexiconEntry target, TreeView<Object> tree) {
        for (TreeItem<Object> child : parent.getChildren()) {
            if (target.equals(child.getValue())) {
                child.setExpanded(true);
                tree.getSelectionModel().select(child);
                tree.scrollTo(tree.getRow(child));
                return true;
            }
            if (selectEntry(child, target, tree)) {
                child.setExpanded(true);
                return true;
            }
        }
        return false;
    }

    private static void populateTree(TreeItem<Object> root,
                                     List<LexiconEntry> sourceVars,
                                     String filterText,
                                     boolean excludeRelationModule) {
        // Rebuilds the whole tree on each call; clearing drops the current selection, which resets
        // the detail area and disables confirm.
        root.getChildren().clear();
        // A null filter counts as empty. Both sides are lowercased, so matching is
        // case-insensitive and looks only at the label, never the key.
        String lowerFilter = filterText == null ? "" : filterText.toLowerCase();
        // While searching, newly built scope and segment nodes start expanded so matches are
        // visible; without a filter they start collapsed.
        boolean isSearching = !lowerFilter.isEmpty();

        // A LinkedHashMap keeps scope nodes in the order each scope first appears in sourceVars.
        Map<TextModule.Scope, TreeItem<Object>> scopeItems = new LinkedHashMap<>();

        for (LexiconEntry entry : sourceVars) {
            // Only entries whose key is exactly relation are excluded.
            if (excludeRelationModule && entry.key().equals("relation")) continue;
            if (!lowerFilter.isEmpty()
                    && !entry.label().toLowerCase().contains(lowerFilter)) {
                continue;
            }

            // Scope nodes are created lazily, so scopes with no matching entry do not appear.
            TreeItem<Object> current = scopeItems.computeIfAbsent(
                    entry.getScope(), scope -> {
                        TreeItem<Object> scopeItem = new TreeItem<>(scope);
                        scopeItem.setExpanded(isSearching);
                        root.getChildren().add(scopeItem);
                        return scopeItem;
                    });

            // Each synonym becomes one nesting level: synonyms [a, b] give Scope > a > b > entry,
            // and entries sharing a prefix share its nodes. With no synonyms the entry sits
            // directly under the scope.
            for (String segment : entry.getSynonyms()) {
                current = findOrCreateItem(current, segment, isSearching);
            }
            // The entry is always appended as a leaf below the last segment node.
            current.getChildren().add(new TreeItem<>(entry));
        }
    }

    private static TreeItem<Object> findOrCreateItem(TreeItem<Object> parent, String name, boolean expand) {
        // Linear search over the parent's direct children; only a String node with an equal value
        // matches, so scope and entry nodes are never reused. New nodes are appended, keeping
        // first-seen order.
        return parent.getChildren().stream()
                .filter(c -> name.equals(c.getValue()))
                .findFirst()
                .orElseGet(() -> {
                    TreeItem<Object> newItem = new TreeItem<>(name);
                    newItem.setExpanded(expand);
                    parent.getChildren().add(newItem);
                    return newItem;
                });
    }

}
