/*
 * Turns the persons and birth data of an imported web questionnaire into Person objects. load
 * keeps the entry's data and clears earlier suggestions. build creates one Person per distinct web
 * id and fills in personal and medical data. In a second pass, once all persons exist, it links
 * parents, partners and consanguinity. It then records multiple births in the current document and
 * numbers generations outward from the marked person, or from the first person when none is
 * marked. Diseases whose glossary term key offers terms other than the entered text are collected
 * for getSuggestions after build.
 */
package de.cydalin.stammbaum.data;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.Glossary;
import de.cydalin.stammbaum.data.io.web.BirthData;
import de.cydalin.stammbaum.data.io.web.Disease;
import de.cydalin.stammbaum.data.io.web.DiseaseSuggestion;
import de.cydalin.stammbaum.data.io.web.Examination;
import de.cydalin.stammbaum.data.io.web.WebImporter;
import de.cydalin.stammbaum.data.model.BloodAffinity;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.child.BodyMeasurements;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Baut aus einem gelesenen Web-Fragebogen ({@link WebImporter.ImportEntry}) den Stammbaum im
 * Dokument des aktuellen Tabs: Personen mit Geburt, Tod, Adoption, Verlust einer Schwangerschaft,
 * Erkrankungen, Eltern, Partnern, Blutsverwandtschaft, Mehrlingen und, für die Person des
 * Fragebogens, den Geburts- und Messdaten.
 *
 * <p>Erkrankungen mit Begriffsschlüssel, für die das Glossar andere Begriffe kennt als die
 * Eingabe, erscheinen in {@link #getSuggestions()}.
 */
public class TreeImport {

    /**
     * An empty default means build before load creates nothing.
     */
    private List<de.cydalin.stammbaum.data.io.web.Person> persons = List.of();
    private BirthData birthData;
    /**
     * Filled by addDisease during build and cleared by load; getSuggestions returns this list
     * itself.
     */
    private final List<DiseaseSuggestion> suggestions = new ArrayList<>();

    /** Übernimmt die Angaben des Eintrags; {@link #build()} legt sie an. */
    public void load(WebImporter.ImportEntry entry) {
        this.persons = entry.getPersons();
        this.birthData = entry.getBirthData();
        this.suggestions.clear();
    }

    /** Legt die geladenen Personen im Dokument des aktuellen Tabs an. */
    public void build() {
        // Persons without an id, or with an id already seen, are skipped, so the first occurrence
        // of an id is used. LinkedHashMap keeps questionnaire order, which decides the fallback
        // reference person.
        final Map<String, Person> byWebId = new LinkedHashMap<>();
        final Map<String, de.cydalin.stammbaum.data.io.web.Person> sources = new LinkedHashMap<>();
        for (var source : persons) {
            if (source.getId() == null || byWebId.containsKey(source.getId())) continue;
            sources.put(source.getId(), source);
            byWebId.put(source.getId(), Person.create());
        }
        // Only the first person flagged as poi becomes the proband.
        Person proband = null;
        for (var entry : sources.entrySet()) {
            final var source = entry.getValue();
            final Person person = byWebId.get(entry.getKey());
            person.setName(source.getName());
            person.setGender(Gender.parse(source.getSex()));
            person.setBirthday(source.getBirthDate());
            if (source.isDeceased()) {
                person.getDeath().setDeath(true);
                source.getDeathAge().ifPresent(person.getDeath()::setDeathAge);
            }
            source.getAdopted().ifPresent(person::setAdopted);
            if (source.getPoi().orElse(false) && proband == null) {
                proband = person;
            }
            // Any non-blank loss type other than "pregnancy" (any case, surrounding spaces
            // ignored) marks the person as aborted.
            source.getLossType().filter(type -> !type.isBlank()).ifPresent(type ->
                    person.setLifeStatus("pregnancy".equalsIgnoreCase(type.strip()) ? LifeStatus.PREGNANCY : LifeStatus.ABORTED));
            source.getBelongsTo().map(TreeImport::affinityOf).ifPresent(person::setBloodAffinity);
            source.getAddInfo().filter(info -> !info.isBlank()).ifPresent(person.getMedical()::setNotes);
            source.getDiseases().forEach(disease -> addDisease(person, disease));
        }
        // Links are made in a second pass so that ids pointing to persons later in the list are
        // found.
        for (var entry : sources.entrySet()) {
            final var source = entry.getValue();
            final Person person = byWebId.get(entry.getKey());
            source.getParentIds().stream().map(byWebId::get).forEach(person::addParent);
            source.getPartnerIds().stream().map(byWebId::get).forEach(person::addPartner);
            // Only the keys of the consanguinity map are used. Unknown ids and self-references are
            // dropped, and each remaining pair is set with the value -1.
            source.getConsanguineWith().keySet().stream().map(byWebId::get)
                    .filter(partner -> partner != null && partner != person)
                    .forEach(partner -> person.setConsanguinity(partner, -1));
        }
        addMultiples(sources, byWebId);
        if (proband != null) {
            proband.setIndex(true);
        }
        // Without a marked person the first one is the reference for generations and birth data.
        final Person reference = proband != null ? proband : byWebId.values().stream().findFirst().orElse(null);
        if (reference != null) {
            // Only the reference person is marked as root and receives the questionnaire's birth
            // data; it also becomes generation 0.
            reference.markAsRoot();
            assignGenerations(reference);
            if (birthData != null) {
                addBirthData(reference.getChildHistory(), birthData);
            }
        }
    }

    public List<DiseaseSuggestion> getSuggestions() {
        return suggestions;
    }

    /**
     * Prefix match on lowercased English or German text; for example, "paternal", "väterlich" and
     * "Vater" give PATERNAL. Anything unmatched gives NONE.
     */
    private static BloodAffinity affinityOf(String side) {
        final String value = side.strip().toLowerCase(Locale.ROOT);
        if (value.startsWith("pat") || value.startsWith("vät") || value.startsWith("vat") || value.equals("father")) {
            return BloodAffinity.PATERNAL;
        }
        if (value.startsWith("mat") || value.startsWith("müt") || value.startsWith("mut") || value.equals("mother")) {
            return BloodAffinity.MATERNAL;
        }
        return BloodAffinity.NONE;
    }

    /**
     * Trägt die Erkrankung mit Alter und Schlüssel ein und schreibt sie als Zeile an das Symbol;
     * hat das Glossar zum Schlüssel Begriffe, die von der Eingabe abweichen, entsteht ein Vorschlag.
     */
    private void addDisease(Person person, Disease disease) {
        // A disease with neither a name nor a term key is skipped. Without a name, the term key
        // becomes the entry's name.
        final String name = disease.getDisplayName();
        final String termKey = disease.getTermKey() == null || disease.getTermKey().isBlank() ? null : disease.getTermKey().strip();
        if ((name == null || name.isBlank()) && termKey == null) return;
        final ValueRef entry = new ValueRef(name == null || name.isBlank() ? termKey : name.strip(), ageOf(disease.getAgeAtDiagnosis()), termKey);
        person.getMedical().getDiseases().add(entry);
        // The illness text gets one line per disease: the name, followed by the ValueRef value
        // (here the parsed age) when there is one.
        final String line = entry.getName() + (entry.getValue() == null ? "" : " " + entry.getValue());
        final String illness = person.getMedical().getIllness();
        person.getMedical().setIllness(illness.isBlank() ? line : illness + "\n" + line);
        if (termKey != null) {
            // freeText is the entered name only when hasName is true, and glossary terms equal to
            // it are removed. A suggestion is made when terms remain and either free text was
            // entered or more than one term is left to choose from.
            final String freeText = disease.hasName() ? name.strip() : null;
            final List<String> terms = Glossary.allTerms(termKey).stream()
                    .filter(term -> !term.equals(freeText)).toList();
            if (!terms.isEmpty() && (freeText != null || terms.size() > 1)) {
                suggestions.add(new DiseaseSuggestion(person, entry, freeText, terms));
            }
        }
    }

    /** Ein Alter in ganzen Jahren, z.B. "45" oder "45 Jahre"; sonst unbekannt. */
    private static Integer ageOf(String text) {
        if (text == null) return null;
        // Keeps the first run of digits, so "ca. 45 Jahre" gives 45 and "45-50" gives 45. Text
        // without digits stays unchanged, fails the digit check and gives null.
        final String digits = text.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? Integer.valueOf(digits) : null;
    }

    /** Je Mehrlingsgruppe ein Eintrag; ein-/zweieiig nur, wenn alle Angaben der Gruppe übereinstimmen. */
    private static void addMultiples(Map<String, de.cydalin.stammbaum.data.io.web.Person> sources, Map<String, Person> byWebId) {
        // Members are collected by internal person id in questionnaire order, and each group's
        // zygosity answers go into a set. Groups with a single member are skipped. One shared
        // answer is used as it is, while two different answers give NA. Each group is added to the
        // current document as its own ZygoticData.
        final Map<String, Set<String>> members = new LinkedHashMap<>();
        final Map<String, Set<YesNo>> zygosity = new LinkedHashMap<>();
        sources.forEach((webId, source) -> source.getMultipleGroupId().filter(id -> !id.isBlank()).ifPresent(group -> {
            members.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(byWebId.get(webId).getId());
            zygosity.computeIfAbsent(group, g -> new HashSet<>()).add(source.getZygosity());
        }));
        members.forEach((group, ids) -> {
            if (ids.size() < 2) return;
            final Set<YesNo> values = zygosity.get(group);
            final ZygoticData data = new ZygoticData();
            data.getZygoticClusters().add(new ZygoticData.ZygoticCluster(values.size() == 1 ? values.iterator().next() : YesNo.NA, ids));
            DocumentController.getInstance().getDocument().addBirthGroup(data);
        });
    }

    /** Generationen relativ zur Person des Fragebogens: Eltern +1, Kinder -1, Partner gleich (wie FamilyTreeEditor). */
    private static void assignGenerations(Person start) {
        // Breadth-first from the start person, which is set to 0 before the loop. Each person
        // keeps the generation set when it is first reached, and seen stops revisits, so cycles
        // through partners end. For example, start 0, its parent +1, and that parent's other child
        // 0.
        final Set<Person> seen = new HashSet<>();
        final Deque<Person> queue = new ArrayDeque<>();
        start.setGeneration(0);
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            final Person current = queue.poll();
            for (Person parent : current.getParents()) {
                if (seen.add(parent)) {
                    parent.setGeneration(current.getGeneration() + 1);
                    queue.add(parent);
                }
            }
            for (Person child : current.getChildren()) {
                if (seen.add(child)) {
                    child.setGeneration(current.getGeneration() - 1);
                    queue.add(child);
                }
            }
            for (Person partner : current.getPartners()) {
                if (seen.add(partner)) {
                    partner.setGeneration(current.getGeneration());
                    queue.add(partner);
                }
            }
        }
    }

    /** Schwangerschaftsdauer, Geburtsmaße und die Messungen der Vorsorgeuntersuchungen. */
    private static void addBirthData(ChildMedicalHistory history, BirthData data) {
        // Only values present in the birth data are set, so other values are left as they are.
        // Examinations without a date are skipped, and each remaining one is stored under its
        // date; a later examination with the same date replaces the earlier one.
        data.getBirthWeeks().ifPresent(history.getBirth()::setGestationalWeeks);
        data.getBirthDays().ifPresent(history.getBirth()::setGestationalDays);
        data.getBirthWeight().ifPresent(history.getBirth()::setWeight);
        data.getBirthLength().ifPresent(history.getBirth()::setHeight);
        data.getBirthHead().ifPresent(history.getBirth()::setHeadCircumference);
        for (Examination examination : data.getExaminations() == null ? List.<Examination>of() : data.getExaminations()) {
            if (examination.getDate() == null) continue;
            final BodyMeasurements measurements = new BodyMeasurements();
            examination.getLength().ifPresent(measurements::setHeight);
            examination.getWeight().ifPresent(measurements::setWeight);
            examination.getHeadCircumference().ifPresent(measurements::setHeadCircumferenceCm);
            history.getPhysicalExaminationRecord().getBodyIndex().put(examination.getDate(), measurements);
        }
    }
}
