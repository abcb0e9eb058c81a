package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.data.model.fbrek.ExportClock;

import java.time.LocalDate;
import java.time.Period;
import java.util.HashSet;
import java.util.Set;

/**
 * Angaben, die sich aus einer Person und ihren Verwandten ergeben (Alter, Zahl der Kinder,
 * Geschwister, Partner), für Textbausteine.
 */
public class PersonContext {

    private final Person person;

    public PersonContext(Person person) {
        this.person = person;
    }

    /**
     * Age in whole years: the age at death for a deceased person with a known age, otherwise from
     * the birth date to today (or null without a birth date).
     */
    @LexiconDoc(key = "label.person.age", synonyms = "report.category.person")
    public Integer getAge() {
        // A recorded death age takes precedence over the birth date. A deceased person without a
        // readable death age is aged from the birth date up to today.
        if (person.getDeath().isDeath() && person.getDeath().findDeathAgeYears().isPresent()) {
            return person.getDeath().findDeathAgeYears().get();
        }
        // Whole years, e.g. born 1980-12-24 and today 2020-12-23 gives 39. Today comes from
        // ExportClock.
        return person.getBirthDate().map(birth -> Period.between(birth, today()).getYears()).orElse(null);
    }

    @LexiconDoc(key = "label.family.children", synonyms = "report.category.person")
    public int getChildCount() {
        // Only born children count; pregnancy and miscarriage entries are left out.
        return (int) person.getChildren().stream().filter(c -> c.getLifeStatus() == LifeStatus.BORN).count();
    }

    /** Born persons sharing at least one parent with this person. */
    @LexiconDoc(key = "label.family.siblings", synonyms = "report.category.person")
    public int getSiblingCount() {
        // A set, so a full sibling reached through both parents counts once. Half-siblings count
        // too.
        Set<Person> siblings = new HashSet<>();
        person.getParents().forEach(parent -> siblings.addAll(parent.getChildren()));
        siblings.remove(person);
        return (int) siblings.stream().filter(s -> s.getLifeStatus() == LifeStatus.BORN).count();
    }

    @LexiconDoc(key = "label.family.partner_list", synonyms = "report.category.person")
    public int getPartnerCount() {
        // Includes co-parents without an explicit partnership, as returned by getPartners.
        return person.getPartners().size();
    }

    @LexiconDoc(key = "label.person.gender", synonyms = "report.category.person")
    public Gender getGender() {
        return person.getGender();
    }

    private static LocalDate today() {
        return ExportClock.today();
    }
}
