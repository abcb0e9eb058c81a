/*
 * Holds one combo per development milestone plus a free-text comment, and copies them between
 * those controls and the selected person's child history. load must run before save, because load
 * creates the combos that save reads. save writes into whichever person is selected at the moment
 * it is called.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.DevelopmentMilestones;
import de.cydalin.stammbaum.gui.fx.form.ComboFormField;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.scene.control.TextArea;

public class DevelopmentMilestonesForm {

	/**
	 * Filled lazily by load with one entry per enum constant; later loads reuse the existing
	 * combos and only refresh their values.
	 */
	HashMap<DevelopmentMilestones, ComboFormField<ChildMedicalHistory>> milestoneForms = new HashMap<>();
	TextArea commentArea = new TextArea();

	public void load() {
		ChildMedicalHistory childMedicalHistory = DocumentController.getInstance().getSelectedPerson().getChildHistory();

		for (DevelopmentMilestones milestone : DevelopmentMilestones.values()) {
			// A milestone with no stored value shows as -1, the field's default, next to the
			// choices 1 to 72.
			milestoneForms.computeIfAbsent(milestone, f -> new ComboFormField<ChildMedicalHistory>(
					I18n.translateEnumConstant(milestone),
					p -> p.getDevelopmentMilestones().getOrDefault(milestone, -1),
					(p, val) -> {
						// -1 means not attained yet and is not stored
						if (val != -1) {
							p.getDevelopmentMilestones().put(milestone, val);
						}
					},
					IntStream.rangeClosed(1, 72).boxed().toList(),
					-1))
					.load(childMedicalHistory);
		}

		commentArea.setText(childMedicalHistory.getDevelopmentMilestonesInfo().orElse(""));
	}

	public void save() {
		ChildMedicalHistory childMedicalHistory = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		// Cleared first because the setter skips -1, so a milestone reset to -1 would otherwise
		// keep its old stored value.
		childMedicalHistory.getDevelopmentMilestones().clear();
		for (Map.Entry<DevelopmentMilestones, ComboFormField<ChildMedicalHistory>> entry : milestoneForms.entrySet()) {
			entry.getValue().save(childMedicalHistory);
		}

		childMedicalHistory.setDevelopmentMilestonesInfo(commentArea.getText());
	}

}
