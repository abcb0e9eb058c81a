/*
 * Wires the risk-factor form so that yes/no answers enable or disable the fields that depend on
 * them. It also keeps the alcohol grams-per-day total in step with six amount combos and six
 * frequency choices. All wiring happens in the constructor, through listeners on RiskFactorPane
 * controls that are shared with AlcoholGrid. buildAlcohol turns the current control values into an
 * Alcohol, and its gramsPerDay drives both the filled-in total and its red or black colouring.
 */
package de.cydalin.stammbaum.gui.fx.pane.risk;

import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.BaseFormField;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;

import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;

public class AlcoholFormBinder {

	private final RiskFactorPane form;

	public AlcoholFormBinder(RiskFactorPane f) {
		this.form = f;
		bindDisableStates();
		bindListeners();
	}

	/**
	 * Pill use gates its years and recent use, menopause gates the menopause age, and hormone
	 * therapy gates its years, type, recency and preparation.
	 */
	private void bindDisableStates() {
		bindDisable(form.pillEver, form.ocYears, form.pillRecent);
		bindDisable(form.menopause, form.ageMenopause);
		bindDisable(form.hrtEver, form.hrtYears, form.therapyType, form.hrtRecent, form.hrtPreparation);
	}

	/**
	 * Sets the state once for the current value, then again on every selection change. Dependants
	 * are enabled only for YES; NO, any other value or no selection disables them.
	 */
	private void bindDisable(ChoiceFormField<?, YesNo> componentYesNo, BaseFormField<?, ?>... dependant) {
		Arrays.stream(dependant)
			.forEach(o -> ((Node) o.getControl()).setDisable(!YesNo.YES.equals(componentYesNo.getControl().getValue())));
		componentYesNo.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, t, t1) -> {
				boolean b = YesNo.YES.equals(t1);
				for (BaseFormField<?, ?> d : dependant) {
					((Node) d.getControl()).setDisable(!b);
				}
			});
	}

	private void bindListeners() {
		// Overwrites the total with the computed amount and resets it to black, replacing any
		// hand-typed value whenever an input changes.
		ChangeListener<Object> change = (ov, alcoholie, t1) -> {
			form.alcoholTotal.getControl().setText("" + buildAlcohol().gramsPerDay());
			form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
		};

		form.beerCount.getControl().getSelectionModel().selectedItemProperty().addListener(change);
		form.wineCount.getControl().getSelectionModel().selectedItemProperty().addListener(change);
		form.spiritsCount.getControl().getSelectionModel().selectedItemProperty().addListener(change);

		form.beerAmount.getControl().getSelectionModel().selectedItemProperty().addListener(change);
		form.wineAmount.getControl().getSelectionModel().selectedItemProperty().addListener(change);
		form.liqueurCount.getControl().getSelectionModel().selectedItemProperty().addListener(change);

		// Editor text listeners react to typing in the editable combos, not only to picks from the
		// list.
		form.beerCount.getControl().getEditor().textProperty().addListener(change);
		form.wineCount.getControl().getEditor().textProperty().addListener(change);
		form.spiritsCount.getControl().getEditor().textProperty().addListener(change);

		form.beerAmount.getControl().getEditor().textProperty().addListener(change);
		form.wineAmount.getControl().getEditor().textProperty().addListener(change);
		form.liqueurCount.getControl().getEditor().textProperty().addListener(change);

		// Each frequency choice is paired with the amount combo on the same grid row.
		bindFrequency(form.beerSpecs, form.beerCount);
		bindFrequency(form.wineSpecs, form.wineCount);
		bindFrequency(form.spiritsSpecs, form.spiritsCount);
		bindFrequency(form.beerSpecsAlt, form.beerAmount);
		bindFrequency(form.wineSpecsAlt, form.wineAmount);
		bindFrequency(form.liqueurSpecs, form.liqueurCount);

		// Sets the initial colour once, before any user change.
		updateRiskColor();

		// a total that differs from the computed amount is shown in red
		form.alcoholTotal.getControl().textProperty()
			.addListener((ov, oldVal, newVal) -> {
				// With a computed 12.0, typing "12" parses to 12.0 and stays black. Typing "abc"
				// parses to NaN, which equals nothing, so it turns red.
				if (!newVal.isBlank() && !(buildAlcohol().gramsPerDay() == parseOrNaN(newVal))) {
					form.alcoholTotal.getControl().setStyle("-fx-text-fill: red;");
				} else {
					form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
				}
			});

		form.alcohol.getControl().getSelectionModel().selectedItemProperty()
				.addListener((ov, oldVal, newVal) -> {
					applyEnabled(newVal.equals(YesNo.YES));
				});
		// Applies the enable state for the value present at construction, since the listener above
		// fires only on later changes.
		applyEnabled(form.alcohol.getControl().getValue().equals(YesNo.YES));
	}

	/**
	 * When disabled, every alcohol input is reset before being disabled, so buildAlcohol sees no
	 * leftover amounts or frequencies.
	 */
	private void applyEnabled(Boolean isEnabled) {
		if (!isEnabled) {
			form.beerCount.getControl().getEditor().setText("");
			form.wineCount.getControl().getEditor().setText("");
			form.spiritsCount.getControl().getEditor().setText("");
			form.beerSpecs.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			form.wineSpecs.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			form.spiritsSpecs.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			form.beerAmount.getControl().getEditor().setText("");
			form.wineAmount.getControl().getEditor().setText("");
			form.liqueurCount.getControl().getEditor().setText("");
			form.beerSpecsAlt.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			form.wineSpecsAlt.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			form.liqueurSpecs.getControl().setValue(Alcohol.AlcoholFrequency.NONE);
			// Cleared last because the editor and frequency resets above fire listeners that write
			// a recomputed number into the total.
			form.alcoholTotal.getControl().setText("");
		}

		form.beerCount.getControl().setDisable(!isEnabled);
		form.wineCount.getControl().setDisable(!isEnabled);
		form.spiritsCount.getControl().setDisable(!isEnabled);

		form.beerSpecs.getControl().setDisable(!isEnabled);
		form.wineSpecs.getControl().setDisable(!isEnabled);
		form.spiritsSpecs.getControl().setDisable(!isEnabled);

		form.beerAmount.getControl().setDisable(!isEnabled);
		form.wineAmount.getControl().setDisable(!isEnabled);
		form.liqueurCount.getControl().setDisable(!isEnabled);

		form.beerSpecsAlt.getControl().setDisable(!isEnabled);
		form.wineSpecsAlt.getControl().setDisable(!isEnabled);
		form.liqueurSpecs.getControl().setDisable(!isEnabled);

		form.alcoholTotal.getControl().setDisable(!isEnabled);
	}

	/**
	 * Choosing NONE forces the paired amount to 0; every frequency change then rechecks the
	 * total's colour.
	 */
	private void bindFrequency(ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> freq,
			ComboFormField<RiskProfile> amountField) {
		freq.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				if (t1.equals(Alcohol.AlcoholFrequency.NONE)) {
					amountField.getControl().setValue(0);
				}
				updateRiskColor();
			});
	}

	/**
	 * Reads a fresh snapshot of all six amounts and six frequencies on each call, with nothing
	 * cached between calls.
	 */
	public Alcohol buildAlcohol() {
		Alcohol alcohol = new Alcohol();
		alcohol.setBeerCount(form.beerCount.getValue());
		alcohol.setWineCount(form.wineCount.getValue());
		alcohol.setSpiritsCount(form.spiritsCount.getValue());
		alcohol.setBeerAmount(form.beerAmount.getValue());
		alcohol.setWineAmount(form.wineAmount.getValue());
		alcohol.setLiqueurCount(form.liqueurCount.getValue());

		alcohol.setBeerFrequency(form.beerSpecs.getControl().getValue());
		alcohol.setWineFrequency(form.wineSpecs.getControl().getValue());
		alcohol.setSpiritsFrequency(form.spiritsSpecs.getControl().getValue());
		alcohol.setBeerAltFrequency(form.beerSpecsAlt.getControl().getValue());
		alcohol.setWineAltFrequency(form.wineSpecsAlt.getControl().getValue());
		alcohol.setLiqueurFrequency(form.liqueurSpecs.getControl().getValue());

		return alcohol;
	}

	/**
	 * NaN marks unparseable text; because NaN is unequal to every double, such text counts as a
	 * mismatch with the computed total.
	 */
	private static double parseOrNaN(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Red when the total field's value differs from the computed grams per day, black when it
	 * matches.
	 */
	private void updateRiskColor() {
		double lowerVal = buildAlcohol().gramsPerDay();

		if (form.alcoholTotal.getValue() != lowerVal) {
			form.alcoholTotal.getControl().setStyle("-fx-text-fill: red;");
		} else {
			form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
		}
	}
}
