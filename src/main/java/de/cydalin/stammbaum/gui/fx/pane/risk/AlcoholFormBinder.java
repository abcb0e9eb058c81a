package de.cydalin.stammbaum.gui.fx.pane.risk;

import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.ChoiceFormField;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;
import de.cydalin.stammbaum.gui.fx.form.FormField;

import java.util.Arrays;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;

/**
 * Wires enable/disable rules and live alcohol total recalculation onto the RiskFactorPane fields.
 */
public class AlcoholFormBinder {

	private final RiskFactorPane form;

	public AlcoholFormBinder(RiskFactorPane f) {
		this.form = f;
		bindDisableStates();
		bindListeners();
	}

	private void bindDisableStates() {
		// Dependent fields stay usable only while their controlling question is answered YES.
		bindDisable(form.pillEver, form.ocYears, form.pillRecent);
		bindDisable(form.menopause, form.ageMenopause);
		bindDisable(form.hrtEver, form.hrtYears, form.therapyType, form.hrtRecent, form.hrtPreparation);
	}

	private void bindDisable(ChoiceFormField<?, YesNo> componentYesNo, FormField<?, ?>... dependant) {
		// Sets the initial state at once; the listener below only reacts to later changes.
		Arrays.stream(dependant)
			.forEach(o -> ((Node) o.getControl()).setDisable(!YesNo.YES.equals(componentYesNo.getSelector().getValue())));
		componentYesNo.getSelector().getSelectionModel().selectedItemProperty()
			.addListener((ov, t, t1) -> {
				boolean b = YesNo.YES.equals(t1);
				for (FormField d : dependant) {
					((Node) d.getControl()).setDisable(!b);
				}
			});
	}

