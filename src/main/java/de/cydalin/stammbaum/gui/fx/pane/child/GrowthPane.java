/*
 * Shows one child's physical-examination findings and growth measurements, and copies them between
 * the form and a PhysicalExamination. loadChild fills the finding boxes, then rebuilds the static
 * per-date MeasurementSets and the static per-type PercentileCharts, plots every chart against the
 * selected person's birth date, and builds the date picker. saveChild writes the findings back and
 * rebuilds the exam's body index from the MeasurementSets. Each MeasurementSet's panes read and
 * write one date's BodyMeasurements and redraw the matching charts through panesByType when a
 * value changes, so loadChild must run before any pane change or saveChild.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.PercentileEntry;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.controller.percentile.ReferenceUsage;
import de.cydalin.stammbaum.data.model.child.BodyMeasurements;
import de.cydalin.stammbaum.data.model.child.MeasurementType;
import de.cydalin.stammbaum.data.model.child.PhysicalExamination;
import de.cydalin.stammbaum.gui.fx.form.FormField;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Holds the physical-examination finding boxes and the growth measurement views for one child. The
 * measurement map and the chart map are static, so every instance shares them; loadChild refills
 * the measurement map for its child.
 */
public class GrowthPane {

	// Head & Neck
	public static class HeadFindings {
		public final FindingBox hairline = new FindingBox("label.head.hairline");
		public final FindingBox eyebrows = new FindingBox("label.head.eyebrows");
		public final FindingBox palpebralFissures = new FindingBox("label.head.palpebralFissures");
		public final FindingBox interpupillaryDistance = new FindingBox("label.head.interpupillaryDistance");
		public final FindingBox nasalBridge = new FindingBox("label.head.nasalBridge");
		public final FindingBox nares = new FindingBox("label.head.nares");
		public final FindingBox philtrum = new FindingBox("label.head.philtrum");
		public final FindingBox vermilionBorder = new FindingBox("label.head.vermilionBorder");
		public final FindingBox tongue = new FindingBox("label.head.tongue");
		public final FindingBox bifidUvula = new FindingBox("label.head.bifidUvula");
		public final FindingBox palate = new FindingBox("label.head.palate");
		public final FindingBox dentalStatus = new FindingBox("label.head.dentalStatus");  // Zähne/Gebiss
		public final FindingBox retrognathia = new FindingBox("label.head.retrognathia");
		public final FindingBox ears = new FindingBox("label.head.ears");
		public final FindingBox neckPterygium = new FindingBox("label.head.neckPterygium");
	}
	/**
	 * Each findings group holds one FindingBox per examination item; loadChild and saveChild copy
	 * every box to and from the getter and setter of the same name in the matching exam section.
	 */
	final HeadFindings head = new HeadFindings();

	// Trunk
	public static class TrunkFindings {
		public final FindingBox intermammary = new FindingBox("label.trunk.intermammary");
		public final FindingBox thorax = new FindingBox("label.trunk.thorax");
		public final FindingBox spine = new FindingBox("label.trunk.spine");
		public final FindingBox genitalia = new FindingBox("label.trunk.genitalia");
		public final FindingBox sacral = new FindingBox("label.trunk.sacral");
	}
	final TrunkFindings trunk = new TrunkFindings();

	// Hands
	public static class HandFindings {
		public final FindingBox palmarCreases = new FindingBox("label.hands.palmarCreases");
		public final FindingBox fingerNail = new FindingBox("label.hands.fingerNail");
		public final FindingBox clinodactyly = new FindingBox("label.hands.clinodactyly");
	}
	final HandFindings hands = new HandFindings();

	// Feet
	public static class FootFindings {
		public final FindingBox plantarCreases = new FindingBox("label.feet.plantarCreases");
		public final FindingBox deformities = new FindingBox("label.feet.deformities");
	}
	final FootFindings feet = new FootFindings();

	// Skin
	public static class SkinFindings {
		public final FindingBox pigmentation = new FindingBox("label.skin.pigmentation");
	}
	final SkinFindings skin = new SkinFindings();

