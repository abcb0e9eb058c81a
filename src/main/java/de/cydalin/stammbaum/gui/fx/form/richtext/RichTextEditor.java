package de.cydalin.stammbaum.gui.fx.form.richtext;

import de.cydalin.stammbaum.controller.I18n;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.model.Codec;
import org.fxmisc.richtext.model.ReadOnlyStyledDocument;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyledDocument;

/**
 * Text editor with simple formatting (bold, italic, underline) for the family information of a
 * document and the notes of a person. The content is stored as bytes: a short header followed by
 * the styled document in RichTextFX's binary encoding. Bytes without that header are read as
 * UTF-8 plain text.
 * <p>
 * Keys: Ctrl+B/I/U format the selection, Ctrl+S runs the save action, Escape runs the toggle
 * action (e.g. collapses the side panel holding the editor).
 */
public class RichTextEditor extends VBox {

	/**
	 * Styles are kept as inline CSS declarations; these property names are the keys toggle sets
	 * and removes.
	 */
	private static final String BOLD = "-fx-font-weight";
	private static final String ITALIC = "-fx-font-style";
	private static final String UNDERLINE = "-fx-underline";
	/** Marks bytes written by this editor (format version 1). */
	private static final byte[] HEADER = { 'S', 'P', 'R', 'T', 1 };

	private final InlineCssTextArea area = new InlineCssTextArea();
	/**
	 * Encodes string segments with string styles, the area's own types. Stored bytes depend on
	 * this codec, so changing it breaks reading bytes already stored under version 1.
	 */
	private final Codec<StyledDocument<String, String, String>> codec =
			ReadOnlyStyledDocument.codec(Codec.STRING_CODEC, Codec.styledTextCodec(Codec.STRING_CODEC), area.getSegOps());
	private Runnable onSave;
	private Runnable toggleAction;

