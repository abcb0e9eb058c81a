/*
 * Moves the selected person's data between the form controls and the Person model. The constructor
 * attaches the listeners once. load() fills the controls from the selection; apply() writes them
 * back after offering to drop duplicated gene lines; collect() writes them into a JSON copy
 * instead. The illness rows, the partner ids and the settingPattern flag are shared by these
 * methods. The flag marks pattern changes made by code, so the shape choice and the selector do
 * not write back to each other and only a manual pick turns off detection. Detection reruns on
 * every illness edit while it is switched on.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.io.FamilyTreeFile;
import de.cydalin.stammbaum.data.model.AgeType;
import de.cydalin.stammbaum.data.model.Death;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.model.fbrek.Gene;
import de.cydalin.stammbaum.data.model.fbrek.GeneMentionFinder;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.pane.stage.GeneDuplicateDialog;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Carries the selected person's properties into the controls of {@link PersonFormFields} and back:
 * name, birthday, gender, illnesses (one row each), the lines shown below the symbol, death,
 * flags, fill pattern (chosen or detected from the illnesses), carrier status and gene text,
 * family planning with its partners.
 */
public class FormBinder {

	/** Pattern for each slot of the automatic detection (Settings.getMuster()). */
	private static final GradientPercent[] SLOT_PATTERNS = { GradientPercent.BOX_25_0, GradientPercent.BOX_25_90,
			GradientPercent.BOX_25_180, GradientPercent.BOX_25_270 };

	private final Stage stage;
	private final PersonFormFields fields;
	private final Consumer<List<Person>> onPartnershipsChosen;
	/**
	 * The illness text fields in row order. load() clears and rebuilds the list, and writeTo and
	 * detectPattern read every row from it.
	 */
	private final List<TextField> illnessFields = new ArrayList<>();
	/**
	 * Ids of the chosen partners, held between load() and writeTo. load() and a confirmed
	 * partnership choice replace the set, and writeTo copies it into the binding only when the
	 * progeny status is CUSTOM.
	 */
	private Set<String> partnerIds = new HashSet<>();
	/** Set while the pattern controls are changed by code, so the change is not taken as a manual choice. */
	private boolean settingPattern;

	/**
	 * @param onPartnershipsChosen run with the chosen partners after the user confirmed a choice
	 *                             of partnerships (the dialog then saves and closes)
	 */
	public FormBinder(Stage stage, PersonFormFields fields, Consumer<List<Person>> onPartnershipsChosen) {
		this.stage = stage;
		this.fields = fields;
		this.onPartnershipsChosen = onPartnershipsChosen;
		// Listeners on the shared controls are attached only here. load() sets values and adds
		// listeners only to the illness rows it creates.
		setUpControls();
	}

	/**
	 * Each call reads the current selection, so load, apply, collect and choosePartnerships act on
	 * whichever person is selected at that moment.
	 */
	private static Person person() {
		return DocumentController.getInstance().getSelectedPerson();
	}

