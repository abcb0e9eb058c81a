/*
 * Collects one HpoAge in one of three shapes: a number with a unit, a gestational age as weeks
 * plus optional days, or an HPO onset term. A mode choice box decides which input is shown, and
 * its listener calls updateVisibility to show and lay out only the controls for the current mode.
 * setAge clears every input, then fills the one matching the age's kind and switches the mode.
 * getAge reads only the inputs of the current mode and returns null when they are blank. The onset
 * mode is offered only when the constructor allows it.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.hpo.AgeUnit;
import de.cydalin.stammbaum.data.model.hpo.HpoAge;
import de.cydalin.stammbaum.data.model.hpo.HpoCatalog;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Eingabefeld für {@link HpoAge}: Alter in Zahl + Einheit, Gestationsalter Wochen + Tage
 * oder Onset-Term.
 */
final class HpoAgeField extends HBox {

    /**
     * The first four modes map one-to-one to AgeUnit; GESTATION and ONSET_TERM have no unit.
     */
    enum Mode {
        YEARS, MONTHS, WEEKS, DAYS, GESTATION, ONSET_TERM;

        /**
         * Returns null for GESTATION and ONSET_TERM, and updateVisibility and getAge use that null
         * to tell the number-plus-unit modes from the other two.
         */
        AgeUnit toAgeUnit() {
            return switch (this) {
                case YEARS -> AgeUnit.YEARS;
                case MONTHS -> AgeUnit.MONTHS;
                case WEEKS -> AgeUnit.WEEKS;
                case DAYS -> AgeUnit.DAYS;
                default -> null;
            };
        }

        /**
         * As a switch expression without a default it compiles only while it names every AgeUnit
         * constant.
         */
        static Mode fromAgeUnit(AgeUnit unit) {
            return switch (unit) {
                case YEARS -> YEARS;
                case MONTHS -> MONTHS;
                case WEEKS -> WEEKS;
                case DAYS -> DAYS;
            };
        }

        /**
         * Unit modes reuse the unit's localized name, so only the two unit-less modes need their
         * own translation keys.
         */
        String getLabel() {
            if (this == GESTATION) {
                return I18n.translate("label.hpo.gestation_short");
            }
            if (this == ONSET_TERM) {
                return I18n.translate("label.hpo.onset_term");
            }
            return toAgeUnit().localize();
        }
    }

    private final ChoiceBox<Mode> modeChoice = new ChoiceBox<>();
    /**
     * The age accepts up to three digits (0 to 999) and the weeks up to two (0 to 99).
     */
    private final TextField ageField = createDigitField(3, 42);
    private final TextField weeksField = createDigitField(2, 42);
    private final TextField daysField = new TextField();
    /**
     * Weeks, a "+" label and days sit in one box so that they show and hide together.
     */
    private final HBox gestationBox;
    private final ComboBox<HpoCatalog.Term> onsetCombo = new ComboBox<>();

