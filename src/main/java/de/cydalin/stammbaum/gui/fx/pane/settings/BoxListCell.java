/*
 * Shows each GradientPercent in a list as its display text beside a 20 by 20 icon. The icon image
 * is looked up on the classpath by the entry's constant name. Empty or null rows are cleared, so a
 * reused cell keeps no stale text or icon.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.data.model.GradientPercent;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** List cell rendering a {@link GradientPercent} together with its preview image and label. */
class BoxListCell extends ListCell<GradientPercent> {
    private final ImageView icon = new ImageView();

    @Override
    protected void updateItem(final GradientPercent item, final boolean empty) {
        super.updateItem(item, empty);

        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        // The path is the lower-cased constant name under /images/. For example,
        // BOX_25_0_90_180_270 becomes /images/box_25_0_90_180_270.png, so each listed constant
        // needs a matching file.
        final Image image = new Image(getClass().getResource("/images/" + item.name().toLowerCase() + ".png").toExternalForm());
        setText(item.getDisplayText());
        icon.setImage(image);
        icon.setFitWidth(20);
        icon.setFitHeight(20);
        setGraphic(icon);
    }
}
