/*
 * Binds the prenatal part of the selected person's ChildMedicalHistory to form controls. load
 * copies the model into the combos, text fields and check-box maps and registers listeners that
 * show or hide the additional-info field; save writes every control back into the same history
 * object. The teratogen and complication check boxes live in maps keyed by their model value, and
 * load adds to these maps. save reads from them to rebuild the model's sets, so load must run
 * before save for the boxes to exist.
 */
package de.cydalin.stammbaum.gui.fx.pane.child;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.child.ChildMedicalHistory;
import de.cydalin.stammbaum.data.model.child.Complications;
import de.cydalin.stammbaum.data.model.child.FindingStatus;
import de.cydalin.stammbaum.data.model.child.ModeOfConception;
import de.cydalin.stammbaum.data.model.child.PrenatalDiagnostic;
import de.cydalin.stammbaum.data.model.child.Teratogen;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.form.CodedOption;

import java.util.HashMap;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class PrenatalPane {

	/**
	 * In load and save the four YesNo combos map, in order, to consanguinity, previous
	 * miscarriages, folic acid supplementation and ultrasound abnormalities.
	 */
	ComboBox<YesNo> yesNoFirst = new ComboBox<>();
	ComboBox<YesNo> yesNoSecond = new ComboBox<>();
	ComboBox<ModeOfConception> conception = new ComboBox<>();
	ComboBox<YesNo> yesNoThird = new ComboBox<>();
	/**
	 * Keyed by model value; load adds boxes to it and never removes any, and save writes back
	 * exactly the keys whose box is selected.
	 */
	HashMap<Teratogen, CheckBox> teratogenBoxes = new HashMap<>();
	TextField teratogenNotes = new TextField();
	ComboBox<YesNo> yesNoFourth = new ComboBox<>();
	TextField findingNotes = new TextField();
	ComboBox<FindingStatus> etsStatus = new ComboBox<>();
	ComboBox<FindingStatus> niptStatus = new ComboBox<>();
	ComboBox<FindingStatus> cvsStatus = new ComboBox<>();
	ComboBox<FindingStatus> acStatus = new ComboBox<>();
	TextField additionalInfo = new TextField();
	HashMap<Complications, CheckBox> complicationBoxes = new HashMap<>();
	TextField complicationNotes = new TextField();


	/**
	 * Reads the history of whichever person DocumentController currently has selected.
	 */
	public void load() {
		ChildMedicalHistory prenatal = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		yesNoFirst.setValue(prenatal.getConsanguine());
		yesNoSecond.setValue(prenatal.getPreviousMiscarriages());
		conception.setValue(prenatal.getModeOfConception());
		yesNoThird.setValue(prenatal.getFolicAcidSupplementation());
		// Check boxes are created only for teratogens the model already holds, and then kept in
		// the map. load first unselects every box, then selects those the model holds.
		teratogenBoxes.values().forEach(box -> box.setSelected(false));
		for (Teratogen teratogen : prenatal.getTeratogenicExposure()) {
			teratogenBoxes.computeIfAbsent(teratogen, key -> new CheckBox(CodedOption.toLabel(teratogen)))
					.setSelected(true);
		}
		teratogenNotes.setText(prenatal.getTeratogenicExposureInfo().orElse(""));
		yesNoFourth.setValue(prenatal.getUltrasoundAbnormalities());
		findingNotes.setText(prenatal.getUltrasoundAbnormalitiesInfo().orElse(""));
		// A diagnostic with no entry in the map gives null, so its combo shows no value.
		etsStatus.setValue(prenatal.getPrenatalDiagnostics().get(PrenatalDiagnostic.ETS));
		niptStatus.setValue(prenatal.getPrenatalDiagnostics().get(PrenatalDiagnostic.NIPT));
		cvsStatus.setValue(prenatal.getPrenatalDiagnostics().get(PrenatalDiagnostic.CVS));
		acStatus.setValue(prenatal.getPrenatalDiagnostics().get(PrenatalDiagnostic.AC));
		additionalInfo.setText(prenatal.getPrenatalDiagnosticsInfo().orElse(""));
		// Complications use the same scheme as the teratogens above: unselect every known box,
		// then select or create one per complication the model holds.
		complicationBoxes.values().forEach(box -> box.setSelected(false));
		for (Complications complications : prenatal.getComplications()) {
			complicationBoxes.computeIfAbsent(complications, key -> {
				CodedOption.toLabel(complications);
				return new CheckBox(CodedOption.toLabel(complications));
			}).setSelected(true);
		}
		complicationNotes.setText(prenatal.getComplicationsInfo().orElse(""));

		// The initial visibility depends only on whether saved info text is non-blank, not on the
		// four statuses. For example, saved text with all statuses normal stays visible until one
		// of the statuses changes and the listeners recompute.
		boolean visible = prenatal.getPrenatalDiagnosticsInfo().isPresent() && !prenatal.getPrenatalDiagnosticsInfo().get().isBlank();
		additionalInfo.setVisible(visible);
		additionalInfo.setManaged(visible);
		additionalInfo.setPromptText(I18n.translate("label.common.additional_info"));
		// the additional info field is only shown while any diagnostic is abnormal
		etsStatus.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			boolean v = FindingStatus.ABNORMAL.equals(newV) ||
					FindingStatus.ABNORMAL.equals(niptStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(cvsStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(acStatus.getValue());
			additionalInfo.setVisible(v);
			additionalInfo.setManaged(v);
		});
		niptStatus.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			boolean v = FindingStatus.ABNORMAL.equals(newV) ||
					FindingStatus.ABNORMAL.equals(etsStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(cvsStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(acStatus.getValue());
			additionalInfo.setVisible(v);
			additionalInfo.setManaged(v);
		});
		cvsStatus.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			boolean v = FindingStatus.ABNORMAL.equals(newV) ||
					FindingStatus.ABNORMAL.equals(niptStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(etsStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(acStatus.getValue());
			additionalInfo.setVisible(v);
			additionalInfo.setManaged(v);
		});
		acStatus.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			boolean v = FindingStatus.ABNORMAL.equals(newV) ||
					FindingStatus.ABNORMAL.equals(niptStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(cvsStatus.getValue()) ||
					FindingStatus.ABNORMAL.equals(etsStatus.getValue());
			additionalInfo.setVisible(v);
			additionalInfo.setManaged(v);
		});
	}

	/**
	 * Writes into the currently selected person's history, so that person should be the one load
	 * was called for.
	 */
	public void save() {
		ChildMedicalHistory prenatal = DocumentController.getInstance().getSelectedPerson().getChildHistory();
		prenatal.setConsanguine(yesNoFirst.getValue());
		prenatal.setPreviousMiscarriages(yesNoSecond.getValue());
		prenatal.setModeOfConception(conception.getValue());
		prenatal.setFolicAcidSupplementation(yesNoThird.getValue());
		// The set is cleared and then refilled from the selected boxes, so an unchecked box drops
		// its entry. Only values that got a box during an earlier load can be written.
		prenatal.getTeratogenicExposure().clear();
		teratogenBoxes.forEach((teratogen, box) -> {
			if (box.isSelected()) {
				prenatal.getTeratogenicExposure().add(teratogen);
			}
		});
		prenatal.setTeratogenicExposureInfo(teratogenNotes.getText());
		prenatal.setUltrasoundAbnormalities(yesNoFourth.getValue());
		prenatal.setUltrasoundAbnormalitiesInfo(findingNotes.getText());
		// A combo with nothing chosen puts null for that diagnostic.
		prenatal.getPrenatalDiagnostics().put(PrenatalDiagnostic.ETS, etsStatus.getValue());
		prenatal.getPrenatalDiagnostics().put(PrenatalDiagnostic.NIPT, niptStatus.getValue());
		prenatal.getPrenatalDiagnostics().put(PrenatalDiagnostic.CVS, cvsStatus.getValue());
		prenatal.getPrenatalDiagnostics().put(PrenatalDiagnostic.AC, acStatus.getValue());
		// The text is saved even while the field is hidden.
		prenatal.setPrenatalDiagnosticsInfo(additionalInfo.getText());
		prenatal.getComplications().clear();
		complicationBoxes.forEach((complications, box) -> {
			if (box.isSelected()) {
				prenatal.getComplications().add(complications);
			}
		});
		prenatal.setComplicationsInfo(complicationNotes.getText());
	}
}
