package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

/**
 * Alkoholkonsum einer Person für die Risikofaktoren (CanRisk): ob sie trinkt, je Getränk die
 * Zahl der Gläser und wie oft, sowie die gesamte Menge in Gramm Alkohol pro Tag.
 * <p>
 * Getränke: Bier in zwei Glasgrößen, Wein in zwei Glasgrößen, Schnaps und Likör (je ein
 * Schnapsglas). Gramm je Glas = Menge (ml) × Alkoholgehalt (Vol.-%) / 100 × 0,8 g/ml; die
 * Häufigkeit rechnet auf einen Tag um (täglich 1, wöchentlich 1/7, monatlich 1/30).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class Alcohol {

    /** Density of ethanol in g/ml, rounded as usual for drink calculations. */
    public static final double ETHANOL_DENSITY = 0.8;

    /** Alcohol content of beer in vol. %. */
    public static final int BEER_STRENGTH = 5;
    /** Small beer glass in ml. */
    public static final int BEER_SERVING = 330;
    /** Large beer glass in ml. */
    public static final int BEER_SERVING_ALT = 500;
    /** Alcohol content of wine in vol. %. */
    public static final int WINE_STRENGTH = 12;
    /** Small wine glass in ml. */
    public static final int WINE_SERVING = 125;
    /** Large wine glass in ml. */
    public static final int WINE_SERVING_ALT = 250;
    /** Alcohol content of spirits in vol. %. */
    public static final int SPIRITS_STRENGTH = 40;
    /** Alcohol content of liqueur in vol. %. */
    public static final int LIQUEUR_STRENGTH = 20;
    /** Shot glass (spirits, liqueur) in ml. */
    public static final int SHOT_SERVING = 20;

    /**
     * With class-level NON_DEFAULT, fields still at these initial values (NA, 0, NONE) are left
     * out of the JSON.
     */
    @JsonProperty("Alcohol_YN")
    private YesNo alcoholEver = YesNo.NA;

    @JsonProperty("Beer_Count")
    private int beerCount;
    @JsonProperty("Beer_Frequency")
    private AlcoholFrequency beerFrequency = AlcoholFrequency.NONE;
    /**
     * This field holds the large-glass beer count under the JSON name Large_Beer_Count; beerCount
     * is the small glass.
     */
    @JsonProperty("Large_Beer_Count")
    private int beerAmount;
    @JsonProperty("Large_Beer_Frequency")
    private AlcoholFrequency beerAltFrequency = AlcoholFrequency.NONE;
    @JsonProperty("Wine_Count")
    private int wineCount;
    @JsonProperty("Wine_Frequency")
    private AlcoholFrequency wineFrequency = AlcoholFrequency.NONE;
    /**
     * This field holds the large-glass wine count, paired with wineAltFrequency.
     */
    @JsonProperty("Large_Wine_Count")
    private int wineAmount;
    @JsonProperty("Large_Wine_Frequency")
    private AlcoholFrequency wineAltFrequency = AlcoholFrequency.NONE;
    @JsonProperty("Shot_Count")
    private int spiritsCount;
    @JsonProperty("Shot_Frequency")
    private AlcoholFrequency spiritsFrequency = AlcoholFrequency.NONE;
    @JsonProperty("Liqueur_Count")
    private int liqueurCount;
    @JsonProperty("Liqueur_Frequency")
    private AlcoholFrequency liqueurFrequency = AlcoholFrequency.NONE;

    /** Grams per day as entered or imported; may differ from the computed {@link #gramsPerDay()}. */
    @JsonProperty("Alcohol_gpd")
    private double alcoholTotal;

    /**
     * Grams of alcohol per day from all drinks, rounded to one decimal. A drink counts only with
     * a frequency other than NONE.
     */
    public double gramsPerDay() {
        // Example: two small beers daily (2 × 330 × 5 / 100 × 0.8 = 26.4 g) plus one small wine
        // weekly (125 × 12 / 100 × 0.8 / 7 ≈ 1.71 g) gives 28.114.
        double grams = grams(beerCount, BEER_SERVING, BEER_STRENGTH, beerFrequency)
                + grams(beerAmount, BEER_SERVING_ALT, BEER_STRENGTH, beerAltFrequency)
                + grams(wineCount, WINE_SERVING, WINE_STRENGTH, wineFrequency)
                + grams(wineAmount, WINE_SERVING_ALT, WINE_STRENGTH, wineAltFrequency)
                + grams(spiritsCount, SHOT_SERVING, SPIRITS_STRENGTH, spiritsFrequency)
                + grams(liqueurCount, SHOT_SERVING, LIQUEUR_STRENGTH, liqueurFrequency);
        // Rounds to one decimal, half up: 28.114 becomes 281 tenths, then 28.1.
        return Math.round(grams * 10) / 10.0;
    }

    private static double grams(int glasses, int servingMl, int strengthPercent, AlcoholFrequency frequency) {
        // No glasses, or a negative count, adds 0 g. A null frequency adds 0 g, and NONE adds 0 g
        // through its perDay of 0.
        if (glasses <= 0 || frequency == null) {
            return 0;
        }
        // Dividing by 100.0 keeps the percentage in floating point. Example: one shot of spirits
        // is 1 × 20 × 40 / 100.0 × 0.8 = 6.4 g per day.
        return glasses * servingMl * strengthPercent / 100.0 * ETHANOL_DENSITY * frequency.getPerDay();
    }

    public YesNo getAlcoholEver() {
        return alcoholEver;
    }

    public void setAlcoholEver(YesNo alcoholEver) {
        // Null maps to NA, so the field never holds null.
        this.alcoholEver = alcoholEver == null ? YesNo.NA : alcoholEver;
    }

    public double getAlcoholTotal() {
        return alcoholTotal;
    }

    /**
     * Takes a Double so a missing value can be passed; it becomes 0, which also keeps it out of
     * the JSON.
     */
    public void setAlcoholTotal(Double alcoholTotal) {
        this.alcoholTotal = alcoholTotal == null ? 0 : alcoholTotal;
    }

    /** Small beer glasses per period. */
    public int getBeerCount() {
        return beerCount;
    }

    public void setBeerCount(Integer beerCount) {
        this.beerCount = count(beerCount);
    }

    public AlcoholFrequency getBeerFrequency() {
        return beerFrequency;
    }

    public void setBeerFrequency(AlcoholFrequency beerFrequency) {
        this.beerFrequency = frequency(beerFrequency);
    }

    /** Large beer glasses per period. */
    public int getBeerAmount() {
        return beerAmount;
    }

    public void setBeerAmount(Integer beerAmount) {
        this.beerAmount = count(beerAmount);
    }

    public AlcoholFrequency getBeerAltFrequency() {
        return beerAltFrequency;
    }

    public void setBeerAltFrequency(AlcoholFrequency beerAltFrequency) {
        this.beerAltFrequency = frequency(beerAltFrequency);
    }

    /** Small wine glasses per period. */
    public int getWineCount() {
        return wineCount;
    }

    public void setWineCount(Integer wineCount) {
        this.wineCount = count(wineCount);
    }

    public AlcoholFrequency getWineFrequency() {
        return wineFrequency;
    }

    public void setWineFrequency(AlcoholFrequency wineFrequency) {
        this.wineFrequency = frequency(wineFrequency);
    }

    /** Large wine glasses per period. */
    public int getWineAmount() {
        return wineAmount;
    }

    public void setWineAmount(Integer wineAmount) {
        this.wineAmount = count(wineAmount);
    }

    public AlcoholFrequency getWineAltFrequency() {
        return wineAltFrequency;
    }

    public void setWineAltFrequency(AlcoholFrequency wineAltFrequency) {
        this.wineAltFrequency = frequency(wineAltFrequency);
    }

    /** Shots of spirits per period. */
    public int getSpiritsCount() {
        return spiritsCount;
    }

    public void setSpiritsCount(Integer spiritsCount) {
        this.spiritsCount = count(spiritsCount);
    }

    public AlcoholFrequency getSpiritsFrequency() {
        return spiritsFrequency;
    }

    public void setSpiritsFrequency(AlcoholFrequency spiritsFrequency) {
        this.spiritsFrequency = frequency(spiritsFrequency);
    }

    /** Glasses of liqueur per period. */
    public int getLiqueurCount() {
        return liqueurCount;
    }

    public void setLiqueurCount(Integer liqueurCount) {
        this.liqueurCount = count(liqueurCount);
    }

    public AlcoholFrequency getLiqueurFrequency() {
        return liqueurFrequency;
    }

    public void setLiqueurFrequency(AlcoholFrequency liqueurFrequency) {
        this.liqueurFrequency = frequency(liqueurFrequency);
    }

    private static int count(Integer value) {
        // Null and negative counts both become 0, so a count set here is never below 0.
        return value == null || value < 0 ? 0 : value;
    }

    private static AlcoholFrequency frequency(AlcoholFrequency value) {
        // Null becomes NONE, so the frequency fields set here are never null.
        return value == null ? AlcoholFrequency.NONE : value;
    }

    /**
     * How often the stated number of glasses is drunk. The code is the one of questionnaire and
     * CanRisk files, the label the German text of PDF forms.
     */
    public enum AlcoholFrequency implements CodedOption {
        /**
         * perDay 0 makes any number of glasses count as 0 g.
         */
        NONE("0", "nie", 0),
        DAILY("1", "täglich", 1),
        /**
         * 1.0 / 7 rather than 1 / 7: integer division would give 0 and drop weekly drinks.
         */
        WEEKLY("2", "wöchentlich", 1.0 / 7),
        /**
         * A month is counted as 30 days, e.g. 3 glasses monthly count as 0.1 glasses per day.
         */
        MONTHLY("3", "monatlich", 1.0 / 30);

        private final String code;
        private final String label;
        private final double perDay;

        AlcoholFrequency(String code, String label, double perDay) {
            this.code = code;
            this.label = label;
            this.perDay = perDay;
        }

        /** Share of one day: how many times per day the glasses are drunk on average. */
        public double getPerDay() {
            return perDay;
        }

        @Override
        public String getDisplayName() {
            // The display name follows the UI language; getLabel() always returns the fixed German
            // text.
            return I18n.translateEnumConstant(this);
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public String getLabel() {
            return label;
        }

        /** The frequency with this code; an unknown or missing code is NONE. */
        public static AlcoholFrequency fromCode(String code) {
            for (AlcoholFrequency value : values()) {
                // The code must match exactly after stripping, e.g. " 2 " reads WEEKLY. A null
                // code matches nothing and ends as NONE.
                if (code != null && value.code.equals(code.strip())) {
                    return value;
                }
            }
            return NONE;
        }

        /**
         * Reads form text: a code, the label, the translated name or the constant name (any
         * case); anything else is NONE.
         */
        public static AlcoholFrequency parse(String text) {
            if (text == null) {
                return NONE;
            }
            String value = text.strip();
            for (AlcoholFrequency frequency : values()) {
                // Constants are tried in declaration order and the first match wins. The display
                // name is looked up in the current UI language on every call.
                if (frequency.code.equals(value) || frequency.label.equalsIgnoreCase(value)
                        || frequency.name().equalsIgnoreCase(value) || frequency.getDisplayName().equalsIgnoreCase(value)) {
                    return frequency;
                }
            }
            return NONE;
        }
    }
}
