package de.cydalin.stammbaum.controller.pdf;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.pdf.template.PersonType;
import de.cydalin.stammbaum.data.model.BloodAffinity;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Links the persons read from a filled-in pedigree form into a family tree.
 * <p>
 * Every imported person carries the key of its form row (its record id, e.g. {@code MOTHER},
 * {@code SIBLING3}, {@code PARTNERFATHERSIBLING2}). The key names the relation to the person the
 * form is about ({@code POI}) or to the partner ({@code PARTNER}; in the couple's form each has
 * the whole family, with {@code POI} or {@code PARTNER} in front). Parents and partners are set
 * from these keys; where a row needs a parent the form does not hold (e.g. the other parent of a
 * half-sibling), an unnamed person of the right gender and generation takes its place.
 * Nieces, nephews and cousins are tied to their parent by name while reading the form and are
 * left as they are; rows of other relatives ({@code AFFINITY}) stay unlinked.
 */
public final class PedigreeLinker {

    private PedigreeLinker() {
    }

    /** Sets parents and partners of all imported persons of the current document. */
    public static void buildRelations() {
        // Only persons with a record id came from the form. Sorting by sortKey makes find's first
        // match and findAll's order the same on every run.
        List<Person> imported = DocumentController.getInstance().getVisiblePersons().stream()
                .filter(p -> p.getRecordId() != null)
                .sorted(Comparator.comparing(Person::sortKey))
                .toList();
        // The empty prefix stands for the plain rows of the single-person form, keys like MOTHER.
        Optional<Person> poi = find(imported, "", PersonType.POI.getIdentifier());
        Optional<Person> partner = find(imported, "", PersonType.PARTNER.getIdentifier());
        // Partners are linked only when both rows exist.
        poi.ifPresent(p -> partner.ifPresent(p::addPartner));

        // the families of the person of interest (without or with "POI" in front) and of the partner
        poi.ifPresent(p -> {
            // The POI family is read twice: unprefixed rows from the single form and POI-prefixed
            // rows from the couple's form.
            linkFamily(imported, "", p);
            linkFamily(imported, PersonType.POI.getIdentifier(), p);
        });
        partner.ifPresent(p -> linkFamily(imported, PersonType.PARTNER.getIdentifier(), p));

        // children and pregnancies of the couple and of each of them with someone else
        poi.ifPresent(p -> {
            // Joint children get the partner row if there is one. Otherwise they get an unnamed
            // partner, created only if such children exist.
            Supplier<Person> otherParent = partner.<Supplier<Person>>map(pa -> () -> pa)
                    .orElseGet(() -> unknownPartnerOf(p));
            linkChildren(imported, "", PersonType.CHILD, p, otherParent);
            linkChildren(imported, "", PersonType.POI_PARTNER_SSW, p, otherParent);
            // children with someone else share one unnamed other parent
            Supplier<Person> someoneElse = unknownPartnerOf(p);
            linkChildren(imported, PersonType.POI.getIdentifier(), PersonType.CHILD, p, someoneElse);
            linkChildren(imported, "", PersonType.POI_SSW, p, someoneElse);
        });
        partner.ifPresent(p -> {
            Supplier<Person> someoneElse = unknownPartnerOf(p);
            linkChildren(imported, PersonType.PARTNER.getIdentifier(), PersonType.CHILD, p, someoneElse);
            linkChildren(imported, "", PersonType.PARTNER_SSW, p, someoneElse);
        });
    }

