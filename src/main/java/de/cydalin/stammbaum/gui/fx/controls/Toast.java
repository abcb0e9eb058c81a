package de.cydalin.stammbaum.gui.fx.controls;

import javafx.animation.FadeTransition;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Transient message that fades in and out over a Stage; only one is shown at
 * a time.
 */
public class Toast {

    /**
     * Shared by all calls; it points to the newest toast so it can be hidden when a new one
     * appears.
     */
    private static Popup currentPopup = null;

    public static void showToast(Stage parent, String message) {
        if (currentPopup != null)
            currentPopup.hide();

        Popup popup = new Popup();
        currentPopup = popup;

        Label label = new Label(message);
        label.setStyle(
                "-fx-background-color: rgba(50, 50, 50, 0.85); " +
                        "-fx-text-fill: white; " +
                        "-fx-padding: 10 20 10 20; " +
                        "-fx-background-radius: 20; " +
                        "-fx-font-size: 14px;"
        );
        popup.getContent().add(label);

        // The popup needs a laid-out size for the centring - done once it is shown.
        popup.setOnShown(e -> {
            popup.setX(parent.getX() + parent.getWidth() / 2 - popup.getWidth() / 2);
            // Horizontally centred over the parent, with the top edge at three quarters of the
            // parent's height.
            popup.setY(parent.getY() + parent.getHeight() * 0.75);
        });
        popup.show(parent);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(200), label);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);

        // show a while, then fade out
        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), label);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        // Both fades start together. The 2.2 s delay keeps the text fully visible for about 2 s
        // after the 0.2 s fade-in, then it fades out over 0.5 s.
        fadeOut.setDelay(Duration.seconds(2.2));
        fadeOut.setOnFinished(e -> {
            popup.hide();
            // A newer toast may already be current; clear the reference only if it still points to
            // this one.
            if (currentPopup == popup)
                currentPopup = null;
        });

        fadeIn.play();
        fadeOut.play();
    }
}
