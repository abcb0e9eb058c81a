package de.cydalin.stammbaum.controller.percentile;

import java.util.Locale;
import java.util.Optional;

/**
 * What a growth reference is for: growth after birth (age in days since birth) or size at birth
 * (gestational age in days). Read from the {@code usage} field of the reference description.
 */
public enum ReferenceUsage {
    GROWTH, BIRTH;

    /** The usage named in a reference description ("growth" or "birth", any case); empty otherwise. */
    static Optional<ReferenceUsage> of(String usage) {
        if (usage == null) {
            return Optional.empty();
        }
        try {
            // Trimming lets " Growth " match. Upper-casing in the root locale keeps the "i" of
            // "birth" from becoming a dotted capital under a Turkish default locale.
            return Optional.of(valueOf(usage.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
