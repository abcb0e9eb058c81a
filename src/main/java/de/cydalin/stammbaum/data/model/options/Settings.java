/*
 * Holds the user preferences and maps each field to a JSON key through Jackson, with the defaults
 * set in the field initialisers. load and save use a file in the data folder that is resolved on
 * each call, while saveTo and loadFrom work on any path, and loadFrom fails instead of falling
 * back to defaults. Extra setters read older keys (growthProvider, muster, additionalId) and
 * convert them into the current fields. Most setters only assign; setDeltaX also updates shared
 * node spacing and refreshes each open tab's tree, and the nested Roman enum turns a set of ids
 * into numbers.
 */
package de.cydalin.stammbaum.data.model.options;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.render.NodePrefixes;
import de.cydalin.stammbaum.data.io.AppStorage;
import de.cydalin.stammbaum.data.io.JsonFile;
import de.cydalin.stammbaum.data.model.DeltaX;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.ProxyConfig;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;
import de.cydalin.stammbaum.gui.fx.menu.FileChooserWrapper;
import de.cydalin.stammbaum.gui.fx.menu.FileType;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * These keys are skipped when reading, so files that still contain them load without error, and
 * they are never written.
 */
@JsonIgnoreProperties({"icd10suggestion", "individualPositions", "shopAnnouncementSeen"})
public class Settings {

    /** File name inside the data folder; the folder is resolved on every load and save. */
    static final String SETTINGS_FILE_NAME = "settings.properties";

    @JsonProperty("posAlgo")
    private PosAlgo posAlgo = PosAlgo.PARTNER_FIRST;
    @JsonProperty("demo")
    private Set<Demo> demo = Demo.defaultDemo;
    @JsonProperty("standardDirBehaviour")
    private StandardDir standardDirBehaviour = StandardDir.LAST_OPEN;
    @JsonProperty("auto_updates_check")
    private boolean autoUpdatesCheck = true;
    @JsonProperty("autosaveEnabled")
    private boolean autosaveEnabled = true;
    @JsonProperty("securityLog")
    private boolean securityLog = true;
    @JsonProperty("auto_generation_parents")
    private boolean autoGenerationParents = false;
    @JsonProperty("saveHistory")
    private boolean saveHistory = false;
    @JsonProperty("saveHistoryVisible")
    private boolean saveHistoryVisible = false;
    // The default from Set.of is unmodifiable, so changes go through setFilesForDragAndDrop rather
    // than through the returned set.
    @JsonProperty("filesForDragAndDrop")
    private Set<FileType> filesForDragAndDrop = Set.of(FileType.SAVE, FileType.IMAGE, FileType.DOCUMENTATION, FileType.PDF);

    // By default every documentation part is selected.
    @JsonProperty("documentationParts")
    private Set<DocumentationPart> documentationParts = EnumSet.allOf(DocumentationPart.class);

    @JsonProperty("standardImageExportType")
    private FileChooserWrapper.ExtFilter imageExportType = FileChooserWrapper.ExtFilter.PDF;

    @JsonProperty("font")
    private String font = "Arial";
    @JsonProperty("fontSize")
    private int fontSize = 12;
    @JsonProperty("dpi")
    private int dpi = 300;
    // Default slots 0 to 3 hold a breast-cancer label and the display names of three Diagnose ids.
    // The labels are computed when the object is constructed, so they use the language active at
    // that moment. setMusterOld produces the same 0 to 3 numbering.
    @JsonProperty("automatic_muster")
    private Map<Integer, String> muster = Map.of(
            0, I18n.translate("label.med.breast_cancer"),
            1, Diagnose.DiagnoseId.OC.getDisplayName(),
            2, Diagnose.DiagnoseId.Pan.getDisplayName(),
            3, Diagnose.DiagnoseId.Pro.getDisplayName());
    @JsonProperty("automatic_standard_muster")
    private GradientPercent standard_muster = GradientPercent.BOX_25_0_90_180_270;
    @JsonProperty("automatic_standard_muster_other")
    private GradientPercent standard_muster_other = GradientPercent.BOX_100_0;
    @JsonProperty("selection_standard_muster")
    private List<GradientPercent> standard_selection_muster = List.of(
            GradientPercent.BOX_25_0,
            GradientPercent.BOX_25_90,
            GradientPercent.BOX_25_180,
            GradientPercent.BOX_25_270,
            GradientPercent.BOX_100_0);
    @JsonProperty("automaticDetection")
    private boolean automaticDetection = true;
    @JsonProperty("romanId")
    private Roman additionalId = Roman.LOW_TO_HIGH;
    // Never read from or written to the file, so every loaded Settings starts with true here.
    @JsonIgnore
    private boolean individualPositions = true;