	public RichTextEditor() {
		super(5);
		area.setWrapText(true);
		area.setStyle("-fx-font-size: 13px;");

		// Underline uses the value "true", so toggle compares against that exact text.
		Button bold = createFormatButton("B", "-fx-font-weight: bold;", "action.format.bold", () -> toggle(BOLD, "bold"));
		Button italic = createFormatButton("I", "-fx-font-style: italic;", "action.format.italic", () -> toggle(ITALIC, "italic"));
		Button underline = createFormatButton("U", "-fx-underline: true;", "action.format.underline", () -> toggle(UNDERLINE, "true"));
		HBox toolbar = new HBox(3, bold, italic, underline);

		VirtualizedScrollPane<InlineCssTextArea> scrollPane = new VirtualizedScrollPane<>(area);
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		getChildren().addAll(toolbar, scrollPane);

		KeyCombination saveKey = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
		KeyCombination boldKey = new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN);
		KeyCombination italicKey = new KeyCodeCombination(KeyCode.I, KeyCombination.SHORTCUT_DOWN);
		KeyCombination underlineKey = new KeyCodeCombination(KeyCode.U, KeyCombination.SHORTCUT_DOWN);
		// A filter runs before the area's own key handling, so these shortcuts never reach it as
		// edits. The event is consumed only when one of them is handled; any other key goes on to
		// the area.
		area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			// Save and Escape act only when an action is set; otherwise the key passes through.
			if (saveKey.match(e) && onSave != null) {
				onSave.run();
			} else if (e.getCode() == KeyCode.ESCAPE && toggleAction != null) {
				toggleAction.run();
			} else if (boldKey.match(e)) {
				bold.fire();
			} else if (italicKey.match(e)) {
				italic.fire();
			} else if (underlineKey.match(e)) {
				underline.fire();
			} else {
				return;
			}
			e.consume();
		});
	}

	private Button createFormatButton(String text, String style, String tooltipKey, Runnable action) {
		Button button = new Button(text);
		button.setStyle(style);
		// Left out of Tab order; after the action the focus goes back to the text area.
		button.setFocusTraversable(false);
		button.setTooltip(new Tooltip(I18n.translate(tooltipKey)));
		button.setOnAction(e -> {
			action.run();
			area.requestFocus();
		});
		return button;
	}

	/**
	 * Replaces the content with the stored bytes; null or no bytes empty the editor. The undo
	 * history starts anew.
	 */
	public void load(byte[] content) {
		// Null or empty content clears the editor instead of being decoded.
		if (content == null || content.length == 0) {
			area.clear();
		} else {
			area.replace(0, area.getLength(), decode(content));
		}
		// Without this, undo would step back into the previous content.
		area.getUndoManager().forgetHistory();
		// The caret starts at the top of the loaded text.
		area.moveTo(0);
	}

	/** The content with its formatting, in the form {@link #load} reads. */
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// The header comes first, so load can tell these bytes from plain UTF-8 text.
			out.write(HEADER);
			codec.encode(out, area.getDocument());
		} catch (IOException e) {
			// Writing to memory raises no IOException of its own, so this one is passed on
			// unchecked.
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/** The content as plain text, without formatting. */
	public String getText() {
		return area.getText();
	}

	/** Replaces the content with unformatted text. */
	public void setText(String text) {
		// Null becomes the empty text; the undo history is cleared as in load.
		area.replaceText(text == null ? "" : text);
		area.getUndoManager().forgetHistory();
	}

	public void requestEditorFocus() {
		area.requestFocus();
	}

	/** Run on Ctrl+S inside the editor. */
	public void setOnSave(Runnable onSave) {
		this.onSave = onSave;
	}

	/** Run on Escape inside the editor. */
	public void setToggleAction(Runnable toggleAction) {
		this.toggleAction = toggleAction;
	}

	private StyledDocument<String, String, String> decode(byte[] content) {
		// Bytes that start with the header are decoded; all others are read as UTF-8 plain text.
		if (hasHeader(content)) {
			try (DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(content, HEADER.length, content.length - HEADER.length))) {
				return codec.decode(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// Plain text gets the empty style for paragraphs and text.
		return ReadOnlyStyledDocument.fromString(new String(content, StandardCharsets.UTF_8), "", "", area.getSegOps());
	}

	private static boolean hasHeader(byte[] content) {
		// Input shorter than the header cannot hold it and reads as plain text.
		if (content.length < HEADER.length) {
			return false;
		}
		for (int i = 0; i < HEADER.length; i++) {
			if (content[i] != HEADER[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Switches one style property for the selection: if every selected character has it, it is
	 * removed, otherwise it is set on all of them.
	 */
	private void toggle(String property, String value) {
		int start = area.getSelection().getStart();
		int end = area.getSelection().getEnd();
		// Without a selection nothing changes, and no style is set for the text typed next.
		if (start == end) {
			return;
		}
		StyleSpans<String> spans = area.getStyleSpans(start, end);
		// A span without the exact value counts as unset. Example: a selection that is half bold
		// becomes all bold, and a fully bold one loses bold.
		boolean allSet = spans.stream().allMatch(span -> value.equals(parse(span.getStyle()).get(property)));
		area.setStyleSpans(start, spans.mapStyles(style -> {
			Map<String, String> declarations = parse(style);
			if (allSet) {
				// The other declarations of each span are kept.
				declarations.remove(property);
			} else {
				declarations.put(property, value);
			}
			StringBuilder css = new StringBuilder();
			// Rebuilt as "name: value;" pairs in parsed order, e.g. "-fx-font-weight:
			// bold;-fx-underline: true;".
			declarations.forEach((key, val) -> css.append(key).append(": ").append(val).append(';'));
			return css.toString();
		}));
	}

	private static Map<String, String> parse(String style) {
		// A linked map keeps the declaration order, so rebuilt styles stay in the same order.
		Map<String, String> declarations = new LinkedHashMap<>();
		if (style != null) {
			for (String declaration : style.split(";")) {
				int colon = declaration.indexOf(':');
				// Pieces with no name before a colon, such as the empty piece after a trailing
				// ';', are skipped.
				if (colon > 0) {
					declarations.put(declaration.substring(0, colon).strip(), declaration.substring(colon + 1).strip());
				}
			}
		}
		return declarations;
	}
}
