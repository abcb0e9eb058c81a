/*
 * Maps a person's risk profile onto a set of form controls (choice selectors, combo boxes, numeric
 * and text fields), each built from a translated label, a getter and setter on RiskProfile or its
 * nested Alcohol object, and a converter or format. The formFields list is the registry that
 * loadData, saveIfAccepted and saveData walk over. loadData fills every control from the profile,
 * registers it with ControlBinder, and copies the study list into an observable list.
 * saveIfAccepted writes back only when no field refuses its entry, while saveData writes without
 * that check. Between a load and a save, the controls and the studies list hold the pending edits.
 */
package de.cydalin.stammbaum.gui.fx.pane.risk;

import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.BCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.EuroAncestor;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCAlpha;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.fbrek.risk.SportActivity;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.BaseFormField;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;
import de.cydalin.stammbaum.gui.fx.form.FormConverters;
import de.cydalin.stammbaum.gui.fx.form.FormField;
import de.cydalin.stammbaum.gui.fx.form.TextFormField;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The fields have no access modifier, so other classes in this package can reach the individual
 * controls directly.
 */
public class RiskFactorPane {
    /**
     * The three OneBothNo fields (mastectomy, oophorectomy, salpingectomy) share
     * FormConverters.oneBothNo. The getter and setter passed here decide which RiskProfile
     * property the control reads on load and writes on save.
     */
    ChoiceFormField<RiskProfile, OneBothNo> mastectomy = new ChoiceFormField<>(I18n.translate("label.op.mastectomy"), RiskProfile::getMammax, RiskProfile::setMammax,
            FormConverters.oneBothNo);
    ChoiceFormField<RiskProfile, OneBothNo> oophorectomy = new ChoiceFormField<>(I18n.translate("label.op.oophorectomy"), RiskProfile::getOvarx, RiskProfile::setOvarx,
            FormConverters.oneBothNo);
    ChoiceFormField<RiskProfile, OneBothNo> salpingectomy = new ChoiceFormField<>(I18n.translate("label.op.salpingectomy"), RiskProfile::getTubex, RiskProfile::setTubex,
            FormConverters.oneBothNo);
    /**
     * All YesNo fields share FormConverters.yesNo. Swapping a getter/setter pair moves the answer
     * to a different profile property without any change in the control.
     */
    ChoiceFormField<RiskProfile, YesNo> menopause = new ChoiceFormField<>(I18n.translate("label.repro.menopause"), RiskProfile::getMenopause, RiskProfile::setMenopause,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> endometriosis = new ChoiceFormField<>(I18n.translate("label.repro.endometriosis"), RiskProfile::getEndo, RiskProfile::setEndo,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> tubalLigation = new ChoiceFormField<>(I18n.translate("label.repro.tubal_ligation"), RiskProfile::getTl, RiskProfile::setTl,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> hysterectomy = new ChoiceFormField<>(I18n.translate("label.op.hysterectomy"), RiskProfile::getUterx, RiskProfile::setUterx,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> smokingEver = new ChoiceFormField<>(I18n.translate("label.lifestyle.smoking_ever"), RiskProfile::getSmokEver, RiskProfile::setSmokEver,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> smokingCurrent = new ChoiceFormField<>(I18n.translate("label.lifestyle.smoking_current"), RiskProfile::getSmokCurr, RiskProfile::setSmokCurr,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> studyParticipation = new ChoiceFormField<>(I18n.translate("label.lifestyle.study_participation"), RiskProfile::getStudy, RiskProfile::setStudy,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> pillEver = new ChoiceFormField<>(I18n.translate("label.repro.pill_ever"), RiskProfile::getOcUseEver, RiskProfile::setOcUseEver,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> pillRecent = new ChoiceFormField<>(I18n.translate("label.repro.pill_recent"), RiskProfile::getOcLast2Years, RiskProfile::setOcLast2Years,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> hrtEver = new ChoiceFormField<>(I18n.translate("label.repro.hrt_ever"), RiskProfile::getMhtEver, RiskProfile::setMhtEver,
            FormConverters.yesNo);
    ChoiceFormField<RiskProfile, YesNo> hrtRecent = new ChoiceFormField<>(I18n.translate("label.repro.hrt_recent"), RiskProfile::getMhtLast5Years, RiskProfile::setMhtLast5Years,
            FormConverters.yesNo);
    /**
     * This field and every other field that goes through getAlcohol() dereferences the nested
     * Alcohol object on both load and save. A profile whose getAlcohol() returns null therefore
     * fails with a NullPointerException.
     */
    ChoiceFormField<RiskProfile, YesNo> alcohol = new ChoiceFormField<>(I18n.translate("label.lifestyle.alcohol"),
            riskProfile -> riskProfile.getAlcohol().getAlcoholEver(),
            (riskProfile, value) -> riskProfile.getAlcohol().setAlcoholEver(value),
            FormConverters.yesNo);

    /**
     * Each combo field takes a format from DateFormats plus an int argument. The age and count
     * combos here pass 0.
     */
    ComboFormField<RiskProfile> ageMenarche = new ComboFormField<>(I18n.translate("label.repro.age_menarche"), RiskProfile::getMenarcheAge, RiskProfile::setMenarcheAge,
            DateFormats.menarcheFormat, 0);
    FormField<RiskProfile> hrtYears = new FormField<>(I18n.translate("label.med.hrt_years"), RiskProfile::getMhtYears, RiskProfile::setMhtYears, true);
    ComboFormField<RiskProfile> ageMenopause = new ComboFormField<>(I18n.translate("label.repro.age_menopause"), RiskProfile::getMenopauseYears, RiskProfile::setMenopauseYears,
            DateFormats.menopauseFormat, 0);
    /**
     * This is the only combo field that passes -1 as its last argument; every other combo passes
     * 0.
     */
    ComboFormField<RiskProfile> sportsPerWeek = new ComboFormField<>(I18n.translate("label.lifestyle.sports_per_week"),
            RiskProfile::getSpoDaysPerWeek, RiskProfile::setSpoDaysPerWeek,
            DateFormats.sportsFormat, -1);
    ComboFormField<RiskProfile> spiritsCount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_spirits"),
            riskProfile -> riskProfile.getAlcohol().getSpiritsCount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setSpiritsCount(count),DateFormats.countFormat, 0);
    ComboFormField<RiskProfile> beerCount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_beer"),
            riskProfile -> riskProfile.getAlcohol().getBeerCount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setBeerCount(count),DateFormats.countFormat,
            0);
    ComboFormField<RiskProfile> wineCount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_wine"),
            riskProfile -> riskProfile.getAlcohol().getWineCount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setWineCount(count),DateFormats.countFormat,
            0);
    ComboFormField<RiskProfile> liqueurCount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_liqueur"),
            riskProfile -> riskProfile.getAlcohol().getLiqueurCount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setLiqueurCount(count),DateFormats.countFormat,
            0);
    /**
     * This field uses the same label key as beerCount, so both captions read alike. It reads and
     * writes getBeerAmount/setBeerAmount, even though its lambda parameter is called count.
     */
    ComboFormField<RiskProfile> beerAmount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_beer"),
            riskProfile -> riskProfile.getAlcohol().getBeerAmount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setBeerAmount(count),DateFormats.countFormat,
            0);
    /**
     * Like beerAmount, this field shares its label key with wineCount but maps to the separate
     * wineAmount property of Alcohol.
     */
    ComboFormField<RiskProfile> wineAmount = new ComboFormField<>(I18n.translate("label.lifestyle.alcohol_wine"),
            riskProfile -> riskProfile.getAlcohol().getWineAmount(),
            (riskProfile, count) -> riskProfile.getAlcohol().setWineAmount(count),DateFormats.countFormat,
            0);

    ChoiceFormField<RiskProfile, EuroAncestor> europeanAncestry = new ChoiceFormField<>(I18n.translate("label.lifestyle.european_ancestry"),
            RiskProfile::getEuropeanAncestor, RiskProfile::setEuropeanAncestor,
                                              FormConverters.europeanAncestry);
    ChoiceFormField<RiskProfile, SportActivity> sportsYouth = new ChoiceFormField<>(I18n.translate("label.lifestyle.sports_youth"),
            RiskProfile::getSpoYouth, RiskProfile::setSpoYouth,
                                           FormConverters.sportActivity);
    ChoiceFormField<RiskProfile, BIRADS> breastDensity = new ChoiceFormField<>(I18n.translate("label.med.breast_density"),
            riskProfile -> riskProfile.getBirads(),
            (riskProfile, birads) -> riskProfile.setBirads(birads),
            FormConverters.breastDensity);
    ChoiceFormField<RiskProfile, HET> therapyType = new ChoiceFormField<>(I18n.translate("label.op.therapy_type"), RiskProfile::getHetTherapy,
            RiskProfile::setHetTherapy, FormConverters.therapyType);
    TextFormField<RiskProfile> hrtPreparation = new TextFormField<>(I18n.translate("label.med.hrt_preparation"), RiskProfile::getMhtPreparation, RiskProfile::setMhtPreparation);
    ChoiceFormField<RiskProfile, OCYears> ocYears = new ChoiceFormField<>(I18n.translate("label.med.oc_years"), RiskProfile::getOcYears, RiskProfile::setOcYears,
            FormConverters.ocYears);

    /**
     * The caption comes from a format key with the drink's strength and serving constants filled
     * in. Spirits and liqueur both use SHOT_SERVING and differ only in the strength constant.
     */
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> spiritsSpecs = new ChoiceFormField<>(I18n.translate("format.alcohol.spirits_specs",
            Alcohol.SPIRITS_STRENGTH, Alcohol.SHOT_SERVING),
            riskProfile -> riskProfile.getAlcohol().getSpiritsFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setSpiritsFrequency(frequency),
            FormConverters.alcoholFrequency);
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> wineSpecs = new ChoiceFormField<>(I18n.translate("format.alcohol.wine_specs", Alcohol.WINE_STRENGTH, Alcohol.WINE_SERVING),
            riskProfile -> riskProfile.getAlcohol().getWineFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setWineFrequency(frequency),
            FormConverters.alcoholFrequency);
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> beerSpecs = new ChoiceFormField<>(I18n.translate("format.alcohol.beer_specs", Alcohol.BEER_STRENGTH, Alcohol.BEER_SERVING),
            riskProfile -> riskProfile.getAlcohol().getBeerFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setBeerFrequency(frequency),
            FormConverters.alcoholFrequency);
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> liqueurSpecs = new ChoiceFormField<>(I18n.translate("format.alcohol.liqueur_specs", Alcohol.LIQUEUR_STRENGTH, Alcohol.SHOT_SERVING),
            riskProfile -> riskProfile.getAlcohol().getLiqueurFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setLiqueurFrequency(frequency),
            FormConverters.alcoholFrequency);
    /**
     * This field uses the same format key and strength as wineSpecs, but with WINE_SERVING_ALT.
     * The two captions therefore differ only in serving size, and each stores its frequency in its
     * own Alcohol property.
     */
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> wineSpecsAlt = new ChoiceFormField<>(I18n.translate("format.alcohol.wine_specs", Alcohol.WINE_STRENGTH, Alcohol.WINE_SERVING_ALT),
            riskProfile -> riskProfile.getAlcohol().getWineAltFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setWineAltFrequency(frequency),
            FormConverters.alcoholFrequency);
    /**
     * Like wineSpecsAlt, this field reuses the beer format key with BEER_SERVING_ALT and stores
     * its frequency in the separate beerAltFrequency property.
     */
    ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> beerSpecsAlt = new ChoiceFormField<>(I18n.translate("format.alcohol.beer_specs", Alcohol.BEER_STRENGTH, Alcohol.BEER_SERVING_ALT),
            riskProfile -> riskProfile.getAlcohol().getBeerAltFrequency(),
            (riskProfile, frequency) -> riskProfile.getAlcohol().setBeerAltFrequency(frequency),
            FormConverters.alcoholFrequency);

    ChoiceFormField<RiskProfile, OCAlpha> prsOcAlpha = new ChoiceFormField<>(I18n.translate("label.med.prs_oc_alpha"), RiskProfile::getPrsOcAlpha, RiskProfile::setPrsOcAlpha,
                                                                   FormConverters.ocAlpha);
    ChoiceFormField<RiskProfile, BCAlpha> prsBcAlpha = new ChoiceFormField<>(I18n.translate("label.med.prs_bc_alpha"), RiskProfile::getPrsBcAlpha, RiskProfile::setPrsBcAlpha,
                                                                   FormConverters.bcAlpha);

    /**
     * The unit suffix is appended after translation, so " (cm)" and " (kg)" appear unchanged in
     * every language.
     */
    FormField<RiskProfile> height = new FormField<>(I18n.translate("label.bio.height") + " (cm)", RiskProfile::getHeight, RiskProfile::setHeight, true);
    FormField<RiskProfile> weight = new FormField<>(I18n.translate("label.bio.weight") + " (kg)", riskProfile -> riskProfile.getWeight(),
            (riskProfile, value) -> riskProfile.setWeight(value), true);
    FormField<RiskProfile> weight20 = new FormField<>(I18n.translate("label.bio.weight_20") + " (kg)", RiskProfile::getWeight20, RiskProfile::setWeight20, true);

    /**
     * Both z-score fields pass false as the last FormField argument, where height, weight and
     * hrtYears pass true.
     */
    FormField<RiskProfile> prsOcZscore = new FormField<>(I18n.translate("label.med.prs_oc_zscore"), RiskProfile::getPrsOcZScore, RiskProfile::setPrsOcZScore,
            false);
    FormField<RiskProfile> prsBcZscore = new FormField<>(I18n.translate("label.med.prs_bc_zscore"), RiskProfile::getPrsBcZScore, RiskProfile::setPrsBcZScore,
            false);

    /**
     * This is the only field built with an empty label. It maps to Alcohol's alcoholTotal property
     * like any other field.
     */
    FormField<RiskProfile> alcoholTotal = new FormField<>("", riskProfile -> riskProfile.getAlcohol().getAlcoholTotal(),
            (riskProfile, value) -> riskProfile.getAlcohol().setAlcoholTotal(value),
            true);

    /**
     * The study names live in an observable list so that the control bound to it in loadData shows
     * the list contents. saveData copies the list out rather than handing it to the profile.
     */
    ObservableList<String> studies = FXCollections.observableArrayList();

    /**
     * Only fields in this list are loaded, bound, checked for refusal and saved, and each field
     * declared above appears here exactly once. A new field left out of this list shows on screen
     * but is never filled or stored. List.of rejects null elements, and instance fields initialise
     * in declaration order, so a field declared below this line would still be null here and
     * constructing the pane would throw a NullPointerException. The list order is also the order
     * of loading, checking and saving.
     */
    List<BaseFormField<RiskProfile, ?>> formFields =
            List.of(mastectomy, endometriosis, smokingEver, smokingCurrent, studyParticipation, pillEver, pillRecent, hrtEver, hrtRecent,
                    spiritsCount, beerCount, wineCount, liqueurCount, beerAmount, wineAmount,  ageMenarche, menopause, ageMenopause, hrtYears, sportsPerWeek,
                    europeanAncestry, sportsYouth, breastDensity, therapyType, hrtPreparation, ocYears, spiritsSpecs, beerSpecs, wineSpecs, liqueurSpecs,
                    beerSpecsAlt, wineSpecsAlt, height, weight, weight20, prsOcAlpha, prsOcZscore, prsBcAlpha,
                    prsBcZscore, alcoholTotal, alcohol, oophorectomy, salpingectomy, tubalLigation, hysterectomy);
    
    /**
     * Requires a non-null person with a non-null risk profile. getRiskProfile() is called again
     * for every field, so all fields read the profile that getter returns at that moment.
     */
    public void loadData(Person person) {
        formFields.forEach(field -> {
            field.load(person.getRiskProfile());
            // Each control is registered under its own field key together with this class. The
            // registration happens on every call to loadData, not only the first.
            ControlBinder.bind(field.getControl(), field.getKey(), getClass());
        });
        // setAll replaces the list contents, so calling loadData twice on the same pane shows and
        // saves only the current person's studies.
        studies.setAll(person.getRiskProfile().getStudyList());
        // The studies list is registered under the fixed key "studies", because it has no
        // BaseFormField of its own.
        ControlBinder.bind(studies, "studies", getClass());
    }

    // Writes the form contents back into the person's risk profile; nothing is written while a
    // field refuses its entry (the field shows why), and the result is then false.
    public boolean saveIfAccepted(Person person) {
        // anyMatch stops at the first refused field, so fields later in the list are not asked.
        // Because the check finishes before saveData starts, a refusal leaves the whole profile
        // untouched rather than half written. Exceptions other than IllegalArgumentException
        // thrown by getValue are not caught and propagate out of this method.
        if (formFields.stream().anyMatch(RiskFactorPane::isRefused)) {
            return false;
        }
        saveData(person.getRiskProfile());
        return true;
    }

    /**
     * The value returned by getValue is discarded. Only an IllegalArgumentException counts as a
     * refusal, so a field whose getValue returns normally is always treated as accepted.
     */
    private static boolean isRefused(BaseFormField<RiskProfile, ?> field) {
        try {
            field.getValue();
            return false;
        } catch (IllegalArgumentException refused) {
            return true;
        }
    }
    
    /**
     * Writes every field in list order without the refusal check. A caller that needs
     * all-or-nothing behaviour goes through saveIfAccepted, which calls this method only after
     * every field has been accepted.
     */
    public void saveData(RiskProfile profile) {
        formFields.forEach(field -> field.save(profile));
        // The copy means the profile never holds the pane's observable list. Later edits in the
        // pane do not reach the stored list until the next save, and replacing the study list in
        // the profile does not change what the pane shows.
        profile.setStudyList(new ArrayList<>(studies));
    }
}
