/*
 * Settings panel that shows the active HPO catalog's version, term count, source and any load
 * problem, and lets the user import a catalog file or reset an imported one. refreshStatus derives
 * all texts and button states from HpoCatalog.getInstance() and findAdminImport. It runs at
 * construction, after each install attempt and after each reset attempt. Import chooses a file,
 * loads it, rejects outdated versions, counts the document's terms that would be lost, asks for
 * confirmation and installs. Errors appear in modal dialogs owned by the panel's window.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.hpo.HpoCatalog;
import de.cydalin.stammbaum.data.model.hpo.parser.HpoImportException;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

/**
 * Settings panel for the HPO catalog: shows the version, term count and source of the active
 * catalog, links to <a href="https://hpo.jax.org/data/ontology">https://hpo.jax.org/data/ontology</a>
 * and lets the user import an {@code hpo.obo} file or reset an imported catalog. If an ADMIN
 * catalog is present, importing is disabled.
 */
class HpoSettingsPane extends VBox {
	/**
	 * Used both as the hyperlink text and as the document opened by host services.
	 */
	static final String ONTOLOGY_URL = "https://hpo.jax.org/data/ontology";

	/**
	 * Shared wrapping width for the intro, summary and warning texts.
	 */
	private final static double WRAP_WIDTH = 650.0;
	private final Text summaryText = new Text();
	private final Text warningText = new Text();
	private final Button importButton = new Button(I18n.translate("action.hpo.import"));
	private final Button resetButton = new Button(I18n.translate("action.hpo.reset"));

	/**
	 * Erzeugt das Panel.
	 */
	HpoSettingsPane() {
		super(10);
		final Text intro = new Text(I18n.translate("help.hpo.settings_intro"));
		intro.setWrappingWidth(WRAP_WIDTH);
		intro.setStyle("-fx-fill: gray; -fx-font-style: italic;");
		final Hyperlink link = new Hyperlink(ONTOLOGY_URL);
		link.setOnAction(e -> StammbaumApp.hostServices.showDocument(ONTOLOGY_URL));

		this.summaryText.setWrappingWidth(WRAP_WIDTH);
		this.warningText.setWrappingWidth(WRAP_WIDTH);

		HpoCatalog.getInstance();

		this.importButton.setOnAction(e -> this.importFile());
		this.resetButton.setOnAction(e -> this.resetCatalog());
		getChildren().addAll(intro, link, this.summaryText, this.warningText, new HBox(10, this.importButton, this.resetButton));
		this.refreshStatus();
	}

	/** Aktualisiert die Statusanzeige und die Aktivierbarkeit der Schaltknöpfe. */
	private void refreshStatus() {
		final HpoCatalog catalog = HpoCatalog.getInstance();
		final String termCount =
				NumberFormat.getIntegerInstance(I18n.getCurrentLocale()).format(catalog.getTermCount());
		// Imported and admin sources include their source info, or an empty string when none is
		// present.
		final String source =
				switch (catalog.getSource()) {
				case BUNDLED -> I18n.translate("label.hpo.source_bundled");
				case IMPORTED -> I18n.translate("format.hpo.source_imported",
						catalog.getSourceInfo().map(Object::toString).orElse(""));
				case ADMIN -> I18n.translate("format.hpo.source_admin",
						catalog.getSourceInfo().map(Object::toString).orElse(""));
				};
		this.summaryText.setText(I18n.translate("format.hpo.status", catalog.getVersion(),
				termCount, source));
		this.warningText.setText(
				catalog.getLoadProblem().map(p -> I18n.translate("format.hpo.load_problem", p))
						.orElse(""));
		// Unmanaged when there is no load problem, so the empty warning takes no layout space.
		this.warningText.setManaged(catalog.getLoadProblem().isPresent());
		// An admin import disables both buttons; reset is otherwise enabled only while the active
		// source is IMPORTED. The tooltip is added only in the admin case.
		final boolean adminActive = HpoCatalog.findAdminImport().isPresent();
		this.importButton.setDisable(adminActive);
		this.resetButton.setDisable(adminActive || catalog.getSource() != HpoCatalog.Source.IMPORTED);
		if (adminActive) {
			this.importButton
					.setTooltip(new Tooltip(I18n.translate("help.hpo.admin")));
		}
	}

