/*
 * Decides whether open documents may be closed, switched to read-only, or the application exited
 * without losing work. For each document with visible persons, checkUnsaved tries to merge it into
 * its .sav autosave file and counts it as unsaved when that is not possible. Unsaved documents
 * lead to a confirmation dialog that askUnsaved builds from the Mode's texts, with buttons chosen
 * per mode. Choosing save runs FileMenu.saveTree inside the document's own tab through
 * saveInItsTab, while discarding deletes the autosaves. The result is false after cancel, Escape,
 * a failed save or a runtime exception.
 */
package de.cydalin.stammbaum.controller;

import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.menu.FileMenu;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;

public class SaveHelper {

	/**
	 * Each mode supplies the discard button text (label) and the dialog header; both are
	 * translated once, when the enum is initialised.
	 */
	public enum Mode {
		EXIT(I18n.translate("msg.ask.force_exit", new Object[0]), I18n.translate("msg.warn.unsaved_list_loss", new Object[0])),
		READ_ONLY(I18n.translate("action.save.discard", new Object[0]), I18n.translate("msg.warn.readonly_loss", new Object[0])),
		CLOSE(I18n.translate("msg.confirm.close_tab", new Object[0]), I18n.translate("msg.warn.unsaved_changes", new Object[0]));

		private final String label;
		private final String header;

		Mode(String label, String header) {
			this.label = label;
			this.header = header;
		}
	}

	private SaveHelper() {
	}

	public static boolean checkUnsaved(Mode mode, DocumentController... documents) {
		// When the application is read-only, no document is checked and the result is true.
		if (AppContext.getInstance().getReadOnlyProperty().get()) {
			return true;
		} else {
			try {
				List<DocumentController> unsaved = new ArrayList();

				for(DocumentController document : documents) {
					boolean noSave = false;
					Path documentPath = (Path)document.getDocumentPath().get();
					// Documents without visible persons never count as unsaved.
					if (!document.getVisiblePersons().isEmpty()) {
						// The tree builder's graph container is set on the document before any
						// merge.
						document.getDocument().setGraphContainer(document.getTreeBuilder().getGraphContainer());
						// An existing .sav path is merged directly; any other existing path is
						// merged with a sibling .sav file that has the same base name.
						if (documentPath.toFile().exists() && documentPath.toString().endsWith(".sav")) {
							noSave = !document.getDocument().mergeFromFile(documentPath);
						} else if (documentPath.toFile().exists() && !documentPath.toString().endsWith(".sav")) {
							// For example, "tree.xml" is checked against "tree.sav" in the same
							// folder; if that file does not exist, the document is unsaved.
							File savePath = new File(FilenameUtils.removeExtension(documentPath.toString()) + ".sav");
							if (savePath.exists()) {
								noSave = !document.getDocument().mergeFromFile(savePath.toPath());
							} else {
								noSave = true;
							}
						} else {
							// A path that does not exist on disk counts as unsaved.
							noSave = true;
						}
					}

					if (noSave) {
						unsaved.add(document);
					}
				}

				if (unsaved.isEmpty()) {
					return true;
				} else if (mode.equals(Mode.READ_ONLY)) {
					unsaved.forEach((d) -> {
						askUnsaved(mode, List.of(d));
					});
					return true;
				} else {
					return askUnsaved(mode, unsaved);
				}
			} catch (RuntimeException ex) {
				return false;
			}
		}
	}

	private static boolean askUnsaved(Mode mode, List<DocumentController> unsaved) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setOnShown((e) -> {
			Stage confirmDialog = (Stage)alert.getDialogPane().getScene().getWindow();
			confirmDialog.getIcons().add(MainWindow.logo);
		});
		alert.initOwner(MainWindow.mainStage);
		alert.setTitle(I18n.translate("msg.warn.unsaved_progress", new Object[0]));
		alert.setHeaderText(mode.header);
		// Only on exit does the dialog list the unsaved files, by name without extension.
		if (Mode.EXIT.equals(mode)) {
			alert.setContentText(unsaved.stream().map((d) -> FilenameUtils.removeExtension(((Path)d.getDocumentPath().get()).getFileName().toString())).collect(Collectors.joining("\n")));
		}

		ButtonType cancel = new ButtonType(I18n.translate("action.cancel", new Object[0]), ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType save = new ButtonType(Mode.READ_ONLY.equals(mode) ? I18n.translate("action.save", new Object[0]) : I18n.translate("action.save.close", new Object[0]), ButtonBar.ButtonData.OK_DONE);
		ButtonType discard = new ButtonType(mode.label, ButtonBar.ButtonData.NO);
		// In the ButtonBar order codes, C is cancel, N is no and O is ok. EXIT keeps cancel and
		// discard, CLOSE adds save, and READ_ONLY replaces both with discard and save.
		alert.getButtonTypes().setAll(new ButtonType[]{cancel, discard});
		// The lookup may find no button bar, hence the null checks.
		ButtonBar bar = (ButtonBar)alert.getDialogPane().lookup(".button-bar");
		if (bar != null) {
			bar.setButtonOrder("CN");
		}

		if (Mode.CLOSE.equals(mode)) {
			alert.getButtonTypes().add(save);
			if (bar != null) {
				bar.setButtonOrder("CNO");
			}
		}

		if (Mode.READ_ONLY.equals(mode)) {
			alert.getButtonTypes().setAll(new ButtonType[]{discard, save});
			if (bar != null) {
				bar.setButtonOrder("NO");
			}
		}

		// Escape always yields cancel, even in READ_ONLY where no cancel button is shown.
		alert.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				alert.setResult(cancel);
				alert.close();
				event.consume();
			}

		});
		Optional<ButtonType> result = alert.showAndWait();
		if (!result.isEmpty() && result.get() != cancel) {
			if (result.get() == save) {
				// Only the first document is saved; READ_ONLY passes one document per call.
				return saveInItsTab(unsaved.getFirst());
			} else if (result.get() == discard) {
				unsaved.forEach(FamilyTreeFile::deleteAutosave);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * FileMenu.saveTree saves the tree of the tab shown, so the document's own tab is shown while it
	 * is saved; the tab shown before is shown again afterwards.
	 */
	private static boolean saveInItsTab(DocumentController document) {
		// Finds the tab whose context is this document; if none matches, orElseThrow throws.
		Tab own = AppContext.getInstance().getTabContexts().entrySet().stream()
				.filter((e) -> e.getValue() == document).findFirst().orElseThrow().getKey();
		SingleSelectionModel<Tab> selection = own.getTabPane().getSelectionModel();
		Tab shown = selection.getSelectedItem();
		selection.select(own);
		try {
			return FileMenu.saveTree();
		} finally {
			// The selection is restored in finally, so an exception from saveTree does not leave
			// the document's tab selected.
			selection.select(shown);
		}
	}
}
