/*
 * Turns the filled-in fields of a pedigree PDF form into Person objects. Field partial names
 * follow "<personId>-<attribute>". Fields with values are grouped per person id, and placeholder
 * answers can first be cleared through a checkbox dialog. The groups are processed in a fixed
 * order given by PersonType.pdfInputComparator and the number in the id. Two AtomicReferences
 * carry state from one group to the next. One holds the last parent name that was found, which
 * later children without their own PARENT field reuse. Ids ending in SSW10 become a set of
 * multiple-birth siblings in a zygotic cluster. Every other id goes through addFamilyMember, which
 * also links a relative's child to its parents.
 */
package de.cydalin.stammbaum.controller.pdf.importer;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.pdf.template.PersonRecord;
import de.cydalin.stammbaum.controller.pdf.template.PersonType;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Handles importing person data and relationship data from pedigree form fields.
 * Groups related fields by person ID, builds Person objects with PersonRecord,
 * and handles relationship creation.
 */
public class PersonFormImporter {

    /**
     * Imports the fields of the pedigree form and creates the persons.
     * Called by PdfFormImporter for the standard pedigree form format.
     */
    public static void importFormFields(final List<PDField> formFields) {

        // Only fields with a non-blank value and a dash in their partial name pass. The later
        // split("-")[1] relies on that dash, e.g. "POI-NAME" gives group "POI" and key "NAME".
        final Stream<PDField> fieldStream = formFields.stream().filter(a -> !a.getValueAsString().isBlank());
        final List<PDField> fieldsWithContent = fieldStream.filter(a -> a.getPartialName().split("-").length >= 2).toList();

        //2. remove obsolete field contents
        final List<PDField> markedForRemoval = fieldsWithContent.stream().filter(a -> !a.getPartialName().endsWith("IDENTICAL") && a.getValueAsString().trim().matches("[kK]ein|[kK]eine|[kK]einer|[nN]ein|[Uu]nbekannt|[Gg]esund|N/A|NA")).toList();

        // The whole trimmed value must be a placeholder such as "keine", "Unbekannt", "gesund" or
        // "N/A" to be offered. IDENTICAL fields are left out, because "Nein" there is read as an
        // answer in the multiple-birth branch.
        if (!markedForRemoval.isEmpty()) {
            // An empty Optional (dialog cancelled) leaves every field unchanged.
            Optional<List<PDField>> toBeDeletedFields = confirmDeletion(markedForRemoval);

            if (toBeDeletedFields.isPresent()) {
                toBeDeletedFields.get().stream().filter(a -> !a.getPartialName().endsWith("IDENTICAL")).forEach(field -> {
                    field.getCOSObject().removeItem(COSName.V);   // clear value
                    field.getCOSObject().removeItem(COSName.AP);  // clear appearance
                });
            }
        }


//3. iterate
        final Map<String, Map<String, PDField>> map = fieldsWithContent.stream()
                .filter(a -> !a.getValueAsString().isBlank())
                .collect(Collectors.groupingBy(a -> a.getPartialName().split("-")[0],
                        Collectors.toMap(a -> a.getPartialName().split("-")[1], Function.identity())));

        // AtomicReference lets the forEach lambda below update these values between groups. parent
        // holds the last matched parent name, and previousIdentifier the id of the last family
        // member with its digits removed.
        AtomicReference<String> parent = new AtomicReference<>("");
        AtomicReference<String> previousIdentifier = new AtomicReference<>("");

        // The grouped map uses Collectors.toMap per person. Two fields with the same person id and
        // the same second name part make it throw IllegalStateException. Its isBlank filter runs
        // after the clearing above, so cleared fields can drop out of the groups.
        map.entrySet()
                .stream()
                .filter(Predicate.not(a -> a.getValue().size() == 1 && a.getValue().containsKey("HG")))    //filter for useless entries
                .sorted(PersonType.pdfInputComparator.thenComparingInt((Map.Entry<String, Map<String, PDField>> e) -> {
                    Matcher m = DateFormats.NUMBER_PATTERN.matcher(e.getKey());
                    if (m.find()) return Integer.parseInt(m.group());
                    return 0; // fallback for non-matching keys
                }))
                .forEach(entry -> {
                    String id = entry.getKey();
                    if (!id.replaceAll("[0-9]", "").equals(previousIdentifier.get())) {
                        previousIdentifier.set("");
                    }
                    Map<String, PDField> pdFields = entry.getValue();

                    // multiple birth: one person per child, grouped into a zygotic cluster
                    if (id.endsWith("SSW10")) {

                        Person sibling;
                        // One child is built when the MULTIPLE field is missing or not a number.
                        int numberOfChildren = 1; //optional
                        try {
                            // A missing MULTIPLE field gives a NullPointerException and
                            // non-numeric text a NumberFormatException; the catch below absorbs
                            // both.
                            numberOfChildren = Integer.parseInt(pdFields.get("MULTIPLE").getValueAsString());
                        } catch (Exception ignored) {
                            // keep one child if the count is missing or not a number
                        }

                        // The SEX value is split on every run of non-letters, so "m, w" becomes
                        // ["m", "w"].
                        String[] sexes = fieldValueByDemo(pdFields, Demo.SEX).split("[^a-zA-ZäöüÄÖÜß]+");
                        final Set children = new HashSet<>();

                        for (int i = 0; i < numberOfChildren; i++) {
                            // Child i takes sexes[i], and children beyond the list fall back to
                            // the first entry. With MULTIPLE=3 and SEX "m/w", the children get m,
                            // w and m.
                            String sex = Gender.parse(sexes.length > 0 ? sexes[0] : "").getLabel();
                            if (i < sexes.length) {
                                sex = Gender.parse(sexes[i]).getLabel();
                            }
                            // Each sibling gets the group id with its index appended (id+"0",
                            // id+"1", ...). Only these ids go into the cluster.
                            sibling = buildPerson(id + i, pdFields, sex);
                            children.add(sibling.getId());
                        }

                        String identical = fieldValue(pdFields, "IDENTICAL");
                        final YesNo isIdentical;
                        // "J", "Ja", "Y" and "Yes" map to YES, and "N", "No" and "Nein" to NO.
                        // Anything else, including an empty field, becomes NA.
                        if (identical.matches("[Jj]a?|[Yy](es)?")) {
                            isIdentical = YesNo.YES;
                        } else if (identical.matches("[Nn]o?|[Nn](ein)?")) {
                            isIdentical = YesNo.NO;
                        } else {
                            isIdentical = YesNo.NA;
                        }

                        final ZygoticData.ZygoticCluster zygoticCluster = new ZygoticData.ZygoticCluster(isIdentical, children);

                        ZygoticData zygoticData = new ZygoticData();
                        zygoticData.getZygoticClusters().add(zygoticCluster);

                        // Each multiple-birth group adds its own ZygoticData holding exactly one
                        // cluster.
                        DocumentController.getInstance().getDocument().addBirthGroup(zygoticData);
                    } else {
                        addFamilyMember(id, pdFields, parent, previousIdentifier);
                    }
                });
    }

