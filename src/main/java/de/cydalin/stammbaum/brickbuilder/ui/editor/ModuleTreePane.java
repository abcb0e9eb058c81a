/*
 * Shows the text modules as a tree grouped by section, filtered by a search text and by two
 * toggles: active modules only, and modules used in the current letter. The search field and both
 * toggles feed into applyFilter, which replaces the predicate of a FilteredList over the shared
 * module list. Every change of that filtered list rebuilds the tree from scratch and restores the
 * previous selection and each section's expansion state. Selecting a module item notifies the
 * selection consumer, and a double click flips the module's active flag and reports it through the
 * change callback.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.brickbuilder.relation.ModuleDefaults;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ModuleTreePane extends VBox {

    private final TreeView<Object> tree;
    private final TreeItem<Object> rootItem = new TreeItem<>("Root");
    private final ObservableList<TextModule> modules;
    private final FilteredList<TextModule> filteredModules;
    /**
     * Queried again on each filter pass and for each module row. It may return null, which
     * matchesLetter treats as containing every module.
     */
    private final Supplier<Letter> letterSupplier;

    /**
     * Remembers expand and collapse per section across rebuilds, because rebuildTree creates new
     * TreeItems each time; sections missing from the map start expanded.
     */
    private final Map<Section, Boolean> expandedSections = new EnumMap<>(Section.class);

    private final ToggleButton activeOnlyToggle =
            new ToggleButton(I18n.translate("label.module.active_only"));
    private final ToggleButton memberOnlyToggle =
            new ToggleButton(I18n.translate("label.module.member_only"));
    private final Label hiddenMatchesLabel = new Label();

    private Runnable onChange;
    private Consumer<TextModule> onModuleSelected;
    /**
     * Never null, because the search listener maps a null text to an empty string.
     */
    private String searchText = "";

    public ModuleTreePane(ObservableList<TextModule> modules,
                          Supplier<Letter> letterSupplier) {

        this.modules = modules;
        this.letterSupplier = letterSupplier;

        setSpacing(5);

        // --- Search TextField ---
        TextField searchField = new TextField();
        searchField.setPromptText(I18n.translate("label.module.search"));
        HBox.setHgrow(searchField, Priority.ALWAYS);
        searchField.setMaxWidth(Double.MAX_VALUE);

        activeOnlyToggle.setTooltip(new Tooltip(I18n.translate("label.module.active_only")));
        memberOnlyToggle.setTooltip(new Tooltip(I18n.translate("label.module.member_only")));

        hiddenMatchesLabel.setStyle("-fx-text-fill: #666; -fx-font-style: italic; -fx-font-size: 11px;");
        hiddenMatchesLabel.setVisible(false);
        hiddenMatchesLabel.setManaged(false);

        // --- Filtered List mit kombiniertem Prädikat ---
        this.filteredModules =
                new FilteredList<>(modules, m -> true);

        // The text is stored before filtering because applyFilter and updateHiddenCount read this
        // field, not the text field.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            searchText = newVal == null ? "" : newVal;
            applyFilter();
        });

        activeOnlyToggle.selectedProperty().addListener((obs, oldVal, newVal) -> applyFilter());
        memberOnlyToggle.selectedProperty().addListener((obs, oldVal, newVal) -> applyFilter());

        // --- Filter Change → Baum neu aufbauen ---
        filteredModules.addListener((javafx.collections.ListChangeListener.Change<? extends TextModule> c) -> {
            // Any change to the filtered content, including one caused by a new predicate,
            // rebuilds the whole tree.
            rebuildTree();
        });

        // --- TreeView ---
        tree = new TreeView<>(rootItem);
        tree.setShowRoot(false);
        tree.setCellFactory(tv -> createCell(tv));

        // --- Einfachklick → Auswahl, Doppelklick → Status ---
        tree.setOnMouseClicked(this::handleMouseClick);

        // Automatische Auswahl-Verarbeitung
        tree.getSelectionModel()
                .selectedItemProperty()
                .addListener((obs, oldItem, newItem) -> {
                    // Section rows can be selected too but are not reported; only module items
                    // reach the consumer. A rebuild that restores the selection selects a new
                    // TreeItem, so the consumer is called again for the same module.
                    if (newItem != null &&
                            newItem.getValue() instanceof TextModule tm) {

                        if (onModuleSelected != null) {
                            onModuleSelected.accept(tm);
                        }
                    }
                });

        // The initial predicate that accepts everything fires no change, so the first tree is
        // built explicitly here.
        rebuildTree();

        HBox filterRow = new HBox(6, searchField, activeOnlyToggle, memberOnlyToggle);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        HBox header = new HBox(5,
                new Label(I18n.translate("label.view.module_header") + ":"),
                DialogSupport.createHelpIcon(I18n.translate("help.editor.list.header")));
        getChildren().addAll(header, filterRow, hiddenMatchesLabel, tree);
        VBox.setVgrow(tree, Priority.ALWAYS);
    }

    /**
     * Builds a new predicate from the current search text, the toggles and the letter. The letter
     * is fetched once here, so a change of letter only takes effect after the next call, for
     * example through refresh().
     */
    private void applyFilter() {
        String lower = searchText.toLowerCase();
        boolean activeOnly = activeOnlyToggle.isSelected();
        boolean memberOnly = memberOnlyToggle.isSelected();
        var letter = letterSupplier.get();

        filteredModules.setPredicate(m ->
                matchesSearch(m, lower)
                        && (!activeOnly || m.isActive())
                        && (!memberOnly || matchesLetter(m, letter)));
        updateHiddenCount();
    }

    private boolean matchesSearch(TextModule m, String lowerSearch) {
        // Case-insensitive substring match on name or template; an empty search accepts every
        // module.
        return lowerSearch.isEmpty()
                || m.getName().toLowerCase().contains(lowerSearch)
                || m.getTemplate().toLowerCase().contains(lowerSearch);
    }

    private boolean matchesLetter(TextModule m, Letter letter) {
        return letter == null || letter.getModuleIds().contains(m.getId());
    }

    /**
     * Counts modules that match the search but are hidden only by the toggles, so the user can see
     * why a search seems to miss them. Example: searching "intro" with active-only on, three
     * modules match the text and one of them is inactive, so the label reports 1.
     */
    private void updateHiddenCount() {
        boolean activeOnly = activeOnlyToggle.isSelected();
        boolean memberOnly = memberOnlyToggle.isSelected();

        // The label is only shown during a search with at least one toggle on; otherwise it is
        // removed from the layout.
        if (searchText.isBlank() || (!activeOnly && !memberOnly)) {
            hiddenMatchesLabel.setVisible(false);
            hiddenMatchesLabel.setManaged(false);
            return;
        }

        String lowerSearch = searchText.toLowerCase();
        var letter = letterSupplier.get();
        long count = modules.stream()
                .filter(m -> (activeOnly && !m.isActive()) || (memberOnly && !matchesLetter(m, letter)))
                .filter(m -> matchesSearch(m, lowerSearch))
                .count();

        hiddenMatchesLabel.setText(count > 0
                ? I18n.translate("format.module.hidden_inactive_matches", count)
                : "");
        hiddenMatchesLabel.setVisible(count > 0);
        // Setting managed together with visible makes the hidden label take no space in the VBox.
        hiddenMatchesLabel.setManaged(count > 0);
    }

    public void setOnModuleSelected(Consumer<TextModule> callback) {
        this.onModuleSelected = callback;
    }

    public void setOnChange(Runnable callback) {
        this.onChange = callback;
    }

    public void refresh() {
        applyFilter();
    }

    public boolean isActiveOnly() {
        return activeOnlyToggle.isSelected();
    }

    public boolean isMemberOnly() {
        return memberOnlyToggle.isSelected();
    }

    /**
     * Picks the first module of the first section, in tree order, that has any module; does
     * nothing on an empty tree.
     */
    public void selectFirstModule() {
        for (TreeItem<Object> sectionItem : rootItem.getChildren()) {
            if (!sectionItem.getChildren().isEmpty()) {
                TreeItem<Object> firstModule =
                        sectionItem.getChildren().get(0);

                tree.getSelectionModel()
                        .select(firstModule);

                scrollToItem(firstModule, true);
                return;
            }
        }
    }

    public void selectModule(TextModule module) {
        selectModuleItem(module, true);
    }

    private void selectModuleItem(TextModule module, boolean reveal) {
        for (TreeItem<Object> sectionItem : rootItem.getChildren()) {
            for (TreeItem<Object> moduleItem : sectionItem.getChildren()) {
                // Matches by identity rather than equals, so only the same module instance is
                // found.
                if (moduleItem.getValue() == module) {
                    // Expanding the section lets the item get a visible row. The section's
                    // expandedProperty listener also records this as its remembered state.
                    sectionItem.setExpanded(true);
                    tree.getSelectionModel().select(moduleItem);
                    scrollToItem(moduleItem, reveal);
                    return;
                }
            }
        }
    }

    private void scrollToItem(TreeItem<Object> item, boolean reveal) {
        // Deferred with runLater so the row index is read after the tree has processed the new
        // children and expansion. Passing reveal as false focuses the row without scrolling, which
        // is how the selection is restored after a rebuild.
        Platform.runLater(() -> {
            int row = tree.getRow(item);
            tree.getFocusModel().focus(row);
            if (reveal) {
                tree.scrollTo(row);
            }
        });
    }

    // =========================================================
    // BAUM AUFBAUEN
    // =========================================================

    private void rebuildTree() {
        updateHiddenCount();
        // The selected value is captured before the old TreeItems are thrown away below.
        Object selected = tree.getSelectionModel().getSelectedItem() != null
                ? tree.getSelectionModel().getSelectedItem().getValue()
                : null;

        rootItem.getChildren().clear();
        boolean searching = !searchText.isBlank();

        // LinkedHashMap keeps sections in the order their first module appears in the filtered
        // list; sections with no visible module get no node.
        Map<Section, List<TextModule>> grouped =
                new LinkedHashMap<>();

        for (TextModule m : filteredModules) {
            grouped
                    .computeIfAbsent(
                            m.getSection(),
                            k -> new ArrayList<>()
                    )
                    .add(m);
        }

        for (var entry : grouped.entrySet()) {

            Section section = entry.getKey();

            TreeItem<Object> sectionItem =
                    new TreeItem<>(section);

            // During a search every section is forced open so all matches show; otherwise the
            // remembered state applies, defaulting to expanded.
            sectionItem.setExpanded(
                    searching || expandedSections.getOrDefault(
                            section,
                            true
                    )
            );

            // Added after setExpanded, so the initial value is not stored. A section forced open
            // by a search keeps its remembered state unless the user toggles it.
            sectionItem.expandedProperty()
                    .addListener((obs, oldV, newV) ->
                            expandedSections.put(section, newV));

            for (TextModule m : entry.getValue()) {
                sectionItem.getChildren()
                        .add(new TreeItem<>(m));
            }

            rootItem.getChildren().add(sectionItem);
        }

        // Restores the old selection without scrolling; if the module was filtered out, nothing is
        // selected.
        if (selected instanceof TextModule module) {
            selectModuleItem(module, false);
        }
    }

    // =========================================================
    // CELL FACTORY
    // =========================================================

    private TreeCell<Object> createCell(TreeView<Object> tv) {

        return new TreeCell<>() {

            @Override
            protected void updateItem(
                    Object item,
                    boolean empty) {

                super.updateItem(item, empty);

                // Cells are reused for different rows, so every branch resets the text, graphic,
                // style, opacity and tooltip that another branch may have set.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                    setOpacity(1.0);
                    setTooltip(null);
                    return;
                }

                if (item instanceof Section sec) {
                    setText(I18n.translateEnumConstant(sec));
                    setGraphic(null);
                    setStyle("-fx-font-weight: bold;");
                    setOpacity(1.0);
                    setTooltip(null);
                    return;
                }

                setText(null);
                setStyle("");

                TextModule m =
                        (TextModule) item;

                // Inactive modules are dimmed here and also shown in grey italic in the row label.
                setOpacity(m.isActive() ? 1.0 : 0.6);

                setGraphic(createModuleRow(m));
                setTooltip(null);
            }
        };
    }

    private HBox createModuleRow(
            TextModule m) {

        Label statusIcon = new Label("●");
        // A module without an origin id gets a black dot and no tooltip. With an origin id, the
        // dot is grey when ModuleDefaults, given the full module list, finds it unchanged, and
        // orange otherwise.
        if (m.getOriginId() == null) {
            statusIcon.setStyle("-fx-text-fill: black; -fx-font-size: 10px;");
            statusIcon.setTooltip(null);
        } else if (!ModuleDefaults.isCustomized(m, modules)) {
            statusIcon.setStyle("-fx-text-fill: #9ca3af; -fx-font-size: 10px;");
            statusIcon.setTooltip(new Tooltip(I18n.translate("label.module.unchanged_standard")));
        } else {
            statusIcon.setStyle("-fx-text-fill: #ea580c; -fx-font-size: 10px;");
            statusIcon.setTooltip(new Tooltip(I18n.translate("label.module.customized_standard")));
        }

        Label text = new Label(m.getName());
        text.setTooltip(new Tooltip(m.getName()));

        if (!m.isActive()) {
            text.setStyle("-fx-text-fill: gray; -fx-font-style: italic;");
        }

        var letter =
                letterSupplier.get();

        // Unlike matchesLetter, a missing letter counts as not containing the module here, so
        // every row then shows the cross.
        boolean inLetter =
                letter != null &&
                        letter
                                .getModuleIds()
                                .contains(
                                        m.getId()
                                );

        Label link = new Label(
                inLetter ? "✔" : "✖"
        );

        link.setStyle(
                inLetter
                        ? "-fx-text-fill: green;"
                        : "-fx-text-fill: #c0392b;"
        );

        HBox row = new HBox(
                6,
                link,
                statusIcon,
                text
        );

        row.setAlignment(Pos.CENTER_LEFT);

        return row;
    }

    // =========================================================
    // INTERAKTION
    // =========================================================

    private void handleMouseClick(
            MouseEvent e) {

        // Single clicks are handled by the selection listener; only double clicks act here, on the
        // item the first click selected.
        if (e.getClickCount() == 2) {

            TreeItem<Object> item =
                    tree.getSelectionModel()
                            .getSelectedItem();

            // Double clicks on section rows or on empty space do nothing.
            if (item == null ||
                    !(item.getValue()
                            instanceof TextModule m))
                return;

            m.setActive(
                    !m.isActive()
            );

            // Flipping the flag does not change list membership, so the filter is reapplied to
            // update active-only filtering, the hidden count and the row styling.
            applyFilter();

            if (onChange != null)
                onChange.run();
        }

    }
}
