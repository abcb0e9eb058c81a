/*
 * Renders each GradientPercent in a list cell as its display text beside a small icon, and blanks
 * the cell when it holds no item.
 */
package de.cydalin.stammbaum.gui.fx.pane.mod;

import de.cydalin.stammbaum.data.model.GradientPercent;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

class GradientPercentCell extends ListCell<GradientPercent> {
    private final ImageView imageView = new ImageView();

    @Override
    protected void updateItem(GradientPercent item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so this branch must clear both text and graphic or an earlier item's
        // icon and text would stay visible.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            // The path comes from the lower-cased name(), so a name of BOX_0_0 gives
            // /images/box_0_0.png on the classpath.
            Image iconImage = new Image(getClass().getResource("/images/" + item.name().toLowerCase() + ".png").toExternalForm());
            setText(item.getDisplayText());
            imageView.setImage(iconImage);
            imageView.setFitWidth(20);
            imageView.setFitHeight(20);

            setGraphic(imageView);
        }
    }
}
