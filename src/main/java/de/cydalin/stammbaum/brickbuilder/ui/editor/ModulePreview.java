/*
 * Shows a read-only rendering of a brickbuilder result in a scrolling text flow, in one of two
 * modes. showResults renders a list of text sections, and showScore renders a per-section score
 * breakdown; showError replaces either one with a stack trace. Pieces tied to a text module become
 * clickable nodes that hand their module to the selection listener, and the module passed to
 * showModule is drawn highlighted. showModule re-runs the current mode's renderer with the stored
 * sections or score. Each render also rebuilds exportText, the plain-text copy that the edit and
 * copy buttons read when clicked.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.brickbuilder.preview.LetterPreview;
import de.cydalin.stammbaum.brickbuilder.preview.ScoreEntry;
import de.cydalin.stammbaum.brickbuilder.preview.ScorePreview;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.controls.PersonComboBox;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Live-Vorschau im Brickbuilder. Text und Bewertung erscheinen samt zugeordneter
 * Textmodule; das aktuell bearbeitete Modul ist hervorgehoben.
 */
public class ModulePreview extends VBox {
	/**
	 * PLAIN_STYLE is the base of the other two styles, so every node keeps the same font family
	 * and size.
	 */
	private static final String PLAIN_STYLE = "-fx-font-family: 'System'; -fx-font-size: 14px;";
	private static final String LINK_STYLE = PLAIN_STYLE + " -fx-fill: #2563eb; -fx-underline: true;";
	private static final String HIGHLIGHT_STYLE = PLAIN_STYLE + " -fx-background-color: #ffb74d; -fx-background-radius: 3; -fx-padding: 1 2 1 2;";

	private final PersonComboBox sourceChooser = new PersonComboBox();
	private final TextFlow textFlow = new TextFlow();
	/**
	 * contentBox carries the mode's background colour, and textFlow is its only child.
	 */
	private final VBox contentBox = new VBox(textFlow);
	private final ScrollPane scrollPane = new ScrollPane(contentBox);

	/**
	 * Holds the pieces from the last showResults call; showScore empties it.
	 */
	private List<LetterPreview> sections = List.of();
	private Consumer<TextModule> selectionListener;
	/**
	 * Module whose nodes are highlighted; moduleNode matches it by id, not by identity.
	 */
	private TextModule currentModule;
	/**
	 * Plain-text mirror of what is shown. It starts empty and is read by the edit and copy buttons
	 * at click time.
	 */
	private String exportText = "";
	/**
	 * Chooses which renderer showModule re-runs.
	 */
	private boolean scoreMode = false;
	private ScorePreview scoreResult;
	private Letter letter;

	public ModulePreview(StackPane glassPane) {
		setSpacing(10);
		setPadding(new Insets(10, 0, 0, 0));

		contentBox.setPadding(new Insets(8));
		scrollPane.setFitToWidth(true);
		scrollPane.setPrefHeight(150);
		scrollPane.setMinHeight(150);

		Button btnEdit = new Button(I18n.translate("action.edit", new Object[0]));
		// exportText and letter are read when the button is clicked, so the editor gets the latest
		// render; with no letter the name passed is null.
		btnEdit.setOnAction(e -> LetterTextEditor.showExport(glassPane, exportText, letter == null ? null : letter.getName()));

		Button btnCopy = new Button(I18n.translate("action.copy.to_clipboard", new Object[0]));
		btnCopy.setOnAction(e -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(exportText);
			Clipboard.getSystemClipboard().setContent(content);
		});

