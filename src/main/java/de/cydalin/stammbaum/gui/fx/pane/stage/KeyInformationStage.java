/*
 * Provides a dockable window that lists keyboard and mouse shortcuts by category, each drawn as
 * key caps followed by a wrapping description. The shortcut texts, including the platform's
 * modifier name, are resolved through I18n once, when the enums initialise. buildContent creates
 * one grid per category and registers each grid in panes and each key label in wrapLabels. A
 * viewport-width listener then switches every grid between two columns (keys left, description
 * right) and one column (keys above description). toggleDock closes the open window or creates a
 * new one, keeping the reference in a static field.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.HelpSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Dockbares Fenster mit Tastatur- und Mausbelegungen.
 */
public class KeyInformationStage extends DockableStage {
	
	/**
	 * The declaration order sets the order of categories in the window, because buildContent
	 * iterates Category.values(). Display names are fixed when the enum class initialises.
	 */
	enum Category {
		MAUS(I18n.translate("help.mouse.interaction_title")),
		NAV(I18n.translate("help.view.navigation_title")),
		DATEI(I18n.translate("label.group.file_system")),
		EDIT(I18n.translate("label.common.editing")),
		PERSON(I18n.translate("help.view.quick_edit_info"));
		
		final String displayName;
		
		private Category(String displayName) {
			this.displayName = displayName;
		}
	}
	
	/**
	 * Within a category, declaration order is the display order, because groupingBy collects each
	 * list in encounter order.
	 */
	enum Shortcuts {
		
		LINKE_MAUS(Category.MAUS, I18n.translate("help.mouse.left_click_alt"), I18n.translate("help.mouse.node_interaction")),
		ZIEHEN(Category.MAUS, I18n.translate("help.mouse.drag_person"), I18n.translate("help.mouse.move_snap")),
		LEERTASTE_ZIEHEN(Category.MAUS, I18n.translate("help.mouse.space_drag"), I18n.translate("help.mouse.move_free")),
		RECHTE_MAUS(Category.MAUS, I18n.translate("help.mouse.right_click"), I18n.translate("help.mouse.edge_interaction")),
		SHIFT_LINKE_MAUS(Category.MAUS, I18n.translate("help.mouse.shift_drag_export"), I18n.translate("help.mouse.drag_export")),
		STRG_LINKE_MAUS(Category.MAUS,I18n.translate("help.mouse.left_click",ModifierKeys.getModifierKey()), I18n.translate("label.view.additional_selection")),
		MAUSRAD(Category.MAUS, I18n.translate("help.mouse.wheel"), I18n.translate("help.view.zoom_io")),
		LINKE_MAUS_DOPPELKLICK(Category.MAUS, I18n.translate("help.mouse.double_click"), I18n.translate("help.view.zoom_full")),
		DOPPELKLICK_KOPIE(Category.MAUS, I18n.translate("help.mouse.double_click_copy"), I18n.translate("help.mouse.jump_to_original")),
		
		PLUS(Category.NAV, "+", I18n.translate("action.view.zoom_in")),
		MINUS(Category.NAV, "-", I18n.translate("action.view.zoom_out")),
		PFEILTASTEN_NAV(Category.NAV, I18n.translate("help.keys.arrows"), I18n.translate("help.view.navigation_tree")),
		STRG_X(Category.NAV, ModifierKeys.getModifierKey() + "X", I18n.translate("action.view.jump_to_index")),

		STRG_N(Category.DATEI, ModifierKeys.getModifierKey() + "N", I18n.translate("label.file.new_tree")),
		STRG_O(Category.DATEI, ModifierKeys.getModifierKey() + "O", I18n.translate("action.file.open_sav")),
		STRG_D(Category.DATEI, ModifierKeys.getModifierKey() + "D", I18n.translate("action.import.pdf")),
		STRG_W(Category.DATEI, ModifierKeys.getModifierKey() + "W", I18n.translate("action.import.web")),
		STRG_S(Category.DATEI, ModifierKeys.getModifierKey() + "S", I18n.translate("action.save")),
		STRG_SHIFT_S(Category.DATEI, I18n.translate("format.help.shift_s", ModifierKeys.getModifierKey()), I18n.translate("action.save.as")),
		STRG_P(Category.DATEI, ModifierKeys.getModifierKey() + "P", I18n.translate("action.print")),
		F1(Category.DATEI, "F1", I18n.translate("help.key.f1")),

