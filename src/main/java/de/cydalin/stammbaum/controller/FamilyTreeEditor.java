/*
 * Edits the in-memory family tree for user actions: it creates a new tree, adds parents, children,
 * partners and siblings, and removes selected persons under protection rules. Every method is
 * static and works on Person links plus the shared DocumentController, whose tree builder is
 * refreshed after a change so the view matches the model. Generations count upward toward
 * ancestors: a child sits one below its parent and parents one above the child. Dialogs and alerts
 * are owned by the main window and block until closed, so these methods must run on the JavaFX
 * thread.
 */
package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.Stage;

public class FamilyTreeEditor {

    /**
     * Builds a root person at generation 0. With the auto-parents setting on, it also adds two
     * parents at generation 1 and then two more for each of them at generation 2, giving seven
     * persons in total. The parents are visited in the enum order of their gender, which fixes the
     * order in which the grandparent pairs are created.
     */
    public static Person newTree() {
        Person newRoot = Person.create();
        newRoot.setGeneration(0);
        newRoot.markAsRoot();
        newRoot.setGender(Gender.FEMALE);
        if (AppContext.getInstance().getSettings().isAutoGenerationParents()) {
            addDefaultParents(newRoot);
            newRoot.getParents().stream()
                    .sorted(Comparator.comparing(Person::getGender))
                    .forEach(FamilyTreeEditor::addDefaultParents);
        }
        DocumentController.getInstance().getTreeBuilder().refresh();
        return newRoot;
    }

    /**
     * Adds one female and one male parent only when the child has none yet, so a second call does
     * nothing. The mother is linked before the father, and both get the child's generation plus
     * one; for example, a child at 0 yields parents at 1.
     */
    public static void addDefaultParents(Person child) {
        if (child.getParents().isEmpty()) {
            Person f = Person.create();
            f.setGender(Gender.MALE);
            Person m = Person.create();
            m.setGender(Gender.FEMALE);

            child.addParent(m);
            child.addParent(f);

            m.setGeneration(child.getGeneration() + 1);
            f.setGeneration(child.getGeneration() + 1);
            DocumentController.getInstance().getTreeBuilder().refresh();
        }
    }

    /**
     * Creates a child of person whose second parent depends on how many partners person has: none,
     * one or several. Partners are sorted by their toString text so the choice dialog lists them
     * in a stable order.
     */
    public static void addChild(Person person, Gender wantedGender, LifeStatus childLifeStatus) {
        int nameKopf = person.getGeneration();
        List<Person> partners = person.getPartners().stream()
                .sorted(Comparator.comparing(Person::toString))
                .collect(Collectors.toList());

        // No partner: a fresh person of the opposite gender at person's own generation becomes the
        // second parent. It is linked only through the child, not as person's partner.
        if (partners.isEmpty()) {
            Person mother = Person.create();
            mother.setGeneration(nameKopf);
            mother.setGender(person.getGender().opposite());
            Person child = buildChild(person, wantedGender, childLifeStatus);
            child.addParent(mother);
        } else if (partners.size() == 1) {
            Person partner = partners.getFirst();
            Person child = buildChild(person, wantedGender, childLifeStatus);
            child.addParent(partner);
            // Overrides the generation set by buildChild so the child sits one below the lower of
            // both parents; for example, person at 2 and partner at 1 give the child generation 0.
            child.setGeneration(Math.min(nameKopf, partner.getGeneration()) - 1);
        } else {
            // Several partners: a placeholder named by the translated new-partner label is
            // appended as an extra choice, so the dialog offers every existing partner plus the
            // option to create one.
            Person newPartner = new Person(I18n.translate("label.family.new_partner"), person.getGender().opposite());
            partners.add(newPartner);

            ChoiceDialog<Person> dialog = new ChoiceDialog<>(partners.getFirst(), partners);
            dialog.setTitle(I18n.translate("action.create_child"));
            dialog.setHeaderText(I18n.translate("msg.ask.child_assignment"));
            dialog.initOwner(MainWindow.mainStage);
            dialog.setOnShown(windowEvent -> {
                Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                stage.getIcons().add(MainWindow.logo);
            });

            dialog.showAndWait()
                    .map(wanted -> {
                        // Only the placeholder, matched by equals, is turned into a real person
                        // via materialize at person's generation; an existing partner is used as
                        // is. Cancelling yields an empty result, so no child is created, though
                        // the refresh below still runs. In this branch the child keeps person's
                        // generation minus one.
                        if (wanted.equals(newPartner))
                            return wanted.materialize(nameKopf);
                        else
                            return wanted;
                    }).ifPresent(wanted -> {
                        Person child = buildChild(person, wantedGender, childLifeStatus);
                        child.addParent(wanted);
                    });
        }

        // Am Ende zum Schluss nochmal aktualisieren
        DocumentController.getInstance().getTreeBuilder().refresh();
    }