    /** Parents, siblings, half-siblings, grandparents, aunts and uncles of {@code root}. */
    private static void linkFamily(List<Person> imported, String prefix, Person root) {
        // Parents of root are placed one generation above, e.g. root 0 gives parents 1.
        int generation = root.getGeneration();
        Optional<Person> foundMother = find(imported, prefix, PersonType.MOTHER.getIdentifier());
        Optional<Person> foundFather = find(imported, prefix, PersonType.FATHER.getIdentifier());
        List<Person> siblings = findAll(imported, prefix, PersonType.SIBLING.getIdentifier());
        List<Person> pregnancies = findAll(imported, prefix, PersonType.MOTHER_FATHER_SSW.getIdentifier());
        List<Person> maternalSide = findAll(imported, prefix, PersonType.MOTHER_SIDE_SIBLING.getIdentifier());
        List<Person> maternalSidePregnancies = findAll(imported, prefix, PersonType.MOTHER_SSW.getIdentifier());
        List<Person> paternalSide = findAll(imported, prefix, PersonType.FATHER_SIDE_SIBLING.getIdentifier());
        List<Person> paternalSidePregnancies = findAll(imported, prefix, PersonType.FATHER_SSW.getIdentifier());
        List<Person> maternalLine = lineOf(imported, prefix, PersonType.MOTHER_GRANDMOTHER, PersonType.MOTHER_GRANDFATHER,
                PersonType.MOTHER_SIBLING);
        List<Person> paternalLine = lineOf(imported, prefix, PersonType.FATHER_GRANDMOTHER, PersonType.FATHER_GRANDFATHER,
                PersonType.FATHER_SIBLING);

        boolean anyFamily = foundMother.isPresent() || foundFather.isPresent() || !siblings.isEmpty()
                || !pregnancies.isEmpty() || !maternalSide.isEmpty() || !paternalSide.isEmpty()
                || !maternalSidePregnancies.isEmpty() || !paternalSidePregnancies.isEmpty()
                || !maternalLine.isEmpty() || !paternalLine.isEmpty();
        // Without any family rows, root gets no placeholder parents.
        if (!anyFamily) {
            return;
        }
        // a row below a parent needs that parent, even when the form leaves it empty
        Person mother = foundMother.orElseGet(() -> unknown(Gender.FEMALE, generation + 1));
        Person father = foundFather.orElseGet(() -> unknown(Gender.MALE, generation + 1));
        root.addParent(mother);
        root.addParent(father);
        // Each half-sibling from a SIBLING row gets its own new unnamed other parent. Two paternal
        // half-siblings do not share one mother, unlike the side rows below.
        for (Person sibling : siblings) {
            // "ms"/"vs" in the form: half-sibling on the mother's or the father's side
            BloodAffinity side = sibling.getBloodAffinity();
            // PATERNAL shares only the father and MATERNAL shares only the mother. Any other value
            // shares both.
            sibling.addParent(side == BloodAffinity.PATERNAL ? unknown(Gender.FEMALE, generation + 1) : mother);
            sibling.addParent(side == BloodAffinity.MATERNAL ? unknown(Gender.MALE, generation + 1) : father);
        }
        pregnancies.forEach(p -> {
            p.addParent(mother);
            p.addParent(father);
        });
        if (!maternalSide.isEmpty() || !maternalSidePregnancies.isEmpty()) {
            // One unnamed father is shared by all maternal-side half-siblings and their
            // pregnancies.
            Person otherFather = unknown(Gender.MALE, generation + 1);
            for (Person halfSibling : concat(maternalSide, maternalSidePregnancies)) {
                halfSibling.addParent(mother);
                halfSibling.addParent(otherFather);
            }
        }
        if (!paternalSide.isEmpty() || !paternalSidePregnancies.isEmpty()) {
            Person otherMother = unknown(Gender.FEMALE, generation + 1);
            for (Person halfSibling : concat(paternalSide, paternalSidePregnancies)) {
                halfSibling.addParent(father);
                halfSibling.addParent(otherMother);
            }
        }
        // This runs after mother and father are resolved, so grandparents attach to a placeholder
        // when the parent row is empty.
        linkLine(imported, prefix, mother, PersonType.MOTHER_GRANDMOTHER, PersonType.MOTHER_GRANDFATHER,
                PersonType.MOTHER_SIBLING);
        linkLine(imported, prefix, father, PersonType.FATHER_GRANDMOTHER, PersonType.FATHER_GRANDFATHER,
                PersonType.FATHER_SIBLING);
    }

