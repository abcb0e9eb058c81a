package de.cydalin.stammbaum.data.model.fbrek;

import java.time.Clock;
import java.time.LocalDate;

/**
 * Provides a configurable "current date" for age calculations in CanRisk/HerediCaRe exports.
 * Defaults to the system clock; a {@link Clock#fixed(java.time.Instant, java.time.ZoneId) fixed
 * clock} can be set instead.
 */
public final class ExportClock {

    /**
     * Shared by every export in the process. A fixed clock set for one caller affects all of them
     * until resetClock.
     */
    private static Clock clock = Clock.systemDefaultZone();

    private ExportClock() {
    }

    public static LocalDate today() {
        return LocalDate.now(clock);
    }

    /**
     * Set the clock used for "today" calculations.
     */
    public static void setClock(Clock clock) {
        ExportClock.clock = clock;
    }

    /**
     * Reset to the system default clock.
     */
    public static void resetClock() {
        ExportClock.clock = Clock.systemDefaultZone();
    }
}