    /**
     * Creates the child with the given life status and gender, links it to parent and places it
     * one generation below; for example, a parent at 1 gives a child at 0. Callers add the second
     * parent afterwards.
     */
    private static Person buildChild(Person parent, Gender wantedGender, LifeStatus childLifeStatus) {
        Person child = Person.create();
        child.setLifeStatus(childLifeStatus);
        child.setGender(wantedGender);
        child.addParent(parent);
        child.setGeneration(parent.getGeneration() - 1);
        return child;
    }

    /**
     * Links a new opposite-gender person to person as partner in both directions and at the same
     * generation, and returns it to the caller.
     */
    public static Person addPartner(Person person) {
        Person partner = Person.create();
        partner.setGender(person.getGender().opposite());
        partner.addPartner(person);
        person.addPartner(partner);
        partner.setGeneration(person.getGeneration());
        DocumentController.getInstance().getTreeBuilder().refresh();
        return partner;
    }

    /**
     * A person without parents first gets the default pair, which the sibling then shares. The
     * sibling receives every parent of person and person's generation.
     */
    public static void addSibling(Person person, Gender wantedGender) {
        if (person.getParents().isEmpty()) {
            addDefaultParents(person);
        }

        Person sibling = Person.create();
        sibling.setGender(wantedGender);
        sibling.setGeneration(person.getGeneration());
        person.getParents().forEach(sibling::addParent);

        DocumentController.getInstance().getTreeBuilder().refresh();
    }

    /**
     * Deletes the selected persons where allowed and returns whether at least one was removed; the
     * tree is refreshed only in that case.
     */
    public static boolean removePersons(Set<Person> persons) {
        // A selection of just the root gets a warning. A root inside a larger selection is skipped
        // with a warning in the loop, while the others are still processed.
        if (persons.size() == 1 && persons.iterator().next().isRoot()) {
            // Die Wurzelperson kann nicht entfernt werden
            showRemoveWarning();
            return false;
        }
        // Rejects the whole selection, without a message, as soon as any id is a key of the
        // document's reduction map.
        if (persons.stream().anyMatch(p -> DocumentController.getInstance().getDocument().getReduction().containsKey(p.getId()))) {
            // Person gehört zu aktiven Ref. also nicht löschbar
            return false;
        }
        boolean somethingHasBeenDeleted = false;
        // Sorting on "has children" puts false before true, so childless persons are handled
        // first. Because deletePerson also unlinks partners, a partner processed later may have no
        // partners left and then falls into the first case. For example, with a selected couple
        // that has children, the first is deleted after the check and the second is then deleted
        // directly.
        for (Person p : persons.stream()
                .sorted(Comparator.comparing(p -> !p.getChildren().isEmpty()))
                .toList()) {
            if (p.isRoot()) {
                showRemoveWarning();
            } else {
                if (p.getPartners().isEmpty()) {
                    // 1) Ohne Ehepartner: direkt löschen
                    deletePerson(p);
                    somethingHasBeenDeleted = true;
                } else if (p.getChildren().isEmpty()) {
                    // 2) Ohne Kinder: direkt löschen
                    deletePerson(p);
                    somethingHasBeenDeleted = true;
                } else {
                    // 3) Mit Ehepartner und Kindern: nur löschen, wenn der Ehepartner mit ausgewählt ist
                    //  und die Auswahl alle zugehörigen Angehörigen beider Partner umfasst
                    boolean deletable = true;
                    // Each partner must itself be selected, and the selection must cover either
                    // all descendants of this pair or all allowed descendants of the pair. The
                    // sets are rebuilt per partner, so each pair is judged on its own. One failing
                    // partner blocks p and shows the protected alert once for p.
                    for (Person partner : p.getPartners()) {
                        Set<Person> descendants = Kinship.findDescendants(p);
                        Set<Person> allowedDescendants = Kinship.findAllowedDescendants(p);
                        allowedDescendants.addAll(Kinship.findAllowedDescendants(partner));
                        descendants.addAll(Kinship.findDescendants(partner));
                        if (!persons.contains(partner)) {
                            deletable = false;
                        } else if (!(persons.containsAll(descendants) || persons.containsAll(allowedDescendants))) {
                            deletable = false;
                        }
                    }
                    if (deletable) {
                        deletePerson(p);
                        somethingHasBeenDeleted = true;
                    } else {
                        showProtectedAlert();
                    }
                }
            }
        }

        if (somethingHasBeenDeleted)
            DocumentController.getInstance().getTreeBuilder().refresh();

        return somethingHasBeenDeleted;
    }

