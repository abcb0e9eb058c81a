package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A read-only text report about one person (summary, risk factors, child development,
 * phenotypes). A report holds rows: plain rows and sections (a group of rows under a heading),
 * and tabs (a titled block of rows). {@link #render(String)} writes it as plain text: the title,
 * the rows, then the tabs, each entry as "label: text".
 * <p>
 * The static helpers add a row only when there is something to show; labels are i18n keys or,
 * when the caller translated them already (e.g. with a unit appended), plain text.
 */
public abstract class PedigreeExport {

    /** Rows outside tabs, in order; sections are {@link ReportGroup}s. */
    private final List<ReportItem> rows = new ArrayList<>();

    /** Tabs in order. */
    protected final List<ReportTab> tabs = new ArrayList<>();

    /** Key of the line shown when the report has no content. */
    protected abstract String emptyLabelKey();

    /** The live list of rows outside tabs, e.g. to append the rows of another report. */
    public List<ReportItem> getRows() {
        return rows;
    }

    public boolean isEmpty() {
        // Sections and tabs without rows are never added, so a report is empty only when nothing
        // was added at all.
        return rows.isEmpty() && tabs.isEmpty();
    }

    /** Adds a section (heading plus rows) unless it has no rows. */
    protected void addSection(String key, List<ReportItem> items) {
        if (!items.isEmpty()) {
            // The heading is translated when the section is added, in the language current at that
            // moment.
            rows.add(new ReportGroup(text(key), items));
        }
    }

    /** Adds a tab unless it has no rows. */
    protected void addTab(String key, List<ReportItem> items) {
        if (!items.isEmpty()) {
            tabs.add(new ReportTab(text(key), items));
        }
    }

    /**
     * The report as plain text: the title, then every row and tab. Entries are indented below
     * their section or tab. An empty report shows its empty label below the title.
     */
    public String render(String title) {
        StringBuilder out = new StringBuilder();
        if (title != null && !title.isBlank()) {
            // A null or blank title is left out completely, and no empty first line is written.
            out.append(title.strip()).append('\n');
        }
        if (isEmpty()) {
            // An empty report ends here, showing only the title and the empty label.
            out.append(I18n.translate(emptyLabelKey())).append('\n');
            return out.toString();
        }
        rows.forEach(row -> renderItem(out, row, ""));
        for (ReportTab tab : tabs) {
            // Each tab starts after a blank line, and its rows are indented by two spaces.
            out.append('\n').append(tab.getTitle()).append('\n');
            tab.getItems().forEach(item -> renderItem(out, item, "  "));
        }
        return out.toString();
    }

    private static void renderItem(StringBuilder out, ReportItem item, String indent) {
        // Groups may nest. Each level adds two spaces of indent, and every heading follows a blank
        // line.
        if (item instanceof ReportGroup group) {
            out.append('\n').append(indent).append(group.getLabel()).append('\n');
            group.getItems().forEach(child -> renderItem(out, child, indent + "  "));
        } else if (item.getText().isBlank()) {
            out.append(indent).append(item.getLabel()).append('\n');
        } else {
            out.append(indent).append(item.getLabel()).append(": ").append(item.getText()).append('\n');
        }
    }

    // ========== helpers for subclasses ==========

    /** Adds the label of the answer; NA adds nothing. */
    protected static void addEntry(List<ReportItem> items, String key, YesNo value) {
        // Both null and NA add nothing.
        if (value != null && value != YesNo.NA) {
            items.add(new ReportItem(text(key), labelOf(value)));
        }
    }

    /** Adds a number; null, 0, NaN and infinite values add nothing. */
    protected static void addEntry(List<ReportItem> items, String key, Double value) {
        // Unlike the Integer overload, 0 adds nothing here; -0.0 also compares equal to 0.
        if (value != null && value != 0 && Double.isFinite(value)) {
            items.add(new ReportItem(text(key), formatNumber(value)));
        }
    }

    /** Adds a whole number; null and negative values (= not entered) add nothing. */
    protected static void addEntry(List<ReportItem> items, String key, Integer value) {
        // 0 is added here, while hasValue() treats 0 as not entered.
        if (value != null && value >= 0) {
            items.add(new ReportItem(text(key), Integer.toString(value)));
        }
    }

    /** Adds free text; missing or blank text adds nothing. */
    protected static void addEntry(List<ReportItem> items, String key, Optional<String> value) {
        // Only the content may be missing; the Optional itself must not be null.
        value.filter(v -> !v.isBlank()).ifPresent(v -> items.add(new ReportItem(text(key), v.strip())));
    }

    /** Adds a value with an optional comment in brackets; a blank value adds nothing. */
    protected static void addEntry(List<ReportItem> items, String key, String value, Optional<?> comment) {
        if (value == null || value.isBlank()) {
            return;
        }
        // The comment is shown through toString() and dropped when blank, e.g. "45" with
        // "estimated" gives "45 (estimated)".
        String note = comment.map(Object::toString).filter(c -> !c.isBlank()).map(c -> " (" + c.strip() + ")").orElse("");
        items.add(new ReportItem(text(key), value.strip() + note));
    }

    /** Adds a group of rows under a heading unless it has no rows. */
    protected static void addGroup(List<ReportItem> items, String key, List<ReportItem> entries) {
        if (!entries.isEmpty()) {
            items.add(new ReportGroup(text(key), entries));
        }
    }

    /** True for a number that was entered (not null, above 0). */
    protected static boolean hasValue(Integer value) {
        return value != null && value > 0;
    }

    /** Display text of an enum constant in the current language. */
    protected static String labelOf(Enum<?> value) {
        return CodedOption.toLabel(value);
    }

    /** A number in the current language with at most two decimals and no trailing zeros, e.g. "3,5". */
    protected static String formatNumber(double value) {
        // A new format on each call follows the current locale, e.g. 1234.5 gives "1234,5" in
        // German with grouping turned off.
        NumberFormat format = NumberFormat.getNumberInstance(I18n.getCurrentLocale());
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /** Translates dotted lower-case keys; text that is not a key is used as it is. */
    private static String text(String keyOrText) {
        // Matches a lower-case first segment plus at least one dotted segment, e.g.
        // "label.address.city". "Gramm pro Tag" stays as it is, text such as "e.g" is treated as a
        // key, and null becomes "null".
        return keyOrText != null && keyOrText.matches("[a-z0-9_]+(\\.[a-zA-Z0-9_]+)+") ? I18n.translate(keyOrText) : String.valueOf(keyOrText);
    }

    /** One line of a report: a label and its text (which may be empty). */
    public static class ReportItem {
        private final String label;
        private final String text;

        public ReportItem(String label, String text) {
            // Nulls become "", so rendering never prints "null" for a missing label or text.
            this.label = label == null ? "" : label;
            this.text = text == null ? "" : text;
        }

        public String getLabel() {
            return label;
        }

        public String getText() {
            return text;
        }
    }

    /** Rows under a heading; the heading is the label. */
    public static class ReportGroup extends ReportItem {
        private final List<ReportItem> items;

        public ReportGroup(String title, List<ReportItem> items) {
            super(title, "");
            // A copy is taken, so later changes to the caller's list do not show. Null elements
            // are rejected.
            this.items = List.copyOf(items);
        }

        public List<ReportItem> getItems() {
            return items;
        }
    }

    /** A titled block of rows. */
    public static class ReportTab {
        private final String title;
        private final List<ReportItem> items;

        public ReportTab(String title, List<ReportItem> items) {
            this.title = title;
            // The rows are copied here too, and null elements are rejected.
            this.items = List.copyOf(items);
        }

        public String getTitle() {
            return title;
        }

        public List<ReportItem> getItems() {
            return items;
        }
    }
}