    @JsonProperty("magnetism")
    private boolean magnetism = true;
    @JsonProperty("separatorLine")
    private boolean separatorLine = true;
    @JsonProperty("manualMarks")
    private boolean manualMarks = true;

    @JsonProperty("proxySettings")
    private ProxyConfig proxySettings = new ProxyConfig();
    // Defaults to the JVM's locale at construction time, so a file without this key takes the
    // system language.
    @JsonProperty("locale")
    private Locale locale = Locale.getDefault();
    @JsonProperty("shopOpenAnnouncementSeen")
    private boolean shopOpenAnnouncementSeen = false;
    @JsonProperty("percentilePath")
    private String percentilePath = null;

    @JsonProperty("growthSource")
    private String growthSourceId = null;
    @JsonProperty("birthSource")
    private String birthSourceId  = null;

    @JsonProperty("deltaX")
    private DeltaX deltaX = DeltaX.SMALL;

    public boolean isShopOpenAnnouncementSeen() {
        return shopOpenAnnouncementSeen;
    }
    public void setShopOpenAnnouncementSeen(boolean shopOpenAnnouncementSeen) {
        this.shopOpenAnnouncementSeen = shopOpenAnnouncementSeen;
    }
    public String getPercentilePath() { return percentilePath; }
    public void setPercentilePath(String path) {
        // Null or blank input becomes null and anything else is trimmed: " x " gives "x" and "   "
        // gives null.
        this.percentilePath = (path == null || path.isBlank()) ? null : path.trim();
    }

    public String getGrowthSourceId() { return growthSourceId; }
    public void   setGrowthSourceId(String id) { this.growthSourceId = id; }
    public String getBirthSourceId()  { return birthSourceId; }
    public void   setBirthSourceId(String id) { this.birthSourceId = id; }

    // Abwärtskompatibilität für alte Konfig-Dateien: "growthProvider" wird kleingeschrieben übernommen
    @JsonSetter("growthProvider")
    private void legacyGrowthProvider(String value) {
        // This only fills the id while it is still null, so JSON order decides: if growthSource
        // was read first it wins, and if growthProvider comes first a later growthSource
        // overwrites it. Locale.ROOT keeps the lowercasing independent of the user's language,
        // e.g. "WHO" always becomes "who".
        if (this.growthSourceId == null && value != null)
            this.growthSourceId = value.toLowerCase(java.util.Locale.ROOT);
    }