    /**
     * Shows a blocking notice that removal was refused because the node is protected; the button
     * result is ignored.
     */
    private static void showProtectedAlert() {
        Alert alertProtected = new Alert(Alert.AlertType.CONFIRMATION);
        alertProtected.setTitle(I18n.translate("msg.error.remove_denied"));
        alertProtected.setHeaderText(null);
        alertProtected.setContentText(I18n.translate("msg.error.node_protected"));
        alertProtected.initOwner(MainWindow.mainStage);
        alertProtected.setOnShown(windowEvent -> {
            Stage stage = (Stage) alertProtected.getDialogPane().getScene().getWindow();
            stage.getIcons().add(MainWindow.logo);
        });
        alertProtected.showAndWait();
    }

    /**
     * Shows a blocking warning that the root person cannot be removed.
     */
    private static void showRemoveWarning() {
        Alert alertRemoved = new Alert(Alert.AlertType.WARNING);
        alertRemoved.setTitle(I18n.translate("action.remove"));
        alertRemoved.setHeaderText(null);
        alertRemoved.setContentText(I18n.translate("msg.error.index_no_remove"));
        alertRemoved.initOwner(MainWindow.mainStage);
        alertRemoved.setOnShown(windowEvent -> {
            Stage stage = (Stage) alertRemoved.getDialogPane().getScene().getWindow();
            stage.getIcons().add(MainWindow.logo);
        });
        alertRemoved.showAndWait();
    }

    /**
     * Removes the person in three steps: unlinking from relatives, cleaning document references,
     * then dropping the person by id.
     */
    private static void deletePerson(Person person) {
        // 1. Person aus Beziehungen lösen (Querverweise)
        person.getParents().forEach(person::removeParent);
        person.getChildren().forEach(p -> p.removeParent(person));
        person.getPartners().forEach(p -> p.removePartner(person));

        // 2. Verweise im Dokument bereinigen
        DocumentController.getInstance().getDocument().findDecision(person.getId()).ifPresent(union -> {union.getPersons().remove(person.getId());});
        // The birth group is dropped only when every one of its zygotic clusters has no persons
        // left. A group without clusters also counts as empty, since allMatch on an empty stream
        // is true.
        DocumentController.getInstance().getDocument().findBirthGroup(person.getId()).filter(family -> family.getZygoticClusters().stream().allMatch(cluster -> cluster.getPersons().isEmpty()))
                .ifPresent(family -> DocumentController.getInstance().getDocument().removeBirthGroup(family));

        // 3. Person aus dem Dokument entfernen
        DocumentController.getInstance().removePerson(person.getId());
    }
}