	private void setUpControls() {
		// The three gender boxes act as one choice.
		List<CheckBox> genderChecks = List.of(fields.maleCheck, fields.femaleCheck, fields.diverseCheck);
		// Checking one box clears the other two. Unchecking does nothing, so all three may end up
		// unchecked; selectedGender then returns DIVERSE.
		genderChecks.forEach(check -> check.selectedProperty().addListener((obs, o, selected) -> {
			if (selected) {
				genderChecks.stream().filter(other -> other != check).forEach(other -> other.setSelected(false));
				// The symbol image depends on the gender, so it is redrawn.
				updateSelectionImage();
			}
		}));

		// Any edit that would leave a non-digit or a fourth digit is rejected (a null change).
		// writeTo's Integer.valueOf therefore only sees 0 to 999 or an empty text.
		fields.deathAgeField.setTextFormatter(new TextFormatter<>(change ->
				change.getControlNewText().matches("\\d{0,3}") ? change : null));
		fields.deathAgeField.setPrefWidth(60);
		fields.ageTypeChoice.setItems(FXCollections.observableArrayList(AgeType.values()));
		fields.ageTypeChoice.setConverter(new StringConverter<>() {
			@Override
			public String toString(AgeType type) {
				return type == null ? "" : type.getLabel();
			}

			@Override
			public AgeType fromString(String text) {
				// Maps a label back to the first AgeType with that label, or to null when none
				// matches.
				return Arrays.stream(AgeType.values()).filter(type -> type.getLabel().equals(text)).findFirst().orElse(null);
			}
		});
		// An age of death means the person is deceased.
		fields.deathAgeField.textProperty().addListener((obs, o, n) -> {
			// Only a non-blank age sets the deceased box; clearing the age leaves the box as it
			// is.
			if (!n.isBlank()) {
				fields.deceasedCheck.setSelected(true);
			}
		});

		// The new empty row takes the focus so the user can type at once.
		fields.addDiseaseButton.setOnAction(e -> addIllnessRow("").requestFocus());

		// Only male variants are offered: a value is kept when forGender(MALE) returns the value
		// itself. writeTo converts the choice to the person's gender.
		fields.shapeChoice.setItems(FXCollections.observableArrayList(Arrays.stream(GradientPercent.values())
				.filter(percent -> percent == percent.forGender(Gender.MALE)).toList()));
		fields.shapeChoice.setConverter(new StringConverter<>() {
			@Override
			public String toString(GradientPercent percent) {
				return percent == null ? "" : percent.getDisplayText();
			}

			@Override
			public GradientPercent fromString(String text) {
				return fields.shapeChoice.getItems().stream().filter(percent -> percent.getDisplayText().equals(text)).findFirst().orElse(null);
			}
		});
		// The patterns are listed with their image.
		fields.shapeChoice.setCellFactory(list -> new GradientPercentCell());
		fields.shapeChoice.setButtonCell(new GradientPercentCell());
		// Changes made while settingPattern is false clear automatic detection. These are picks in
		// the box, or picks copied over from the selector below.
		fields.shapeChoice.valueProperty().addListener((obs, o, percent) -> {
			if (!settingPattern) {
				// A pattern chosen by hand replaces the detection.
				fields.autoPatternCheck.setSelected(false);
			}
			// The flag is raised while the value is pushed to the selector, so the selector's
			// image listener does not copy it back into shapeChoice. finally lowers the flag even
			// if the selector throws.
			settingPattern = true;
			try {
				fields.selector.setSelectedPercent(percent);
			} finally {
				settingPattern = false;
			}
			updateSelectionImage();
		});
		// A pick made on the selector itself is copied into the choice box. The choice listener
		// then treats it as a manual choice and turns detection off.
		fields.selector.selectedImageProperty().addListener((obs, o, image) -> {
			GradientPercent percent = fields.selector.getSelectedPercent();
			if (!settingPattern && percent != null) {
				fields.shapeChoice.setValue(percent);
			}
		});
		// Turning detection on applies the detected pattern at once; turning it off keeps the
		// current pattern.
		fields.autoPatternCheck.selectedProperty().addListener((obs, o, auto) -> {
			if (auto) {
				showPattern(detectPattern());
			}
		});

		// The custom label field and the partnership button are usable only while the progeny
		// status is CUSTOM.
		fields.customProgenyField.disableProperty().bind(
				fields.progenyForm.getControl().valueProperty().isNotEqualTo(ProgenyStatus.CUSTOM));
		fields.selectPartnershipsButton.disableProperty().bind(
				fields.progenyForm.getControl().valueProperty().isNotEqualTo(ProgenyStatus.CUSTOM));
		fields.selectPartnershipsButton.setOnAction(e -> choosePartnerships());
	}

