/*
 * A drop-down of checkboxes, one per letter in ScoreLetter.ORDER, that edits which letters include
 * the current text module: ticking a box adds the module id to that letter's module ids, unticking
 * removes it, and onChanged then receives that letter. Any change to the letter list rebuilds all
 * items. setModule syncs the boxes to a module while the updating flag keeps their listeners from
 * writing back. The button text reports how many letters include the module.
 */
package de.cydalin.stammbaum.brickbuilder.ui.editor;

import de.cydalin.stammbaum.brickbuilder.Letter;
import de.cydalin.stammbaum.brickbuilder.ScoreLetter;
import de.cydalin.stammbaum.brickbuilder.TextModule;
import de.cydalin.stammbaum.controller.I18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;

public class LetterMenuButton extends MenuButton {

    private final ObservableList<Letter> letters;
    /**
     * Links each checkbox to its letter so setModule can recompute every box; cleared and refilled
     * on each rebuild.
     */
    private final Map<CheckBox, Letter> checkBoxes = new HashMap<>();
    private TextModule module;
    /**
     * True only while setModule sets boxes in code; the checkbox listeners return early then, so
     * loading a module neither changes module ids nor fires onChanged.
     */
    private boolean updating = false;
    private Consumer<Letter> onChanged;

    public LetterMenuButton(ObservableList<Letter> letters) {
        this.letters = letters;
        // Adds, removes and replacements all lead to a full rebuild, not a patch of single items.
        letters.addListener((ListChangeListener<Letter>) change -> rebuildItems());
        rebuildItems();
        updateSummary();
    }

    public void setOnChanged(Consumer<Letter> onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * New checkboxes start unticked, so after the loop the current module's selection is applied
     * again through setModule.
     */
    private void rebuildItems() {
        getItems().clear();
        checkBoxes.clear();
        for (Letter letter : letters.stream().sorted(ScoreLetter.ORDER).toList()) {
            CheckBox cb = new CheckBox(letter.getName());
            checkBoxes.put(cb, letter);
            cb.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                // Without a module there is no id to add or remove.
                if (module == null || updating) return;
                if (isSelected) {
                    letter.getModuleIds().add(module.getId());
                } else {
                    letter.getModuleIds().remove(module.getId());
                }
                updateSummary();
                if (onChanged != null) onChanged.accept(letter);
            });
            CustomMenuItem item = new CustomMenuItem(cb);
            // Keeps the menu open so several letters can be toggled in one go.
            item.setHideOnClick(false);
            getItems().add(item);
        }
        // Bestehende Auswahl aus Modul wiederherstellen
        if (module != null) setModule(module);
    }

    /**
     * A null module unticks and disables everything, and the summary falls back to the plain
     * label.
     */
    public void setModule(TextModule module) {
        this.module = module;
        updating = true;
        checkBoxes.forEach((cb, letter) -> cb.setSelected(
            module != null && letter.getModuleIds().contains(module.getId())));
        updating = false;
        setDisable(module == null);
        updateSummary();
    }

    private void updateSummary() {
        if (module == null) {
            setText(I18n.translate("label.module.letter_membership"));
            return;
        }
        // Counts over the unsorted list; for example 2 of 5 letters holding the module id gives
        // the arguments 2 and 5 to the summary format.
        long count = letters.stream().filter(l -> l.getModuleIds().contains(module.getId())).count();
        setText(MessageFormat.format(I18n.translate("format.module.letter_membership_summary"), count, letters.size()));
    }
}
