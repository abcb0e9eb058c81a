/*
 * A JavaFX panel that edits the zygotic clusters of one ZygoticData, showing a bold header, one
 * box per cluster and an add-group button. Each box holds a zygotic choice, a delete button,
 * removable person chips and a combo for adding persons. Every edit changes the model objects
 * directly and then rebuilds the whole panel from them. refresh also queues scrolling and window
 * fitting for later on the FX thread. The combo offers only persons not yet in this family's
 * clusters and not in clusters of other birth groups, except excludedFamily's, restricted to one
 * gender for clusters marked YES.
 */
package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ZygoticData;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.FormConverters;

import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class FamilyGroupEditor extends VBox {
    private final ZygoticData family;
    /**
     * Birth group skipped when collecting persons assigned elsewhere, so its members are not
     * filtered out of the combo.
     */
    private final ZygoticData excludedFamily;
    /**
     * Candidate pool that every add-person combo is filtered from.
     */
    private final Set<Person> availablePersons;

    public FamilyGroupEditor(
            ZygoticData family,
            ZygoticData excludedFamily,
            Set<Person> availablePersons) {
        this.family = family;
        this.excludedFamily = excludedFamily;
        this.availablePersons = availablePersons;
        setSpacing(15);
        setPadding(new Insets(10));
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        setStyle(
                "-fx-background-color: #eeeeee; "
                        + "-fx-border-color: #bbbbbb; "
                        + "-fx-border-radius: 5;");
        // Runs only after the fields are set, because rebuild reads family and the option filters
        // read the other two.
        rebuild();
    }

    private void rebuild() {
        // All children are dropped first because rebuild runs after every edit; without this the
        // boxes would pile up.
        getChildren().clear();
        var familyBox = new HBox(
                10,
                new Label(I18n.translate("label.family.multiple_type")));
        // The label just created is familyBox's only child, so getLast styles it.
        familyBox.getChildren().getLast().setStyle("-fx-font-weight: bold;");
        getChildren().add(familyBox);
        for (var group : family.getZygoticClusters()) {
            var groupContent = createGroupBox(group);
            getChildren().add(groupContent);
        }
        var addGroup = new Button(I18n.translate("action.add.group"));
        addGroup.setOnAction(ev -> {
            family.getZygoticClusters().add(new ZygoticData.ZygoticCluster());
            // A size of 1 right after the add means the family had no cluster before, so the first
            // cluster starts with the currently selected person.
            if (family.getZygoticClusters().size() == 1) {
                family.getZygoticClusters().getFirst().getPersons()
                        .add(DocumentController.getInstance()
                                .getSelectedPerson().getId());
            }
            refresh();
        });
        getChildren().add(addGroup);
    }

    private Node createGroupBox(ZygoticData.ZygoticCluster group) {
        var groupBox = new VBox(8);
        groupBox.setMaxWidth(Double.MAX_VALUE);
        groupBox.setStyle(
                "-fx-background-color: white; -fx-padding: 10; "
                        + "-fx-border-color: #cccccc; -fx-border-radius: 3;");
        // Group header: zygotic + delete
        var header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        // The getter and setter lambdas do nothing, so the field only supplies its label and
        // control; the value is copied to and from the group by hand below.
        var zygoticField = new ChoiceFormField<Person, YesNo>(
                I18n.translate("label.family.monozygotic"),
                p -> YesNo.NA,
                (p, v) -> {},
                FormConverters.yesNo);
        FlowPane personsFlow = new FlowPane(5, 5);
        // The current value is set before the handler is attached, so no handler runs for this
        // initialization.
        zygoticField.getControl().setValue(group.getZygotic());
        zygoticField.getControl().setOnAction(ev -> {
            group.setZygotic((YesNo) zygoticField.getControl().getValue());
            if (group.getZygotic().equals(YesNo.YES)) {
                // Unresolvable ids are ignored when counting genders. For example, one male and
                // one female give a count of 2 and all persons are cleared, while two males give 1
                // and stay.
                if (group.getPersons().stream()
                        .map(it -> DocumentController.getInstance()
                                .getPerson(it))
                        .filter(p -> p != null)
                        .map(Person::getGender)
                        .distinct()
                        .count() > 1) {
                    group.getPersons().clear();
                }
            }
            refresh();
        });
        var deleteBtn = new Button(I18n.translate("action.delete"));
        deleteBtn.setStyle("-fx-text-fill: red;");
        deleteBtn.setOnAction(ev -> {
            family.getZygoticClusters().remove(group);
            refresh();
        });
        // Growing spacer that pushes the delete button to the right edge.
        var imregiond = new Region();
        HBox.setHgrow(imregiond, Priority.ALWAYS);

        header.getChildren().addAll(
                new Label(zygoticField.getLabel()),
                zygoticField.getControl(),
                imregiond,
                deleteBtn);

        // Persons flow
        for (var personId : group.getPersons()) {
            personsFlow.getChildren().add(createPersonChip(personId, group));
        }
        // Add person dropdown
        var addPersonCombo = new ComboBox<Person>();
        addPersonCombo
                .setPromptText(I18n.translate("action.add_person"));

        // For a YES cluster the gender of its first person sets the filter. It stays null, meaning
        // no filter, when the cluster is empty or that id resolves to no person.
        Gender filterGender = (group)
                .getZygotic()
                .equals(YesNo.YES)
                        ? group.getPersons()
                                .stream()
                                .findFirst()
                                .map(e -> DocumentController
                                        .getInstance()
                                        .getPerson(e))
                                .map(Person::getGender)
                                .orElse(null)
                        : null;
        addPersonCombo.setItems(buildPersonOptions(filterGender));

        addPersonCombo.setOnAction(ev -> {
            var selected = addPersonCombo.getValue();
            // The value can be null, for example when the selection is cleared, so nothing is
            // added then. The rebuild that follows creates a fresh combo, so the pick does not
            // stay selected.
            if (selected != null) {
                group.getPersons().add(selected.getId());
                refresh();
            }
        });
        groupBox.getChildren().addAll(header, personsFlow, addPersonCombo);
        return groupBox;
    }

    private Node createPersonChip(
            String personId,
            ZygoticData.ZygoticCluster group) {
        var person = DocumentController.getInstance().getPerson(personId);
        // Ids with no matching person are shown as the raw id.
        String name = person != null ? person.toString() : personId;
        var chip = new HBox(5);
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.setStyle(
                "-fx-background-color: #d1eaff; -fx-background-radius: 10; "
                        + "-fx-padding: 2 5 2 5;");
        var label = new Label(name);
        var removeBtn = new Button("x");
        removeBtn.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
        removeBtn.setOnAction(ev -> {
            group.getPersons().remove(personId);
            // Uses rebuild rather than refresh, so removing a chip neither scrolls nor resizes the
            // window.
            rebuild();
        });
        chip.getChildren().addAll(label, removeBtn);
        return chip;
    }

    private ObservableList<Person> buildPersonOptions(Gender gender) {
        // Covers every cluster of this family, so a person can sit in at most one of its clusters.
        var alreadyInGroup = family.getZygoticClusters().stream()
                .flatMap(g -> g.getPersons().stream())
                .collect(Collectors.toSet());

        // Ids from the clusters of all other birth groups in the document, so a person offered
        // here belongs to no other birth group.
        var assignedElsewhere = DocumentController.getInstance().getDocument()
                .getBirthGroup().stream()
                .filter(f -> !f.equals(excludedFamily))
                .flatMap(f -> f.getZygoticClusters().stream())
                .flatMap(g -> g.getPersons().stream())
                .collect(Collectors.toSet());

        return FXCollections.observableArrayList(availablePersons.stream()
                .filter(p -> !alreadyInGroup.contains(p.getId()))
                .filter(p -> !assignedElsewhere.contains(p.getId()))
                .filter(p -> gender == null || p.getGender().equals(gender))
                .collect(Collectors.toList()));
    }

    private void refresh() {
        rebuild();
        // Deferred to a later run on the FX thread, after the current event handler has returned.
        Platform.runLater(() -> {
            scrollToBottom();
            fitWindowToScreen();
        });
    }

    private void scrollToBottom() {
        Node parent = getParent();
        // Walks up to the nearest ScrollPane ancestor; with the default value range, 1.0 is the
        // bottom.
        while (parent != null && !(parent instanceof ScrollPane)) {
            parent = parent.getParent();
        }
        if (parent instanceof ScrollPane sp) {
            sp.setVvalue(1.0);
        }
    }

    private void fitWindowToScreen() {
        if (!(getScene().getWindow() instanceof Stage stage)) return;
        // Only windows whose title starts with this prefix are resized; all others are left alone.
        if (stage.getTitle() == null
                || !stage.getTitle().startsWith("Beziehungen von"))
            return;

        ScrollPane scrollPane = null;
        Node parent = getParent();
        while (parent != null) {
            if (parent instanceof ScrollPane sp) {
                scrollPane = sp;
                break;
            }
            parent = parent.getParent();
        }
        if (scrollPane == null) return;

        Screen screen = DialogSupport.findScreenFor(stage);
        double screenHeight = screen.getVisualBounds().getHeight();
        // Example: a visible height of 1040 gives a 960 window limit, and the scroll pane is
        // capped at 860, leaving room for the rest of the scene.
        double maxWindowHeight = screenHeight - 80;

        scrollPane.setMaxHeight(maxWindowHeight - 100);
        // sizeToScene runs after the scroll pane cap so that the new size respects it; a taller
        // result is then clipped to the limit.
        stage.sizeToScene();

        if (stage.getHeight() > maxWindowHeight) {
            stage.setHeight(maxWindowHeight);
        }

        double screenBottom = screen.getVisualBounds().getMaxY();
        double windowBottom = stage.getY() + stage.getHeight();
        // Shifts the window up by its overflow but never above the screen top. Example: y 300 and
        // height 960 give a bottom of 1260; against a screen bottom of 1040, y becomes max(minY,
        // 80).
        if (windowBottom > screenBottom) {
            stage.setY(
                    Math.max(
                            screen.getVisualBounds().getMinY(),
                            stage.getY() - (windowBottom - screenBottom)));
        }
    }
}
