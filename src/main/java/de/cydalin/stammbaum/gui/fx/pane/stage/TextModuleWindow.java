/*
 * Generates a text module for a chosen person from the letters and modules of a rule set read from
 * brickGenerator.json in the application data directory, and shows it in a read-only, copyable
 * text area that can be docked. The rule set is loaded in the constructor, before the base class's
 * deferred buildContent creates the controls. Every change of person, of letter, or of the tree
 * through the undo change counter leads to refreshPreview. That method runs later on the FX
 * thread, rebuilds the person list while keeping the selection, and renders either a score
 * breakdown or the joined letter text.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.brickbuilder.FormulaParser;
import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.RuleSet;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.preview.LetterPreview;
import de.cydalin.stammbaum.brickbuilder.preview.ScorePreview;
import de.cydalin.stammbaum.brickbuilder.ui.editor.BrickbuilderEditor;
import de.cydalin.stammbaum.brickbuilder.ui.editor.LetterTextEditor;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.controls.PersonComboBox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TextModuleWindow extends DockableStage {

    private static final String SERIF_STYLE = "-fx-font-family: 'Serif'; -fx-font-size: 14px;";

    /**
     * Created in field initializers, which run after the base constructor has only scheduled
     * buildContent, so these exist by the time the content is built.
     */
    private PersonComboBox personPicker = new PersonComboBox();
    private ComboBox<Letter> letterCombo = new ComboBox<>();
    private TextArea outputArea;
    /**
     * Stays null when the rule file is missing, in which case refreshPreview shows nothing.
     */
    private RuleSet brickGenerator;

    /**
     * Kept in a field so that the same listener instance can be removed when the window is hidden.
     */
    private final javafx.beans.InvalidationListener refreshListener = observable -> refreshPreview();
    /**
     * Set while a refresh task runs, so value listeners fired by resetting the person list return
     * at once instead of queuing another refresh.
     */
    private boolean refreshing = false;

    public TextModuleWindow() {
        // Not a search window and auto-shown, so the base class docks it when a document is open,
        // since this class keeps allowsDocking at true.
        super(I18n.translate("label.view.module_window"), false, true);
        loadBrickGenerator();
        
        // Listen for tree changes
        UndoManager.getChangeCounter().addListener(refreshListener);
        setOnHidden(e -> UndoManager.getChangeCounter().removeListener(refreshListener));

        // Queued after the base class's runLater task, and runLater tasks run in the order
        // submitted, so outputArea exists when this refresh runs.
        refreshPreview();
    }

    @Override
    public VBox buildContent() {
        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: #f4f7f6; -fx-border-color: #ccc; -fx-border-width: 1;");
        
        // --- Header Area ---
        HBox header = createHeader(I18n.translate("label.view.module_header"));

        // --- Selection Area ---
        VBox selHeader = new VBox(10);
        selHeader.setPadding(new Insets(10));
        selHeader.setStyle("-fx-background-color: #eee; -fx-border-color: #ccc; -fx-border-width: 0 0 1 0;");
        
        letterCombo.setMaxWidth(Double.MAX_VALUE);
        
        Button btnGen = new Button("Text-Modul-Generator");
        de.cydalin.stammbaum.controller.tracking.ControlBinder.bind(btnGen, "Text-Modul-Generator", getClass());
        // Disabled while the application is in read-only mode.
        btnGen.disableProperty().bind(de.cydalin.stammbaum.controller.AppContext.getInstance().getReadOnlyProperty());
        btnGen.setOnAction(e -> {
            // Opens the editor on the selected letter's name, or null when none is selected, then
            // rereads the rule set from file so edits show up.
            BrickbuilderEditor.show(this, letterCombo.getValue() != null ? letterCombo.getValue().getName() : null);
            reloadLetters();
        });
        VBox.setMargin(btnGen, new Insets(8, 0, 0, 0));

        selHeader.getChildren().addAll(
            new Label(I18n.translate("label.common.person") + ":"), personPicker,
            new Label(I18n.translate("label.report.type") + ":"), letterCombo,
            btnGen
        );
        
        // --- Result Area ---
        outputArea = new TextArea();
        outputArea.setEditable(false);
        outputArea.setWrapText(true);
        outputArea.setPromptText(I18n.translate("msg.info.no_module_text"));
        
        outputArea.setStyle(SERIF_STYLE);
        outputArea.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(outputArea, Priority.ALWAYS);

        // Listeners for regeneration
        personPicker.valueProperty().addListener((o, ov, nv) -> refreshPreview());
        letterCombo.valueProperty().addListener((o, ov, nv) -> refreshPreview());
        // Drop-down cells add a prefix for score letters; see LetterCell.
        letterCombo.setCellFactory(listView -> new LetterCell());

        // --- Bottom Action Bar ---
        Button btnEdit = new Button(I18n.translate("action.edit"));
        // The button is disabled while no letter is selected, so letterCombo.getValue() is
        // non-null in this handler.
        btnEdit.setOnAction(e -> {
            // Use LetterTextEditor (Manual edit)
            LetterTextEditor.open(outputArea, outputArea.getText(), letterCombo.getValue().getName());
        });
        btnEdit.disableProperty().bind(letterCombo.valueProperty().isNull());

        Button btnCopy = new Button(I18n.translate("action.copy.to_clipboard"));
        btnCopy.setOnAction(e -> {
            javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
            content.putString(outputArea.getText());
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
        });

        HBox footer = new HBox(10, btnEdit, btnCopy);
        VBox.setMargin(footer, new Insets(8, 0, 8, 10));

        root.getChildren().addAll(header, selHeader, outputArea, footer);
        root.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(root, Priority.ALWAYS);

        return root;
    }

    /**
     * Only the letters go into the combo, sorted by ScoreLetter.ORDER, and the first sorted letter
     * is selected; without the file nothing changes, including a rule set loaded earlier.
     */
    private void loadBrickGenerator() {
        Path path = AppStorage.getDataDirectory().resolve("brickGenerator.json");
        if (Files.exists(path)) {
            this.brickGenerator = RuleSet.read(path.toFile());
            SortedList<Letter> sortedLetters = new SortedList<>(FXCollections.observableArrayList(brickGenerator.getLetters()), ScoreLetter.ORDER);
            letterCombo.setItems(sortedLetters);
            if (!sortedLetters.isEmpty()) {
                letterCombo.setValue(sortedLetters.get(0));
            }
        }
    }

    /**
     * Reading the file creates new Letter objects, so the previous choice is found again by name;
     * if that name is gone, the first letter chosen by loadBrickGenerator stays selected.
     */
    private void reloadLetters() {
        Letter selected = letterCombo.getValue();
        String selTitle = selected != null ? selected.getName() : null;
        loadBrickGenerator();
        if (selTitle != null && brickGenerator != null) {
            brickGenerator.getLetters().stream()
                .filter(l -> l.getName().equals(selTitle))
                .findFirst()
                .ifPresent(letterCombo::setValue);
        }
        refreshPreview();
    }

    private void refreshPreview() {
        // Only avoids queuing while a task is already running; the flag itself is set inside the
        // task.
        if (refreshing) return;
        Platform.runLater(() -> {
            // Before buildContent has run, or without a rule set, there is nothing to render.
            if (outputArea == null || brickGenerator == null) return;
            refreshing = true;
            try {
                // Refresh person list, keeping the current selection
                Person selected = personPicker.getValue();
                String selectedKey = selected != null ? selected.getId() : null;

                // Without an open document the list stays empty, which clears the picker.
                Collection<Person> all = new ArrayList<>();
                if (DocumentController.getInstance() != null) {
                    all = DocumentController.getInstance().getAllPersons();
                }
                // Replacing the items can clear the value, so the old person is looked up again by
                // id in the new list.
                personPicker.setItems(FXCollections.observableArrayList(all));
                if (selectedKey != null) {
                    all.stream().filter(p -> p.getId().equals(selectedKey)).findFirst().ifPresent(personPicker::setValue);
                }

                Person person = personPicker.getValue();
                Letter letter = letterCombo.getValue();

                if (letter == null || brickGenerator == null) {
                    outputArea.setStyle(SERIF_STYLE);
                    outputArea.setText(I18n.translate("msg.text_module.no_letters"));
                    return;
                }

                if (letter instanceof ScoreLetter scoreLetter) {
                    // Each section of the letter gets one line with its computed value, or 0 when
                    // the preview holds none for that section's id.
                    ScorePreview sp = FormulaParser.buildScore(scoreLetter, brickGenerator.getModules(), person);
                    StringBuilder sb = new StringBuilder();
                    for (ScoreLetter.ScoreSection section : scoreLetter.getSections()) {
                        double value = sp.getSectionValues().getOrDefault(section.getId(), 0.0d);
                        sb.append(I18n.translate("format.score.section_line", section.getId() + " (" + section.getLabel() + ")", formatNumber(value))).append("\n");
                    }
                    sb.append(I18n.translate("format.score.total_line", scoreLetter.getFinalFormula() == null ? "" : scoreLetter.getFinalFormula(), formatNumber(sp.getTotal())));
                    // The recommendation is added only with a threshold and non-blank text, and
                    // only when the total reaches the threshold: with threshold 10, a total of 10
                    // shows it and 9.5 does not.
                    boolean showRecommendation = scoreLetter.getRecommendationThreshold() != null && scoreLetter.getRecommendationText() != null && !scoreLetter.getRecommendationText().isBlank()
                            && sp.getTotal() >= scoreLetter.getRecommendationThreshold().doubleValue();
                    if (showRecommendation) {
                        sb.append("\n\n").append(scoreLetter.getRecommendationText());
                    }

                    outputArea.setStyle(SERIF_STYLE);
                    if (scoreLetter.getSource() != null && !scoreLetter.getSource().isBlank()) {
                        sb.append("\n\n").append(I18n.translate("label.score.source")).append(": ").append(scoreLetter.getSource());
                    }
                    outputArea.setText(sb.toString());
                } else {
                    outputArea.setStyle(SERIF_STYLE);
                    // Only the modules whose ids the letter lists are passed in, and the texts of
                    // the resulting pieces are joined without a separator.
                    String raw = new FormulaParser.PreviewBuilder().build(letter, brickGenerator.getModules().stream()
                            .filter(tm -> letter.getModuleIds().contains(tm.getId())).toList(), person)
                            .stream().map(LetterPreview::getText).collect(Collectors.joining());
                    outputArea.setText(raw);
                }

            } catch (Exception ex) {
                // Any generation error is shown in the text area instead of escaping from the FX
                // task.
                outputArea.setStyle(SERIF_STYLE);
                outputArea.setText("Fehler bei der Textgenerierung:\n" + ex.getMessage());
            } finally {
                // Reset in finally so that a failed refresh does not block later ones.
                refreshing = false;
            }
        });
    }

    /**
     * value == Math.rint(value) holds for whole numbers, so 3.0 gives "3" while 2.5 stays "2.5".
     */
    private String formatNumber(double value) {
        // Whole numbers are shown without a trailing ".0"
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Score letters are listed with a translated prefix before their name, and empty cells show no
     * text.
     */
    private class LetterCell extends ListCell<Letter> {
        @Override
        protected void updateItem(Letter item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : (item.getKind() == Letter.Kind.SCORE ? I18n.translate("label.letter.kind_score_prefix") : "") + item.getName());
        }
    }
}
