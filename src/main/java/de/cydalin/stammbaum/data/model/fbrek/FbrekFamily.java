package de.cydalin.stammbaum.data.model.fbrek;

import de.cydalin.stammbaum.controller.Glossary;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A tumor family. Each family maps to:
 * <ul>
 *     <li>one or two FBREK {@link DiagnoseId}s (for sided cancers like BC
 *     left/right, DCIS left/right; for non-sided cancers like OC the same
 *     diagnosis is used for both sides);</li>
 *     <li>the root of a term key (e.g. {@code "C50"} for BC).</li>
 * </ul>
 */
public enum FbrekFamily {

    BC(DiagnoseId.BC1, DiagnoseId.BC2, DiagnoseId.BC_UNKNOWN),
    DCIS(DiagnoseId.DCIS1, DiagnoseId.DCIS2, DiagnoseId.DCIS_UNKNOWN),
    OC(DiagnoseId.OC),
    PRO(DiagnoseId.Pro),
    PAN(DiagnoseId.Pan),
    COL(DiagnoseId.Col);

    private final DiagnoseId left;
    private final DiagnoseId right;
    private final DiagnoseId unknown;
    private final boolean sided;

    public enum Side {
        LEFT, RIGHT, BOTH, UNKNOWN
    }

    FbrekFamily(DiagnoseId left, DiagnoseId right, DiagnoseId unknown) {
        this.left = left;
        this.right = right;
        this.unknown = unknown;
        this.sided = true;
    }

    FbrekFamily(DiagnoseId single) {
        this.left = single;
        this.right = single;
        this.unknown = single;
        this.sided = false;
    }

    /** Returns the family whose term root matches, or empty. */
    public static Optional<FbrekFamily> fromTermKey(String termKey) {
        // Only the root of the key is looked up, so a more specific key in the same root resolves
        // to the same family.
        return termKey == null
                ? Optional.empty()
                : Optional.ofNullable(BY_TERM_KEY.get(Glossary.termRoot(termKey)));
    }

    /**
     * Map.of rejects duplicate keys at class initialization, so each root may appear only once;
     * several roots may share a family.
     */
    private static final Map<String, FbrekFamily> BY_TERM_KEY = Map.of(
            "C50", BC,
            "D05", DCIS,
            "C56", OC,
            "C61", PRO,
            "C25", PAN,
            "C18", COL,  // C18, C19 and C20 all map to COL
            "C19", COL,
            "C20", COL
    );

    public boolean isSided() {
        return sided;
    }

    /**
     * Non-sided families ignore the side and always return their single diagnosis, even for BOTH.
     */
    public List<DiagnoseId> getDiagnoses(Side side) {
        if (!sided) {
            return List.of(unknown);
        }
        // The switch covers every Side, so adding a constant to Side makes this fail to compile
        // until it is handled.
        return switch (side) {
            case LEFT -> List.of(left);
            case RIGHT -> List.of(right);
            // BOTH yields two separate diagnoses, left first.
            case BOTH -> List.of(left, right);
            case UNKNOWN -> List.of(unknown);
        };
    }
}
