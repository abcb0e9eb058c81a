package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Hinweis des Lizenzservers auf eine neuere Programmversion. Der Server schickt ihn in den Feldern
 * {@code notice}, {@code notice_version}, {@code notice_url} mit, signiert in {@code notice_sig}.
 * Angezeigt wird er nur, wenn {@link #verify(Map, String)} die Signatur bestätigt hat.
 */
public class VersionNotice {

    /** Marker, den {@link #verify} in die Antwort schreibt, wenn die Signatur stimmt. */
    static final String VERIFIED_KEY = "_notice_verified";

    private final String text;
    private final String version;
    private final String url;

    private VersionNotice(String text, String version, String url) {
        this.text = text;
        this.version = version;
        this.url = url;
    }

    /**
     * Liest den Hinweis aus einer Serverantwort.
     *
     * @return der Hinweis, oder {@code null}, wenn die Antwort keinen geprüften Hinweis enthält
     */
    public static VersionNotice fromResponse(Map<String, String> response) {
        // Only a map that verify has marked counts. Calling fromResponse without verify first
        // always gives null.
        if (response == null || !"true".equals(response.get(VERIFIED_KEY))) {
            return null;
        }
        String text = response.get("notice");
        // A signed notice with blank text still shows nothing.
        if (text == null || text.isBlank()) {
            return null;
        }
        // Version and url may be null here. show handles both.
        return new VersionNotice(text, response.get("notice_version"), response.get("notice_url"));
    }

    /**
     * Prüft die Signatur des Hinweises gegen die Nonce dieser Anfrage und markiert die Antwort als
     * geprüft. Ein Hinweis ohne oder mit falscher Signatur bleibt unmarkiert und wird nie gezeigt.
     */
    public static void verify(Map<String, String> response, String nonce) {
        // The marker is cleared first, so a "_notice_verified" sent inside the server response
        // never passes for a checked signature.
        response.remove(VERIFIED_KEY);
        String signature = response.get("notice_sig");
        // The response must echo this request's nonce, so a signed notice taken from an earlier
        // answer is never accepted.
        if (signature == null || nonce == null || !nonce.equals(response.get("nonce"))) {
            return;
        }
        try {
            // Fields are joined in the order notice, version, url, nonce, salt, and that order
            // must match the signing side. A missing field enters as the text "null" through
            // string concatenation.
            String expected = HardwareId.sha256Hex(response.get("notice") + response.get("notice_version")
                    + response.get("notice_url") + nonce + LicenseValidator.signatureSalt());
            // Any mismatch leaves the response unmarked.
            if (expected.equals(signature)) {
                response.put(VERIFIED_KEY, "true");
            }
        } catch (Exception e) {
            // without a hash the notice counts as unverified
        }
    }

    /**
     * Zeigt den Hinweis an.
     *
     * @param unsupported {@code true}, wenn diese Version nicht mehr unterstützt wird (Fehler),
     *                    sonst ein Hinweis auf die neuere Version
     */
    public void show(boolean unsupported) {
        Alert alert = new Alert(unsupported ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
        alert.setTitle(I18n.translate("label.version_notice.title"));
        // An unsupported version gets a fixed header. Otherwise the header is the title plus the
        // version, or no header when the version is missing.
        alert.setHeaderText(unsupported
                ? I18n.translate("label.version_notice.unsupported")
                : (version == null || version.isBlank() ? null : I18n.translate("label.version_notice.title") + " " + version));
        alert.setContentText(text);
        // CANCEL_CLOSE lets the window's close button end the dialog through this button.
        ButtonType noted = new ButtonType(I18n.translate("label.common.noted"), ButtonBar.ButtonData.CANCEL_CLOSE);
        if (url != null && !url.isBlank()) {
            // The open button exists only with a non-blank url, so showDocument never receives an
            // empty link.
            ButtonType open = new ButtonType(I18n.translate("action.version_notice.open"), ButtonBar.ButtonData.OK_DONE);
            alert.getButtonTypes().setAll(open, noted);
        } else {
            alert.getButtonTypes().setAll(noted);
        }
        DialogSupport.installContentFallback(alert);
        // An owner is set only while the main window is showing, for example not during the
        // license check at start.
        if (MainWindow.mainStage != null && MainWindow.mainStage.isShowing()) {
            alert.initOwner(MainWindow.mainStage);
        }
        alert.setOnShown(e -> ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(MainWindow.logo));
        // Only the open button opens the link. Both "noted" and closing the window do nothing.
        alert.showAndWait()
                .filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .ifPresent(b -> StammbaumApp.hostServices.showDocument(url));
    }
}
