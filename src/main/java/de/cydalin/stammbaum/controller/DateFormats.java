package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.BloodAffinity;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Shared formats (dates, numbers, the value lists of number choices) and small helpers about the
 * family relations of a person that dialogs and the layout use.
 */
public final class DateFormats {

    private DateFormats() {
    }

    // ---------------------------------------------------------------- formats

    /** A date as shown in texts, reports and lists, e.g. "24.12.1980". */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Date and time of a change, e.g. "24.12.1980 18:30". */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /** Month and year, e.g. "05/2020", the way month dates are typed in. */
    public static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("MM/yyyy");
    /** A run of digits. */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    /** Name of the identifier that must be entered before saving when IDs are required. */
    public static final String idLabel = I18n.translate("label.auth.identifier");

    /** Age at menarche: 0 = not given, then 8 to 20 years. */
    public static final List<Integer> menarcheFormat = withEmpty(0, 8, 20);
    /** Age at menopause: 0 = not given, then 30 to 65 years. */
    public static final List<Integer> menopauseFormat = withEmpty(0, 30, 65);
    /** Days with sport per week: -1 = not given, then 0 to 7. */
    public static final List<Integer> sportsFormat = withEmpty(-1, 0, 7);
    /** Number of drinks: 0 = none/not given, then 1 to 30. */
    public static final List<Integer> countFormat = withEmpty(0, 1, 30);
    /** Priority of a text module: -1 = none, then 0 to 10. */
    public static final List<Integer> INTEGER_CONVERTER = withEmpty(-1, 0, 10);

    /**
     * The marker comes first, then the range, e.g. withEmpty(-1, 0, 7) gives [-1, 0, 1, ..., 7]
     * with 9 entries. The list cannot be changed.
     */
    private static List<Integer> withEmpty(int empty, int from, int to) {
        return Stream.concat(Stream.of(empty), IntStream.rangeClosed(from, to).boxed()).toList();
    }

    /** Age in full years from the birth date until today; "" for a date in the future. */
    public static String calculateAge(LocalDate birthDate) {
        LocalDate today = LocalDate.now();
        // birthDate must not be null. A birth today gives "0".
        if (birthDate.isAfter(today)) {
            return "";
        }
        return String.valueOf(Period.between(birthDate, today).getYears());
    }

    /**
     * Week of pregnancy today for the given due date (40 weeks after the first day of the last
     * period), as "weeks+days", e.g. "24+3"; "" when the date does not fall into a pregnancy
     * (more than 40 weeks ahead or more than 4 weeks past).
     */
    public static String gestationalWeekFrom(LocalDate dueDate) {
        // Example: a due date 100 days ahead gives 280 - 100 = 180 days, shown as "25+5". Days run
        // from 0 (due 280 days ahead) to 308 (four weeks past the due date).
        long daysPregnant = 280 - ChronoUnit.DAYS.between(LocalDate.now(), dueDate);
        if (daysPregnant < 0 || daysPregnant > 44 * 7) {
            return "";
        }
        return (daysPregnant / 7) + "+" + (daysPregnant % 7);
    }

    /** Roman numeral of a positive number (1 = "I", 14 = "XIV"); other numbers as digits. */
    public static String toRoman(int number) {
        // Zero and negative numbers stay digits, e.g. -3 gives "-3". There is no upper bound: 4000
        // gives "MMMM".
        if (number <= 0) {
            return String.valueOf(number);
        }
        // Values run from largest to smallest, each at the same index as its symbol. The
        // subtractive pairs (900, 400, ...) let the greedy loop work, e.g. 14 = X + IV.
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder roman = new StringBuilder();
        int rest = number;
        for (int i = 0; i < values.length; i++) {
            while (rest >= values[i]) {
                roman.append(symbols[i]);
                rest -= values[i];
            }
        }
        return roman.toString();
    }

    // ---------------------------------------------------------------- relations