    /**
     * @param onsetSelectable erlaubt den Modus „Onset-Term (HPO)"
     * @param defaultGestation Vorauswahl GESTATION statt YEARS
     */
    HpoAgeField(boolean onsetSelectable, boolean defaultGestation) {
        super(4);
        setAlignment(Pos.CENTER_LEFT);

        // Copied into an ArrayList because List.of is immutable and ONSET_TERM may have to be
        // removed.
        var modes = new java.util.ArrayList<>(List.of(Mode.values()));
        if (!onsetSelectable) {
            modes.remove(Mode.ONSET_TERM);
        }
        modeChoice.setItems(FXCollections.observableArrayList(modes));
        // The converter supplies the visible label for each mode, and a null mode shows as an
        // empty string.
        modeChoice.setConverter(new StringConverter<>() {
            @Override
            public String toString(Mode mode) {
                return mode == null ? "" : mode.getLabel();
            }

            @Override
            public Mode fromString(String string) {
                return null;
            }
        });
        // Both preselected modes survive the filter above, so the value is always one of the
        // items.
        modeChoice.setValue(defaultGestation ? Mode.GESTATION : Mode.YEARS);

        // "[0-6]?" allows empty text or a single digit from 0 to 6, as seven days would make a
        // full week; a rejected change returns null and the text stays as it was.
        daysField.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("[0-6]?") ? change : null));
        daysField.setPrefWidth(24);
        daysField.setPromptText(I18n.translate("label.hpo.gestation_days_prompt"));
        weeksField.setPromptText(I18n.translate("label.hpo.gestation_weeks_prompt"));
        gestationBox = new HBox(2, weeksField, new Label("+"), daysField);
        gestationBox.setAlignment(Pos.CENTER_LEFT);

        onsetCombo.setPrefWidth(185);
        onsetCombo.setVisibleRowCount(14);
        // Without onset mode the combo gets no catalog terms, and it stays hidden because
        // ONSET_TERM is not among the modes.
        if (onsetSelectable) {
            onsetCombo.getItems().setAll(HpoCatalog.getInstance().getOnsetTerms());
        }
        // The dropdown rows and the closed button cell both show the term's label instead of the
        // term's toString.
        onsetCombo.setCellFactory(combo -> new ListCell<>() {
            @Override
            protected void updateItem(HpoCatalog.Term term, boolean empty) {
                super.updateItem(term, empty);
                setText(empty || term == null ? null : term.getDetails().getLabel());
            }
        });
        onsetCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(HpoCatalog.Term term, boolean empty) {
                super.updateItem(term, empty);
                setText(empty || term == null ? null : term.getDetails().getLabel());
            }
        });
        // The tooltip shows the selected term's id, followed by ": " and the description when
        // there is one; clearing the value also removes the tooltip.
        onsetCombo.valueProperty().addListener((observable, oldValue, newValue) ->
                onsetCombo.setTooltip(newValue == null ? null
                        : createTooltip(newValue.getDetails().getId() + (newValue.getDetails().getDescription() == null ? "" : ": "
                                + newValue.getDetails().getDescription()))));

        // The listener keeps visibility in sync on changes; the explicit call below handles the
        // value set before the listener was added.
        modeChoice.valueProperty().addListener((observable, oldValue, newValue) -> updateVisibility());
        // All four controls are always children, and updateVisibility decides which of the three
        // inputs appears.
        getChildren().addAll(ageField, gestationBox, onsetCombo, modeChoice);
        updateVisibility();
    }

    /**
     * The pattern \d{0,n} with n = 3 accepts "", "7" or "120" but rejects "1200" or any letter, so
     * getAge only ever parses short digit strings.
     */
    private static TextField createDigitField(int maxDigits, double width) {
        var field = new TextField();
        field.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("\\d{0," + maxDigits + "}") ? change : null));
        field.setPrefWidth(width);
        return field;
    }

    private static Tooltip createTooltip(String text) {
        var tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(420);
        return tooltip;
    }

    /**
     * Exactly one input is shown per mode; setManaged(false) also removes the hidden ones from
     * layout so they take no space.
     */
    private void updateVisibility() {
        Mode mode = modeChoice.getValue();
        setVisibleAndManaged(ageField, mode.toAgeUnit() != null);
        setVisibleAndManaged(gestationBox, mode == Mode.GESTATION);
        setVisibleAndManaged(onsetCombo, mode == Mode.ONSET_TERM);
    }

    private static void setVisibleAndManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Every input is cleared first so values from a previous mode do not linger; a null or empty
     * age leaves the mode as it was.
     */
    void setAge(HpoAge age) {
        ageField.clear();
        weeksField.clear();
        daysField.clear();
        onsetCombo.setValue(null);
        if (age == null || age.isEmpty()) {
            return;
        }
        switch (age.getKind()) {
            case AGE -> {
                ageField.setText(String.valueOf(age.getAge()));
                modeChoice.setValue(Mode.fromAgeUnit(age.getUnit()));
            }
            case GESTATION -> {
                weeksField.setText(String.valueOf(age.getWeeks()));
                // Days are optional, so a null day count leaves the days field empty.
                daysField.setText(age.getDays() == null ? "" : String.valueOf(age.getDays()));
                modeChoice.setValue(Mode.GESTATION);
            }
            // If onset mode is not offered, selectOnsetTerm returns at once and leaves all inputs
            // blank and the mode unchanged.
            case ONSET_TERM -> selectOnsetTerm(age.getTerm(), age.getLabel());
        }
    }

    /** Setzt den Onset-Modus auf einen Term; unbekannte Terme werden der Auswahl hinzugefügt. */
    void selectOnsetTerm(String id, String label) {
        // Without onset mode the term could be neither shown nor read back, so nothing is done.
        if (!modeChoice.getItems().contains(Mode.ONSET_TERM)) {
            return;
        }
        // Terms are matched by id; an unknown id gets an ad hoc term added to the items, labelled
        // with the given label or else with the id, so getAge can still return it.
        var existing = onsetCombo.getItems().stream()
                .filter(term -> term.getDetails().getId().equals(id)).findFirst();
        var term = existing.orElseGet(() -> {
            var adhoc = new HpoCatalog.Term(new HpoCatalog.TermDetails(id,
                    label == null ? id : label, null, List.of(), List.of(), false), 1);
            onsetCombo.getItems().add(adhoc);
            return adhoc;
        });
        onsetCombo.setValue(term);
        modeChoice.setValue(Mode.ONSET_TERM);
    }

    /**
     * With MONTHS and "18" this gives ofAge(18, MONTHS); with GESTATION, weeks "32" and empty days
     * it gives ofGestation(32, null). A blank main input gives null.
     */
    HpoAge getAge() {
        Mode mode = modeChoice.getValue();
        if (mode.toAgeUnit() != null) {
            return ageField.getText().isBlank() ? null
                    : HpoAge.ofAge(Integer.parseInt(ageField.getText()), mode.toAgeUnit());
        }
        if (mode == Mode.GESTATION) {
            return weeksField.getText().isBlank() ? null
                    : HpoAge.ofGestation(Integer.parseInt(weeksField.getText()),
                    daysField.getText().isBlank() ? null : Integer.valueOf(daysField.getText()));
        }
        // Only ONSET_TERM reaches this point, since every other mode has returned above.
        var term = onsetCombo.getValue();
        return term == null ? null : HpoAge.ofOnsetTerm(term.getDetails().getId(), term.getDetails().getLabel());
    }
}