	// Joints
	public static class JointFindings {
		public final FindingBox mobility = new FindingBox("label.joints.mobility");
	}
	final JointFindings joints = new JointFindings();

	// Organs
	public static class OrganFindings {
		public final FindingBox heart = new FindingBox("label.organs.heart");
		public final FindingBox lungs = new FindingBox("label.organs.lungs");
		public final FindingBox gastrointestinalTract = new FindingBox("label.organs.gastrointestinalTract");
		public final FindingBox brain = new FindingBox("label.organs.brain");
		public final FindingBox urogenitalTract = new FindingBox("label.organs.urogenitalTract");
	}
	final OrganFindings organs = new OrganFindings();

	/**
	 * Lists the growth references from PercentileService; it is shown only while that list has at
	 * least one entry.
	 */
	ComboBox<PercentileEntry> referenceBox = new ComboBox<>();
	/**
	 * One chart per MeasurementType, replaced on every loadChild; the change callbacks in
	 * MeasurementSet look charts up here when they fire, so they always draw on the charts of the
	 * latest load.
	 */
	static Map<MeasurementType, PercentileChart> panesByType = new HashMap<>();
	/**
	 * Shown in place of referenceBox when no growth reference exists.
	 */
	final Label noReferenceLabel = new Label(I18n.translate("msg.percentile.no_reference"));

	/**
	 * Keyed by measurement date and shared by all instances. loadChild clears it and adds the
	 * dates of the loaded examination.
	 */
	static final Map<LocalDate, MeasurementSet> measurementsByDate = new HashMap<>();
	/**
	 * Assigned at the end of loadChild and read by the reference listener to pick which
	 * MeasurementSet goes into contentBox.
	 */
	ComboBox<LocalDate> dateBox;

	/**
	 * Holds the height, weight and head panes of the set for the date chosen in dateBox; the
	 * reference listener rebuilds it.
	 */
	VBox contentBox = new VBox(15);

