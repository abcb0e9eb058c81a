/*
 * Talks to the licence server through a nonce-and-signature exchange and turns the reply into a
 * Status that drives the application's read-only state. postToLicenseServer fetches a nonce, posts
 * a hashed request, then parses and verifies the response. When no usable answer arrives it falls
 * back to SERVER_OFFLINE or INTERNET_LOSS. validateLicense reacts on the calling thread, while
 * validateInBackground does the network part on its own thread and applies the outcome on the
 * JavaFX thread, where it may stop the heartbeat, open the activation pane or switch to read-only
 * mode.
 */
package de.cydalin.stammbaum.controller.license;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ProxyConfigurer;
import de.cydalin.stammbaum.controller.SaveHelper;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.gui.fx.ActivationPane;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * Prüft Lizenzen asynchron gegen den Lizenzserver und steuert das Vorgehen bei Verbindungsabbrüchen.
 */
public class LicenseValidator {

    private final static String secretSeed = "<secret-seed>";
    // Adresse des Lizenzservers; die Systemeigenschaft richtet Läufe und Tests auf einen anderen Server (z. B. stubs/)
    private static final String licenseServerUrl = System.getProperty("smartpedigree.licenseServer", "https://license.vendor.example/");

    /**
     * Shared by all requests; Jackson's ObjectMapper can be used from several threads once
     * configured.
     */
    public static final ObjectMapper jsonMapper = new ObjectMapper();

    // Version automatisch beim Start und bei Serveranfragen mitsenden
    final static String appVersion = AboutWindow.getAppVersion();

    // Salt für die Signaturen von Anfrage und Antwort
    static String signatureSalt() {
        return "<signature-salt>";
    }

    /**
     * One client serves both the nonce and the request calls. The default proxy selector and the
     * proxy authenticator route it through configured proxies. The 10-second timeout covers only
     * connection setup, not waiting for the response.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .proxy(ProxySelector.getDefault())
            .authenticator(ProxyConfigurer.PROXY_AUTHENTICATOR)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Prüft die Lizenz synchron gegen den Lizenzserver.
     *
     * @param value Lizenzschlüssel
     * @return der validierte {@link Status}
     */
    public static Status validateLicense(String value) {
        // Blocks the caller for the whole network round trip, including the reachability probes on
        // the offline path.
        Map<String, String> map = postToLicenseServer(value, "validate");
        Status status = Status.fromName(map.get("status"));
        VersionNotice notice = VersionNotice.fromResponse(map);

        // Only VALID stores the server data and lifts read-only mode.
        if (Status.VALID.equals(status)) {
            LicenseManager.saveFromServer(map);
            AppContext.getInstance().setReadOnly(false);
            if (notice != null) notice.show(false);
            return status;
        } else if (Status.UNSUPPORTED.equals(status) && notice != null) {
            notice.show(true);
            return status;
        }

        // A missing internet connection gets its own message; every other status shows its own
        // message text.
        String msg = Status.INTERNET_LOSS.equals(status)
                ? I18n.translate("msg.error.connect_internet")
                : status.getMessage();

        DialogSupport.showTextAlertOnMainWindow(
                I18n.translate("msg.error.validation"),
                null, msg, Alert.AlertType.ERROR);
        return status;
    }

    /**
     * Asynchrone Lizenzprüfung im Hintergrund.
     */
    public static void validateInBackground(String value, Stage stage) {
        // A fresh thread per call does the network part; every UI and state change is posted back
        // to the JavaFX thread through runLater.
        new Thread(() -> {

            Map<String, String> map = postToLicenseServer(value, "validate");
            Status status = Status.fromName(map.get("status"));
            VersionNotice notice = VersionNotice.fromResponse(map);

            Platform.runLater(() -> {
                if (Status.VALID.equals(status)) {
                    LicenseManager.saveFromServer(map);
                    AppContext.getInstance().setReadOnly(false);
                    if (notice != null) notice.show(false);

                } else if (isConnectionFailure(status)) {
                    // A connection failure does not lock at once; enterReadOnlyMode decides by the
                    // offline lease.
                    enterReadOnlyMode();

                } else if (Status.UNSUPPORTED.equals(status)) {
                    // An unsupported version stops further heartbeat checks and switches to
                    // read-only mode.
                    HeartbeatScheduler.stopHeartbeat();
                    AppContext.getInstance().setReadOnly(true);
                    if (notice != null)
                        notice.show(true);
                    else
                        DialogSupport.showTextAlertOnMainWindow(
                                I18n.translate("label.version_notice.title"),
                                I18n.translate("label.version_notice.unsupported"),
                                status.getMessage(),
                                Alert.AlertType.ERROR);

                } else if (Status.UNKNOWN.equals(status)) {
                    // Lizenzstatus ist unbekannt — nichts ändern, nur protokollieren
                    System.err.println("Lizenzserver: unbekannter Status " + map.get("status"));
                    if (notice != null) notice.show(false);

                } else if (Status.EXPIRED.equals(status)) {
                    // The activation pane opens only while the application is still writable.
                    if (!AppContext.getInstance().getReadOnlyProperty().get()) {
                        ActivationPane aktivierungsGui = new ActivationPane(stage);
                        aktivierungsGui.show(
                                ActivationPane.Status.EXPIRED,
                                I18n.translate("format.license.expired_action", I18n.translate("label.sys.license")),
                                List.of());
                    }

                } else {
                    // Any other status stops the heartbeat, shows an error and switches to
                    // read-only mode.
                    HeartbeatScheduler.stopHeartbeat();
                    DialogSupport.showTextAlertOnMainWindow(
                            I18n.translate("license.error.conflict"),
                            I18n.translate("license.info.readonly_activating"),
                            status.getMessage(),
                            Alert.AlertType.ERROR);
                    AppContext.getInstance().setReadOnly(true);
                }
            });
        }).start();
    }

