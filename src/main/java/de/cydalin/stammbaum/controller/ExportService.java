package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose;
import de.cydalin.stammbaum.data.model.fbrek.Diagnose.DiagnoseId;
import de.cydalin.stammbaum.data.model.fbrek.Export;
import de.cydalin.stammbaum.data.model.fbrek.FbrekFamily;
import de.cydalin.stammbaum.data.model.value.ValueRef;
import de.cydalin.stammbaum.gui.fx.pane.BcWarningFactory;
import de.cydalin.stammbaum.gui.fx.pane.ExportValidationPane;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;

/**
 * Prepares the diagnosis columns of a CanRisk / HerediCaRe export and checks the pedigree for
 * what the formats cannot express.
 * <p>
 * For every exported person the result holds, per {@link Export} target, one text per diagnosis
 * column in the order of {@link DiagnoseId} (the CanRisk list ends with the Ashkenazi flag): the
 * age at diagnosis, {@code AU} for a diagnosis of unknown age, {@code 0} for none. Breast cancer
 * and DCIS are sided: the earlier of the two sides goes to the first column, the later to the
 * second (contralateral) one.
 */
public final class ExportService {

    /** Written for a diagnosis whose age is not known ("affected, unknown age"). */
    static final String AGE_UNKNOWN = "AU";

    private ExportService() {
    }

    /**
     * Builds the export groups for all born persons of the current document and hands them to
     * {@code onReady}. If the check finds problems, the validation window shows them first: with
     * warnings or errors the user may correct the tree and retry; information alone lets the export
     * go on at once.
     *
     * @param index      the index person (always exported)
     * @param heredicare true if the HerediCaRe columns (DCIS) are written as well
     */
    public static void exportGroups(Person index, Consumer<Map<Person, Map<Export, List<String>>>> onReady,
                                    boolean heredicare) {
        List<ExportIssue> issues = new ArrayList<>();
        Map<Person, Map<Export, List<String>>> groups = buildGroups(index, heredicare, issues);
        // information alone: the export goes on now (the copy to the clipboard waits for the file), the
        // pane only lists the notes; the pane is a window, so it is made on the FX thread
        boolean blocking = issues.stream().anyMatch(i -> i.getSeverity().ordinal() >= Alert.AlertType.WARNING.ordinal());
        if (!blocking) {
            // Without blocking issues, onReady runs on the calling thread before the pane is even
            // built.
            onReady.accept(groups);
        }
        // Retry runs the whole check again, so corrections in the tree are picked up. Only a
        // blocking pane receives onReady; otherwise the pane gets a no-op so the export is not run
        // twice.
        Runnable showIssues = () -> new ExportValidationPane(groups, issues, () -> exportGroups(index, onReady, heredicare),
                blocking ? onReady : ready -> { });
        if (!issues.isEmpty() && Platform.isFxApplicationThread()) {
            showIssues.run();
        } else if (!issues.isEmpty()) {
            Platform.runLater(showIssues);
        }
    }