	/**
	 * A null exam returns at once and leaves every box, map and chart as it was.
	 */
	public void loadChild(PhysicalExamination exam) {
		if (exam == null) {
			return;
		}
		List<PercentileEntry> refs = PercentileService.getReferences(ReferenceUsage.GROWTH);
		referenceBox.getItems().setAll(refs);

		// An absent selected reference leaves the box without a value, which gives the tooltip an
		// empty text below.
		referenceBox.setValue(PercentileService.getSelectedReference().orElse(null));
		// Visible and managed are set together so the hidden control also gives up its layout
		// space; exactly one of referenceBox and noReferenceLabel is shown.
		referenceBox.setVisible(!refs.isEmpty());
		referenceBox.setManaged(!refs.isEmpty());
		noReferenceLabel.setWrapText(true);
		noReferenceLabel.setVisible(refs.isEmpty());
		noReferenceLabel.setManaged(refs.isEmpty());

		// The tooltip is created once here, and the listener below updates this same object's text
		// on each new selection.
		Tooltip tooltip = new Tooltip(referenceBox.getValue() == null ? "" : referenceBox.getValue().getDescription());
		tooltip.setWrapText(true);
		tooltip.setMaxWidth(500);
		referenceBox.setTooltip(tooltip);
		// Items are drawn by display name; fromString returns null, so typed text never maps back
		// to an entry.
		referenceBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(PercentileEntry e) {
				return e == null ? "" : e.getDisplayName();
			}

			@Override
			public PercentileEntry fromString(String s) {
				return null;
			}
		});
		// A null selection is ignored. Any other selection becomes the global reference, every
		// chart is replotted with it, and contentBox is rebuilt for the current date.
		referenceBox.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			if (newV == null) {
				return;
			}
			tooltip.setText(newV.getDescription());
			PercentileService.setSelectedReference(newV);
			for (PercentileChart pc : panesByType.values()) {
				// Plotting needs the selected person's birth date; a person without one gets no
				// plot.
				DocumentController.getInstance().getSelectedPerson().getBirthDate().ifPresent(currentDate -> pc.plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate));
			}
			// If no set exists for the chosen date, or no date is chosen, contentBox is left
			// empty.
			MeasurementSet set = measurementsByDate.get(dateBox.getValue());
			contentBox.getChildren().clear();
			if (set != null) {
				contentBox.getChildren().addAll(set.heightPane.getNode(), set.weightPane.getNode(), set.headPane.getNode());

				set.heightPane.refresh();
				set.weightPane.refresh();
				set.headPane.refresh();
			}
		});
		// Findings are copied one by one; saveChild mirrors this list with the matching setters.
		head.hairline.setFinding(exam.getHead().getHairline());
		head.eyebrows.setFinding(exam.getHead().getEyebrows());
		head.palpebralFissures.setFinding(exam.getHead().getPalpebralFissures());
		head.interpupillaryDistance.setFinding(exam.getHead().getInterpupillaryDistance());
		head.nasalBridge.setFinding(exam.getHead().getNasalBridge());
		head.nares.setFinding(exam.getHead().getNares());
		head.philtrum.setFinding(exam.getHead().getPhiltrum());
		head.vermilionBorder.setFinding(exam.getHead().getVermilionBorder());
		head.tongue.setFinding(exam.getHead().getTongue());
		head.bifidUvula.setFinding(exam.getHead().getBifidUvula());
		head.palate.setFinding(exam.getHead().getPalate());
		head.dentalStatus.setFinding(exam.getHead().getDentalStatus());
		head.retrognathia.setFinding(exam.getHead().getRetrognathia());
		head.ears.setFinding(exam.getHead().getEars());
		head.neckPterygium.setFinding(exam.getHead().getNeckPterygium());
		trunk.intermammary.setFinding(exam.getTrunk().getIntermammaryDistance());
		trunk.thorax.setFinding(exam.getTrunk().getThoraxShape());
		trunk.spine.setFinding(exam.getTrunk().getSpine());
		trunk.genitalia.setFinding(exam.getTrunk().getGenitalia());
		trunk.sacral.setFinding(exam.getTrunk().getSacralArea());
		hands.palmarCreases.setFinding(exam.getHands().getPalmarCreases());
		hands.fingerNail.setFinding(exam.getHands().getFingerNailLength());
		hands.clinodactyly.setFinding(exam.getHands().getClinodactyly());
		feet.plantarCreases.setFinding(exam.getFeet().getPlantarCreases());
		feet.deformities.setFinding(exam.getFeet().getFootDeformities());
		skin.pigmentation.setFinding(exam.getSkin().getPigmentationAndHair());
		joints.mobility.setFinding(exam.getJoints().getMobility());
		organs.heart.setFinding(exam.getOrgans().getHeart());
		organs.lungs.setFinding(exam.getOrgans().getLungs());
		organs.gastrointestinalTract.setFinding(exam.getOrgans().getGastrointestinalTract());
		organs.brain.setFinding(exam.getOrgans().getBrain());
		organs.urogenitalTract.setFinding(exam.getOrgans().getUrogenitalTract());

		// The sets of an earlier child go before anything is drawn.
		measurementsByDate.clear();
		// A new chart per type replaces the previous one on every load, and each chart gets a
		// minimum height of 400.
		for (MeasurementType mt : MeasurementType.values()) {
			PercentileChart chart = new PercentileChart(mt);
			panesByType.put(mt, chart);
			chart.setMinHeight(400);
		}
		// Every date in the exam's body index gets a MeasurementSet.
		exam.getBodyIndex().keySet().forEach(date -> measurementsByDate.putIfAbsent(date, new MeasurementSet(date)));
		// Each pane loads its value from the exam through its FormField getter, which reads the
		// body-index entry for the set's own date.
		measurementsByDate.values().forEach(set -> {
			set.heightPane.load(exam);
			set.weightPane.load(exam);
			set.headPane.load(exam);
		});
		// Plotting comes after the sets are loaded so the charts see their values.
		for (PercentileChart chart : panesByType.values()) {
			DocumentController.getInstance().getSelectedPerson().getBirthDate().ifPresent(currentDate -> chart.plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate));
		}
		// Built last because createDateBox reads the keys of measurementsByDate, which are only
		// complete at this point.
		dateBox = createDateBox();
	}

	/**
	 * Unlike loadChild there is no null check here, so exam must be non-null.
	 */
	public void saveChild(PhysicalExamination exam) {
		exam.getHead().setHairline(head.hairline.getFinding());
		exam.getHead().setEyebrows(head.eyebrows.getFinding());
		exam.getHead().setPalpebralFissures(head.palpebralFissures.getFinding());
		exam.getHead().setInterpupillaryDistance(head.interpupillaryDistance.getFinding());
		exam.getHead().setNasalBridge(head.nasalBridge.getFinding());
		exam.getHead().setNares(head.nares.getFinding());
		exam.getHead().setPhiltrum(head.philtrum.getFinding());
		exam.getHead().setVermilionBorder(head.vermilionBorder.getFinding());
		exam.getHead().setTongue(head.tongue.getFinding());
		exam.getHead().setBifidUvula(head.bifidUvula.getFinding());
		exam.getHead().setPalate(head.palate.getFinding());
		exam.getHead().setDentalStatus(head.dentalStatus.getFinding());
		exam.getHead().setRetrognathia(head.retrognathia.getFinding());
		exam.getHead().setEars(head.ears.getFinding());
		exam.getHead().setNeckPterygium(head.neckPterygium.getFinding());
		exam.getTrunk().setIntermammaryDistance(trunk.intermammary.getFinding());
		exam.getTrunk().setThoraxShape(trunk.thorax.getFinding());
		exam.getTrunk().setSpine(trunk.spine.getFinding());
		exam.getTrunk().setGenitalia(trunk.genitalia.getFinding());
		exam.getTrunk().setSacralArea(trunk.sacral.getFinding());
		exam.getHands().setPalmarCreases(hands.palmarCreases.getFinding());
		exam.getHands().setFingerNailLength(hands.fingerNail.getFinding());
		exam.getHands().setClinodactyly(hands.clinodactyly.getFinding());
		exam.getFeet().setPlantarCreases(feet.plantarCreases.getFinding());
		exam.getFeet().setFootDeformities(feet.deformities.getFinding());
		exam.getSkin().setPigmentationAndHair(skin.pigmentation.getFinding());
		exam.getJoints().setMobility(joints.mobility.getFinding());
		exam.getOrgans().setHeart(organs.heart.getFinding());
		exam.getOrgans().setLungs(organs.lungs.getFinding());
		exam.getOrgans().setGastrointestinalTract(organs.gastrointestinalTract.getFinding());
		exam.getOrgans().setBrain(organs.brain.getFinding());
		exam.getOrgans().setUrogenitalTract(organs.urogenitalTract.getFinding());

		// Clearing the body index first means only the dates held in measurementsByDate come back,
		// and each entry is rebuilt through a pane's setter, which creates that date's
		// BodyMeasurements on its first write. For example, with three dates in the index but sets
		// for only two, at most those two dates remain after saving.
		exam.getBodyIndex().clear();
		measurementsByDate.values().forEach(set -> {
			set.heightPane.save(exam);
			set.weightPane.save(exam);
			set.headPane.save(exam);
		});
	}

	/**
	 * Dates are sorted ascending and the last one, the latest, is preselected; with no dates the
	 * box starts with no value.
	 */
	private ComboBox<LocalDate> createDateBox() {
		ComboBox<LocalDate> box = new javafx.scene.control.ComboBox<>();
		List<LocalDate> dates = measurementsByDate.keySet().stream().sorted().toList();
		box.getItems().addAll(dates);
		box.setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate d) {
				// Uses the medium localized date style of the default locale; null shows as empty
				// text.
				return d == null ? "" : d.format(java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM));
			}
			@Override
			public LocalDate fromString(String s) {
				return null;
			}
		});
		if (!dates.isEmpty()) box.setValue(dates.getLast());
		return box;
	}

	/**
	 * Bundles the height, weight and head-circumference panes for one measurement date and wires
	 * each pane to redraw its charts when its value changes.
	 */
	public static class MeasurementSet {
		LocalDate date;
		MeasurementPane heightPane;
		MeasurementPane weightPane;
		MeasurementPane headPane;

		public MeasurementSet(LocalDate date) {
			this.date = date;

			// The getter reads the BodyMeasurements stored for this date, and the setter creates
			// that entry if needed before storing the value as a double.
			heightPane = new MeasurementPane(MeasurementType.HEIGHT, date, new FormField<>(I18n.translate("label.bio.height") + " (cm)", person -> {
				BodyMeasurements body = person.getBodyIndex().get(date);
				return body.getHeight();
			}, (person, value) -> {
				BodyMeasurements measurement = person.getBodyIndex().computeIfAbsent(date, (d) -> new BodyMeasurements());
				measurement.setHeight(value.doubleValue());
			}, true));
			weightPane = new MeasurementPane(MeasurementType.WEIGHT, date, new FormField<>(I18n.translate("label.bio.weight") + " (kg)", person -> {
				BodyMeasurements body = person.getBodyIndex().get(date);
				return body.getWeight();
			}, (person, value) -> {
				BodyMeasurements measurement = person.getBodyIndex().computeIfAbsent(date, (d) -> new BodyMeasurements());
				measurement.setWeight(value.doubleValue());
			}, true));
			headPane = new MeasurementPane(MeasurementType.HEAD_CIRCUMFERENCE, date, new FormField<>(I18n.translate("label.bio.head_circ") + " (cm)", person -> {
				BodyMeasurements body = person.getBodyIndex().get(date);
				return body.getHeadCircumferenceCm();
			}, (person, value) -> {
				BodyMeasurements measurement = person.getBodyIndex().computeIfAbsent(date, (d) -> new BodyMeasurements());
				measurement.setHeadCircumferenceCm(value.doubleValue());
			}, true));
			// Weight also redraws the BMI chart because BMI is derived from weight and height; the
			// chart is looked up at change time.
			weightPane.setOnChange(() -> {
				DocumentController.getInstance().getSelectedPerson().getBirthDate().ifPresent(currentDate -> {
					panesByType.get(MeasurementType.WEIGHT).plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate);
					panesByType.get(MeasurementType.BMI).plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate);
				});
			});
			// Height redraws both the height chart and the BMI chart for the same reason.
			heightPane.setOnChange(() -> {
				DocumentController.getInstance().getSelectedPerson().getBirthDate().ifPresent(currentDate -> {
					panesByType.get(MeasurementType.HEIGHT).plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate);
					panesByType.get(MeasurementType.BMI).plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate);
				});
			});
			// Head circumference takes no part in BMI, so only its own chart is redrawn.
			headPane.setOnChange(() -> {
				DocumentController.getInstance().getSelectedPerson().getBirthDate().ifPresent(currentDate -> {
					panesByType.get(MeasurementType.HEAD_CIRCUMFERENCE).plotData(DocumentController.getInstance().getSelectedPerson(), currentDate, measurementsByDate);
				});
			});

		}

		/**
		 * Parses the text of the requested pane; BMI is computed from the weight and height texts.
		 * Any text that cannot be parsed gives 0.
		 */
		public double valueFor(MeasurementType type) {
			try {
				String v = switch (type) {
					case WEIGHT -> weightPane.getValueText();
					case HEIGHT -> heightPane.getValueText();
					case HEAD_CIRCUMFERENCE -> headPane.getValueText();
					case BMI -> {
						try {
							// Example: weight 20 and height 110 cm give 110 / 100 = 1.1 m, so BMI
							// = 20 / 1.21 ≈ 16.53. A height of 0 does not throw: double division
							// gives Infinity, or NaN if the weight is also 0, and both parse back.
							double weight = Double.parseDouble(weightPane.getValueText());
							// height is entered in cm, BMI needs metres
							double height = Double.parseDouble(heightPane.getValueText()) / 100.0;
							yield "" + (weight / (height * height));
						} catch (NumberFormatException ignored) {
							// An empty string makes the outer parse throw, so a BMI with a missing
							// or non-numeric part ends as 0.
							yield "";
						}
					}
				};
				// A null text gives 0 directly.
				return v != null ? Double.parseDouble(v) : 0;
			} catch (Exception ignored) {
				return 0;
			}
		}
	}
}