    /**
     * Bewertet den Validierungsstatus ausschließlich in Bezug auf die Verbindung:
     * {@code SERVER_OFFLINE} (Server nicht erreichbar) und {@code INTERNET_LOSS}
     * (PC offline) sind die beiden Fälle, in denen das Prüfergebnis nicht
     * vertrauenswürdig feststeht.
     */
    static boolean isConnectionFailure(Status status) {
        return Status.SERVER_OFFLINE.equals(status) || Status.INTERNET_LOSS.equals(status);
    }

    /**
     * Sperrt nur, wenn die Offline-Lease nicht mehr gültig ist und noch nicht
     * gesperrt wurde. Die Lease wird hier nicht erneuert.
     */
    private static void enterReadOnlyMode() {

        // Both conditions must hold, so a still valid lease or an already locked application
        // changes nothing. Every open tab controller is passed to SaveHelper in READ_ONLY mode
        // before the switch.
        if (!LicenseManager.isLeaseValidNow() && !AppContext.getInstance().getReadOnlyProperty().get()) {
            DocumentController[] ctrl = AppContext.getInstance().getTabContexts().values()
                        .toArray(DocumentController[]::new);
            SaveHelper.checkUnsaved(SaveHelper.Mode.READ_ONLY, ctrl);
            AppContext.getInstance().updateReadOnly(true, I18n.translate("msg.error.offline_expired"), I18n.translate("msg.info.readonly_offline"));
        }
    }

    /**
     * Signierte Anfrage an den Lizenzserver.
     *
     * @param value    Lizenzschlüssel
     * @param endPoint zu verwendender endpoint
     * @return Anfrage-Ergebnis der Map
     */
    public static Map<String, String> postToLicenseServer(String value, final String endPoint) {
        // The production path uses the real probe; sendSignedRequest takes the base URL and the
        // probe as parameters so another server and probe can be passed in.
        return sendSignedRequest(licenseServerUrl, value, endPoint, LicenseValidator::isInternetReachable);
    }