    /** The export groups; the problems found are added to {@code issues}. */
    static Map<Person, Map<Export, List<String>>> buildGroups(Person index, boolean heredicare, List<ExportIssue> issues) {
        List<Person> persons = new ArrayList<>();
        List<String> notBorn = new ArrayList<>();
        for (Person person : DocumentController.getInstance().getVisiblePersons()) {
            // The index person is exported even when not born, and is added even when not visible.
            if (person.getLifeStatus() == LifeStatus.BORN || person.equals(index)) {
                persons.add(person);
            } else {
                notBorn.add(person.toString());
            }
        }
        if (!persons.contains(index)) {
            persons.add(index);
        }
        // This sort fixes the order of the groups, since the LinkedHashMap keeps insertion order.
        persons.sort(Comparator.comparing(Person::sortKey));

        List<String> oneParent = new ArrayList<>();
        List<String> noSex = new ArrayList<>();
        List<String> unknownAge = new ArrayList<>();
        List<String> several = new ArrayList<>();
        Map<String, Node> sideDetails = new LinkedHashMap<>();

        Map<Person, Map<Export, List<String>>> groups = new LinkedHashMap<>();
        for (Person person : persons) {
            if (PersonReducer.resolveParents(person).size() == 1) {
                oneParent.add(person.toString());
            }
            if (person.getGender() == Gender.DIVERSE) {
                noSex.add(person.toString());
            }
            Map<DiagnoseId, String> columns = new EnumMap<>(DiagnoseId.class);
            for (FbrekFamily family : FbrekFamily.values()) {
                // Without HerediCaRe the DCIS columns are left empty, so they are written as "0"
                // in both target lists.
                if (family == FbrekFamily.DCIS && !heredicare) {
                    continue;
                }
                List<ValueRef> found = person.getMedical().diagnoses(family);
                if (found.isEmpty()) {
                    continue;
                }
                // A person is listed once per family that has an entry without an age.
                if (found.stream().anyMatch(d -> d.getValue() == null)) {
                    unknownAge.add(person + ": " + family.getDiagnoses(FbrekFamily.Side.UNKNOWN).getFirst().getDisplayName());
                }
                if (family.isSided()) {
                    sidedColumns(person, family, found, columns, sideDetails);
                } else {
                    // one column; of several entries the earliest age counts
                    if (found.size() > 1) {
                        several.add(person + ": " + family.getDiagnoses(FbrekFamily.Side.UNKNOWN).getFirst().getDisplayName());
                    }
                    columns.put(family.getDiagnoses(FbrekFamily.Side.UNKNOWN).getFirst(), earliest(found));
                }
            }
            Map<Export, List<String>> byTarget = new EnumMap<>(Export.class);
            // Both targets are always built; the caller chooses which one to use.
            for (Export target : List.of(Export.CANRISK, Export.HEREDICARE)) {
                List<String> values = new ArrayList<>();
                for (DiagnoseId id : DiagnoseId.values()) {
                    if (id.isExportedTo(target)) {
                        // A column without a value means no diagnosis and is written as "0".
                        values.add(columns.getOrDefault(id, "0"));
                    }
                }
                if (target == Export.CANRISK) {
                    // The Ashkenazi flag always comes after all the diagnosis columns, and only in
                    // the CanRisk list.
                    values.add(person.getClinicalData().getAshkenazi() ? "1" : "0");
                }
                byTarget.put(target, values);
            }
            groups.put(person, byTarget);
        }

        // The issues appear in the order of these calls. An empty list adds no issue.
        addIssue(issues, Alert.AlertType.WARNING, "label.export.subject.parents", "msg.export.one_parent", oneParent, Map.of());
        addIssue(issues, Alert.AlertType.WARNING, "label.export.subject.sex", "msg.export.no_sex", noSex, Map.of());
        addIssue(issues, Alert.AlertType.WARNING, "label.export.subject.sides", "msg.export.sides_ambiguous",
                new ArrayList<>(sideDetails.keySet()), sideDetails);
        addIssue(issues, Alert.AlertType.INFORMATION, "label.export.subject.age", "msg.export.age_unknown", unknownAge, Map.of());
        addIssue(issues, Alert.AlertType.INFORMATION, "label.export.subject.diagnoses", "msg.export.several_diagnoses", several, Map.of());
        addIssue(issues, Alert.AlertType.INFORMATION, "label.export.subject.not_born", "msg.export.not_born", notBorn, Map.of());
        return groups;
    }