    /**
     * Builds one multiple-birth sibling with PREGNANCY status from the shared group fields and the
     * given sex. When a birth date is known and the name is blank, the calculated age becomes the
     * name.
     */
    private static Person buildPerson(String id, Map<String, PDField> pdFields, String sex) {
        PersonRecord p = new PersonRecord(id);
        p.setAborted(LifeStatus.PREGNANCY);
        p.setName(fieldValueByDemo(pdFields, Demo.NAME));
        p.setBirthday(fieldValueByDemo(pdFields, Demo.BIRTHDAY));
        // Commas, semicolons and pipes become line breaks, giving one illness per line.
        p.setIllness(fieldValueByDemo(pdFields, Demo.ILLNESS).replaceAll("[,;|]", "\n"));
        p.setGender(sex);

        Person person = Person.fromRecord(p);
        // A leading POI or PARTNER identifier is stripped before the PersonType lookup. The
        // lookahead (?=.+) needs at least one more character, so an id that is exactly that
        // identifier keeps it.
        person.setGeneration(PersonType.findByIdentifier(id.replaceAll("^(" + PersonType.POI.getIdentifier() + "|" + PersonType.PARTNER.getIdentifier() + ")(?=.+)", "")).getGeneration());

        person.getBirthDate().ifPresent(r -> {
            final String age = DateFormats.calculateAge(r);
            if (!age.isBlank() && person.getName().isBlank()) {
                person.setName(age);
            }
        });

        return person;
    }

