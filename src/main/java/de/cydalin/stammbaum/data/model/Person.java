package de.cydalin.stammbaum.data.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.cydalin.stammbaum.brickbuilder.LexiconDoc;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.pdf.template.PersonRecord;
import de.cydalin.stammbaum.data.io.Redactable;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.fbrek.RiskExporter;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.hpo.HpoPhenotype;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

/**
 * Eine Person (oder Fehlgeburt/Schwangerschaft) im Stammbaum.
 * <p>
 * Beziehungen: jede Person hält ihre Eltern und ihre ausdrücklichen Partner; die Kinder werden
 * beim Verknüpfen auf der Gegenseite mitgeführt, so dass {@link #addParent(Person)} und
 * {@link #removeParent(Person)} beide Seiten pflegen. Partnerschaften werden ebenfalls auf beiden
 * Seiten gesetzt und gelöst. Als Partner gilt außerdem, wer mit der Person ein gemeinsames Kind hat.
 * <p>
 * In der Datei stehen Eltern und Partner als Ids; {@link #afterLoad()} löst sie über das geöffnete
 * Dokument wieder zu Personen auf.
 * <p>
 * Ein mit {@link #Person(String, Gender)} angelegter Platzhalter (z.B. "Neue Mutter") gehört noch
 * nicht zum Dokument; seine Id ist seine Beschriftung, bis {@link #materialize(int)} ihm eine echte
 * Id gibt und ihn einträgt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Person {

    /** Format of a full date as typed in the birthday fields, e.g. "24/12/1980". */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Accepts a month and a year, with "/" or "." in between, e.g. "5/2020" or "05.2020". */
    public static final DateTimeFormatter YEAR_MONTH_PARSER = DateTimeFormatter.ofPattern("[M/yyyy][M.yyyy][M-yyyy]");

    /**
     * Uses STRICT with "uuuu", so impossible dates such as "31/02/2020" are rejected instead of
     * adjusted. With "yyyy" the strict resolver would also need an era.
     */
    private static final DateTimeFormatter DAY_PARSER = DateTimeFormatter.ofPattern("[d/M/uuuu][d.M.uuuu][uuuu-M-d]")
            .withResolverStyle(ResolverStyle.STRICT);

    @JsonProperty("id")
    private String id;

    @Redactable
    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @LexiconDoc(key = "label.person.name", synonyms = "report.category.person")
    private String name = "";

    @JsonProperty("gender")
    private Gender gender = Gender.DIVERSE;

    @JsonProperty("generation")
    private int generation;

    @JsonProperty("lifeStatus")
    private LifeStatus lifeStatus = LifeStatus.BORN;

    @Redactable
    @JsonProperty("birthday")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDate birthday;

    /** The birthday as typed, e.g. "1980" or "05/2020"; shown instead of the full date while it still means that date. */
    @Redactable
    @JsonProperty("birthdayText")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String birthdayText;

    @JsonProperty("birthdayApproximate")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean birthdayApproximate;

    @JsonProperty("death")
    private Death death = new Death();

    @JsonProperty("root")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean root;

    @JsonProperty("index")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @LexiconDoc(key = "label.person.is_index", synonyms = "report.category.person")
    private boolean index;

    @JsonProperty("consultant")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean consultant;

    @JsonProperty("adopted")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @LexiconDoc(key = "label.person.is_adopted", synonyms = "report.category.person")
    private boolean adopted;

    @JsonProperty("reducedFlag")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean reduced;

    @JsonProperty("gradient")
    private GradientPercent gradient = GradientPercent.BOX_0_0;

    @JsonProperty("bloodAffinity")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private BloodAffinity bloodAffinity = BloodAffinity.NONE;

    @JsonProperty("progeny")
    private Progeny binding = new Progeny();

    /** Degree of consanguinity per partner id (-1 = degree unknown). */
    @JsonProperty("consanguinity")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, Integer> consanguinity = new TreeMap<>();

    @JsonProperty("medical")
    private Medical medical = new Medical();

    @JsonProperty("fbrek")
    private RiskExporter clinicalData = new RiskExporter();

    @JsonProperty("riskFactors")
    private RiskProfile riskProfile = new RiskProfile();

    @JsonProperty("childDevelopment")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ChildMedicalHistory childHistory = new ChildMedicalHistory();

    @JsonProperty("hpo")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<HpoPhenotype> hpo = new ArrayList<>();

    /** Home address; cleared (null) when redacted. */
    @Redactable
    @JsonProperty("residence")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Address residence;

    /** Rich-text notes (info window), as stored by the editor. */
    @Redactable
    @JsonProperty("info")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private byte[] info;

    /** Free lines shown below the symbol. */
    @Redactable
    @JsonProperty("notes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> notes = new ArrayList<>();

    /**
     * Person does not override equals or hashCode, so these sets hold persons by identity.
     * Insertion order is kept.
     */
    private final Set<Person> parents = new LinkedHashSet<>();
    private final Set<Person> children = new LinkedHashSet<>();
    private final Set<Person> partners = new LinkedHashSet<>();
    /** Ids read from a file, resolved by {@link #afterLoad()}. */
    private List<String> pendingParentIds = new ArrayList<>();
    private List<String> pendingPartnerIds = new ArrayList<>();
    private boolean placeholder;
    private Person reducedBy;
    private String recordId;

    /** For Jackson. */
    private Person() {
    }

    /**
     * A placeholder that is not part of the document yet: its id and name are the given label
     * until {@link #materialize(int)} is called.
     */
    public Person(String label, Gender gender) {
        // The label serves as id until materialize, so numericId yields Integer.MAX_VALUE for it
        // and sortKey returns the label.
        this.id = label;
        this.name = label;
        this.gender = gender;
        this.placeholder = true;
    }

    /** A new person with the next free id, added to the current document. */
    public static Person create() {
        Person person = new Person();
        person.register();
        return person;
    }

    /** Builds a new person of the current document from a record read from a PDF form. */
    public static Person fromRecord(PersonRecord record) {
        Person person = create();
        // Keeps the form record id (e.g. "CHILD1") so the person can be matched back to its
        // record.
        person.recordId = record.getId();
        person.setName(record.getName());
        person.setBirthday(record.getBirthday());
        person.setGender(Gender.parse(record.getGender()));
        person.setLifeStatus(record.getAborted());
        person.getMedical().setIllness(record.getIllnessWithAge());
        String deathAge = record.getDeathAge();
        // Any non-blank death age marks the person as deceased, even if the number part cannot be
        // read.
        if (deathAge != null && !deathAge.isBlank()) {
            person.death.setDeath(true);
            try {
                person.death.setDeathAge(Integer.parseInt(deathAge.strip()));
            } catch (NumberFormatException e) {
                // The age is not a plain number (e.g. "ca. 60"); the person is still marked as deceased.
            }
        }
        // A null affinity is treated like an empty one. Nothing matches, and the default NONE
        // stays.
        String affinity = record.getAffinity() == null ? "" : record.getAffinity().strip();
        // The forms write "ms"/"vs" (mütterlicherseits/väterlicherseits) for half-siblings.
        if (affinity.equalsIgnoreCase("ms")) {
            person.bloodAffinity = BloodAffinity.MATERNAL;
        } else if (affinity.equalsIgnoreCase("vs")) {
            person.bloodAffinity = BloodAffinity.PATERNAL;
        } else {
            // Any other value must equal an enum name, ignoring case. Without a match the affinity
            // is left unchanged.
            for (BloodAffinity value : BloodAffinity.values()) {
                if (value.name().equalsIgnoreCase(affinity)) {
                    person.bloodAffinity = value;
                }
            }
        }
        return person;
    }

    private void register() {
        DocumentController controller = DocumentController.getInstance();
        // Only a registered person gets a numeric id from the controller and is added to the
        // document.
        this.id = String.valueOf(controller.nextId());
        this.placeholder = false;
        controller.addPerson(this);
    }

    /**
     * Turns a placeholder into a person of the current document at the given generation: it gets
     * the next free id and loses its placeholder label. A person that already belongs to the
     * document only moves to the generation.
     */
    public Person materialize(int generation) {
        if (placeholder) {
            // Clear the name before registering so the placeholder label ("Neue Mutter") is not
            // kept as a real name.
            this.name = "";
            register();
        }
        this.generation = generation;
        return this;
    }

    /** True for a placeholder that is not (yet) part of the document. */
    public boolean isPlaceholder() {
        return placeholder;
    }

    /**
     * Called once for every person after a document was read: resolves the stored parent and
     * partner ids, and moves diagnoses of the older file layout into the medical data. Ids whose
     * person is added to the document later (e.g. members of a reduction) are resolved when the
     * parents or partners are asked for.
     */
    public void afterLoad() {
        resolvePending();
        takeLegacyDiagnoses();
    }

    /** Moves diagnoses of the older file layout into the medical data. */
    public void takeLegacyDiagnoses() {
        clinicalData.takeLegacyDiagnoses().forEach((diagnoseId, ref) -> {
            medical.addDiagnose(diagnoseId, ref.getValue(), false);
        });
    }

    private void resolvePending() {
        // The quick return skips the controller lookup for the common case where everything is
        // resolved.
        if (pendingParentIds.isEmpty() && pendingPartnerIds.isEmpty()) {
            return;
        }
        DocumentController controller = DocumentController.getInstance();
        // Without an open document the ids stay pending. getParentIds and getPartnerIds still
        // write them back, so they are not lost.
        if (controller == null) {
            return;
        }
        // Iterate over a copy because resolved ids are removed from the list inside the loop. Ids
        // whose person is not in the document yet stay pending for a later call.
        for (String parentId : List.copyOf(pendingParentIds)) {
            Person parent = controller.getPerson(parentId);
            if (parent != null) {
                pendingParentIds.remove(parentId);
                addParent(parent);
            }
        }
        for (String partnerId : List.copyOf(pendingPartnerIds)) {
            Person partner = controller.getPerson(partnerId);
            if (partner != null) {
                pendingPartnerIds.remove(partnerId);
                addPartner(partner);
            }
        }
    }

    // ========== relations ==========

    public Set<Person> getParents() {
        // Resolve first so parents added to the document after loading are included. The returned
        // set is a read-only copy.
        resolvePending();
        return Collections.unmodifiableSet(new LinkedHashSet<>(parents));
    }

    public Set<Person> getChildren() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(children));
    }

    /** Explicit partners and everyone who shares a child with this person. */
    public Set<Person> getPartners() {
        resolvePending();
        Set<Person> result = new LinkedHashSet<>(partners);
        for (Person child : children) {
            // Reads the child's parents field directly, not getParents, so no pending ids of the
            // child are resolved here.
            for (Person coParent : child.parents) {
                if (coParent != this) {
                    result.add(coParent);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /** The parent sets of this person's children, one entry per distinct couple (or single parent). */
    public Set<Set<Person>> getParentFamilies() {
        // Children with the same parents give equal sets, so the LinkedHashSet keeps one entry per
        // couple.
        return children.stream().map(Person::getParents).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Links the parent on both sides; null and the person itself are ignored. */
    public void addParent(Person parent) {
        if (parent == null || parent == this) {
            return;
        }
        // Both sides are updated together; the child sets are never changed on their own.
        parents.add(parent);
        parent.children.add(this);
    }

    public void removeParent(Person parent) {
        if (parent == null) {
            return;
        }
        parents.remove(parent);
        parent.children.remove(this);
    }

    /** Links the partnership on both sides; null and the person itself are ignored. */
    public void addPartner(Person partner) {
        if (partner == null || partner == this) {
            return;
        }
        partners.add(partner);
        partner.partners.add(this);
    }

    /** Dissolves an explicit partnership on both sides (a shared child still links the two). */
    public void removePartner(Person partner) {
        if (partner == null) {
            return;
        }
        partners.remove(partner);
        partner.partners.remove(this);
        // The recorded consanguinity is dropped on both sides together with the partnership.
        consanguinity.remove(partner.getId());
        partner.consanguinity.remove(getId());
    }

    public boolean hasDescendants() {
        return !children.isEmpty();
    }

    /** Degree of consanguinity with the partner; 0 when none is recorded. */
    public int getConsanguinity(Person partner) {
        // A missing entry reads as 0. A recorded -1 means the degree is unknown and is returned as
        // is.
        return consanguinity.getOrDefault(partner.getId(), 0);
    }

    /** Records the degree on both sides; 0 removes it. */
    public void setConsanguinity(Person partner, int degree) {
        // Degree 0 is never stored. It removes the entry from both persons, so the map only holds
        // nonzero degrees.
        if (degree == 0) {
            removeConsanguinity(partner);
            partner.removeConsanguinity(this);
            return;
        }
        consanguinity.put(partner.getId(), degree);
        partner.consanguinity.put(getId(), degree);
    }

    public void removeConsanguinity(Person partner) {
        consanguinity.remove(partner.getId());
    }

    /**
     * Id of the blood family: the smallest id among all persons reached through parent and child
     * links. Two partners with the same family id are blood relatives.
     */
    public int getFamilyId() {
        // The seen set stops the walk on cycles and on persons reached by both a parent and a
        // child link.
        Set<Person> seen = new HashSet<>();
        Deque<Person> queue = new ArrayDeque<>(List.of(this));
        int min = Integer.MAX_VALUE;
        while (!queue.isEmpty()) {
            Person current = queue.poll();
            if (!seen.add(current)) {
                continue;
            }
            // Ids that are not numeric (placeholders) count as Integer.MAX_VALUE. A family made
            // only of such persons gets Integer.MAX_VALUE.
            min = Math.min(min, numericId(current.getId()));
            queue.addAll(current.parents);
            queue.addAll(current.children);
        }
        return min;
    }

    private static int numericId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException | NullPointerException e) {
            // A null id counts like a non-numeric one, so it sorts last and never becomes the
            // family minimum.
            return Integer.MAX_VALUE;
        }
    }

    @JsonProperty("parents")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> getParentIds() {
        return idsOf(parents, pendingParentIds);
    }

    @JsonSetter("parents")
    private void setParentIds(List<String> ids) {
        // Ids are only stored here. They are linked later by afterLoad or on first access, once
        // the controller can find the persons.
        this.pendingParentIds = new ArrayList<>(ids == null ? List.of() : ids);
    }

    @JsonProperty("partners")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> getPartnerIds() {
        return idsOf(partners, pendingPartnerIds);
    }

    @JsonSetter("partners")
    private void setPartnerIds(List<String> ids) {
        this.pendingPartnerIds = new ArrayList<>(ids == null ? List.of() : ids);
    }

    private static List<String> idsOf(Collection<Person> persons, List<String> pending) {
        // Still-pending ids are written too, so ids that could not be resolved survive a save.
        List<String> ids = new ArrayList<>(pending);
        persons.stream().map(Person::getId).forEach(ids::add);
        // Duplicates are removed. Numeric ids sort by value, non-numeric ones after them in text
        // order; for example "10", "9", "a" becomes "9", "10", "a".
        return ids.stream().distinct().sorted(Comparator.comparingInt(Person::numericId).thenComparing(Comparator.naturalOrder())).toList();
    }

    // ========== identity ==========

    public String getId() {
        return id;
    }

    /** Key for stable ordering: the id, numeric ids padded so "9" sorts before "10". */
    public String sortKey() {
        // For example "9" becomes "0000000009" and "10" becomes "0000000010", so text order
        // matches numeric order. Non-numeric ids are used as they are.
        return id == null ? "" : id.matches("\\d+") ? String.format("%010d", Long.parseLong(id)) : id;
    }

    /** The PDF form record this person was imported from (e.g. "CHILD1"), or null. */
    public String getRecordId() {
        return recordId;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** The last word of the name, or "" without a name. */
    public String getLastName() {
        String[] words = getName().strip().split("\\s+");
        // For a blank name split yields one empty string, so the result is "" rather than an
        // exception.
        return words[words.length - 1];
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public LifeStatus getLifeStatus() {
        return lifeStatus;
    }

    public void setLifeStatus(LifeStatus lifeStatus) {
        this.lifeStatus = lifeStatus;
    }

    // ========== birth and death ==========

    public Optional<LocalDate> getBirthDate() {
        return Optional.ofNullable(birthday);
    }

    public void setBirthDate(LocalDate birthDate) {
        this.birthday = birthDate;
    }

    /**
     * Reads a birthday as typed: "1980", "05/1980" (also with "." or "-"), "24/12/1980",
     * "24.12.1980" or "1980-12-24"; a leading "~" marks it as approximate. A year alone means
     * 1 January, a month alone the 1st. Blank text clears the birthday; unreadable text keeps the
     * date and only stores the text.
     */
    public void setBirthday(String text) {
        if (text == null || text.isBlank()) {
            this.birthday = null;
            this.birthdayText = null;
            return;
        }
        String value = text.strip();
        // The "~" only ever sets the flag. Text without it leaves an earlier approximate flag as
        // it was.
        if (value.startsWith("~")) {
            this.birthdayApproximate = true;
            value = value.substring(1).strip();
        }
        this.birthdayText = value;
        // Unreadable text leaves the previous date in place. birthdayText still takes the new
        // text.
        parseDate(value).ifPresent(date -> this.birthday = date);
    }

    /** The birthday as typed, while it still denotes the stored date; otherwise the date as dd/MM/yyyy; "" without one. */
    public String getBirthday() {
        if (birthday == null) {
            return birthdayText == null ? "" : birthdayText;
        }
        // Typed text is shown only while it parses to the stored date. For example "1980" shows as
        // "1980", not "01/01/1980". After setBirthDate changes the date, the formatted date is
        // shown instead.
        if (birthdayText != null && parseDate(birthdayText).filter(birthday::equals).isPresent()) {
            return birthdayText;
        }
        return birthday.format(DATE_FORMAT);
    }

    static Optional<LocalDate> parseDate(String text) {
        String value = text.strip();
        try {
            // A bare year means 1 January, e.g. "1980" gives 1980-01-01.
            if (value.matches("\\d{4}")) {
                return Optional.of(LocalDate.of(Integer.parseInt(value), 1, 1));
            }
            // Month and year with "/", "." or "-" mean the 1st, e.g. "5/2020" gives 2020-05-01. An
            // invalid month such as "13/2020" ends up as empty.
            if (value.matches("\\d{1,2}[/.\\-]\\d{4}")) {
                return Optional.of(YearMonth.parse(value, YEAR_MONTH_PARSER).atDay(1));
            }
            // Everything else must be a full day in one of the DAY_PARSER forms, or the result is
            // empty.
            return Optional.of(LocalDate.parse(value, DAY_PARSER));
        } catch (DateTimeParseException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    public boolean isBirthdayApproximate() {
        return birthdayApproximate;
    }

    public void setBirthdayApproximate(boolean birthdayApproximate) {
        this.birthdayApproximate = birthdayApproximate;
    }

    public Death getDeath() {
        return death;
    }

    // ========== flags ==========

    /** The root person of the tree (generation 0 when created); it cannot be removed. */
    public boolean isRoot() {
        return root;
    }

    public void markAsRoot() {
        this.root = true;
    }

    /** Index person (proband); two index persons form an index couple. */
    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    /** Consultand: the person seeking advice, marked as reference person. */
    public boolean isConsultant() {
        return consultant;
    }

    public void setConsultant(boolean consultant) {
        this.consultant = consultant;
    }

    public boolean isAdopted() {
        return adopted;
    }

    public void setAdopted(boolean adopted) {
        this.adopted = adopted;
    }

    /** True while the person is merged into a reduced group symbol and therefore not shown. */
    public boolean isReduced() {
        return reduced;
    }

    public void setReduced(boolean reduced) {
        this.reduced = reduced;
        // Leaving the reduced state also forgets the group the person was merged into.
        if (!reduced) {
            this.reducedBy = null;
        }
    }

    public void setReducedBy(Person reducedBy) {
        this.reducedBy = reducedBy;
    }

    // ========== display ==========

    public GradientPercent getGradient() {
        return gradient;
    }

    public void setGradient(GradientPercent gradient) {
        this.gradient = gradient;
    }

    public BloodAffinity getBloodAffinity() {
        // A null affinity, e.g. from a file with an explicit null, reads as NONE.
        return bloodAffinity == null ? BloodAffinity.NONE : bloodAffinity;
    }

    public void setBloodAffinity(BloodAffinity bloodAffinity) {
        this.bloodAffinity = bloodAffinity;
    }

    /** Family planning of this person (status, label, partners it applies to). */
    public Progeny getBinding() {
        return binding;
    }

    public ProgenyStatus getProgenyStatus() {
        return binding.getProgenyStatus();
    }

    public void setProgenyStatus(ProgenyStatus progenyStatus) {
        binding.setProgenyStatus(progenyStatus);
    }

    /** The live list of free lines shown below the symbol. */
    public List<String> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        return notes;
    }

    /**
     * The text rows below the symbol for the chosen details: name, birthday, illness (with age),
     * death, then the free notes. Illness rows are dark red, all others black. For a pregnancy or
     * miscarriage the name holds the gestational week.
     */
    public List<Note> getNotes(Set<Demo> demos) {
        List<Note> result = new ArrayList<>();
        if (demos.contains(Demo.NAME) && !getName().isBlank()) {
            result.add(new Note(getName(), Color.BLACK));
        }
        if (demos.contains(Demo.BIRTHDAY) && !getBirthday().isBlank()) {
            // Prefixed with "*", then "~" when approximate. getBirthday itself never contains the
            // "~", because setBirthday strips it.
            result.add(new Note("*" + (birthdayApproximate ? "~" : "") + getBirthday(), Color.BLACK));
        }
        if (demos.contains(Demo.ILLNESS) && !medical.getIllness().isBlank()) {
            result.add(new Note(medical.getIllness().strip(), Color.DARKRED));
        }
        if (demos.contains(Demo.DEATH) && death.isDeath()) {
            result.add(new Note(death.toString(), Color.BLACK));
        }
        // Free note lines are always added after the chosen details, whatever the demos set holds.
        // Blank lines are skipped.
        getNotes().stream().filter(line -> !line.isBlank()).forEach(line -> result.add(new Note(line, Color.BLACK)));
        return result;
    }

    /** One text row below a symbol. */
    public static final class Note {
        private final String text;
        private final Color color;

        public Note(String text, Color color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public Color getColor() {
            return color;
        }
    }

    /** Rich-text notes as stored by the editor; empty when none. */
    public byte[] getInfo() {
        return info == null ? new byte[0] : info;
    }

    public void setInfo(byte[] info) {
        // An empty array is stored as null, and getInfo turns null back into an empty array.
        this.info = info == null || info.length == 0 ? null : info;
    }

    // ========== medical data ==========

    public Medical getMedical() {
        return medical;
    }

    /** FBREK/CanRisk data: genes, tumour diagnoses with age, receptor status, Ashkenazi flag. */
    public RiskExporter getClinicalData() {
        return clinicalData;
    }

    public RiskProfile getRiskProfile() {
        return riskProfile;
    }

    /** Child development record; gender and birth date are handed over on every access. */
    public ChildMedicalHistory getChildHistory() {
        if (childHistory == null) {
            childHistory = new ChildMedicalHistory();
        }
        // Gender and birth date are pushed in on every call, so the record always sees the current
        // values.
        childHistory.setGenderAndBirthDate(gender, getBirthDate());
        return childHistory;
    }

    public void setChildHistory(ChildMedicalHistory childHistory) {
        this.childHistory = childHistory;
    }

    /** Home address; a new empty one is kept when none is recorded. */
    public Address getResidence() {
        if (residence == null) {
            residence = new Address();
        }
        return residence;
    }

    /** HPO phenotype annotations (live list). */
    public List<HpoPhenotype> getHpo() {
        return hpo;
    }

    public void setHpo(List<HpoPhenotype> hpo) {
        this.hpo = new ArrayList<>(hpo == null ? List.of() : hpo);
    }

    @Override
    public String toString() {
        return getName().isBlank() ? "(" + id + ")" : getName();
    }
}
