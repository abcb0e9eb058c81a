/*
 * Builds a modal dialog that lists a person's partners as checkboxes and returns the partners that
 * are checked when the save button closes it. A partner starts checked if it is contained in the
 * given set. The dialog is shown only when the person has at least one partner. Otherwise, and on
 * cancel or close, the method returns an empty immutable list.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Dialog zum Auswählen von Partnerschaften einer Person.
 */
public class PartnershipDialog {
	
	/**
	 * Zeigt einen Dialog zur Auswahl der Partnerverbindungen an.
	 * @param owner Besitzerfenster.
	 * @param toDelete Person, deren Partnerschaften zur Auswahl angeboten werden.
	 * @param alternatives Bereits ausgewählte Partnerschaften.
	 * @return Liste der ausgewählten Partnerverbindungen; leer bei Abbruch.
	 */
	public static List<Person> choosePartnerships(final Stage owner, final Person toDelete, final Set<Person> alternatives) {
		var partnerships = toDelete.getPartners();
		// A null or empty partner collection skips the dialog and falls through to the empty list
		// at the end.
		if (partnerships != null && !partnerships.isEmpty()) {
			final Dialog dialog;
			dialog = new Dialog<>();
			dialog.setHeaderText(I18n.translate("label.family.select_partnerships"));
			dialog.initOwner(owner);
			((Stage)dialog.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo);
			
			final ButtonType okButtonType;
			okButtonType = new ButtonType(I18n.translate("action.save"), ButtonBar.ButtonData.OK_DONE);
			dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
			
			final VBox selector = new VBox(10);
			selector.setPadding(new Insets(20));
			final List<CheckBox> checkboxes = new ArrayList<>();
			for (var currPerson : partnerships) {
				final CheckBox checkbox = new CheckBox(currPerson.toString());
				checkbox.setSelected(alternatives.contains(currPerson));
				// The Person is stored as user data, so the result converter can map a checked box
				// back to its person without a parallel list.
				checkbox.setUserData(currPerson);
				checkbox.setMinWidth(300);
				checkboxes.add(checkbox);
				// The checkboxes list and the VBox receive the boxes in the same order as the
				// partner iteration, which is also the order of the returned list.
				selector.getChildren().add(checkbox);
			}
			
			final ScrollPane content = new ScrollPane(selector);
			content.setFitToWidth(true);
			content.setPrefViewportHeight(200);
			content.setPrefViewportWidth(350);
			dialog.getDialogPane().setContent(content);
			
			Callback<ButtonType, List<Person>> resultConverter;
			resultConverter = result -> {
				// Cancel, and closing the window, yield null, which showAndWait turns into an
				// empty Optional, so the caller receives List.of().
				if (result != okButtonType) {
					return null;
				}
				return checkboxes.stream().filter(CheckBox::isSelected).map(x -> ((Person) x.getUserData())).collect(Collectors.toList());
			};
			dialog.setResultConverter(resultConverter);
			
			var result = dialog.showAndWait();
			// The dialog is declared with a raw type, so the Optional's content is cast back to a
			// list of persons here.
			return (List<Person>)result.orElse(List.of());
		}
		return List.of();
	}
}