	/** Fills the controls from the selected person. */
	public void load() {
		Person person = person();
		fields.nameField.setText(person.getName());
		// An approximate birthday is shown with a leading '~'. writeTo reads that prefix back as
		// the approximate flag.
		fields.birthdayField.setText((person.isBirthdayApproximate() ? "~" : "") + person.getBirthday());
		fields.maleCheck.setSelected(person.getGender() == Gender.MALE);
		fields.femaleCheck.setSelected(person.getGender() == Gender.FEMALE);
		fields.diverseCheck.setSelected(person.getGender() == Gender.DIVERSE);

		// Old rows are removed from both the list and the box before rebuilding. Blank illness
		// lines are skipped, and one empty row is added when none remain, so there is always a
		// field to type in.
		illnessFields.clear();
		fields.progenyBox.getChildren().clear();
		person.getMedical().getIllness().lines().filter(line -> !line.isBlank()).forEach(this::addIllnessRow);
		if (illnessFields.isEmpty()) {
			addIllnessRow("");
		}
		fields.infoArea.setText(String.join("\n", person.getNotes()));

		Death death = person.getDeath();
		fields.deathAgeField.setText(death.getDeathAge().map(String::valueOf).orElse(""));
		// A missing age type shows as Jahr.
		fields.ageTypeChoice.setValue(death.getAgeType() == null ? AgeType.Jahr : death.getAgeType());
		fields.deceasedCheck.setSelected(death.isDeath());
		fields.adoptedCheck.setSelected(person.isAdopted());
		fields.indexCheck.setSelected(person.isIndex());
		fields.consultantCheck.setSelected(person.isConsultant());

		// The stored gradient is reduced to its male variant to match the choice items; a missing
		// gradient shows as BOX_0_0. showPattern sets it as code, so detection is not cleared
		// here.
		GradientPercent stored = person.getGradient() == null ? GradientPercent.BOX_0_0 : person.getGradient().forGender(Gender.MALE);
		showPattern(stored);
		// The detection stays on only while it yields the stored pattern, so a pattern chosen by
		// hand earlier is not replaced.
		fields.autoPatternCheck.setSelected(settings().isAutomaticDetection() && stored == detectPattern());

		fields.carrierCheck.setSelected(person.getMedical().isCarrierStatus());
		fields.geneArea.setText(person.getMedical().getGenes());

		fields.progenyForm.load(person);
		// The custom label is shown only for the CUSTOM status; every other status starts with an
		// empty field.
		fields.customProgenyField.setText(ProgenyStatus.CUSTOM.equals(person.getProgenyStatus()) ? person.getBinding().getLabel() : "");
		// The ids go into a HashSet that choosePartnerships replaces and writeTo copies again.
		partnerIds = person.getBinding().getPartnerPersons().stream().map(Person::getId).collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Writes the controls into the selected person. Gene lines newly typed for genes that already
	 * have a recorded test result are offered for removal first ({@link GeneDuplicateDialog}).
	 */
	public void apply() {
		Person person = person();
		String oldGenes = person.getMedical().getGenes();
		String genes = fields.geneArea.getText();
		Map<Gene.GeneId, Gene> recorded = person.getClinicalData().getGeneList();
		// GeneMentionFinder.findNewGenes compares the previous gene text, the edited text and the
		// recorded genes. It returns the gene ids to offer for removal.
		Set<Gene.GeneId> duplicates = GeneMentionFinder.findNewGenes(oldGenes, genes, recorded);
		// The dialog appears only when there are candidates. If confirmed, the lines are removed
		// from both the text and the text area so the form matches the person; if declined, the
		// text is kept as typed.
		if (!duplicates.isEmpty() && GeneDuplicateDialog.confirmDuplicateRemoval(stage, duplicates)) {
			genes = GeneMentionFinder.removeGeneLines(genes, duplicates);
			fields.geneArea.setText(genes);
		}
		writeTo(person, genes);
	}

	/**
	 * A copy of the selected person carrying the values now in the controls; the person itself is
	 * not changed. Used for the summary shown before saving.
	 */
	public Person collect() {
		try {
			// The copy is made by writing the person with the file's JSON mapper and reading it
			// back, so writeTo changes only the copy. A processing error is rethrown as
			// IllegalStateException.
			Person copy = FamilyTreeFile.jsonMapper.readValue(FamilyTreeFile.jsonMapper.writeValueAsString(person()), Person.class);
			// Uses the gene text as typed; the duplicate dialog of apply() is not shown.
			writeTo(copy, fields.geneArea.getText());
			return copy;
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void writeTo(Person person, String genes) {
		person.setName(fields.nameField.getText().strip());
		String birthday = fields.birthdayField.getText().strip();
		// The text is stored with its '~' still in place; the flag only records that the prefix
		// was there.
		person.setBirthdayApproximate(birthday.startsWith("~"));
		person.setBirthday(birthday);
		person.setGender(selectedGender());

		// Each non-empty row, stripped, becomes one line: rows 'A ', '' and 'B' give "A\nB".
		person.getMedical().setIllness(illnessFields.stream().map(field -> field.getText().strip())
				.filter(line -> !line.isEmpty()).collect(Collectors.joining("\n")));
		// The notes list is emptied and refilled from the info area's non-blank lines.
		person.getNotes().clear();
		fields.infoArea.getText().lines().filter(line -> !line.isBlank()).forEach(person.getNotes()::add);

		Death death = person.getDeath();
		String age = fields.deathAgeField.getText().strip();
		// The formatter limits the field to at most three digits, so Integer.valueOf gets a number
		// or is skipped; an empty field stores no age.
		death.setDeathAge(age.isEmpty() ? null : Integer.valueOf(age));
		death.setAgeType(fields.ageTypeChoice.getValue());
		death.setDeath(fields.deceasedCheck.isSelected());
		person.setAdopted(fields.adoptedCheck.isSelected());
		person.setIndex(fields.indexCheck.isSelected());
		person.setConsultant(fields.consultantCheck.isSelected());

		// The choice holds male variants, and forGender turns it into the variant for the gender
		// just set. No choice stores BOX_0_0.
		GradientPercent pattern = fields.shapeChoice.getValue() == null ? GradientPercent.BOX_0_0 : fields.shapeChoice.getValue();
		person.setGradient(pattern.forGender(person.getGender()));

		person.getMedical().setCarrierStatus(fields.carrierCheck.isSelected());
		person.getMedical().setGenes(genes);

		// Label and partners are written only under CUSTOM; for other statuses only
		// progenyForm.save applies.
		fields.progenyForm.save(person);
		if (ProgenyStatus.CUSTOM.equals(fields.progenyForm.getControl().getValue())) {
			person.getBinding().setLabel(fields.customProgenyField.getText().strip());
			person.getBinding().setPartners(new HashSet<>(partnerIds));
		}
	}

	/**
	 * Male wins if both male and female were checked. With neither checked, DIVERSE is returned
	 * even when its own box is unchecked.
	 */
	private Gender selectedGender() {
		if (fields.maleCheck.isSelected()) {
			return Gender.MALE;
		}
		return fields.femaleCheck.isSelected() ? Gender.FEMALE : Gender.DIVERSE;
	}

	/**
	 * Each row reruns detection on every text change while detection is on. The field is returned
	 * so the add button can focus it.
	 */
	private TextField addIllnessRow(String text) {
		TextField field = new TextField(text);
		field.setPromptText(I18n.translate("label.med.diseases"));
		field.textProperty().addListener((obs, o, n) -> {
			if (fields.autoPatternCheck.isSelected()) {
				showPattern(detectPattern());
			}
		});
		illnessFields.add(field);
		fields.progenyBox.getChildren().add(field);
		return field;
	}

	/**
	 * The pattern the illness rows call for: each slot of the settings whose keyword occurs in an
	 * illness fills its quarter; several slots give the four-quarter pattern, illnesses matching no
	 * slot the "other" pattern, no illness an empty symbol.
	 */
	private GradientPercent detectPattern() {
		// Rows are stripped, lower-cased with the ROOT locale, and empty rows are dropped, so
		// keyword matching ignores case.
		List<String> illnesses = illnessFields.stream().map(field -> field.getText().strip().toLowerCase(Locale.ROOT))
				.filter(line -> !line.isEmpty()).toList();
		if (illnesses.isEmpty()) {
			return GradientPercent.BOX_0_0;
		}
		Settings settings = settings();
		List<GradientPercent> matched = new ArrayList<>();
		// getMuster maps slot numbers to keywords. Only slots 0 to 3 with a non-blank keyword
		// count, and the stripped, lower-cased keyword must occur as a substring of some row. For
		// example, a keyword in slot 2 found in one row gives BOX_25_180.
		settings.getMuster().forEach((slot, keyword) -> {
			if (slot != null && slot >= 0 && slot < SLOT_PATTERNS.length && keyword != null && !keyword.isBlank()
					&& illnesses.stream().anyMatch(line -> line.contains(keyword.strip().toLowerCase(Locale.ROOT)))) {
				matched.add(SLOT_PATTERNS[slot]);
			}
		});
		// There are illnesses, but no slot matched, so the settings' pattern for other illnesses
		// is used.
		if (matched.isEmpty()) {
			return settings.getStandardMusterOther().forGender(Gender.MALE);
		}
		// One match gives that slot's quarter. Two or more give the settings' standard pattern,
		// reduced to its male variant like the choice items.
		return matched.size() == 1 ? matched.get(0) : settings.getStandardMuster().forGender(Gender.MALE);
	}

	/**
	 * The flag keeps the choice listener from treating this as a manual pick, so detection stays
	 * on.
	 */
	private void showPattern(GradientPercent percent) {
		settingPattern = true;
		try {
			fields.shapeChoice.setValue(percent);
		} finally {
			settingPattern = false;
		}
		updateSelectionImage();
	}

	private void updateSelectionImage() {
		GradientPercent percent = fields.shapeChoice.getValue();
		// The image file is taken from the gender-specific variant of the chosen pattern under
		// /images/. No choice or a missing resource clears the image; otherwise it is loaded at
		// 40x40 with ratio kept and smoothing on.
		URL url = percent == null ? null : getClass().getResource("/images/" + percent.forGender(selectedGender()).getImageName());
		fields.selectionImage.setImage(url == null ? null : new Image(url.toExternalForm(), 40, 40, true, true));
	}

	private void choosePartnerships() {
		Person person = person();
		// Stored ids are resolved against the document, and ids no longer found are dropped from
		// the preset.
		Set<Person> current = partnerIds.stream().map(id -> DocumentController.getInstance().getPerson(id))
				.filter(Objects::nonNull).collect(Collectors.toSet());
		List<Person> chosen = PartnershipDialog.choosePartnerships(stage, person, current);
		// An empty result keeps the previous partners and does not run the callback.
		if (!chosen.isEmpty()) {
			partnerIds = chosen.stream().map(Person::getId).collect(Collectors.toCollection(HashSet::new));
			onPartnershipsChosen.accept(chosen);
		}
	}

	private static Settings settings() {
		return AppContext.getInstance().getSettings();
	}
}