    @SuppressWarnings("DuplicatedCode")
    private static void addFamilyMember(String id, Map<String, PDField> pdFields, AtomicReference<String> parent, AtomicReference<String> previousIdentifier) {
        PersonRecord p = new PersonRecord(id);
        // Only ids ending in SSW followed solely by digits 1–9 count as ABORTED. "SSW3" is
        // aborted, while "SSW20" stays BORN.
        p.setAborted(id.matches(".*SSW[1-9]+") ? LifeStatus.ABORTED : LifeStatus.BORN);
        p.setBirthday(fieldValueByDemo(pdFields, Demo.BIRTHDAY));
        p.setIllness(fieldValueByDemo(pdFields, Demo.ILLNESS).replaceAll("[,;|]", "\n"));
        p.setName(fieldValueByDemo(pdFields, Demo.NAME));
        p.setGender(PersonType.findByIdentifier(id.replaceAll("^(" + PersonType.POI.getIdentifier() + "|" + PersonType.PARTNER.getIdentifier() + ")(?=.+)", "")).genderLabel(fieldValueByDemo(pdFields, Demo.SEX)));
        final int generation = PersonType.findByIdentifier(id.replaceAll("^(" + PersonType.POI.getIdentifier() + "|" + PersonType.PARTNER.getIdentifier() + ")(?=.+)", "")).getGeneration();
        Person person;

        // Any SSW id gets only the basic data set above. The early return skips the
        // previousIdentifier update at the end.
        if (id.matches(".*SSW[0-9]+")) {
            person = Person.fromRecord(p);
            person.setGeneration(generation);
            return;
        } else {
            p.setIllnessAge(fieldValueByDemo(pdFields, Demo.ILLNESS_AGE));
            p.setDeathAge(fieldValueByDemo(pdFields, Demo.DEATH));
            // The HG field is stored as the affinity.
            p.setAffinity(fieldValue(pdFields, "HG"));

            // This branch takes ids that contain the CHILD identifier but neither start with a
            // sibling identifier nor are a CHILD id with an optional POI or PARTNER prefix.
            if (!id.matches("(" + PersonType.FATHER_SIDE_SIBLING.getIdentifier() + "|" + PersonType.MOTHER_SIDE_SIBLING.getIdentifier() + ").*")
                    && !id.matches("(" + PersonType.POI.getIdentifier() + "|" + PersonType.PARTNER.getIdentifier() + ")?" + PersonType.CHILD.getIdentifier() + ".*")
                    && id.contains(PersonType.CHILD.getIdentifier())) {
                // The PARENT field wins. Otherwise the parent found for an earlier child is
                // reused, and if neither exists the person stays unlinked.
                String storedParent = resolveParentName(pdFields, parent);

                if (!storedParent.isBlank()) {
                    person = Person.fromRecord(p);
                    person.setGeneration(generation);
                    // each word of the name is matched literally, any text may lie between them
                    String parentNamePattern = Arrays.stream(storedParent.split(" ")).map(Pattern::quote).collect(Collectors.joining(".*"));
                    // For stored parent "Anna Maria", the name must contain "Anna", then "Maria",
                    // in any case. "Dr. anna B. Maria" would match, for example.
                    Pattern parentPattern = Pattern.compile(".*" + parentNamePattern + ".*", Pattern.CASE_INSENSITIVE);
                    // A candidate must also have a record id that, with each digit replaced by
                    // "CHILD", is a prefix of this id. Record id "AB1" becomes "ABCHILD", which
                    // matches the child id "ABCHILD2".
                    DocumentController.getInstance().getVisiblePersons().stream()
                            .filter(a -> parentPattern.matcher(a.getName()).matches())
                            .filter(a -> p.getId().startsWith(a.getRecordId().replaceAll("[0-9]", "CHILD")))
                            .findFirst()
                            .ifPresent(foundParent -> {
                                // The matched name is remembered so that following children
                                // without a PARENT field attach to the same person.
                                parent.set(foundParent.getName());
                                person.addParent(foundParent);
                                Set<Person> parentPartner = foundParent.getPartners();
                                // If the parent has no partner, a new placeholder person of the
                                // same generation and opposite gender becomes the second parent.
                                // If there is exactly one partner, that partner is the second
                                // parent. With several partners, only the found parent is added.
                                if (parentPartner.isEmpty()) {
                                    Person pseudoParentPartner = Person.create();
                                    pseudoParentPartner.setGeneration(foundParent.getGeneration());
                                    pseudoParentPartner.setGender(foundParent.getGender().opposite());
                                    person.addParent(pseudoParentPartner);
                                } else if (parentPartner.size() == 1) {
                                    person.addParent(parentPartner.iterator().next());
                                }
                            });
                } else {
                    person = Person.fromRecord(p);
                    person.setGeneration(generation);
                }
            } else {
                person = Person.fromRecord(p);
                // The onset age is already part of the illness text (PersonRecord.getIllnessWithAge).
                person.setGeneration(generation);

                // Only ids exactly equal to the POI or PARTNER identifier are flagged as index
                // persons.
                if (id.equals(PersonType.POI.getIdentifier()) || id.equals(PersonType.PARTNER.getIdentifier())) {
                    person.setIndex(true);
                }
            }
        }
        // Stores the id without its digits, e.g. "ABCHILD2" becomes "ABCHILD".
        previousIdentifier.set(id.replaceAll("[0-9]+", ""));
    }