		STRG_Z(Category.EDIT, ModifierKeys.getModifierKey() + "Z", I18n.translate("action.undo")),
		STRG_Y(Category.EDIT, ModifierKeys.getModifierKey() + "Y", I18n.translate("action.redo_alt")),
		STRG_C(Category.EDIT, ModifierKeys.getModifierKey() + "C", I18n.translate("action.copy")),
		STRG_V(Category.EDIT, ModifierKeys.getModifierKey() + "V", I18n.translate("action.paste")),
		STRG_L(Category.EDIT, ModifierKeys.getModifierKey() + "L", I18n.translate("action.view.change_layout")),
		STRG_E(Category.EDIT, ModifierKeys.getModifierKey() + "E", I18n.translate("label.view.quick_edit")),
		STRG_G(Category.EDIT, ModifierKeys.getModifierKey() + "G", I18n.translate("action.view.toggle_save_log")),
		STRG_M(Category.EDIT, ModifierKeys.getModifierKey() + "M", I18n.translate("action.view.toggle_modules")),
		STRG_I(Category.EDIT, ModifierKeys.getModifierKey() + "I", I18n.translate("action.view.toggle_family_editor")),
		ZIFFER_MARKIERT(Category.EDIT, I18n.translate("help.keys.digits"), I18n.translate("help.view.quick_pattern_selected")),
		ALT_ZIFFER(Category.EDIT, I18n.translate("label.key.alt")+I18n.translate("help.keys.digits"), I18n.translate("help.view.quick_pattern_dialog")),

		PFEILTASTEN(Category.PERSON, I18n.translate("help.keys.arrows"), I18n.translate("help.view.select_person")),
		E(Category.PERSON, "E", I18n.translate("action.add.parents")),
		P(Category.PERSON, "P", I18n.translate("action.add.partner")),
		S(Category.PERSON, "S", I18n.translate("action.add.son")),
		T(Category.PERSON, "T", I18n.translate("action.add.daughter")),
		B(Category.PERSON, "B", I18n.translate("action.add.brother")),
		W(Category.PERSON, "W", I18n.translate("action.add.sister")),
		A(Category.PERSON, "A", I18n.translate("action.add.abortion")),
		U(Category.PERSON, "U", I18n.translate("action.add.pregnancy")),
		K(Category.PERSON, "K", I18n.translate("action.add.child")),
		G(Category.PERSON, "G", I18n.translate("action.add.sibling")),
		ALT_K(Category.PERSON, I18n.translate("label.key.alt")+"K", I18n.translate("label.view.children_dialog")),
		ALT_G(Category.PERSON, I18n.translate("label.key.alt")+"G", I18n.translate("label.view.siblings_dialog")),
		V(Category.PERSON, "V", I18n.translate("action.mark_deceased")),
		ZIFFER(Category.PERSON, I18n.translate("help.keys.digits"), I18n.translate("help.view.quick_pattern_person")),
		F(Category.PERSON, "F", I18n.translate("label.fbrek.dialog_title")),
		H(Category.PERSON, "H", I18n.translate("label.view.canrisk_dialog")),
		D(Category.PERSON, "D", I18n.translate("label.dev.title")),
		I(Category.PERSON, "I", I18n.translate("label.view.info_editor")),
		O(Category.PERSON, "O", I18n.translate("label.hpo.tab")),
		ENTER(Category.PERSON, "Enter", I18n.translate("action.open.properties"));

		private final Category category;
		/**
		 * buildKeyCombo splits this text into separate key caps wherever a space is followed by
		 * "+".
		 */
		private final String keyCombi;
		private final String info;

		/**
		 * The texts passed in are already translated, so they do not change afterwards.
		 */
		Shortcuts(Category category, String keyCombi, String info) {
			this.category = category;
			this.keyCombi = keyCombi;
			this.info = info;
		}

		Category getCategory() {
			return category;
		}

		public String getKeyCombi() {
			return keyCombi;
		}

		public String getInfo() {
			return info;
		}
	}

