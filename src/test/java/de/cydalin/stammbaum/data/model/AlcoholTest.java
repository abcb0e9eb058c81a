package de.cydalin.stammbaum.data.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Alcohol consumption in grams per day, as RiskReport and the alcohol grid show it. */
class AlcoholTest {

    @Test
    void gramsPerDayAddUpAllDrinksByFrequency() {
        Alcohol alcohol = new Alcohol();
        // 1 small beer daily: 330 ml x 5 % x 0.8 g/ml = 13.2 g
        alcohol.setBeerCount(1);
        alcohol.setBeerFrequency(Alcohol.AlcoholFrequency.DAILY);
        assertEquals(13.2, alcohol.gramsPerDay());
        // + 7 large wine glasses weekly: 7 x 250 ml x 12 % x 0.8 / 7 = 24 g
        alcohol.setWineAmount(7);
        alcohol.setWineAltFrequency(Alcohol.AlcoholFrequency.WEEKLY);
        assertEquals(37.2, alcohol.gramsPerDay());
        // glasses without a frequency do not count
        alcohol.setSpiritsCount(5);
        alcohol.setSpiritsFrequency(Alcohol.AlcoholFrequency.NONE);
        assertEquals(37.2, alcohol.gramsPerDay());
    }

    @Test
    void frequenciesAreReadFromCodesAndFormText() {
        // The code "2" means WEEKLY; an unknown code falls back to NONE rather than failing, and
        // parse reads the form text instead of codes.
        assertEquals(Alcohol.AlcoholFrequency.WEEKLY, Alcohol.AlcoholFrequency.fromCode("2"));
        assertEquals(Alcohol.AlcoholFrequency.NONE, Alcohol.AlcoholFrequency.fromCode("x"));
        assertEquals(Alcohol.AlcoholFrequency.MONTHLY, Alcohol.AlcoholFrequency.parse("monatlich"));
    }
}
