/*
 * Edits the currently selected person of DocumentController as a miscarriage or pregnancy record.
 * fillFields copies the person's values into the form, buildContent writes them back, and
 * createEntry renders a pedigree text from the current input. Once built, the view and the HPO
 * selector share the same form controls. The constructor only binds controls and installs the year
 * filter. The layout and listeners come from createView or buildView, which also call fillFields
 * before handing the grid to addTabbedContent.
 */
package de.cydalin.stammbaum.gui.fx.pane.window;

import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.UndoManager;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.PedigreeExport;
import de.cydalin.stammbaum.data.model.PedigreeFactory;
import de.cydalin.stammbaum.data.model.hpo.HpoSummary;
import de.cydalin.stammbaum.gui.fx.controls.BaseDialog;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.pane.mod.HpoSelector;

import java.time.YearMonth;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MiscarriageAndPregnancyPane extends BaseDialog {

    private final TextArea notes = new TextArea();
    private final CheckBox carrierStatus = new CheckBox(I18n.translate("label.med.carrier_status"));
    /**
     * Holds the person's name: fillFields loads it from getName and buildContent stores it back
     * with setName.
     */
    private final TextField ssw = new TextField();
    private final TextArea illness = new TextArea();
    /**
     * Holds the birthday text, optionally prefixed with "~" to mark it as approximate.
     */
    private final TextField year = new TextField();
    private final ChoiceBox<String> spontaneous = new ChoiceBox<>();

    /**
     * The three gender boxes are kept mutually exclusive by listeners added in buildView.
     */
    final CheckBox male = new CheckBox(I18n.translate("label.person.male"));
    final CheckBox female = new CheckBox(I18n.translate("label.person.female"));
    final CheckBox diverse = new CheckBox(I18n.translate("label.person.diverse"));
    private final HpoSelector hpoPane = new HpoSelector();

    @Override
    protected String getHelpTopic() { return "fehlgeburten-und-schwangerschaften"; }

    /**
     * Binds four controls to their keys and restricts what can be typed into the year field; no
     * layout is created here.
     */
    public MiscarriageAndPregnancyPane(Stage primaryStage) {
        super(primaryStage, I18n.translate("label.common.properties"));

        ControlBinder.bind(ssw, "ssw", getClass());
        ControlBinder.bind(illness, "illness", getClass());
        ControlBinder.bind(year, "year", getClass());
        ControlBinder.bind(spontaneous, "spontan", getClass());

        year.setTextFormatter(new TextFormatter<>(change -> {
            String newText = change.getControlNewText();

            // An empty field is always allowed, so the user can clear it completely.
            if (newText.isEmpty()) {
                return change;
            }

            // Only an optional leading "~" followed by digits and date separators is accepted
            if (!newText.matches("~?[0-9./-]*")) {
                // Returning null vetoes the edit, so "~05/2020" or "2020-03" can be typed, but a
                // keystroke that would produce "2020a" or "5~" is dropped.
                return null;
            } else {
                return change;
            }
        }));
        year.setPromptText("yyyy | MM/yyyy");
    }

    public void createView() {
        buildView(false);
    }

    /**
     * keepContent is only passed through to addTabbedContent; the listeners and handlers below are
     * attached on each call.
     */
    public void buildView(boolean keepContent) {
        illness.setPrefRowCount(3);
        illness.setPromptText(I18n.translate("help.editor.new_line"));
        illness.addEventFilter(KeyEvent.KEY_PRESSED, DialogSupport.createEnterKeyHandler(illness, e -> buildContent(), male));
        // The listeners react only when a box becomes selected. Unticking the selected box
        // therefore leaves all three empty, which createEntry and buildContent then read as
        // DIVERSE.
        male.selectedProperty().addListener((o, b, a) -> {
            if (a) {
                female.setSelected(false);
                diverse.setSelected(false);
            }
        });
        female.selectedProperty().addListener((o, b, a) -> {
            if (a) {
                male.setSelected(false);
                diverse.setSelected(false);
            }
        });
        diverse.selectedProperty().addListener((o, b, a) -> {
            if (a) {
                male.setSelected(false);
                female.setSelected(false);
            }
        });

        notes.setPrefRowCount(3);
        notes.setPromptText(I18n.translate("help.editor.new_line"));
        // Both text areas get a key filter from DialogSupport that is given buildContent and
        // another control: male for illness, ssw for notes.
        notes.addEventFilter(KeyEvent.KEY_PRESSED, DialogSupport.createEnterKeyHandler(notes, e -> buildContent(), ssw));

        GridPane surface = new GridPane();
        surface.setHgap(10);
        surface.setVgap(10);
        surface.setPadding(new Insets(25, 25, 25, 25));

        // Two fixed 250-pixel columns: labels are left-aligned in column 0 and inputs
        // right-aligned in column 1.
        ColumnConstraints columnConstraints1 = new ColumnConstraints(250);
        ColumnConstraints columnConstraints2 = new ColumnConstraints(250);
        columnConstraints1.setHalignment(HPos.LEFT);
        columnConstraints2.setHalignment(HPos.RIGHT);
        surface.getColumnConstraints().addAll(columnConstraints1, columnConstraints2);

        // Labels
        surface.add(new Text("SSW"), 0, allocateRow());

        surface.add(new Text(I18n.translate("label.repro.miscarriage_time")), 0, allocateRow());

        surface.add(new Text(I18n.translate("label.common.information")), 0, allocateRow());

        surface.add(new Text(I18n.translate("label.person.gender")), 0, allocateRow());
        surface.add(new Text(I18n.translate("label.repro.termination_cause")), 0, allocateRow());
        // Row without label (carrier status checkbox)
        allocateRow();
        surface.add(new Text(I18n.translate("label.med.mutation")),0, allocateRow());

        endColumnGroup();

        surface.add(ssw, 1, allocateRow());
        surface.add(year, 1, allocateRow());
        surface.add(illness, 1, allocateRow());
        surface.add(new HBox(10, male, female, diverse), 1, allocateRow());
        surface.add(spontaneous, 1, allocateRow());
        surface.add(carrierStatus, 1, allocateRow());
        surface.add(notes, 1, allocateRow());
        endColumnGroup();

        Button saveButton = new Button(I18n.translate("action.save"));
        ControlBinder.bind(saveButton, "save", getClass());
        Button resetButton = new Button(I18n.translate("action.reset"));
        ControlBinder.bind(resetButton, "reset", getClass());
        Button cancelButton = new Button(I18n.translate("action.cancel"));
        ControlBinder.bind(cancelButton, "cancel", getClass());

        saveButton.setPrefWidth(100);
        cancelButton.setPrefWidth(100);
        resetButton.setPrefWidth(100);

        saveButton.setOnAction(e -> buildContent());
        // Reset reloads every field from the selected person, which discards unsaved edits.
        resetButton.setOnAction(e -> fillFields());
        cancelButton.setOnAction(e -> close());

        // Filling the fields before addTabbedContent means the dialog opens with the person's
        // current values.
        fillFields();

        addTabbedContent(surface, hpoPane, keepContent, this::createEntry,
                cancelButton, saveButton, new HBox(10, cancelButton, resetButton, saveButton));
    }

    /** Builds the pedigree entry text for the current input. */
    private String createEntry() {
        Person p = DocumentController.getInstance().getSelectedPerson();
        // The life status is fixed to ABORTED. The intentional flag is true only when the choice
        // box shows the translated intentional-termination label; the trailing false/null
        // arguments are passed as constants.
        PedigreeExport print = PedigreeFactory.createPregnancy(new PedigreeFactory.PregnancyArgs(
                LifeStatus.ABORTED,
                male.isSelected()   ? Gender.MALE
                : female.isSelected() ? Gender.FEMALE
                : Gender.DIVERSE,
                ssw.getText(),
                year.getText(),
                I18n.translate("label.med.intentional_termination").equals(spontaneous.getValue()),
                p.getMedical().getDiseases(),
                illness.getText(),
                notes.getText(),
                carrierStatus.isSelected(),
                false, null, false, null,
                false, false, false, null, null));
        // HPO summary rows are appended after the pregnancy rows, so they render last, under the
        // person's toString.
        print.getRows().addAll(HpoSummary.build(hpoPane.getSelectedHpo()).getRows());
        return print.render(p.toString());
    }

    public void fillFields() {
        Person p = DocumentController.getInstance().getSelectedPerson();
        ssw.setText(p.getName());
        illness.setText(p.getMedical().getIllness());
        // At most one gender matches, so at most one box is set true; the false calls never fire
        // the exclusion listeners.
        male.setSelected(p.getGender().equals(Gender.MALE));
        diverse.setSelected(p.getGender().equals(Gender.DIVERSE));
        female.setSelected(p.getGender().equals(Gender.FEMALE));
       // setAll replaces the items instead of appending, so repeated resets do not duplicate the
       // two choices.
       spontaneous.getItems().setAll(new String[]{I18n.translate("label.med.unintentional_natural"), I18n.translate("label.med.intentional_termination")});
        spontaneous.setValue(p.getMedical().isIntentional() ? I18n.translate("label.med.intentional_termination") : I18n.translate("label.med.unintentional_natural"));
        notes.setText(p.getMedical().getNotes());
        carrierStatus.setSelected(p.getMedical().isCarrierStatus());
        // The "~" prefix is restored from the approximate flag, mirroring how buildContent splits
        // it off again.
        year.setText((p.isBirthdayApproximate() ? "~" : "") + p.getBirthday());
        hpoPane.select(p.getHpo());
    }

    @Override
    public void buildContent() {
        Person p = DocumentController.getInstance().getSelectedPerson();
        p.setHpo(hpoPane.getSelectedHpo());
        // Equality with the translated label decides the flag, so it depends on fillFields having
        // populated the choice box with the same translations.
        p.getMedical().setIntentional(spontaneous.getValue().equals(I18n.translate("label.med.intentional_termination")));
        p.setName(ssw.getText());
        // The illness setter runs only when the text differs, so an unchanged text leaves the
        // stored value untouched.
        if (!illness.getText().equals(p.getMedical().getIllness()))
            p.getMedical().setIllness(illness.getText());
        p.getMedical().setNotes(notes.getText());
        p.getMedical().setCarrierStatus(carrierStatus.isSelected());
        // Same gender rule as createEntry: no ticked box yields DIVERSE.
        p.setGender(male.isSelected() ? Gender.MALE : (female.isSelected() ? Gender.FEMALE : Gender.DIVERSE));
        String date = formatYearMonth();
        p.setBirthday(date);
        // The approximate flag is read from the raw text because formatYearMonth has already
        // stripped "~" from the stored date.
        p.setBirthdayApproximate(year.getText().contains("~"));
        // The tree is refreshed after all setters so it shows the new values. saveState runs last,
        // after the dialog closes, so it sees the fully updated person.
        DocumentController.getInstance().getTreeBuilder().refresh();
        close();
        UndoManager.saveState();
    }

    /**
     * Removes "~" and, when the text parses with Person.YEAR_MONTH_PARSER, reformats it as
     * DateFormats.YEAR_MONTH. A bare year or any other text that fails to parse comes back
     * unchanged, so "2020" stays "2020" and Person.setBirthday reads it.
     */
    private String formatYearMonth() {
        String text = year.getText().replace("~", "");
        try {
            // Any RuntimeException from parsing or formatting falls back to the tilde-free text
            // rather than failing the save.
            return YearMonth.parse(text, Person.YEAR_MONTH_PARSER).format(DateFormats.YEAR_MONTH);
        } catch (RuntimeException ignored) {
            return text;
        }
    }
}