    /**
     * The two parents of a new child from the given persons: father first, mother last, each
     * {@code null} when not given (nulls in the stream are skipped). Always two entries; one
     * person of diverse gender takes the father's place.
     */
    public static List<Person> toList(Stream<Person> persons) {
        // Nulls and duplicates are removed first. A descending sort puts men first, diverse
        // persons next and women last. The sort is stable, so persons of equal rank keep their
        // stream order. With more than two persons only the first and the last are used.
        List<Person> given = persons.filter(Objects::nonNull).distinct()
                .sorted(Comparator.comparingInt(DateFormats::sortKey).reversed())
                .collect(Collectors.toCollection(ArrayList::new));
        List<Person> pair = new ArrayList<>(2);
        if (given.isEmpty()) {
            pair.add(null);
            pair.add(null);
        } else if (given.size() == 1) {
            Person only = given.getFirst();
            // A single woman takes the mother's place. A single man or diverse person takes the
            // father's place.
            pair.add(only.getGender() == Gender.FEMALE ? null : only);
            pair.add(only.getGender() == Gender.FEMALE ? only : null);
        } else {
            pair.add(given.getFirst());
            pair.add(given.getLast());
        }
        return pair;
    }

    /** Rank for ordering a couple: men first when sorted descending, women last. */
    public static int sortKey(Person person) {
        // There is no default, so every Gender constant needs a case here. A null gender throws.
        return switch (person.getGender()) {
            case MALE -> 2;
            case DIVERSE -> 1;
            case FEMALE -> 0;
        };
    }

    /**
     * The children that have all the given persons as parents (e.g. the common children of a
     * couple), ordered by id; empty for no parents.
     */
    public static Set<Person> findChildren(Collection<Person> parents) {
        List<Person> given = parents.stream().filter(Objects::nonNull).toList();
        if (given.isEmpty()) {
            return new LinkedHashSet<>();
        }
        // Starting from the first parent's children is enough, because a common child is among
        // them. A child with more parents than the given ones also counts.
        return given.getFirst().getChildren().stream()
                .filter(child -> child.getParents().containsAll(given))
                .sorted(Comparator.comparing(Person::sortKey))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The persons who share a parent with the person, without the person itself (a new, changeable set). */
    public static Set<Person> getSiblings(Person person) {
        Set<Person> siblings = new HashSet<>();
        // A child of any one parent counts, so half-siblings are included. The HashSet keeps no
        // order.
        person.getParents().forEach(parent -> siblings.addAll(parent.getChildren()));
        siblings.remove(person);
        return siblings;
    }

    /**
     * True if the person has neither partner nor child, so its generation only follows its
     * parents and may be moved with them.
     */
    public static boolean isFixed(Person person) {
        return person.getPartners().isEmpty() && person.getChildren().isEmpty();
    }

    /** True if nothing places the person in a generation: no parent, partner or child. */
    public static boolean isUnassigned(Person person) {
        return person.getParents().isEmpty() && isFixed(person);
    }

    /** Layout direction of the person's line: +1 for the maternal side, -1 otherwise (as PedigreeLayout.computeRootShift). */
    public static int getSide(Person person) {
        // Every value other than MATERNAL, null included, gives -1.
        return person.getBloodAffinity() == BloodAffinity.MATERNAL ? 1 : -1;
    }

    /**
     * The sibling groups the person belongs to: as a child (all children of its parents), and
     * as a parent one group per set of parents its children have. Each group is ordered by id.
     */
    public static List<List<Person>> getFamilies(Person person) {
        List<List<Person>> families = new ArrayList<>();
        if (!person.getParents().isEmpty()) {
            // The group as a child includes the person itself.
            families.add(ordered(findChildren(person.getParents())));
        }
        for (Set<Person> parents : person.getParentFamilies()) {
            List<Person> group = ordered(person.getChildren().stream()
                    .filter(child -> child.getParents().equals(parents)).toList());
            // Lists compare by content and order, so a repeated group, or a second empty one, is
            // left out.
            if (!families.contains(group)) {
                families.add(group);
            }
        }
        return families;
    }

    private static List<Person> ordered(Collection<Person> persons) {
        return persons.stream().sorted(Comparator.comparing(Person::sortKey)).toList();
    }

    /** A changeable copy that keeps the order of the given persons. */
    public static Set<Person> copyOf(Collection<Person> persons) {
        return new LinkedHashSet<>(persons);
    }
}
