/*
 * Names each person role in the forms. A role carries a generation, the identifier prefix used in
 * field keys and a sort order. findByIdentifier maps a key such as "SIBLING3" back to its role.
 * pdfInputComparator orders per-key field maps by role order, with 50 added for partner-prefixed
 * keys, and sends unknown keys last.
 */
package de.cydalin.stammbaum.controller.pdf.template;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public enum PersonType {

    // the following sorting comparator uses these values for the field names.
    CHILD(-1, "CHILD", 8),
    POI(0, "POI", 1),
    SIBLING(0, "SIBLING", 9),
    SIBLING_CHILD(-1, "SIBLINGCHILD", 10),
    MOTHER(1, "MOTHER", 3),
    FATHER(1, "FATHER", 2),
    MOTHER_SIBLING(1, "MOTHERSIBLING", 13),
    MOTHER_SIDE_SIBLING(0, "MOTHERSIDESIBLING", 13),
    MOTHER_SIBLING_CHILD(0, "MOTHERSIBLINGCHILD", 14),
    FATHER_SIBLING(1, "FATHERSIBLING", 11),
    FATHER_SIDE_SIBLING(0, "FATHERSIDESIBLING", 11),
    FATHER_SIBLING_CHILD(0, "FATHERSIBLINGCHILD", 12),
    MOTHER_GRANDMOTHER(2, "MOTHERGRANDMOTHER", 7),
    MOTHER_GRANDFATHER(2, "MOTHERGRANDFATHER", 6),
    FATHER_GRANDMOTHER(2, "FATHERGRANDMOTHER", 5),
    FATHER_GRANDFATHER(2, "FATHERGRANDFATHER", 4),
    AFFINITY(1, "AFFINITY", 20),
    POI_PARTNER_SSW(-1, "PARENTSSW", 8),
    POI_SSW(-1, "MOTHERSSW", 8),
    PARTNER_SSW(-1, "FATHERSSW", 16),
    MOTHER_FATHER_SSW(0, "MOTHERFATHERSSW", 8),
    MOTHER_SSW(0, "MOTHERSIDESSW", 8),
    FATHER_SSW(0, "FATHERSIDESSW", 16),
    PARTNER(0, "PARTNER", 25);

    private final int generation;
    private final String identifier;
    private final int order;

    PersonType(final int generation, final String identifier, final int order) {
        this.generation = generation;
        this.identifier = identifier;
        this.order = order;
    }

    public static PersonType findByIdentifier(final String identifier) {
        for (final PersonType value : values()) {
            // The regex must match the whole key, and the first match in declaration order wins.
            // "MOTHERSIBLINGCHILD3" fails "MOTHERSIBLING[0-9]*" and matches MOTHER_SIBLING_CHILD.
            // An unmatched key throws.
            if (identifier.matches(value.getIdentifier() + "[0-9]*")) {
                return value;
            }
        }
        throw new IllegalStateException(identifier + " ist kein gültiger PersonType");
    }
    public int getOrder() {
        return order;
    }

    public int getGeneration() {
        return generation;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String genderLabel(final String defaultLabel) {
        // These six roles always get a fixed gender; every other role falls back to the caller's
        // label.
        if (equals(MOTHER) || equals(MOTHER_GRANDMOTHER) || equals(FATHER_GRANDMOTHER)) return "F";
        else if (equals(FATHER) || equals(MOTHER_GRANDFATHER) || equals(FATHER_GRANDFATHER)) return "M";
        else return defaultLabel;
    }

    public static final Comparator<Map.Entry<String, Map<String, PDField>>> pdfInputComparator = Comparator.comparingInt(entry -> {
        String key = entry.getKey();
        // This rewrites keys so the loop can score them. "PARENTSSW1" becomes "POIPARENTSSW1",
        // which scores 8. "MOTHERSSW2" becomes "PARTNERMOTHERSSW2", which matches POI_SSW with the
        // partner bonus and scores 8 + 50 = 58.
        if (key.matches("(PARENTSSW|FATHERSSW|^CHILD)[0-9]+")) key = "POI" + key;
        if (key.matches("MOTHERSSW[0-9]+")) key = "PARTNER" + key;
        // The sort by order is stable, so roles sharing an order, such as the several with order
        // 8, are tried in declaration order. A key that no role matches returns Integer.MAX_VALUE
        // and sorts last.
        for (final PersonType personType : Arrays.stream(PersonType.values()).sorted(Comparator.comparingInt(PersonType::getOrder)).toList()) {
            int prependOrder = 0;
            if (key.matches("^PARTNER" + personType.getIdentifier() + ".*")) prependOrder = 50;
            if (key.matches("^(POI|PARTNER)?" + personType.getIdentifier() + "([0-9]+|$)")) return personType.order + prependOrder;
        }
        return Integer.MAX_VALUE;
    });
}