	/** Lässt eine {@code *.obo}-Datei auswählen, prüft und übernimmt sie. */
	private void importFile() {
		final FileChooser chooser = new FileChooser();
		chooser.setTitle(I18n.translate("action.hpo.import"));
		chooser.getExtensionFilters()
				.add(new FileChooser.ExtensionFilter("HPO (*.obo)", "*.obo")); //$NON-NLS-1$ //$NON-NLS-2$
		// Null means the user cancelled the chooser.
		final File file = chooser.showOpenDialog(getScene().getWindow());
		if (file == null) {
			return;
		}
		final HpoCatalog current = HpoCatalog.getInstance();
		final HpoCatalog imported;
		// The wait cursor covers only the load; finally restores it on success and on each error
		// path.
		this.getScene().setCursor(Cursor.WAIT);
		try {
			imported = HpoCatalog.load(file.toPath());
		} catch (final HpoImportException ex) {
			// HpoImportException carries a translation key and its arguments for the message.
			this.showError(I18n.translate(ex.getKey(), ex.getArgs()));
			return;
		} catch (final IOException | RuntimeException ex) {
			this.showError(
					I18n.translate("msg.error.hpo_read", describeError(ex)));
			return;
		} finally {
			this.getScene().setCursor(Cursor.DEFAULT);
		}
		// Outdated catalogs are rejected before the confirmation dialog, so they never reach
		// install.
		if (HpoCatalog.isOutdated(imported.getVersion())) {
			this.showError(I18n.translate("format.hpo.import_older",
					imported.getVersion(), HpoCatalog.getReferenceVersion()));
			return;
		}
		// Counts distinct document IDs that the current catalog knows but the imported one lacks.
		// E.g. the document uses A, B and C, the current catalog has all three and the import
		// lacks C, giving 1. IDs already unknown to the current catalog are not counted.
		final long losses =
				importedTerms().stream().filter(id -> current.containsTerm(id) && !imported.containsTerm(id)).count();
		final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
				I18n.translate("format.hpo.import_preview", current.getVersion(),
						imported.getVersion(),
						NumberFormat.getIntegerInstance(I18n.getCurrentLocale())
								.format(imported.getTermCount()), losses),
				ButtonType.OK, ButtonType.CANCEL);
		confirm.initOwner(this.getScene().getWindow());
		confirm.setHeaderText(I18n.translate("action.hpo.import"));
		final Optional<ButtonType> answer = confirm.showAndWait();
		// An empty answer (dialog closed) or any button other than OK aborts without refreshing.
		if (answer.isEmpty() || answer.get() != ButtonType.OK) {
			return;
		}
		try {
			// On failure the error is shown, and refreshStatus still runs afterwards.
			HpoCatalog.install(imported);
		} catch (final HpoImportException ex) {
			this.showError(I18n.translate(ex.getKey(), ex.getArgs()));
		} catch (final IOException ex) {
			this.showError(
					I18n.translate("msg.error.hpo_read", describeError(ex)));
		}
		this.refreshStatus();
	}

	/** Entfernt eine importierte Version. */
	private void resetCatalog() {
		try {
			// refreshStatus runs whether or not the reset succeeded.
			HpoCatalog.resetImport();
		} catch (final IOException ex) {
			this.showError(
					I18n.translate("msg.error.hpo_read", describeError(ex)));
		}
		this.refreshStatus();
	}

	/** HPO-IDs aller Personen im aktuellen Dokument (für die Zählung der wegfallenden Begriffe). */
	private static List<String> importedTerms() {
		final DocumentController controller = DocumentController.getInstance();
		// A null controller gives an empty list, so no losses are counted.
		final Collection<Person> persons =
				controller == null ? List.of() : controller.getVisiblePersons();
		return persons.stream()
				.flatMap(person -> person.getHpo().stream())
				.map(hpoTerm -> hpoTerm.getId()).distinct().toList();
	}

	/** Zeigt einen Fehlerdialog, dessen Besitzer das Fenster dieses Panels ist. */
	private void showError(final String message) {
		final Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
		alert.initOwner(this.getScene().getWindow());
		alert.setHeaderText(I18n.translate("action.hpo.import"));
		alert.showAndWait();
	}

	/** Describes an exception by its class name and message. */
	private static String describeError(final Exception ex) {
		// E.g. "IOException: disk full"; a null message appends the text "null".
		return ex.getClass().getSimpleName() + ": " + ex.getMessage(); //$NON-NLS-1$
	}
}
