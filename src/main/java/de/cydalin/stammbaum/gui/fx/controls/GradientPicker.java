/*
 * Builds a horizontal row of image toggle buttons, one for each GradientPercent, and tracks which
 * one is chosen. Each button's selection listener shows or hides its blue outline and writes its
 * image into selectedImage. The percentByImage map turns that image back into a GradientPercent
 * for getSelectedPercent. All buttons share one ToggleGroup, so selecting one deselects the
 * others. setSelectedPercent and clearSelection drive the same buttons from code.
 */
package de.cydalin.stammbaum.gui.fx.controls;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.tracking.ControlBinder;
import de.cydalin.stammbaum.data.model.GradientPercent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class GradientPicker extends HBox {
    private final ToggleGroup toggleGroup = new ToggleGroup();
    private final List<ToggleButton> toggleButtons = new ArrayList<>();
    private final ObjectProperty<Image> selectedImage = new SimpleObjectProperty<>();
    /**
     * Lookups depend on the Image object created in the constructor, which is also the value
     * stored in selectedImage.
     */
    private final Map<Image, GradientPercent> percentByImage = new HashMap<>();

    public GradientPicker(List<GradientPercent> percents, Button defaultButton) {
        super(10);
        setPadding(new Insets(10));
        
        int i = 0;
        for (GradientPercent percent : percents) {
            // The resource path comes from the lower-cased constant name, so a constant named ABC
            // loads /images/abc.png.
            Image img = new Image(getClass().getResource("/images/" + percent.name().toLowerCase() + ".png").toExternalForm());
            percentByImage.put(img, percent);
            
            ImageView imageView = new ImageView(img);
            imageView.setFitWidth(40);
            imageView.setFitHeight(40);
            imageView.setPreserveRatio(true);
            
            StackPane stack = new StackPane();
            stack.getChildren().add(imageView);
            
            // The outline is sized to the 40×40 fit box rather than to the scaled image.
            Rectangle overlay = new Rectangle(imageView.getFitWidth(), imageView.getFitHeight());
            overlay.setStroke(Color.BLUE);
            overlay.setStrokeWidth(3);
            overlay.setFill(Color.TRANSPARENT);
            overlay.setVisible(false);
            stack.getChildren().add(overlay);
            
            ToggleButton tb = new ToggleButton();
            ControlBinder.bind(tb, percent.name(), getClass());
            tb.setGraphic(stack);
            tb.setToggleGroup(toggleGroup);
            tb.setStyle("-fx-background-color: transparent; -fx-padding: 0;");
            // Only the first six buttons (i from 0 to 5) get a tooltip: the translated label
            // followed by the index, so the third button shows the label plus "2".
            if (i <= 5) tb.setTooltip(new Tooltip(I18n.translate("label.key.alt") + i));
            i++;
            
            // Consuming Enter and Space on key press stops the button's built-in handling from
            // acting, so the release handler below is the only place these keys take effect.
            tb.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    event.consume();
                } else if (event.getCode() == KeyCode.SPACE) {
                    event.consume();
                }
            });
            
            tb.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.SPACE) {
                    tb.setSelected(!tb.isSelected());
                    event.consume();
                } else if (event.getCode() == KeyCode.ENTER) {
                    // Enter on a focused button submits the surrounding form through the given
                    // default button.
                    defaultButton.fire();
                    event.consume();
                }
            });
            
            toggleButtons.add(tb);

            tb.selectedProperty().addListener((obs, oldSelected, nowSelected) -> {
                overlay.setVisible(nowSelected);
                if (nowSelected) {
                    selectedImage.set(img);
                } else if (selectedImage.get() == img) {
                    selectedImage.set(null);
                }
            });
            
            this.getChildren().add(tb);
        }
    }

    /**
     * Returns null when nothing is selected, because the map holds no null key.
     */
    public GradientPercent getSelectedPercent() {
        return percentByImage.get(selectedImage.get());
    }

    public void setSelectedPercent(GradientPercent percent) {
        // A null or unknown percent matches no entry, which leads to clearSelection.
        Image img = percentByImage.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(percent))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
        
        if (img != null) {
            for (ToggleButton tb : toggleButtons) {
                // This relies on each graphic being a StackPane with the ImageView at index 0 and
                // the outline Rectangle at index 1.
                ImageView iv = (ImageView) ((StackPane) tb.getGraphic()).getChildren().get(0);
                if (iv.getImage() == img) {
                    tb.setSelected(true);
                    selectedImage.set(img);
                    break;
                }
            }
        } else {
            clearSelection();
        }
    }

    public void clearSelection() {
        toggleGroup.selectToggle(null);
        selectedImage.set(null);
        // The outlines are hidden here directly as well as through the selection listeners.
        toggleButtons.forEach(tb -> {
            ((Rectangle) ((StackPane) tb.getGraphic()).getChildren().get(1)).setVisible(false);
        });
    }

    public ObjectProperty<Image> selectedImageProperty() {
        return selectedImage;
    }
}