    /**
     * The two columns of a sided family (left and right become first and contralateral diagnosis
     * by age). Entries that fit neither side nor the one entry of unknown side make the assignment
     * ambiguous; that is shown as a detail box.
     */
    private static void sidedColumns(Person person, FbrekFamily family, List<ValueRef> found,
                                     Map<DiagnoseId, String> columns, Map<String, Node> details) {
        DiagnoseId leftId = family.getDiagnoses(FbrekFamily.Side.LEFT).getFirst();
        DiagnoseId rightId = family.getDiagnoses(FbrekFamily.Side.RIGHT).getFirst();
        DiagnoseId unknownId = family.getDiagnoses(FbrekFamily.Side.UNKNOWN).getFirst();
        String bothLabel = family == FbrekFamily.DCIS ? Diagnose.bilateralDcisLabel : Diagnose.bilateralLabel;

        ValueRef left = null;
        ValueRef right = null;
        ValueRef unknown = null;
        List<Integer> alternates = new ArrayList<>();
        // The first entry for a side wins. A bilateral entry fills the left side if it is free,
        // otherwise the right. Further entries for a side already taken, and a second entry of
        // unknown side, go to the alternates with their age only, which may be null.
        for (ValueRef entry : found) {
            // A null name counts as an empty name. Names are stripped and compared ignoring case.
            String name = entry.getName() == null ? "" : entry.getName().strip();
            boolean both = name.equalsIgnoreCase(bothLabel);
            if ((both || name.equalsIgnoreCase(leftId.getDisplayName())) && left == null) {
                left = entry;
            } else if ((both || name.equalsIgnoreCase(rightId.getDisplayName())) && right == null) {
                right = entry;
            } else if (unknown == null && !both && !name.equalsIgnoreCase(leftId.getDisplayName())
                    && !name.equalsIgnoreCase(rightId.getDisplayName())) {
                unknown = entry;
            } else {
                alternates.add(entry.getValue());
            }
            // A bilateral entry also fills a free right side. So a single bilateral entry at age
            // 45 gives left 45 and right 45.
            if (both && right == null) {
                right = entry;
            }
        }
        Integer l = left == null ? null : left.getValue();
        Integer r = right == null ? null : right.getValue();
        Integer u = unknown == null ? null : unknown.getValue();
        // The list is changed below and read at its first two positions, so it must be changeable
        // and hold at least two entries.
        List<String> ages = BcWarningFactory.minMaxStrings(l, r, u);
        // an entry whose age is unknown still marks the person as affected
        long withoutAge = java.util.stream.Stream.of(left, right, unknown)
                .filter(Objects::nonNull).filter(e -> e.getValue() == null).count();
        // Each chosen entry without an age turns one "0" into AU, earlier positions first. No more
        // are turned than there are such entries.
        for (int i = 0; i < ages.size() && withoutAge > 0; i++) {
            if (ages.get(i).equals("0")) {
                ages.set(i, AGE_UNKNOWN);
                withoutAge--;
            }
        }
        columns.put(leftId, ages.get(0));
        columns.put(rightId, ages.get(1));

        Node warning = BcWarningFactory.createWarningIfNeeded(person, unknownId.getDisplayName(),
                new ValueRef(leftId.getDisplayName(), l, leftId.getTermKey()),
                new ValueRef(rightId.getDisplayName(), r, rightId.getTermKey()),
                new ValueRef(unknownId.getDisplayName(), u, unknownId.getTermKey()),
                alternates);
        if (warning != null) {
            // The key carries the person and the unknown-side name, so there is one box per person
            // and family.
            details.put(person + ": " + unknownId.getDisplayName(), warning);
        }
    }

    /**
     * Gives the lowest known age. When no age is known, or the list is empty, it gives AU.
     */
    private static String earliest(List<ValueRef> found) {
        return found.stream().map(ValueRef::getValue).filter(Objects::nonNull).min(Integer::compare)
                .map(String::valueOf).orElse(AGE_UNKNOWN);
    }

    private static void addIssue(List<ExportIssue> issues, Alert.AlertType severity, String subjectKey,
                                 String descriptionKey, List<String> entries, Map<String, Node> details) {
        if (!entries.isEmpty()) {
            issues.add(new ExportIssue(severity, I18n.translate(subjectKey), I18n.translate(descriptionKey),
                    entries, details));
        }
    }
}