    /**
     * Führt den signierten Nonce-Challenge-Aufruf gegen einen Lizenzserver aus —
     * offline-fallback inklusive.
     */
    static Map<String, String> sendSignedRequest(String baseUrl, String value, String endPoint,
                                                 BooleanSupplier internetReachable) {
        try {
            String nonce = fetchNonce(baseUrl);
            // Without a nonce no signed request is possible, so the result is the offline
            // fallback.
            if (nonce == null) {
                SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": Server nicht erreichbar (keine Nonce)");
                return offlineFallback(internetReachable);
            }

            String hwid = HardwareId.computeHardwareId();
            // The hash joins licence key, hardware id, nonce, version and salt in this order; the
            // server must hash the same joined string, so changing any part or the order breaks
            // every request.
            String signature = HardwareId.sha256Hex(value + hwid + nonce + appVersion + signatureSalt());

            Map<String, String> params = new HashMap<>();
            params.put("nonce", nonce);
            params.put("hwid", hwid);
            params.put("license", value);
            params.put("version", appVersion); // Version mitsenden
            params.put("signature", signature);

            String json = jsonMapper.writeValueAsString(params);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + endPoint + ".php"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "Java License Client")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // null here covers HTTP 5xx, a blank or non-JSON body, and JSON without a status
            // field.
            Map<String, String> responseMap = parseResponse(response.statusCode(), response.body());
            if (responseMap == null) {
                SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": keine gültige Antwort (HTTP " + response.statusCode() + ")");
                return offlineFallback(internetReachable);
            }
            try {
                verifyResponse(responseMap, nonce);
            } catch (Exception verifyEx) {
                SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": Antwort abgewiesen: " + verifyEx.getMessage());
                // Rethrown so it reaches the generic catch below and becomes a RuntimeException
                // instead of an offline status.
                throw verifyEx;
            }
            VersionNotice.verify(responseMap, nonce);
            // A signed notice that verify did not mark with _notice_verified is only logged; the
            // response is still returned.
            if (responseMap.get("notice_sig") != null && responseMap.get("_notice_verified") == null) {
                SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": Versionshinweis mit ungültiger Signatur ignoriert");
            }
            if (!Status.VALID.name().equals(responseMap.get("status"))) {
                SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": " + responseMap.get("status"));
            }
            return responseMap;

        } catch (IOException e) {
            // IOException, which includes timeouts of the HTTP client, counts as no answer and
            // leads to the offline fallback.
            SecurityLog.log(SecurityLog.Area.LICENSE, endPoint + ": Verbindung fehlgeschlagen (" + e.getClass().getSimpleName() + ")");
            return offlineFallback(internetReachable);
        } catch (Exception e) {
            // Everything else, including a failed verification and an interruption, escapes to the
            // caller as a RuntimeException.
            throw new RuntimeException("Lizenzprüfung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /**
     * Ersatzstatus, wenn keine Serverantwort vorliegt: bestimmt anhand von {@code internetReachable},
     * ob der Server offline ist oder der PC keine Internetverbindung hat.
     *
     * @param internetReachable Probe ob das Internet erreichbar ist
     * @return das Ergebnis-{@link Map}
     */
    private static Map<String, String> offlineFallback(BooleanSupplier internetReachable) {
        // The probe runs synchronously: internet reachable but no server reply means
        // SERVER_OFFLINE, otherwise INTERNET_LOSS.
        return Map.of("status", internetReachable.getAsBoolean()
                ? Status.SERVER_OFFLINE.name() : Status.INTERNET_LOSS.name());
    }

    private static String fetchNonce(final String baseUrl) throws IOException, InterruptedException {
        // The nonce is fetched with a plain GET to get_nonce.php under the base address.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "get_nonce.php"))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        Map<String, String> map = parseJsonMap(response.statusCode(), response.body());
        // null when the body did not parse or carries no nonce key.
        return map == null ? null : map.get("nonce");
    }

    /**
     * Parst eine Server-Antwort — ausschließlich gültiges JSON (HTTP &lt; 500), das
     * ein {@code status}-Feld enthält, ist eine Antwort; sonst liefert die Methode
     * {@code null} und der Aufrufer fällt auf Offline-Status zurück.
     */
    static Map<String, String> parseResponse(int httpCode, String body) {
        Map<String, String> map = parseJsonMap(httpCode, body);
        if (map == null || map.get("status") == null) {
            return null;
        }
        return map;
    }

    /** Gemeinsame Basis für Nonce- und Validierungsantwort: nur HTTP &lt; 500 UND JSON. */
    private static Map<String, String> parseJsonMap(int httpCode, String body) {
        // HTTP 5xx ist nie eine belastbare Antwort
        if (httpCode >= 500 || body == null || body.isBlank()) {
            return null;
        }
        try {
            // Every value must map to a string; a nested object or array makes the parse fail,
            // which yields null.
            return jsonMapper.readValue(body, new TypeReference<Map<String, String>>() {});
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Checks only VALID responses: the nonce must equal the one sent and the server signature must
     * match the recomputed hash, otherwise an Exception is thrown.
     */
    private static void verifyResponse(Map<String, String> map, String nonce) throws Exception {
        String status = map.get("status");
        String expires = map.get("expires");
        String receivedHwid = map.get("hwid");
        String licenseKey = map.get("license");
        String lease = map.get("lease");
        String receivedNonce = map.get("nonce");
        String serverSig = map.get("signature");

        if (!"VALID".equals(status)) {
            // Non-VALID replies are returned unverified, since they grant nothing.
            return;
        }
        if (receivedNonce == null || !receivedNonce.equals(nonce)) {
            throw new Exception("Nonce-Fehler: Replay Attacke erkannt.");
        }
        // The hash covers status, licence, expires, hwid, lease and nonce in this order plus the
        // salt; a missing field enters the string as the text "null".
        String expected = HardwareId.sha256Hex(status + licenseKey + expires + receivedHwid + lease + receivedNonce + signatureSalt());
        if (!expected.equals(serverSig)) {
            throw new Exception("Server-Signatur ungültig. Manipulation vermutet.");
        }
    }

    /**
     * Adressen für die Prüfung, ob eine Internetverbindung besteht.
     */
    final static List<String> probeUrls = List.of(
            "https://vendor.example/.well-known/security.txt",
            "https://license.vendor.example/"
    );

    /**
     * Probe ob Internetverbindung noch besteht.
     *
     * @return {@code true}, sobald irgendeine Probe erreichbar ist.
     */
    static boolean isInternetReachable() {
        // Probes are tried in list order and the first success wins; if the first times out and
        // the second answers, the result is true.
        for (String probeUrl : probeUrls) {
            try {
                pingUrl(probeUrl);
                return true;
            } catch (Exception ignored) {
            }
        }
        // false only after every probe has failed.
        return false;
    }

    /**
     * Sendet eine HEAD-Anfrage an die Adresse.
     *
     * @param probeUrl Adresse für den Ping
     * @throws Exception bei Netzwerkfehler.
     */
    static void pingUrl(String probeUrl) throws Exception {
        URL url = new URI(probeUrl).toURL();
        // Takes the first proxy the default selector returns for the address, so the probe follows
        // the same proxy settings as the HTTP client.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(
                (Proxy) ProxySelector.getDefault().select(url.toURI()).getFirst());
        conn.setRequestMethod("HEAD");
        conn.setRequestProperty("User-Agent", "Java License Client");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // Any HTTP status counts as reachable, even an error code; only a failed connection or
            // read throws.
            conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
}
