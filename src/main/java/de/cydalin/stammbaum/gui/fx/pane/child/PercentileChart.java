package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.child.MeasurementType;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Growth chart of one measurement: the P3, P50 and P97 curves of the growth reference in use and
 * the child's measured values, over the age in months.
 */
public class PercentileChart extends VBox {

	/**
	 * This is the average month, 30.4375 days, so day 365 is plotted at about 11.99 months.
	 */
	private static final double DAYS_PER_MONTH = 365.25 / 12;
	private static final double[] CURVES = { 3, 50, 97 };
	/** The curves reach at least this age, or the oldest measurement plus a quarter. */
	private static final int MIN_RANGE_DAYS = 2 * 365;

	private final MeasurementType type;
	private final NumberAxis ageAxis = new NumberAxis();
	private final NumberAxis valueAxis = new NumberAxis();
	private final LineChart<Number, Number> chart = new LineChart<>(ageAxis, valueAxis);
	private final Label message = new Label();

	public PercentileChart(MeasurementType type) {
		super(5);
		this.type = type;
		ageAxis.setLabel(I18n.translate("label.bio.age_months"));
		valueAxis.setLabel(I18n.translateEnumConstant(type));
		valueAxis.setForceZeroInRange(false);
		chart.setCreateSymbols(true);
		chart.setAnimated(false);
		VBox.setVgrow(chart, Priority.ALWAYS);
		message.setWrapText(true);
		message.setVisible(false);
		message.setManaged(false);
		getChildren().addAll(message, chart);
	}

	/**
	 * Redraws the chart for the child. Measurements of value 0 (not entered) and measurements
	 * before the birth date are left out.
	 */
	public void plotData(Person person, LocalDate birthDate, Map<LocalDate, GrowthPane.MeasurementSet> measurements) {
		// The old series are dropped first, so repeated calls do not stack curves.
		chart.getData().clear();
		// The TreeMap keeps the points ordered by age, so the measured series runs left to right.
		Map<Integer, Double> measured = new TreeMap<>();
		measurements.forEach((date, set) -> {
			// A date before the birth date gives a negative age, and the check below drops it.
			int ageDays = (int) ChronoUnit.DAYS.between(birthDate, date);
			double value = set.valueFor(type);
			if (ageDays >= 0 && value > 0 && !Double.isInfinite(value)) {
				measured.put(ageDays, value);
			}
		});
		// The range is the oldest age times 5/4 in integer days, but at least 730. For example, an
		// oldest measurement at 1001 days gives 5005 / 4 = 1251.
		int rangeDays = Math.max(MIN_RANGE_DAYS,
				measured.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) * 5 / 4);

		PercentileService service = PercentileService.getReferenceService();
		Gender gender = person.getGender();
		boolean curves = false;
		// Without a reference service or a gender no curve is drawn; only the measured points and
		// the message are shown.
		if (service != null && gender != null) {
			// This gives about 100 samples per curve. For example, 1251 days gives a step of 12,
			// so the samples are days 0, 12, ..., 1248.
			int step = Math.max(1, rangeDays / 100);
			for (double p : CURVES) {
				XYChart.Series<Number, Number> curve = new XYChart.Series<>();
				curve.setName("P" + (int) p);
				for (int day = 0; day <= rangeDays; day += step) {
					double value = service.valueFor(gender, type, day, p);
					// NaN marks an age or value the reference does not cover, and that point is
					// left out; a curve left with no points is not added at all.
					if (!Double.isNaN(value)) {
						curve.getData().add(new XYChart.Data<>(day / DAYS_PER_MONTH, value));
					}
				}
				if (!curve.getData().isEmpty()) {
					chart.getData().add(curve);
					curves = true;
				}
			}
		}
		XYChart.Series<Number, Number> points = new XYChart.Series<>();
		points.setName(I18n.translate("label.bio.measured"));
		measured.forEach((day, value) -> points.getData().add(new XYChart.Data<>(day / DAYS_PER_MONTH, value)));
		chart.getData().add(points);

		// Only the measured series shows its points; the curves are drawn as lines.
		chart.getData().forEach(series -> series.getData().forEach(data -> {
			if (series != points && data.getNode() != null) {
				data.getNode().setVisible(false);
			}
		}));

		// The message appears only when no curve could be drawn. Its managed flag follows its
		// visibility, so a hidden message takes no space.
		message.setText(curves ? "" : I18n.translate("msg.percentile.no_reference"));
		message.setVisible(!curves);
		message.setManaged(!curves);
	}
}
