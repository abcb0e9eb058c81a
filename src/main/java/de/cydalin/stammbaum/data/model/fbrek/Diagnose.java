/*
 * Defines the diagnosis identifiers, each carrying a short header, an export target and the root
 * of a term key, and supports lookup by constant name or JSON alias. Display text comes from I18n
 * translation keys, and allNames gathers every translated diagnosis name together with the two
 * bilateral labels.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import com.fasterxml.jackson.annotation.JsonAlias;

import de.cydalin.stammbaum.controller.I18n;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class Diagnose {

    public static Set<String> allNames() {
        // Collecting into a set means constants with the same translated name contribute a single
        // entry.
        Set<String> strings = Arrays.stream(DiagnoseId.values())
                .map(d -> d.getDisplayName())
                .collect(Collectors.toSet());
        // The bilateral labels belong to no constant, so they are added separately.
        strings.add(bilateralDcisLabel);
        strings.add(bilateralLabel);
        return strings;
    }

    /**
     * Translated once at class initialization, so the stored strings do not follow a later change
     * of language unless the fields are reassigned.
     */
    public static String bilateralLabel = I18n.translate("label.med.bc_bilateral");
    public static String bilateralDcisLabel = I18n.translate("label.med.bc_dcis_bilateral");

    public enum DiagnoseId {
        BC1("BC1", Export.CANRISK, "C50"),
        BC2("BC2", Export.CANRISK, "C50"),
        BC_UNKNOWN("BCU", Export.NONE, "C50"),
        @JsonAlias("BC1_DCIS") DCIS1("DCIS1", Export.HEREDICARE, "D05"),
        @JsonAlias("BC2_DCIS") DCIS2("DCIS2", Export.HEREDICARE, "D05"),
        DCIS_UNKNOWN("DCISU", Export.NONE, "D05"),
        OC("OC", Export.CANRISK, "C56"),
        Pro("Pro", Export.CANRISK, "C61"),
        Pan("Pan", Export.CANRISK, "C25"),
        Col("Col", Export.NONE, "C18");

        /**
         * Static fields of an enum are initialized after its constants, so values() is already
         * filled when buildLookup runs.
         */
        private static final Map<String, DiagnoseId> BY_NAME_OR_ALIAS = buildLookup();

        private final String header;
        private final String termKey;
        private final Export export;

        /**
         * Maps each constant's name and every value of its JsonAlias annotation to that constant,
         * e.g. both "DCIS1" and "BC1_DCIS" to DCIS1. Headers are not keys, so "BCU" finds nothing.
         */
        private static Map<String, DiagnoseId> buildLookup() {
            Map<String, DiagnoseId> map = new HashMap<>();
            for (DiagnoseId id : DiagnoseId.values()) {
                map.put(id.name(), id);
                try {
                    // Each enum constant is a public static field of the same name, so getField
                    // finds it and the exception below does not arise for declared constants.
                    JsonAlias alias = DiagnoseId.class.getField(id.name()).getAnnotation(JsonAlias.class);
                    if (alias != null) {
                        for (String value : alias.value()) {
                            map.put(value, id);
                        }
                    }
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException(e);
                }
            }
            return map;
        }

        /**
         * Returns empty for an unknown key; a null argument also gives empty because HashMap
         * allows null lookups.
         */
        public static Optional<DiagnoseId> fromNameOrAlias(String nameOrAlias) {
            return Optional.ofNullable(BY_NAME_OR_ALIAS.get(nameOrAlias));
        }

        /**
         * @param header short identifier of this diagnosis (BC1/2, DCIS1/2, OC, ...)
         * @param export target for export for this diagnosis
         * @param termKey root of the term key that this diagnosis is bound to
         *                (e.g. "C50" for both BC1 and BC2).
         *                See {@link FbrekFamily} for the mapping.
         */
        DiagnoseId(String header, Export export, String termKey) {
            this.header = header;
            this.export = export;
            this.termKey = termKey;
        }

        public String getTermKey() {
            return termKey;
        }

        public String getText() {
            // Builds the key from the lowercased constant name, e.g. BC_UNKNOWN looks up
            // "bc_unknown_text".
            return I18n.translate(name().toLowerCase() + "_text");
        }

        public String getDisplayName() {
            return I18n.translateEnumConstant(this);
        }

        /**
         * Each diagnosis has exactly one target, e.g. DCIS1 is exported only to HEREDICARE and
         * BC_UNKNOWN only to NONE.
         */
        public boolean isExportedTo(Export target) {
            return export.equals(target);
        }

        public String getHeader() {
            return header;
        }
    }
}
