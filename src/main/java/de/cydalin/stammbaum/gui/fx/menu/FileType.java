/*
 * Lists the save-dialog file types, each with a translation key part for its name suffix, an
 * optional timestamp, and the filters FileChooserWrapper shows. buildDefaultFileName reads every
 * type's label to strip old suffixes from the document name, and then appends the chosen type's
 * label.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.I18n;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * File types offered in save dialogs, each with a localized file name suffix,
 * an optional timestamp suffix and the extension filters to show.
 */
public enum FileType {
    SAVE("", FileChooserWrapper.ExtFilter.SAVE),
    PDF("", FileChooserWrapper.ExtFilter.PDF),
    IMAGE("image", FileChooserWrapper.ExtFilter.PNG, FileChooserWrapper.ExtFilter.PDF, FileChooserWrapper.ExtFilter.JPG),
    @JsonProperty("INFO")
    DOCUMENTATION("documentation", FileChooserWrapper.ExtFilter.DOC, FileChooserWrapper.ExtFilter.TEXT),
    LETTER("letter", FileChooserWrapper.ExtFilter.DOC),
    CANRISK("canrisk", FileChooserWrapper.ExtFilter.TEXT),
    HEREDICARE("heredicare", FileChooserWrapper.ExtFilter.TEXT),
    BUGREPORT("bug.report.file", true, FileChooserWrapper.ExtFilter.JSON),
    /**
     * configureDialog drops the one null entry, so this type shows no filters and gets no
     * extension added.
     */
    NONE("", new FileChooserWrapper.ExtFilter[1]);

    private final String suffix;
    private final boolean dateSuffix;
    private final FileChooserWrapper.ExtFilter[] extensions;

    FileType(String suffix, FileChooserWrapper.ExtFilter... extensions) {
        this(suffix, false, extensions);
    }

    FileType(String suffix, boolean dateSuffix, FileChooserWrapper.ExtFilter... extensions) {
        this.suffix = suffix;
        this.dateSuffix = dateSuffix;
        this.extensions = extensions;
    }

    public String getSuffixLabel() {
        // A blank key gives "" without an underscore; otherwise the result is "_" plus the
        // translation of "enum.filetype." followed by the key.
        return suffix.isBlank() ? suffix : "_" + I18n.translate("enum.filetype." + suffix);
    }

    public String getSuffixWithDate() {
        // Only BUGREPORT sets the flag. The pattern appends an underscore, eight date digits,
        // another underscore and six time digits, read at the time of the call.
        return dateSuffix ?
                getSuffixLabel() + LocalDateTime.now().format(DateTimeFormatter.ofPattern("_yyyyMMdd_HHmmss")) :
                getSuffixLabel();
    }

    public String getSaveDialogTitle() {
        return I18n.translate("action.save.as");
    }

    public FileChooserWrapper.ExtFilter[] getExtensionFilters() {
        return extensions;
    }
}
