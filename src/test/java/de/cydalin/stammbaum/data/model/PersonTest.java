/*
 * Exercises Person through its own API: each test builds a few persons with the person helper,
 * links them with add and remove calls, and then checks the view from the other side. A failure
 * therefore points at the two-sided bookkeeping rather than at the setup. The birthday test runs
 * input and display through one instance in sequence, and each setBirthday overwrites the one
 * before. The file test round-trips a person through the jsonMapper of FamilyTreeFile, and the
 * last test checks which chosen details turn into note lines.
 */
package de.cydalin.stammbaum.data.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.cydalin.stammbaum.data.io.FamilyTreeFile;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rules of data.model.Person: relations kept on both sides, birthday input, file shape. */
class PersonTest {

    /**
     * The label also becomes the id: person("12") serialises with id "12", so the label passed
     * here is what a parents list refers to.
     */
    private static Person person(String label, Gender gender) {
        return new Person(label, gender);
    }

    @Test
    void relationsAreKeptOnBothSides() {
        Person father = person("father", Gender.MALE);
        Person mother = person("mother", Gender.FEMALE);
        Person child = person("child", Gender.FEMALE);
        Person partner = person("partner", Gender.MALE);

        // Both parents are added from the child side only, so the assertions that follow prove
        // that the parents' children sets were filled as well.
        child.addParent(father);
        child.addParent(mother);
        assertEquals(Set.of(child), father.getChildren());
        assertEquals(Set.of(father, mother), child.getParents());
        // a shared child makes the parents partners, without an explicit link
        assertEquals(Set.of(mother), father.getPartners());
        // A parent family is a set of parents, so one family appears as a single two-element set;
        // it is read on the mother, although every link was made from the child.
        assertEquals(Set.of(Set.of(father, mother)), mother.getParentFamilies());

        // An explicit partner link is symmetric as well: adding it from the child shows up on the
        // partner, and removing it from the child empties the partner's side.
        child.addPartner(partner);
        assertEquals(Set.of(child), partner.getPartners());
        child.removePartner(partner);
        assertTrue(partner.getPartners().isEmpty());

        // Removing the father clears three facts at once: his children, hasDescendants, and the
        // partnership with the mother, which rested only on the shared child; the mother stays as
        // the sole parent.
        child.removeParent(father);
        assertTrue(father.getChildren().isEmpty());
        assertFalse(father.hasDescendants());
        assertTrue(father.getPartners().isEmpty());
        assertEquals(Set.of(mother), child.getParents());
    }

    @Test
    void consanguinityIsRecordedForBothPartners() {
        Person a = person("a", Gender.MALE);
        Person b = person("b", Gender.FEMALE);
        // A degree set on one side is readable from the other, and setting 0 is then seen as 0
        // from both sides.
        a.setConsanguinity(b, 3);
        assertEquals(3, b.getConsanguinity(a));
        a.setConsanguinity(b, 0);
        assertEquals(0, a.getConsanguinity(b));
        assertEquals(0, b.getConsanguinity(a));
    }

    @Test
    void birthdayIsReadAsTypedAndShownAsTyped() {
        Person p = person("p", Gender.FEMALE);
        // A bare year resolves to the first of January for date use, while getBirthday still
        // returns the text exactly as typed.
        p.setBirthday("1980");
        assertEquals(LocalDate.of(1980, 1, 1), p.getBirthDate().orElseThrow());
        assertEquals("1980", p.getBirthday());
        // A leading ~ marks the birthday approximate, and month/year input resolves to the first
        // of that month: ~05/2020 gives 2020-05-01.
        p.setBirthday("~05/2020");
        assertEquals(LocalDate.of(2020, 5, 1), p.getBirthDate().orElseThrow());
        assertTrue(p.isBirthdayApproximate());
        p.setBirthday("24.12.1980");
        assertEquals(LocalDate.of(1980, 12, 24), p.getBirthDate().orElseThrow());
        // a date set directly replaces the typed text
        p.setBirthDate(LocalDate.of(1990, 3, 2));
        // A birthday set as a LocalDate prints as day/month/year with two digits each, so 2 March
        // 1990 shows as 02/03/1990.
        assertEquals("02/03/1990", p.getBirthday());
        // Empty text leaves no date at all, not a default date.
        p.setBirthday("");
        assertTrue(p.getBirthDate().isEmpty());
    }

    @Test
    void fileHoldsRelationsAsIdsAndNoDerivedViews() throws Exception {
        Person father = person("7", Gender.MALE);
        Person child = person("12", Gender.FEMALE);
        child.addParent(father);
        child.getNotes().add("visible line");
        JsonNode json = FamilyTreeFile.jsonMapper.valueToTree(child);
        // The parent is written as its id string "7", not as a nested person object.
        assertEquals(List.of("7"), List.of(json.get("parents").get(0).asText()));
        assertEquals("12", json.get("id").asText());
        // Only the parents side of the relations is written; children and partnerFamilies are
        // absent from the JSON.
        assertFalse(json.has("children"));
        assertFalse(json.has("partnerFamilies"));
        // Reading the tree back restores plain fields such as the notes and the gender.
        Person read = FamilyTreeFile.jsonMapper.treeToValue(json, Person.class);
        assertEquals(List.of("visible line"), read.getNotes());
        assertEquals(Gender.FEMALE, read.getGender());
    }

    @Test
    void noteLinesFollowTheChosenDetails() {
        Person p = person("Anna", Gender.FEMALE);
        p.setBirthday("1970");
        p.getMedical().setIllness("Asthma");
        p.getNotes().add("lives abroad");
        // The chosen Demo details come first, the birthday with a * prefix and then the illness
        // text, followed by the free notes in their order.
        List<String> lines = p.getNotes(Set.of(Demo.BIRTHDAY, Demo.ILLNESS)).stream().map(Person.Note::getText).toList();
        assertEquals(List.of("*1970", "Asthma", "lives abroad"), lines);
    }
}
