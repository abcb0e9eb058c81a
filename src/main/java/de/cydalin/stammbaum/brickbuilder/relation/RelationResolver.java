package de.cydalin.stammbaum.brickbuilder.relation;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.brickbuilder.ui.Section;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.controller.Kinship;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.Person;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * For converting internal structures into human readable relations
 */
public class RelationResolver {

    private final Person proband;
    private final Person reference;

    public RelationResolver(final Person proband, final Person reference) {
        this.proband = proband;
        this.reference = reference;
    }

    /**
     * Create a String that describes the relation of a person to the proband.
     * Outside of German, the bare relation is prefixed with "Your".
     */
    public String describeRelative(final Person other) {
        // The proband is never prefixed, and German output keeps the full (non-bare) relation name
        // without any "Your".
        if (other.equals(proband) || "de".equals(I18n.getCurrentLocale().getLanguage())) {
            return relationName(other, false);
        } else {
            String name = relationName(other, true);
            // The generic fallback label is left as is; any other name gets "Your " and a
            // lowercased first letter, e.g. "Aunt" becomes "Your aunt". An empty name would fail
            // at charAt(0).
            return name.equals(I18n.translate("label.relative")) ? name : "Your " + Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
    }

    /**
     * Create a String that describes the relation of a person to the proband in its bare form.
     */
    public String describeBare(final Person other) {
        return relationName(other, true);
    }

    /**
     * Create a String that describes the relation,
     * using the distances to the closest common relative.
     */
    private String relationName(final Person other, final boolean bare) {
        if (other.equals(proband)) {
            return I18n.translate("label.proband");
        }
        Map<Person, Integer> probandDistances = Kinship.relativeDistances(proband);
        Map<Person, Integer> otherDistances = Kinship.relativeDistances(other);
        int relDistanceProband = -1;
        int relDistanceOther = -1;
        // MAX_VALUE marks "no common relative yet"; the strict less-than keeps the first pair
        // found when totals tie, which depends on map iteration order.
        int distanceTotal = Integer.MAX_VALUE;
        for (Map.Entry<Person, Integer> probandDistance : probandDistances.entrySet()) {
            Integer otherDistance = otherDistances.get(probandDistance.getKey());
            // A common relative is any person present in both distance maps; the pair with the
            // smallest summed distance wins, e.g. 2 up from the proband and 1 up from the other
            // gives total 3.
            if (otherDistance != null && probandDistance.getValue() + otherDistance < distanceTotal) {
                distanceTotal = probandDistance.getValue() + otherDistance;
                relDistanceProband = probandDistance.getValue();
                relDistanceOther = otherDistance;
            }
        }
        // Still MAX_VALUE means the two distance maps share no person.
        if (distanceTotal == Integer.MAX_VALUE) {
            return I18n.translate("label.relative"); // no common relative found
        }
        return bare ? Kinship.bareRelationName(relDistanceProband, relDistanceOther, other, proband)
                : Kinship.relationName(relDistanceProband, relDistanceOther, other, proband);
    }

    @LexiconDoc(key = "report.parameter.fbrek_disease_for_gender_in_family", help = "report.parameter.fbrek_disease_for_gender_in_family.description",
            allowedValues = {"Disease", "Gender"}, excludedValues = {Diagnose.DiagnoseId.class, Gender.class},
            synonyms = {"report.category.canrisk", "report.category.fbrek"})
    public boolean hasDiagnosisInFamily(final Diagnose.DiagnoseId diagnoseId, final Gender requiredGender) {
        // The proband is excluded, so only relatives' diagnoses count; gender must match exactly.
        return bloodline(proband).stream()
                .filter(candidate -> ! candidate.equals(proband))
                .filter(member -> member.getGender().equals(requiredGender))
                .anyMatch(
                        candidate -> candidate.getMedical().findDiagnosis(diagnoseId).isPresent()
                );
    }

    /**
     * Get the section the reference person belongs to.
     * If the reference itself belongs to no section, the section of the first
     * of its relatives (sorted) that belongs to one is returned; a relative that
     * is the proband yields LINEAL_COLLATERAL_DESCENDANT_OR_SIBLING.
     * Without a reference or any such relative an "OTHER" section is returned.
     */
    @LexiconDoc(key = "report.relation_section", help = "report.relation_section.description")
    public Section getSection() {
        if (reference == null) {
            return Section.OTHER;
        }
        // The reference's own section takes precedence over anything derived from its relatives.
        Section section = sectionOf(reference);
        if (section != Section.OTHER) {
            return section;
        }
        // Relatives are sorted by sortKey so the chosen fallback section is the same on every
        // call.
        List<Person> relatives = PersonReducer.resolveLinked(reference).stream()
                .sorted(Comparator.comparing(Person::sortKey)).toList();
        for (Person relative : relatives) {
            Section secRel = sectionOf(relative);
            // A relative who is the proband puts the reference into the proband's own branch
            // rather than PROBAND itself.
            if (secRel == Section.PROBAND) {
                return Section.LINEAL_COLLATERAL_DESCENDANT_OR_SIBLING;
            } else if (secRel != Section.OTHER) {
                return secRel;
            }
        }
        return Section.OTHER;
    }

    /**
     * Get the base {@link Section} of a person.
     * Rules:
     * <ul>
     *     <li>proband: PROBAND</li>
     *     <li>full siblings, descendants of proband or of full siblings: LINEAL_COLLATERAL_DESCENDANT_OR_SIBLING</li>
     *     <li>side of the female parent: MATERNAL</li>
     *     <li>side of the male parent: PATERNAL</li>
     *     <li>all other: OTHER</li>
     * </ul>
     */
    private Section sectionOf(final Person person) {
        // Checks run in order, so a person who qualifies for several sections gets the first
        // matching one; maternal is tested before paternal.
        if (person.equals(proband)) {
            return Section.PROBAND;
        } else if (fullSiblingsOf(proband).contains(person)
                || descendantsOf(proband).contains(person)
                || fullSiblingsOf(proband).stream().anyMatch(s -> descendantsOf(s).contains(person))) {
            return Section.LINEAL_COLLATERAL_DESCENDANT_OR_SIBLING;
        } else if (isOnSideOf(person, Gender.FEMALE)) {
            return Section.MATERNAL;
        } else if (isOnSideOf(person, Gender.MALE)) {
            return Section.PATERNAL;
        } else {
            return Section.OTHER;
        }
    }

    /**
     * a person is on the side of the proband's parent with the given gender if they are that parent,
     * a descendant of that parent, an ancestor of that parent or a descendant of such an ancestor
     */
    private boolean isOnSideOf(final Person person, final Gender genderId) {
        // Only the first parent with the given gender is used; without such a parent nobody is on
        // that side.
        Optional<Person> relParent = parentsOf(proband).stream()
                .filter(candidate -> candidate.getGender().equals(genderId))
                .findFirst();
        if (relParent.isEmpty()) {
            return false;
        }
        Person relationParent = relParent.get();
        if (relationParent.equals(person) || descendantsOf(relationParent).contains(person)) {
            return true;
        }
        // Ancestors of the parent and all their descendants count, so the parent's siblings and
        // cousins fall on that side too.
        Set<Person> relationAnchestors = ancestorsOf(relationParent);
        return relationAnchestors.contains(person)
                || relationAnchestors.stream().anyMatch(a -> descendantsOf(a).contains(person));
    }

    /**
     * Get the bloodline of a person: the person, all ancestors and all descendants of the person and of each ancestor.
     */
    public static Set<Person> bloodline(final Person person) {
        // Starts from ancestors plus the person, then adds descendants of each, so siblings,
        // cousins and own children are included.
        final Set<Person> bloodline = new HashSet<>(ancestorsOf(person));
        bloodline.add(person);
        final Set<Person> collateral = new HashSet<>(bloodline);
        bloodline.forEach(p -> collateral.addAll(descendantsOf(p)));
        return collateral;
    }

    private static Set<Person> parentsOf(final Person person) {
        // Placeholders are treated as having no parents, which stops traversal through them.
        return person.isPlaceholder() ? Set.of() : PersonReducer.resolveParents(person);
    }

    private static Set<Person> ancestorsOf(final Person source) {
        Set<Person> ancestors = new HashSet<>();
        Deque<Person> currentPersons = new ArrayDeque<>(parentsOf(source));
        while (! currentPersons.isEmpty()) {
            Person current = currentPersons.poll();
            // add returns false for an already seen person, so shared ancestors are expanded once
            // and cycles cannot loop forever.
            if (ancestors.add(current)) {
                currentPersons.addAll(parentsOf(current));
            }
        }
        return ancestors;
    }

    private static Set<Person> descendantsOf(final Person source) {
        Set<Person> descendants = new HashSet<>();
        Deque<Person> currentPersons = new ArrayDeque<>(List.of(source));
        while (! currentPersons.isEmpty()) {
            Set<Person> childs = PersonReducer.findChildren(currentPersons.poll());
            for (Person child : childs) {
                // Placeholder children are neither collected nor expanded; the set check avoids
                // revisiting a child reached via both parents.
                if (! child.isPlaceholder() && descendants.add(child)) {
                    currentPersons.add(child);
                }
            }
        }
        return descendants;
    }

    private static Set<Person> fullSiblingsOf(final Person person) {
        Set<Person> parents = parentsOf(person);
        // Full siblings need two known parents; with fewer the result is empty.
        if (parents.size() < 2) {
            return Set.of();
        }
        Set<Person> siblings = new HashSet<>();
        for (Person parent : parents) {
            PersonReducer.findChildren(parent).stream()
                    .filter(candidate -> !candidate.equals(person))
                    .filter(Predicate.not(Person::isPlaceholder))
                    .filter(candidate -> parentsOf(candidate).equals(parents))
                    .forEach(siblings::add);
        }
        return siblings;
    }

}