	private void bindListeners() {
		// Shared listener: any count or amount change rewrites the total with the computed grams
		// per day.
		ChangeListener<Object> change = (ov, alcoholie, t1) -> {
			form.alcoholTotal.getTextField().setText("" + buildAlcohol().gramsPerDay());
			form.alcoholTotal.getTextField().setStyle("-fx-text-fill: black;");
		};

		form.beerCount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);
		form.wineCount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);
		form.spiritsCount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);

		form.beerAmount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);
		form.wineAmount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);
		form.liqueurCount.getComboBox().getSelectionModel().selectedItemProperty().addListener(change);

		// Editor text is watched as well, since typed values don't change the selection until
		// committed.
		form.beerCount.getComboBox().getEditor().textProperty().addListener(change);
		form.wineCount.getComboBox().getEditor().textProperty().addListener(change);
		form.spiritsCount.getComboBox().getEditor().textProperty().addListener(change);

		form.beerAmount.getComboBox().getEditor().textProperty().addListener(change);
		form.wineAmount.getComboBox().getEditor().textProperty().addListener(change);
		form.liqueurCount.getComboBox().getEditor().textProperty().addListener(change);

		// Each frequency is paired with its amount combo. Setting NONE forces that amount to 0.
		bindFrequency(form.beerSpecs, form.beerCount);
		bindFrequency(form.wineSpecs, form.wineCount);
		bindFrequency(form.spiritsSpecs, form.spiritsCount);
		bindFrequency(form.beerSpecsAlt, form.beerAmount);
		bindFrequency(form.wineSpecsAlt, form.wineAmount);
		bindFrequency(form.liqueurSpecs, form.liqueurCount);

		// Colours the total once for the loaded values, before any change happens.
		updateRiskColor();

		// a total that differs from the computed amount is shown in red
		form.alcoholTotal.getTextField().textProperty()
			.addListener((ov, oldVal, newVal) -> {
				// A blank total is shown black. A typed value differing from the computed one,
				// e.g. 12 against a computed 10.0, turns red.
				if (!newVal.isBlank() && !(buildAlcohol().gramsPerDay() == Double.parseDouble(newVal))) {
					form.alcoholTotal.getTextField().setStyle("-fx-text-fill: red;");
				} else {
					form.alcoholTotal.getTextField().setStyle("-fx-text-fill: black;");
				}
			});

		form.alcohol.getSelector().getSelectionModel().selectedItemProperty()
				.addListener((ov, oldVal, newVal) -> {
					applyEnabled(newVal.equals(YesNo.YES));
				});
		// Applies the starting state. This requires the alcohol selector to already hold a value
		// here.
		applyEnabled(form.alcohol.getSelector().getValue().equals(YesNo.YES));
	}

	/**
	 * When disabled, all inputs are cleared and frequencies set to NONE, so a "no" answer leaves
	 * no stale amounts.
	 */
	private void applyEnabled(Boolean isEnabled) {
		if (!isEnabled) {
			form.beerCount.getComboBox().getEditor().setText("");
			form.wineCount.getComboBox().getEditor().setText("");
			form.spiritsCount.getComboBox().getEditor().setText("");
			form.beerSpecs.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.wineSpecs.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.spiritsSpecs.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.beerAmount.getComboBox().getEditor().setText("");
			form.wineAmount.getComboBox().getEditor().setText("");
			form.liqueurCount.getComboBox().getEditor().setText("");
			form.beerSpecsAlt.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.wineSpecsAlt.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.liqueurSpecs.getSelector().setValue(Alcohol.AlcoholFrequency.NONE);
			form.alcoholTotal.getTextField().setText("");
		}

		form.beerCount.getComboBox().setDisable(!isEnabled);
		form.wineCount.getComboBox().setDisable(!isEnabled);
		form.spiritsCount.getComboBox().setDisable(!isEnabled);

		form.beerSpecs.getSelector().setDisable(!isEnabled);
		form.wineSpecs.getSelector().setDisable(!isEnabled);
		form.spiritsSpecs.getSelector().setDisable(!isEnabled);

		form.beerAmount.getComboBox().setDisable(!isEnabled);
		form.wineAmount.getComboBox().setDisable(!isEnabled);
		form.liqueurCount.getComboBox().setDisable(!isEnabled);

		form.beerSpecsAlt.getSelector().setDisable(!isEnabled);
		form.wineSpecsAlt.getSelector().setDisable(!isEnabled);
		form.liqueurSpecs.getSelector().setDisable(!isEnabled);

		form.alcoholTotal.getTextField().setDisable(!isEnabled);
	}

	/**
	 * Also recolours the total after every frequency change.
	 */
	private void bindFrequency(ChoiceFormField<RiskProfile, Alcohol.AlcoholFrequency> freq,
			ComboFormField<RiskProfile> amountField) {
		freq.getSelector().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				if (t1.equals(Alcohol.AlcoholFrequency.NONE)) {
					amountField.getComboBox().setValue(0);
				}
				updateRiskColor();
			});
	}

	/**
	 * Builds a fresh Alcohol from the current form values; it is not stored anywhere.
	 */
	public Alcohol buildAlcohol() {
		Alcohol alcohol = new Alcohol();
		alcohol.setBeerCount(form.beerCount.getSelectedValue());
		alcohol.setWineCount(form.wineCount.getSelectedValue());
		alcohol.setSpiritsCount(form.spiritsCount.getSelectedValue());
		alcohol.setBeerAmount(form.beerAmount.getSelectedValue());
		alcohol.setWineAmount(form.wineAmount.getSelectedValue());
		alcohol.setLiqueurCount(form.liqueurCount.getSelectedValue());

		alcohol.setBeerFrequency(form.beerSpecs.getSelector().getValue());
		alcohol.setWineFrequency(form.wineSpecs.getSelector().getValue());
		alcohol.setSpiritsFrequency(form.spiritsSpecs.getSelector().getValue());
		alcohol.setBeerAltFrequency(form.beerSpecsAlt.getSelector().getValue());
		alcohol.setWineAltFrequency(form.wineSpecsAlt.getSelector().getValue());
		alcohol.setLiqueurFrequency(form.liqueurSpecs.getSelector().getValue());

		return alcohol;
	}

	private void updateRiskColor() {
		double lowerVal = buildAlcohol().gramsPerDay();

		// Exact double comparison: the total is black only when it equals the computed grams per
		// day.
		if (form.alcoholTotal.getNumber() != lowerVal) {
			form.alcoholTotal.getTextField().setStyle("-fx-text-fill: red;");
		} else {
			form.alcoholTotal.getTextField().setStyle("-fx-text-fill: black;");
		}
	}
}