	public static class ModifierKeys {
		/**
		 * Any os.name containing "mac", ignoring case, gets the command label; every other system
		 * gets the control label.
		 */
		public static String getModifierKey() {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("mac")) {
				return I18n.translate("label.key.cmd");
			} else {
				return I18n.translate("label.key.ctrl");
			}
		}
	}
	
	/**
	 * Zusätzliche Breite, ab der die zweispaltige Darstellung genutzt wird.
	 */
	private static final double EXTRA_WIDTH = 220;


	/**
	 * Abstand zwischen den Spalten.
	 */
	private static final double COLUMN_GAP = 25;
	
	/**
	 * Holds one grid per category, so setCompact can re-layout all of them and showWindow can
	 * measure their key combos.
	 */
	private final List<GridPane> panes = new ArrayList<>();
	
	/**
	 * Holds every key-cap label, whose wrapping and minimum width setCompact switches.
	 */
	private final List<Label> wrapLabels = new ArrayList<>();
	
	/**
	 * Liegt das Layout ein- oder zweispaltig vor?
	 */
	private Boolean compact;
	
	/**
	 * An diesem statischen Attribut wird festgehalten, ob es bereits eine laufende Instanz des Fensters gibt.
	 */
	private static KeyInformationStage instance;

	public static void toggleDock() {
		// A stored instance that is shown or docked gets closed or undocked. If there is none, or
		// it is already closed, a new window is created and replaces the reference.
		if (instance != null && instance.isShownOrDocked()) { // Bereits geöffnet → jetzt schließen
			instance.closeOrUndock();
		} else {
			instance = new KeyInformationStage();
		}
	}
	
	private KeyInformationStage() {
		super(I18n.translate("help.shortcuts.interaction_title"), false, true);
		HelpSupport.setHelpPage(this, () -> "tastenkuerzel");
	}
	
	/**
	 * Baut den Inhaltsbereich für das dockbare Fenster.
	 * @return Inhaltsbereich.
	 */
	@Override
	public VBox buildContent() {
		// VBox das alles halt
		VBox contentContainer = new VBox(0);
		contentContainer.setStyle("-fx-background-color: #f4f7f6; -fx-border-color: #ccc; -fx-border-width: 1 1 1 1;");

		HBox modifierRow = createHeader(I18n.translate("help.shortcuts.controls_title") );
		
		// Container, der die Shortcuts je Kategorie listet
		VBox grid = new VBox(10);
		grid.setPadding(new Insets(10));
		grid.setStyle("-fx-background-color: transparent;");

		// A category without shortcuts has no key in this map, which is why the loop below checks
		// containsKey.
		Map<Category, List<Shortcuts>> hashMap = Arrays.stream(Shortcuts.values()) .collect(Collectors.groupingBy(Shortcuts::getCategory));
		// sortierte Liste der Kategorien
		for (Category cat : Category.values()) {
			if (!hashMap.containsKey(cat)) {
				continue;
			}
			// Each buildCategory call also registers its grid in panes, so the width listener
			// below can see every grid.
			grid.getChildren().add(buildCategory(cat, hashMap.get(cat)));
		}

		// Scrollbarer Bereich falls gesamte Fensterhöhe zu groß ist
		ScrollPane scroll = new ScrollPane(grid);
		scroll.setFitToWidth(true);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		// The layout goes compact when the viewport is narrower than the widest key combo plus 25
		// plus 220. For example, a widest combo of 120 px gives a threshold of 365, so a 360 px
		// viewport uses one column and a 400 px viewport uses two. setCompact ignores repeated
		// values, so the frequent bound changes are cheap.
		scroll.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> setCompact(newVal.getWidth() < showWindow() + COLUMN_GAP + EXTRA_WIDTH));
		scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-color: transparent;");
		VBox.setVgrow(scroll, Priority.ALWAYS);
		contentContainer.getChildren().addAll(modifierRow, scroll);
		return contentContainer;
	}

	/**
	 * Children are added to the grid in pairs, the key combo first and then its description, with
	 * no position set. layoutGrid relies on this even/odd pairing.
	 */
	private VBox buildCategory(Category category, List<Shortcuts> items) {
		// Überschrift Kategorie
		VBox catCardBox = new VBox(10);

		Label catHeader = new Label(category.displayName);
		catHeader.setWrapText(true);
		catHeader.setMinWidth(0);
		catHeader.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #00008B;");
		catHeader.setPadding(new Insets(10, 0, 0, 0));

		// GridPane für die Zeilen (2 Spalten: Keys | Beschreibung)
		GridPane categoryGrid = new GridPane();

		for (Shortcuts keys : items) {
			// Erzeuge Tastenhintergründe
			HBox combo = buildKeyCombo(keys.getKeyCombi());
			
			Label description = new Label(keys.getInfo());
			description.setWrapText(true);
			description.setMinWidth(0);
			description.setStyle("-fx-font-size: 13px; -fx-text-fill: #222222;");

			categoryGrid.getChildren().addAll(combo, description);
		}
		panes.add(categoryGrid);
		// compact is still null while the content is first built, so grids start with two columns
		// until the first viewport event.
		layoutGrid(categoryGrid, this.compact != null && this.compact);

		catCardBox.getChildren().addAll(catHeader, new Separator(), categoryGrid);
		return catCardBox;
	}
	
	/**
	 * Gibt die größte Breite der Tastenkombinationen an.
	 * @return Breite der breitesten Tastenkombination.
	 */
	private double showWindow() {
		// Looks at the children of every registered grid and takes the largest preferred width
		// among the HBox key combos. It returns 0 while no grid exists.
		return panes.stream().flatMap(p -> p.getChildren().stream())
				.filter(HBox.class::isInstance).mapToDouble(h -> h.prefWidth(-1)).max().orElse(0);
	}
	
	/** Stellt bei Bedarf zwischen ein- und zweispaltiger Darstellung um. */
	private void setCompact(boolean c) {
		// compact is null on the first call, so that call always applies. Later calls with an
		// unchanged value return early.
		if (this.compact != null && this.compact == c) {
			return;
		}
		this.compact = c;
		wrapLabels.forEach(l -> {
			l.setWrapText(c);
			// In compact mode key labels may wrap and shrink to zero width. Otherwise
			// NEGATIVE_INFINITY, the value of Region.USE_PREF_SIZE, holds them at their preferred
			// width.
			l.setMinWidth(c ? 0 : Double.NEGATIVE_INFINITY);
		});
		panes.forEach(pane -> layoutGrid(pane, c));
	}
	
	/**
	 * Setzt Grid auf 1-spaltig (compact) oder 2-spaltig um.
	 * @param grid Das Grid.
	 * @param compact Als 1 Spalte.
	 */
	private static void layoutGrid(GridPane grid, boolean compact) {
		// The constraints are rebuilt on every call, so columns from the previous mode do not
		// remain.
		grid.getColumnConstraints().clear();
		ColumnConstraints text = new ColumnConstraints();
		text.setHgrow(Priority.ALWAYS);
		text.setMinWidth(0); // Erlaubt das Schrumpfen für Wrap
		if (compact) {
			grid.setHgap(0);
			grid.setVgap(4);
			// Keys und Beschreibung untereinander
			grid.getColumnConstraints().add(text);
		} else {
			grid.setHgap(COLUMN_GAP);
			grid.setVgap(12);
			ColumnConstraints keys = new ColumnConstraints();
			// As the preferred-size minimum with NEVER growth, the key column never narrows below
			// its content and leaves all extra width to the description column.
			keys.setMinWidth(Double.NEGATIVE_INFINITY);
			keys.setHgrow(Priority.NEVER);
			grid.getColumnConstraints().addAll(keys, text);
			// Keys links, Beschreibung rechts
		}
		// Zeilen neu anwenden
		var children = List.copyOf(grid.getChildren());
		// The loop reads children in pairs: keys at even index i, description at i + 1.
		// buildCategory always adds both for each shortcut.
		for (int i = 0; i < children.size(); i += 2) {
			int row = i / 2;
			if (compact) {
				// In compact mode, pair i = 4 (row 2) goes to rows 4 and 5 of column 0, and the 10
				// px bottom margin separates it from the next pair.
				GridPane.setConstraints(children.get(i), 0, row * 2);
				GridPane.setConstraints(children.get(i + 1), 0, row * 2 + 1);
				GridPane.setMargin(children.get(i + 1), new Insets(0, 0, 10, 0));
			} else {
				GridPane.setConstraints(children.get(i), 0, row);
				GridPane.setConstraints(children.get(i + 1), 1, row);
				// The margin is cleared because the node may still carry the compact-mode margin.
				GridPane.setMargin(children.get(i + 1), Insets.EMPTY);
			}
		}
	}
	
	private HBox buildKeyCombo(String keyCombinations) {
		HBox row = new HBox(5);
		row.setAlignment(Pos.CENTER_LEFT);

		// The pattern splits on a space, a plus and an optional space: "X + Y" and "X +Y" both
		// become X and Y. "X+Y" and a lone "+" stay a single key.
		String[] parts = keyCombinations.split(" \\+ ?");
		for (int i = 0; i < parts.length; i++) {
			Label key = new Label(parts[i].trim());
			key.setMinWidth(Double.NEGATIVE_INFINITY);
			// Registering the label lets setCompact later switch its wrapping and minimum width.
			wrapLabels.add(key);

			key.setStyle("-fx-background-color: #ffffff; -fx-text-fill: #333333; -fx-border-color: #95a5a6; " + "-fx-border-radius: 4; -fx-background-radius: 4; -fx-border-width: 1 1 2 1; " + "-fx-padding: 3 10 3 10; -fx-font-weight: bold; -fx-font-size: 11px;");

			row.getChildren().add(key);
			// A plus sign is inserted between parts only, never after the last one.
			if (i < parts.length - 1) {
				Label plus = new Label("+");
				plus.setStyle("-fx-text-fill: #7f8c8d; -fx-font-weight: bold;");
				row.getChildren().add(plus);
			}
		}
		return row;
	}
	
}
