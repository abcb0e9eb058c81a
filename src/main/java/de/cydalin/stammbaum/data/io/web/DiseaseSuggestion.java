package de.cydalin.stammbaum.data.io.web;

import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Eine aus dem Web-Fragebogen übernommene Erkrankung mit Begriffen, die das Glossar für ihren
 * Begriffsschlüssel kennt; der Anwender kann einen davon statt der Eingabe übernehmen.
 */
public final class DiseaseSuggestion {

    private final Person person;
    private final ImportedDisease disease;
    private final List<String> suggestions;

    /**
     * @param person      die Person, der die Erkrankung zugeordnet ist
     * @param entry       die bei ihr erfasste Erkrankung
     * @param freeText    die Eingabe des Fragebogens; {@code null}, wenn nur ein Schlüssel gewählt wurde
     * @param suggestions Begriffe zum Schlüssel
     */
    public DiseaseSuggestion(Person person, ValueRef entry, String freeText, List<String> suggestions) {
        this.person = person;
        this.disease = new ImportedDisease(person, entry, freeText);
        // Copied into an unmodifiable list; a null element throws.
        this.suggestions = List.copyOf(suggestions);
    }

    public Person getPerson() {
        return person;
    }

    public ImportedDisease getDisease() {
        return disease;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    /** Wahr, wenn im Fragebogen nur ein Begriff gewählt und nichts frei eingegeben wurde. */
    public boolean isWithoutFreeText() {
        // Input made only of whitespace counts as no free text.
        return disease.getFreeText() == null || disease.getFreeText().isBlank();
    }

    /** Die Erkrankung, wie sie bei der Person steht; ein gewählter Begriff ersetzt ihren Namen. */
    public static final class ImportedDisease {
        private final Person person;
        private ValueRef entry;
        private final String freeText;

        ImportedDisease(Person person, ValueRef entry, String freeText) {
            this.person = person;
            this.entry = entry;
            this.freeText = freeText;
        }

        public String getFreeText() {
            return freeText;
        }

        /**
         * Ersetzt den Namen der Erkrankung durch den Begriff; Alter und Schlüssel bleiben. Auch die
         * Zeile im Erkrankungstext am Symbol wird ersetzt.
         */
        public void applySuggestion(String term) {
            final List<ValueRef> diseases = person.getMedical().getDiseases();
            // Found by equals. If the entry is no longer in the list, the replacement is appended
            // instead.
            final int position = diseases.indexOf(entry);
            final ValueRef replacement = new ValueRef(term, entry.getValue(), entry.getTermKey());
            if (position >= 0) {
                diseases.set(position, replacement);
            } else {
                diseases.add(replacement);
            }
            final String oldLine = lineOf(entry);
            final String newLine = lineOf(replacement);
            final String illness = person.getMedical().getIllness();
            // Every illness line equal to the old line is replaced. Without such a line, the new
            // line is appended, or it becomes the whole text if the text was blank.
            person.getMedical().setIllness(illness.lines().anyMatch(oldLine::equals)
                    ? illness.lines().map(line -> line.equals(oldLine) ? newLine : line).collect(Collectors.joining("\n"))
                    : illness.isBlank() ? newLine : illness + "\n" + newLine);
            // Tracking the replacement lets a later call replace this suggestion rather than look
            // for the original entry.
            entry = replacement;
        }

        /** Die Zeile am Symbol: Name und, falls bekannt, Erkrankungsalter. */
        static String lineOf(ValueRef disease) {
            // Name and value are joined by a single space; without a value, the line is the name
            // alone.
            return disease.getName() + (disease.getValue() == null ? "" : " " + disease.getValue());
        }
    }
}