    private static List<Person> lineOf(List<Person> imported, String prefix, PersonType grandmother,
                                       PersonType grandfather, PersonType sibling) {
        // This is used only for the anyFamily test. linkLine searches the rows again.
        return concat(concat(find(imported, prefix, grandmother.getIdentifier()).stream().toList(),
                        find(imported, prefix, grandfather.getIdentifier()).stream().toList()),
                findAll(imported, prefix, sibling.getIdentifier()));
    }

    /** Grandparents of one side become the parents of {@code parent} and of its siblings. */
    private static void linkLine(List<Person> imported, String prefix, Person parent, PersonType grandmotherType,
                                 PersonType grandfatherType, PersonType siblingType) {
        Optional<Person> foundGrandmother = find(imported, prefix, grandmotherType.getIdentifier());
        Optional<Person> foundGrandfather = find(imported, prefix, grandfatherType.getIdentifier());
        List<Person> parentSiblings = findAll(imported, prefix, siblingType.getIdentifier());
        // With nothing on that side, the parent gets no grandparents.
        if (foundGrandmother.isEmpty() && foundGrandfather.isEmpty() && parentSiblings.isEmpty()) {
            return;
        }
        // The generation comes from the parent actually linked, e.g. parent 1 gives grandparents
        // 2.
        int generation = parent.getGeneration() + 1;
        Person grandmother = foundGrandmother.orElseGet(() -> unknown(Gender.FEMALE, generation));
        Person grandfather = foundGrandfather.orElseGet(() -> unknown(Gender.MALE, generation));
        // The parent and all its siblings share the same two grandparents.
        for (Person child : concat(List.of(parent), parentSiblings)) {
            child.addParent(grandmother);
            child.addParent(grandfather);
        }
    }

    /** The children (or pregnancies) of one type get {@code parent} and the given other parent. */
    private static void linkChildren(List<Person> imported, String prefix, PersonType type, Person parent,
                                     Supplier<Person> otherParent) {
        List<Person> children = findAll(imported, prefix, type.getIdentifier());
        if (children.isEmpty()) {
            return;
        }
        // The other parent is fetched only when children exist, so no unnamed partner is created
        // for nothing.
        Person other = otherParent.get();
        for (Person child : children) {
            child.addParent(parent);
            child.addParent(other);
        }
    }

    /** Creates (once, on first use) an unnamed partner of the opposite gender for the person. */
    private static Supplier<Person> unknownPartnerOf(Person person) {
        // The one-element array is a holder the lambda can write to. Each call to unknownPartnerOf
        // caches its own person.
        Person[] created = new Person[1];
        return () -> {
            if (created[0] == null) {
                // DIVERSE stays DIVERSE. Every other gender takes opposite().
                Gender gender = person.getGender() == Gender.DIVERSE ? Gender.DIVERSE : person.getGender().opposite();
                created[0] = unknown(gender, person.getGeneration());
            }
            return created[0];
        };
    }

    /** A new unnamed person of the current document. */
    private static Person unknown(Gender gender, int generation) {
        Person person = Person.create();
        person.setGender(gender);
        person.setGeneration(generation);
        return person;
    }

    private static Optional<Person> find(List<Person> imported, String prefix, String identifier) {
        String key = prefix + identifier;
        // This must be an exact match, so with the empty prefix "MOTHER" does not find
        // "POIMOTHER".
        return imported.stream().filter(p -> p.getRecordId().equals(key)).findFirst();
    }

    /** The numbered rows of a type, e.g. SIBLING1, SIBLING2 (also multiple births like PARENTSSW100). */
    private static List<Person> findAll(List<Person> imported, String prefix, String identifier) {
        // quote makes the identifier literal, and matches() covers the whole key. At least one
        // digit is required: "SIBLING" matches SIBLING1 and SIBLING12, but not SIBLING or
        // POISIBLING1.
        String pattern = java.util.regex.Pattern.quote(prefix + identifier) + "\\d+";
        return imported.stream().filter(p -> p.getRecordId().matches(pattern)).toList();
    }

    private static List<Person> concat(List<Person> first, List<Person> second) {
        return java.util.stream.Stream.concat(first.stream(), second.stream()).toList();
    }
}
