package de.cydalin.stammbaum.brickbuilder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.controller.I18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One text module of the letter rules: a short name, the template (a sentence with
 * {@code {key}} placeholders, or a formula in a score letter), the condition under which it
 * applies, the modules it suppresses, and its place in the letter (section and priority).
 * <p>
 * The condition is kept twice: as the expression {@link FormulaParser} evaluates
 * ({@link #getCondition()}) and as the rule tree the condition editor edits
 * ({@link #getRequirements()}).
 * <p>
 * Modules taken over from the shipped standard set remember the id of their standard module
 * ({@link #getOriginId()}) and the content hash of that standard module at the time it was
 * taken over ({@link #getOriginHash()}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id", "name", "section", "scope", "priority", "active", "condition", "requirements",
        "template", "suppressedIds", "originId", "originHash"})
public class TextModule {

    /**
     * For which persons a module is evaluated: P once for the proband, T once for every relative
     * of the proband that belongs to the module's section, S once for the family as a whole.
     */
    public enum Scope {
        /**
         * The colours are CSS hex values. The labels come from I18n, so toString depends on the
         * current translation.
         */
        T("#16a34a"),
        P("#2563eb"),
        S("#d97706");

        private final String color;

        Scope(final String color) {
            this.color = color;
        }

        public String getLabel() {
            return I18n.translateEnumConstant(this);
        }

        /** CSS colour used to mark lexicon entries of this scope. */
        public String getColor() {
            return color;
        }

        @Override
        public String toString() {
            return getLabel();
        }
    }

    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name = "";
    @JsonProperty("template")
    private String template = "";
    @JsonProperty("condition")
    private String condition = "";
    @JsonProperty("requirements")
    private Rule requirements;
    // An entry read without "section" stays in PROBAND, while setSection(null) gives OTHER.
    @JsonProperty("section")
    private Section section = Section.PROBAND;
    // An entry read without "scope" stays at P.
    @JsonProperty("scope")
    private Scope scope = Scope.P;
    @JsonProperty("priority")
    private int priority;
    @JsonProperty("active")
    private boolean active = true;
    @JsonProperty("suppressedIds")
    private List<Integer> suppressedIds = new ArrayList<>();
    // This is null for own modules, and the mapper then leaves it out of the file.
    @JsonProperty("originId")
    private Integer originId;
    @JsonProperty("originHash")
    private String originHash;

    /** Used for deserialization. */
    @SuppressWarnings("unused")
    private TextModule() {
    }

    public TextModule(final int id) {
        this.id = id;
    }

    /**
     * Takes over the rule tree of the condition editor; the expression itself is set separately
     * with {@link #setCondition(String)}.
     */
    public void copyFrom(final Rule rule) {
        // The tree is stored by reference, not copied, so later edits to it show here.
        this.requirements = rule;
    }

    /**
     * Takes over the content of another module: name, template, condition, rule tree, section,
     * scope, priority, activation and the suppressed ids. The id and the standard origin stay.
     */
    public void copyFrom(final TextModule source) {
        this.name = source.name;
        this.template = source.template;
        this.condition = source.condition;
        // The rule tree is shared with the source, not copied. The suppressed ids below are
        // copied, so edits to either module's list stay apart.
        this.requirements = source.requirements;
        this.section = source.section;
        this.scope = source.scope;
        this.priority = source.priority;
        this.active = source.active;
        this.suppressedIds = new ArrayList<>(source.suppressedIds);
    }

    public int getId() {
        return id;
    }

    /** Short description, shown in the module lists. */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        // Name, template and condition are never null. contentHash would write a null as "null".
        this.name = name == null ? "" : name;
    }

    /** The sentence with placeholders, or the formula in a score letter. */
    public String getTemplate() {
        return template;
    }

    public void setTemplate(final String template) {
        this.template = template == null ? "" : template;
    }

    /** The condition expression; blank means the module always applies. */
    public String getCondition() {
        return condition;
    }

    public void setCondition(final String condition) {
        this.condition = condition == null ? "" : condition;
    }

    /** The rule tree behind the condition, as the condition editor builds it; may be null. */
    public Rule getRequirements() {
        return requirements;
    }

    public void setRequirements(final Rule requirements) {
        this.requirements = requirements;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(final Section section) {
        this.section = section == null ? Section.OTHER : section;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(final Scope scope) {
        this.scope = scope == null ? Scope.P : scope;
    }

    /** Order of the module within its section; lower values come first. */
    public Integer getPriority() {
        // The value is stored as an int; a null passed to the setter becomes 0.
        return priority;
    }

    public void setPriority(final Integer priority) {
        this.priority = priority == null ? 0 : priority;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    /** Ids of the modules that are left out of the letter when this module applies. */
    public List<Integer> getSuppressedIds() {
        // This is the live list, so changes to it change the module.
        return suppressedIds;
    }

    public void setSuppressedIds(final Collection<Integer> suppressedIds) {
        this.suppressedIds = suppressedIds == null ? new ArrayList<>() : new ArrayList<>(suppressedIds);
    }

    /** Id of the standard module this module was taken over from, or null for own modules. */
    public Integer getOriginId() {
        return originId;
    }

    public void setOriginId(final Integer originId) {
        this.originId = originId;
    }

    /** Content hash of the standard module when it was taken over. */
    public String getOriginHash() {
        return originHash;
    }

    public void setOriginHash(final String originHash) {
        this.originHash = originHash;
    }

    @Override
    public String toString() {
        // A module with id 12 and a blank name shows as "#12".
        return name == null || name.isBlank() ? "#" + id : name;
    }

    /**
     * A node of the condition tree: either a single comparison ({@code field operator value},
     * with parameters for lexicon methods that take arguments) or a group of rules joined by AND
     * or OR.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder({"group", "or", "field", "operator", "value", "params", "rules"})
    public static class Rule {
        // When group is true, field, operator and value are unused and rules holds the children.
        // For a comparison, rules stays empty.
        @JsonProperty("group")
        private boolean group;
        @JsonProperty("or")
        private boolean or;
        @JsonProperty("field")
        private String field;
        @JsonProperty("operator")
        private String operator;
        @JsonProperty("value")
        private String value;
        @JsonProperty("params")
        private List<String> params = new ArrayList<>();
        @JsonProperty("rules")
        private List<Rule> rules = new ArrayList<>();

        /** Used for deserialization. */
        @SuppressWarnings("unused")
        private Rule() {
        }

        /** A single comparison of a lexicon field with a value. */
        public static Rule create(final String field, final String operator, final String value,
                                  final List<String> params) {
            Rule rule = new Rule();
            rule.field = field;
            rule.operator = operator;
            rule.value = value;
            // The params list is copied, so later changes to the caller's list do not reach the
            // rule.
            rule.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
            return rule;
        }

        /** A group of rules joined by OR ({@code or == true}) or AND. */
        public static Rule create(final List<Rule> rules, final boolean or, final List<String> params) {
            Rule rule = new Rule();
            rule.group = true;
            rule.or = or;
            // Only the list is copied. The child rules are shared with the caller.
            rule.rules = rules == null ? new ArrayList<>() : new ArrayList<>(rules);
            rule.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
            return rule;
        }

        public boolean isGroup() {
            return group;
        }

        public boolean isOr() {
            return or;
        }

        public String getField() {
            return field;
        }

        public String getOperator() {
            return operator;
        }

        public String getValue() {
            return value;
        }

        public List<String> getParams() {
            return params;
        }

        public List<Rule> getRules() {
            return rules;
        }
    }
}