    public DeltaX getDeltaX() { return deltaX; }
    public void setDeltaX(DeltaX deltaX) {
        // Only a real change does work. It recomputes the shared NodePrefixes.spacingLarge as
        // factor times baseUnit and then refreshes the tree builder of every open tab context, so
        // existing trees are laid out with the new spacing.
        if(!this.deltaX.equals(deltaX)) {
            this.deltaX = deltaX;
            NodePrefixes.spacingLarge = deltaX.getFactor() * NodePrefixes.baseUnit;
            de.cydalin.stammbaum.controller.AppContext.getInstance().getTabContexts().values().forEach(controller-> {
                controller.getTreeBuilder().refresh();
            });
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public boolean isMagnetism() {
        return magnetism;
    }

    public boolean isSeparatorLine() {
        return separatorLine;
    }

    public void setSeparatorLine(boolean separatorLine) {
        this.separatorLine = separatorLine;
    }

    public boolean isManualMarks() {
        return manualMarks;
    }

    public void setManualMarks(boolean manualMarks) {
        this.manualMarks = manualMarks;
    }

    public void setMagnetism(boolean magnetism) {
        this.magnetism = magnetism;
    }

    public ProxyConfig getProxySettings() {
        return proxySettings;
    }

    public void setProxySettings(ProxyConfig proxySettings) {
        this.proxySettings = proxySettings;
    }

    public FileChooserWrapper.ExtFilter getImageExportType() {
        return imageExportType;
    }

    public void setImageExportType(FileChooserWrapper.ExtFilter imageExportType) {
        this.imageExportType = imageExportType;
    }

    public boolean isSaveHistoryVisible() {
        return saveHistoryVisible;
    }

    public boolean isIndividualPositions() {
        return individualPositions;
    }

    public void setIndividualPositions(boolean individualPositions) {
        this.individualPositions = individualPositions;
    }

    public void setSaveHistoryVisible(boolean saveHistoryVisible) {
        this.saveHistoryVisible = saveHistoryVisible;
    }

    public GradientPercent getStandardMusterOther() {
        return standard_muster_other;
    }

    public void setStandardMusterOther(GradientPercent standard_muster_other) {
        this.standard_muster_other = standard_muster_other;
    }

    public GradientPercent getStandardMuster() {
        return standard_muster;
    }

    public void setStandardMuster(GradientPercent standard_muster) {
        this.standard_muster = standard_muster;
    }

    public List<GradientPercent> getStandardSelectionMuster() {
        return standard_selection_muster;
    }

    public void setStandardSelectionMuster(List<GradientPercent> standard_selection_muster) {
        this.standard_selection_muster = standard_selection_muster;
    }

    public Map<Integer, String> getMuster() {
        return muster;
    }

    public void setMuster(Map<Integer, String> muster) {
        this.muster = muster;
    }

    // Reads the older "muster" key, whose map is keyed by pattern, and turns it into the
    // slot-number keys of automatic_muster: BOX_25_0 to 0, BOX_25_90 to 1, BOX_25_180 to 2,
    // BOX_25_270 to 3. For example {BOX_25_90: "X", BOX_100_0: "Y"} becomes {1: "X"}.
    @JsonSetter("muster")
    public void setMusterOld(Map<GradientPercent, String> muster) {
        var map = Map.of(GradientPercent.BOX_25_0, 0,
                GradientPercent.BOX_25_90, 1,
                GradientPercent.BOX_25_180, 2,
                GradientPercent.BOX_25_270, 3
        );
        // A pattern outside the four listed has no slot and is skipped.
        this.muster = muster.entrySet().stream().filter(pair -> map.containsKey(pair.getKey())).map(pair -> Map.entry(map.get(pair.getKey()), pair.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public Set<FileType> getFilesForDragAndDrop() {
        return filesForDragAndDrop;
    }

    public void setFilesForDragAndDrop(Set<FileType> filesForDragAndDrop) {
        this.filesForDragAndDrop = filesForDragAndDrop;
    }

    public Set<DocumentationPart> getDocumentationParts() {
        return documentationParts;
    }

    public void setDocumentationParts(Set<DocumentationPart> documentationParts) {
        this.documentationParts = documentationParts;
    }

    public boolean isSaveHistory() {
        return saveHistory;
    }

    public void setSaveHistory(boolean saveHistory) {
        this.saveHistory = saveHistory;
    }

    public Set<Demo> getDemo() {
        return demo;
    }

    public void setDemo(Set<Demo> demo) {
        this.demo = demo;
    }

    public StandardDir getStandardDirBehaviour() {
        return standardDirBehaviour;
    }

    public void setStandardDirBehaviour(StandardDir standardDirBehaviour) {
        this.standardDirBehaviour = standardDirBehaviour;
    }

    public PosAlgo getPosAlgo() {
        return posAlgo;
    }

    public void setPosAlgo(PosAlgo posAlgo) {
        this.posAlgo = posAlgo;
    }

    public boolean isAutoUpdatesCheck() {
        return autoUpdatesCheck;
    }

    public boolean isAutoGenerationParents() {
        return autoGenerationParents;
    }

    public void setAutoGenerationParents(boolean autoGenerationParents) {
        this.autoGenerationParents = autoGenerationParents;
    }

    public void setAutoUpdatesCheck(boolean autoUpdatesCheck) {
        this.autoUpdatesCheck = autoUpdatesCheck;
    }

    public boolean isSecurityLog() {
        return securityLog;
    }

    public void setSecurityLog(boolean securityLog) {
        this.securityLog = securityLog;
    }

    public boolean isAutosaveEnabled() {
        return autosaveEnabled;
    }

    public void setAutosaveEnabled(boolean autosaveEnabled) {
        this.autosaveEnabled = autosaveEnabled;
    }

    // The file is named .properties but save writes it as JSON. A percentile path given at startup
    // then replaces the stored one and passes through setPercentilePath's blank check; it reaches
    // the file only if save is called later.
    public static Settings load(StartupArgs args) {
        Settings settings = JsonFile.readJsonOrDefault(settingsFile(), Settings.class, Settings::new);
        args.getPercentilePathOverride().ifPresent(settings::setPercentilePath);
        return settings;
    }

    private static Path settingsFile() {
        return AppStorage.getDataDirectory().resolve(SETTINGS_FILE_NAME);
    }

    public void save() {
        saveTo(settingsFile());
    }

    // Serialises the whole object to any path; save uses this for the data-folder file, and
    // loadFrom can read such a copy back.
    public void saveTo(Path path) {
        JsonFile.writeJson(path, this);
    }

    // Unlike load, a fallback here does not produce defaults: the supplier throws
    // IllegalArgumentException naming the path, and no startup override is applied.
    public static Settings loadFrom(Path path) {
        return JsonFile.readJsonOrDefault(path, Settings.class, () -> {
            throw new IllegalArgumentException("Datei enthält keine gültigen Einstellungen: " + path);
        });
    }

    public boolean isAutomaticDetection() {
        return automaticDetection;
    }

    public void setAutomaticDetection(boolean automaticDetection) {
        this.automaticDetection = automaticDetection;
    }

    public Roman getAdditionalId() {
        return additionalId;
    }

    // Older files stored additionalId as a boolean: true maps to HIGH_TO_LOW and false to
    // DEACTIVATED, while newer files use the romanId key for the enum itself.
    @JsonSetter("additionalId")
    private void legacyAdditionalId(boolean additionalId) {
        this.additionalId = additionalId ? Roman.HIGH_TO_LOW : Roman.DEACTIVATED;
    }

    public void setAdditionalId(Roman additionalId) {
        this.additionalId = additionalId;
    }

    // Numbering modes for the additional id. Each mode pairs a label, which fromLabel matches,
    // with a function that maps the set of all ids plus one id to a number.
    public enum Roman implements CodedOption {
        @JsonAlias("NONE")DEACTIVATED("Deaktiviert", (all, key) -> 0),
        /**
         * Counts down from the largest id: with {2, 3, 5}, id 2 gives 5 - 2 + 1 = 4 and id 5 gives
         * 1.
         */
        HIGH_TO_LOW("Absteigend", (all, key) -> all.stream().max(Integer::compare).orElseThrow() - key + 1),
        /**
         * Counts up from the smallest id: with {2, 3, 5}, id 2 gives 1 and id 5 gives 4. Both
         * ordered modes throw NoSuchElementException from orElseThrow when the set is empty.
         */
        LOW_TO_HIGH("Aufsteigend", (all, key) -> key + 1 - all.stream().min(Integer::compare).orElseThrow());

        final BiFunction<Set<Integer>, Integer, Integer> function;
        final String label;

        Roman(String label, BiFunction<Set<Integer>, Integer, Integer> function) {
            this.label = label;
            this.function = function;
        }

        @Override
        public String getDisplayName() {
            // The shown name comes from I18n per constant, not from the stored label.
            return I18n.translateEnumConstant(this);
        }

        /**
         * Matches the stored label exactly, not the translated display name; an unknown label
         * throws RuntimeException instead of returning null.
         */
        public static Roman fromLabel(String label) {
            for (Roman value : Roman.values()) {
                if (value.label.equals(label))
                    return value;
            }
            throw new RuntimeException("Wert kann nicht verarbeitet werden: " + label);
        }

        /**
         * key is the whole id set and value the one id to number, as passed to the mode's
         * function; the Integer result is unboxed.
         */
        public int apply(Set<Integer> key, int value) {
            return function.apply(key, value);
        }

        @Override
        public String getCode() {
            // Every Roman constant reports an empty code.
            return "";
        }

        @Override
        public String getLabel() {
            return label;
        }
    }
}