    private static String resolveParentName(Map<String, PDField> pdFields, AtomicReference<String> parent) {
        String storedParent = fieldValue(pdFields, "PARENT");

        if (storedParent.isBlank() && !parent.get().isBlank()) {
            storedParent = parent.get();
        }
        return storedParent;
    }

    private static String fieldValueByDemo(Map<String, PDField> pdFields, Demo key) {
        return fieldValue(pdFields, key.name());
    }

    /**
     * An absent attribute yields "", so callers can chain String methods without null checks.
     */
    private static String fieldValue(Map<String, PDField> pdFields, String key) {
        PDField pdField = pdFields.get(key);
        if (pdField == null) {
            return "";
        } else {
            return pdField.getValueAsString();
        }
    }

    /**
     * Shows a dialog allowing the user to select which fields with placeholder values
     * (e.g. "kein", "unbekannt") should be cleared.
     *
     * @param deletions List of PDFields with placeholder values
     * @return Optional containing selected fields to delete, or empty if cancelled
     */
    public static Optional<List<PDField>> confirmDeletion(List<PDField> deletions) {
        // Builds a modal checklist with one preselected checkbox per distinct placeholder text.
        Dialog<List<PDField>> dialog = new Dialog<>();
        dialog.setTitle(I18n.translate("msg.confirm.delete"));
        dialog.setHeaderText(I18n.translate("msg.warn.blank_fields_detected"));

        Label infoLabel = new Label(I18n.translate("msg.ask.delete_selection"));
        infoLabel.setWrapText(true);
        dialog.initOwner(MainWindow.mainStage);
        // The icon is added once the dialog is shown, because the dialog pane's scene only has a
        // window from then on.
        dialog.setOnShown(event -> {
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(MainWindow.logo);
        });

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        VBox checkBoxContainer = new VBox(5);
        checkBoxContainer.setPadding(new Insets(10));
        checkBoxContainer.getChildren().add(infoLabel);

        List<CheckBox> checkBoxes = new ArrayList<>();
        Map<String, List<PDField>> textToFieldsMap = new HashMap<>();
        Set<String> seenLabels = new HashSet<>();

        for (PDField field : deletions) {
            // The quoted value is both the checkbox label and the map key, so label text maps
            // straight back to the fields.
            String text = "\"" + field.getValueAsString() + "\"";

            // Map each text to all corresponding PDFields
            textToFieldsMap.computeIfAbsent(text, key -> new ArrayList<>()).add(field);

            // Avoid duplicate checkboxes
            if (seenLabels.add(text)) {
                // Several fields with the same value, e.g. three "keine", share one checkbox.
                // Ticking it clears all of them.
                CheckBox cb = new CheckBox(text);
                cb.setSelected(true);
                checkBoxes.add(cb);
                checkBoxContainer.getChildren().add(cb);
            }
        }

        ScrollPane scrollPane = new ScrollPane(checkBoxContainer);
        scrollPane.setFitToWidth(true);
        dialog.getDialogPane().setContent(scrollPane);

        // OK returns every field behind every ticked label. Any other button returns null, which
        // showAndWait turns into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                return checkBoxes.stream()
                        .filter(CheckBox::isSelected)
                        .map(Labeled::getText)
                        .map(textToFieldsMap::get) // get all associated PDFields
                        .flatMap(List::stream)
                        .toList();
            }
            return null;
        });

        return dialog.showAndWait();
    }
}
