/*
 * Renders the child snapshot as it would look if every given tab saved now, without changing the
 * stored history. previewChange swaps a copy of the history into the selected person and lets each
 * Savable write into it. It then renders the result and puts the original history back.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.ChildSnapshot;
import de.cydalin.stammbaum.gui.fx.controls.SummaryTab;

import java.util.List;

public class ImpactPreviewTab extends SummaryTab implements Savable {

	public ImpactPreviewTab(String title, List<Savable> savables) {
		super(title, () -> previewChange(savables));
	}

	private static String previewChange(List<Savable> savables) {
		Person selectedPerson = DocumentController.getInstance().getSelectedPerson();
		ChildMedicalHistory previousState = selectedPerson.getChildHistory();

		// Writing the history to a JSON string and reading it back gives an independent copy, so
		// the saves below mutate only that copy.
		try {
			// work on a copy so the real model stays untouched
			ChildMedicalHistory copyHistory = FamilyTreeFile.jsonMapper.readValue(
					FamilyTreeFile.jsonMapper.writeValueAsString(previousState), ChildMedicalHistory.class);
			selectedPerson.setChildHistory(copyHistory);

			// push the current form values into the preview child
			savables.forEach(Savable::refreshSummary);

			return ChildSnapshot.create(selectedPerson.getChildHistory()).render(ChildSnapshot.titleOf(selectedPerson));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the person is left holding the history it had
			// before the preview.
			selectedPerson.setChildHistory(previousState);
		}
	}

	@Override
	public void refreshSummary() {
		// preview only, nothing to save
	}

}
