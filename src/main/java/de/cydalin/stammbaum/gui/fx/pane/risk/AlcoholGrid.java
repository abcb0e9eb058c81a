/*
 * Lays out the alcohol questions of the risk-factor form as a three-column grid: question label,
 * frequency choice, and amount combo. The controls belong to the shared RiskFactorPane, so this
 * grid only places them and uses binder for buildAlcohol. Each frequency choice also gets a
 * listener here that rewrites the grams-per-day total. These listeners add to the binder's own
 * listeners on the same controls.
 */
package de.cydalin.stammbaum.gui.fx.pane.risk;

import de.cydalin.stammbaum.controller.I18n;

import javafx.geometry.HPos;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

public class AlcoholGrid extends GridPane {

	public AlcoholGrid(RiskFactorPane form, AlcoholFormBinder binder) {
		setHgap(5);
		setVgap(5);

		// Fixed 140-pixel columns; the label column aligns left and both control columns align
		// right.
		ColumnConstraints listColConstraint = new ColumnConstraints(140);
		ColumnConstraints unitColConstraint = new ColumnConstraints(140);
		ColumnConstraints amountColConstraint = new ColumnConstraints(140);

		listColConstraint.setHalignment(HPos.LEFT);
		unitColConstraint.setHalignment(HPos.RIGHT);
		amountColConstraint.setHalignment(HPos.RIGHT);

		this.getColumnConstraints().addAll(listColConstraint, unitColConstraint, amountColConstraint);

		// The alcohol yes/no goes in row 0. Beer, beer alternative, wine, wine alternative,
		// spirits and liqueur follow in rows 1 to 6, and the total sits in row 7.
		int i = 0;
		add(new Text(form.alcohol.getLabel()), 0, i);
		add(form.alcohol.getControl(), 1, i++);

		add(new Text(form.beerSpecs.getLabel()), 0, i);
		add(form.beerSpecs.getControl(), 1, i);
		add(form.beerCount.getControl(), 2, i++);

		add(new Text(form.beerSpecsAlt.getLabel()), 0, i);
		add(form.beerSpecsAlt.getControl(), 1, i);
		add(form.beerAmount.getControl(), 2, i++);

		add(new Text(form.wineSpecs.getLabel()), 0, i);
		add(form.wineSpecs.getControl(), 1, i);
		add(form.wineCount.getControl(), 2, i++);

		add(new Text(form.wineSpecsAlt.getLabel()), 0, i);
		add(form.wineSpecsAlt.getControl(), 1, i);
		add(form.wineAmount.getControl(), 2, i++);

		add(new Text(form.spiritsSpecs.getLabel()), 0, i);
		add(form.spiritsSpecs.getControl(), 1, i);
		add(form.spiritsCount.getControl(), 2, i++);

		add(new Text(form.liqueurSpecs.getLabel()), 0, i);
		add(form.liqueurSpecs.getControl(), 1, i);
		add(form.liqueurCount.getControl(), 2, i++);

		// The total row has no frequency choice, so column 1 stays empty and the total sits under
		// the amount combos.
		add(new Text(I18n.translate("label.bio.grams_per_day")), 0, i);
		add(form.alcoholTotal.getControl(), 2, i);

		// Every frequency change recomputes the total and resets it to black, replacing a
		// hand-edited total. The six listeners below differ only in the choice they watch.
		form.beerSpecs.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
		form.wineSpecs.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
		form.spiritsSpecs.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
		form.beerSpecsAlt.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
		form.wineSpecsAlt.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
		form.liqueurSpecs.getControl().getSelectionModel().selectedItemProperty()
			.addListener((ov, alcoholie, t1) -> {
				form.alcoholTotal.getControl().setText("" + binder.buildAlcohol().gramsPerDay());
				form.alcoholTotal.getControl().setStyle("-fx-text-fill: black;");
			});
	}
}