		HBox header = new HBox(5, new Node[]{new Label(I18n.translate("label.module.live_preview", new Object[0])), DialogSupport.createHelpIcon(I18n.translate("help.editor.preview.header", new Object[0]))});
		HBox topBar = new HBox(10, new Node[]{header, this.sourceChooser, btnEdit, btnCopy});
		topBar.setAlignment(Pos.CENTER_LEFT);
		getChildren().addAll(new Node[]{topBar, this.scrollPane});
	}

	public PersonComboBox getSourceChooser() {
		return this.sourceChooser;
	}

	public void setSelectionListener(Consumer<TextModule> listener) {
		this.selectionListener = listener;
	}

	public void showModule(TextModule module) {
		this.currentModule = module;
		// In score mode nothing is drawn until showScore has stored a result, because renderScore
		// needs it.
		if (this.scoreMode) {
			if (this.scoreResult != null) {
				renderScore();
			}
		} else {
			renderResults();
		}
	}

	public void showResults(List<LetterPreview> results, Letter source) {
		this.scoreMode = false;
		this.sections = results;
		// Section texts are joined with no separator, so any spacing must come from the sections
		// themselves.
		this.exportText = results.stream().map(LetterPreview::getText).collect(Collectors.joining());
		this.contentBox.setStyle("-fx-background-color: #e8f5e9;");
		this.letter = source;
		renderResults();
	}

	public void showScore(ScorePreview result, ScoreLetter source) {
		this.scoreMode = true;
		this.sections = List.of();
		this.scoreResult = result;
		this.letter = source;
		renderScore();
	}

	/**
	 * Requires letter to be a ScoreLetter and scoreResult to be set, as showScore ensures. Each
	 * section yields a header line, then either its value alone or its entries joined by " + "
	 * followed by " = " and the section value; for example, entries 2 and 1.5 with value 3.5 give
	 * "2 + 1.5 = 3.5". exportBuilder receives the same pieces as plain strings while the nodes are
	 * added.
	 */
	private void renderScore() {
		ScorePreview result = this.scoreResult;
		ScoreLetter scoreLetter = (ScoreLetter) this.letter;
		this.contentBox.setStyle("-fx-background-color: #e8f5e9;");
		this.textFlow.getChildren().clear();
		StringBuilder exportBuilder = new StringBuilder();
		for (ScoreLetter.ScoreSection section : scoreLetter.getSections()) {
			// A section missing from the result's values counts as 0.
			double value = result.getSectionValues().getOrDefault(section.getId(), 0.0);
			String header = section.getId() + " (" + section.getLabel() + ")";
			String headerLine = I18n.translate("format.score.section_line", header, "");
			this.textFlow.getChildren().add(createText(headerLine));
			exportBuilder.append(headerLine);
			// A section with no entries shows only its value.
			List<ScoreEntry> entries = result.getSectionEntries().getOrDefault(section.getId(), List.of());
			if (entries.isEmpty()) {
				String valueText = formatNumber(value);
				this.textFlow.getChildren().add(createText(valueText));
				exportBuilder.append(valueText);
			} else {
				for (int i = 0; i < entries.size(); i++) {
					if (i > 0) {
						String plus = " + ";
						this.textFlow.getChildren().add(createText(plus));
						exportBuilder.append(plus);
					}
					ScoreEntry entry = entries.get(i);
					this.textFlow.getChildren().add(entryNode(entry));
					exportBuilder.append(formatNumber(entry.getValue()));
				}
				// The sum shown is the stored section value, not one recomputed from the entries.
				String sum = " = " + formatNumber(value);
				this.textFlow.getChildren().add(createText(sum));
				exportBuilder.append(sum);
			}
			this.textFlow.getChildren().add(createText("\n"));
			exportBuilder.append("\n");
		}
		String formulaText = scoreLetter.getFinalFormula() == null ? "" : scoreLetter.getFinalFormula();
		String totalLine = I18n.translate("format.score.total_line", formulaText, formatNumber(result.getTotal()));
		// The two trailing newlines belong to the displayed node only; the export text adds its
		// own separators below.
		Text totalText = new Text(totalLine + "\n\n");
		totalText.setStyle(PLAIN_STYLE + " -fx-font-weight: bold;");
		this.textFlow.getChildren().add(totalText);
		exportBuilder.append(totalLine);
		// The recommendation appears only when a threshold is set, the text is not blank and the
		// total reaches the threshold. For example, with threshold 10 a total of 10 shows it and
		// 9.5 does not.
		if (scoreLetter.getRecommendationThreshold() != null && scoreLetter.getRecommendationText() != null && !scoreLetter.getRecommendationText().isBlank() && result.getTotal() >= scoreLetter.getRecommendationThreshold()) {
			String recommendationText = "\n" + scoreLetter.getRecommendationText();
			this.textFlow.getChildren().add(createText(recommendationText));
			exportBuilder.append("\n\n").append(scoreLetter.getRecommendationText());
		}
		// The source line is added only when the source is non-blank, in a smaller grey style.
		if (scoreLetter.getSource() != null && !scoreLetter.getSource().isBlank()) {
			String refPrefix = "\n\n" + I18n.translate("label.score.source", new Object[0]) + ": ";
			Text refText = new Text(refPrefix + scoreLetter.getSource());
			refText.setStyle(PLAIN_STYLE + " -fx-fill: #666; -fx-font-size: 11px;");
			this.textFlow.getChildren().add(refText);
			exportBuilder.append(refPrefix).append(scoreLetter.getSource());
		}
		this.exportText = exportBuilder.toString();
	}

	private String formatNumber(double value) {
		// Whole values drop the fraction, so 3.0 gives "3" and 2.5 gives "2.5". NaN is never equal
		// to itself, so it prints as "NaN".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	private void renderResults() {
		this.textFlow.getChildren().clear();
		// With no sections, a fixed placeholder text is shown.
		if (this.sections.isEmpty()) {
			this.textFlow.getChildren().add(createText("(Kein Treffer)"));
		} else {
			for (LetterPreview p : this.sections) {
				// Sections without a module are plain text and cannot be clicked.
				this.textFlow.getChildren().add(p.getModule() != null ? sectionNode(p) : createText(p.getText()));
			}
		}
	}

	public void showError(Throwable throwable) {
		// The error message and stack trace become the export text, so they can be copied. The
		// background stays until showResults or renderScore sets it again.
		this.contentBox.setStyle("-fx-background-color: #ffebee;");
		this.textFlow.getChildren().clear();
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		this.exportText = "Logik-Fehler: " + throwable.getMessage() + "\n\n" + sw.toString();
		Text errorText = new Text(this.exportText);
		errorText.setStyle("-fx-fill: red; -fx-font-family: monospace;");
		this.textFlow.getChildren().add(errorText);
	}

	private Text createText(String content) {
		Text text = new Text(content);
		text.setStyle(PLAIN_STYLE);
		return text;
	}

	private Node sectionNode(LetterPreview section) {
		return moduleNode(section.getModule(), section.getText());
	}

	private Node entryNode(ScoreEntry entry) {
		return moduleNode(entry.getModule(), formatNumber(entry.getValue()));
	}

	/**
	 * The selected module becomes a Label, because a Text node cannot carry a background. Its max
	 * width is bound to the flow width minus 20 so long text wraps inside the flow. Other modules
	 * become Text nodes that switch to LINK_STYLE while hovered. Both kinds show module.toString()
	 * as a tooltip and pass the module to the listener on click, if a listener is set.
	 */
	private Node moduleNode(TextModule module, String displayText) {
		boolean selected = this.currentModule != null && module.getId() == this.currentModule.getId();
		if (selected) {
			Label label = new Label(displayText);
			label.setWrapText(true);
			label.maxWidthProperty().bind(this.textFlow.widthProperty().subtract(20));
			label.setStyle(HIGHLIGHT_STYLE);
			label.setCursor(Cursor.HAND);
			Tooltip.install(label, new Tooltip(module.toString()));
			label.setOnMouseClicked(e -> {
				if (this.selectionListener != null) {
					this.selectionListener.accept(module);
				}
			});
			return label;
		}
		Text text = new Text(displayText);
		text.setStyle(PLAIN_STYLE);
		text.setCursor(Cursor.HAND);
		Tooltip.install(text, new Tooltip(module.toString()));
		text.setOnMouseEntered(e -> text.setStyle(LINK_STYLE));
		text.setOnMouseExited(e -> text.setStyle(PLAIN_STYLE));
		text.setOnMouseClicked(e -> {
			if (this.selectionListener != null) {
				this.selectionListener.accept(module);
			}
		});
		return text;
	}
}
