package de.cydalin.stammbaum.controller.license;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.data.io.LicenseResponse;
import de.cydalin.stammbaum.gui.fx.ActivationPane;
import de.cydalin.stammbaum.gui.fx.controls.DialogSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages the lifecycle of local license files.
 * <p>
 * Licence files are AES-encrypted; access goes through a lazily created
 * {@link LicenseFileStore}.
 * </p>
 */
public class LicenseManager {

    /**
     * verifyLocal shows a reminder from this many days before expiry. getExpiryWarning uses 31
     * days instead.
     */
    private static final int DAYS_WARNING = 10;

    /**
     * Compared with equals against serverData.license, so case matters.
     */
    public static String TRIAL_MARKER = "TRIAL";

    /**
     * Returns the passphrase used to derive the AES-128 encryption key for local license
     * file storage.
     */
    static String secretPassphrase() {
        return "LICENSE_FILE_PASSPHRASE_PLACEHOLDER";
    }

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Lazily created license file store.
     */
    private static LicenseFileStore cache;

    /**
     * Synchronized so that concurrent first calls create only one store.
     */
    private static synchronized LicenseFileStore getStore() {
        if (cache == null) {
            // Only files that can be decrypted and parsed are accepted.
            cache = LicenseFileStore.createWithFilter(LicenseManager::canParse);
        }
        return cache;
    }

    private static Path licensePath() {
        // Uses the first stored file that isTrialFile accepts, otherwise the store's default path.
        // orElse evaluates getLicensePath even when a file is found.
        return getStore().findLicenseFile(LicenseManager::isTrialFile).orElse(getStore().getLicensePath());
    }

    /**
     * Any read, decrypt or parse failure makes the store ignore the file.
     */
    private static boolean canParse(Path p) {
        try {
            return readFile(p) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isTrialFile(Path path) {
        try {
            // True only when serverData.license equals TRIAL_MARKER. Any exception, including a
            // null serverData, yields false.
            return TRIAL_MARKER.equals(readFile(path).serverData.license);
        } catch (Exception e) {
            return false;
        }
    }

    private static LicenseResponse readFile(Path p) throws Exception {
        // Files hold AES-encrypted JSON and are decrypted with the key from aesKey before parsing.
        return LicenseValidator.jsonMapper.readValue(decrypt(Files.readAllBytes(p)), LicenseResponse.class);
    }

    /**
     * True when no stored file passes isTrialFile.
     */
    public static boolean hasNoLicense() {
        return getStore().findLicenseFile(LicenseManager::isTrialFile).isEmpty();
    }

    /**
     * Returns a user-visible warning when the license expires within 31 days or is a trial.
     * For trial licenses an informational message is always returned.
     *
     * @return warning string (may be empty for long-dated paid licenses)
     */
    public static String getExpiryWarning() {
        LicenseResponse stored = readCurrent();
        // expires must be an ISO date (yyyy-MM-dd); any other form throws DateTimeParseException.
        LocalDate expiresDate = LocalDate.parse(stored.serverData.expires);
        // Trials are checked first, so they always get the info text, however many days remain.
        if (stored.serverData.license.equals(TRIAL_MARKER))
            return I18n.translate("license.info.trial_valid_until",
                    expiresDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        // DAYS.between counts whole days from today. Expiry 30 days ahead gives 30 and a warning.
        // Expiry today gives 0, and a past expiry a negative number; both warn.
        if (ChronoUnit.DAYS.between(LocalDate.now(), expiresDate) < 31)
            return I18n.translate("license.warn.expiry_date",
                    expiresDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        return "";
    }

    static LicenseResponse readCurrent() {
        try {
            // Any failure, including a missing file, is rethrown unchecked.
            return readFile(licensePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates {@code localMetadata.lastRun} to the current Unix time in seconds,
     * which is used for rollback detection.
     */
    public static void touchLastRun() {
        try {
            LicenseResponse resp = readCurrent();
            if (resp != null) {
                // Stored in seconds and compared with the current seconds in verifyLocal. A clock
                // set back below this value fails that check.
                resp.localMetadata.lastRun = System.currentTimeMillis() / 1000L;
                String json = LicenseValidator.jsonMapper.writeValueAsString(resp);
                getStore().writeFile(licensePath(), encrypt(json));
            }
        } catch (Exception e) {
            // On failure this is only logged, and lastRun keeps its old value.
            System.err.println("Konnte lastRun nicht aktualisieren: " + e.getMessage());
        }
    }

    /**
     * Assembles and persists a {@link LicenseResponse} from the fields of a successful
     * server response. The store's global flag is set unless the license is floating or a trial.
     *
     * @param licDetails map containing all server response fields plus {@code "signature"}
     */
    public static void saveFromServer(Map<String, String> licDetails) {
        LicenseResponse lic = new LicenseResponse();
        lic.serverData = new LicenseResponse.ServerData();
        lic.serverData.status = licDetails.get("status");
        lic.serverData.license = licDetails.get("license");
        lic.serverData.expires = licDetails.get("expires");
        lic.serverData.hwid = licDetails.get("hwid");
        lic.serverData.lease = licDetails.get("lease");
        lic.serverData.nonce = licDetails.get("nonce");
        lic.signature = licDetails.get("signature");
        lic.localMetadata = new LicenseResponse.LocalMetadata();
        // Integer division gives whole Unix seconds, the same unit touchLastRun writes.
        lic.localMetadata.lastRun = System.currentTimeMillis() / 1000;

        String licJson;
        try {
            licJson = LicenseValidator.jsonMapper.writeValueAsString(lic);
            // The global flag is set unless hwid is "FLOATING" or the license is a trial.
            boolean global = !"FLOATING".equals(lic.serverData.hwid)
                    && !TRIAL_MARKER.equals(lic.serverData.license);
            getStore().save(encrypt(licJson), global);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns the license value of the stored license ({@code "TRIAL"} for trials). */
    static String getLicenseType() {
        return readCurrent().serverData.license;
    }

    /**
     * Checks whether the stored lease allows offline use at the current moment.
     *
     * @return {@code true} if the lease is present and has not yet expired
     */
    static boolean isLeaseValidNow() {
        try {
            return isLeaseValid(readCurrent().serverData.lease, Instant.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Checks if a given lease string is still valid relative to the provided wall-clock time.
     *
     * @param lease lease string formatted as {@code yyyy-MM-dd HH:mm:ss} (UTC), or {@code null}
     * @param now   the reference time
     * @return {@code true} if the lease has not expired
     */
    static boolean isLeaseValid(String lease, Instant now) {
        if (lease == null) return false;
        try {
            // The lease is read as UTC and stays valid up to and including its exact second. An
            // unparseable lease counts as expired.
            return !now.isAfter(LocalDateTime.parse(lease, DATE_FORMAT).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Maps the server status and runs the failure callbacks if it is not {@link Status#VALID}.
     *
     * @param statusStr  status string received from the server
     * @param deleteFile whether {@code windowCloser} also runs on failure
     * @param mapStatus  mapper from raw string to {@link Status}
     * @param warnHandler callback run on failure
     * @param windowCloser callback run on failure if {@code deleteFile} is set
     * @return resolved {@link Status}
     */
    static Status checkStatus(String statusStr, boolean deleteFile, Function<String, Status> mapStatus,
                               Runnable warnHandler, Runnable windowCloser) {
        Status status = mapStatus.apply(statusStr);
        // For any status other than VALID, warnHandler runs first, then windowCloser if deleteFile
        // is set.
        if (!status.equals(Status.VALID)) {
            warnHandler.run();
            if (deleteFile) windowCloser.run();
        }
        return status;
    }

    /**
     * Logs the offline grace-period expiry and shows an error dialog for floating licenses.
     */
    static void warnReadOnly() {
        SecurityLog.log(SecurityLog.Area.LICENSE, "Offline-Nachweis (Lease) abgelaufen, schreibgeschützt bis zur nächsten Prüfung");
        // isFloating reads the file again and throws if it cannot be read.
        if (LicenseManager.isFloating()) {
            DialogSupport.showTextAlertOnMainWindow(I18n.translate("msg.error.offline_expired"), I18n.translate("license.info.readonly_activating"), I18n.translate("msg.license.save_recovery"), Alert.AlertType.ERROR);
        }
    }

    /**
     * Deletes any locally stored license file.
     */
    public static void deleteLocal() {
        // Deletes only the first file that isTrialFile accepts, which is the same file licensePath
        // reads.
        getStore().findLicenseFile(LicenseManager::isTrialFile).ifPresent(licFile -> getStore().deleteFile(licFile));
    }

    /**
     * Validates the locally stored license file and opens the reactivation dialog when necessary.
     * The lease is not checked here: a lapsed lease opens the program read-only (see StammbaumApp).
     *
     * <p>Checks performed (in order):</p>
     * <ol>
     *   <li>Signature (hash of the server data fields and the salt)</li>
     *   <li>Hardware ID (must match {@link HardwareId#computeHardwareId()} unless floating)</li>
     *   <li>Clock rollback (current time must be &ge; {@code localMetadata.lastRun})</li>
     *   <li>License expiry date</li>
     * </ol>
     *
     * @param stage the primary stage used as parent for dialogs
     * @return {@code false} if one of the checks failed, otherwise {@code true}
     */
    public static boolean verifyLocal(Stage stage) {
        LicenseResponse stored = readCurrent();

        String st = stored.serverData.status;
        String exp = stored.serverData.expires;
        String hw = stored.serverData.hwid;
        String type = stored.serverData.license;
        String lease = stored.serverData.lease;
        String nonce = stored.serverData.nonce;
        String sig = stored.signature;

        try {
            // Only sign ServerData fields to check validity

            String dataToSign = st + type + exp + hw + lease + nonce + LicenseValidator.signatureSalt();
            // The field order and the salt are fixed. Reordering them changes the hash, and every
            // stored file fails. A null field enters the hash as the text "null".
            String expected = HardwareId.sha256Hex(dataToSign);
            if (!expected.equals(sig)) {
                SecurityLog.log(SecurityLog.Area.LICENSE, "Lokale Lizenzdatei: Signatur ungültig, Datei verworfen");
                DialogSupport.showTextAlertOnMainWindow(I18n.translate("license.error.manipulation"), I18n.translate("license.error.invalid_signature"), I18n.translate("license.info.server_req"), Alert.AlertType.ERROR);
                // A bad signature or hardware ID deletes the file, so the next start needs the
                // server again. A clock rollback keeps the file.
                deleteLocal();
                return false;
            }

            // Floating-Licenses are not machine-bound
            if (!hw.equals("FLOATING")) {
                String currentHwId = HardwareId.computeHardwareId();
                if (!currentHwId.equals(hw)) {
                    SecurityLog.log(SecurityLog.Area.LICENSE, "Lokale Lizenzdatei: Hardware-ID passt nicht, Datei verworfen");
                    DialogSupport.showTextAlertOnMainWindow(I18n.translate("license.error.manipulation"), I18n.translate("license.error.invalid_hwid"), I18n.translate("license.info.server_req"), Alert.AlertType.ERROR);
                    deleteLocal();
                    return false;
                }
            }

            // Clock rollback check
            if ((System.currentTimeMillis() / 1000L) < stored.localMetadata.lastRun) {
                // Compared in whole seconds, the unit touchLastRun and saveFromServer write.
                SecurityLog.log(SecurityLog.Area.LICENSE, "Systemzeit liegt vor dem letzten Programmstart");
                DialogSupport.showTextAlertOnMainWindow(I18n.translate("license.error.manipulation"), I18n.translate("license.error.clock_rollback"), I18n.translate("license.info.server_req"), Alert.AlertType.ERROR);
                return false;
            }

            // Expiry check by date
            LocalDate expiresDt = LocalDate.parse(exp);
            // The expiry day itself is still valid. After the activation pane is shown, the method
            // still returns true.
            if (LocalDate.now().isAfter(expiresDt)) {
                SecurityLog.log(SecurityLog.Area.LICENSE, "Lizenz abgelaufen");
                String licenseName = type.equals(TRIAL_MARKER) ? I18n.translate("license.type.trial") : I18n.translate("label.sys.license");
                (new ActivationPane(stage)).show(ActivationPane.Status.EXPIRED,
                        I18n.translate("format.license.expired_action", licenseName),
                        List.of());
                return true;
            }

            // The remaining days are 0 to 10 here. With 10 left the dialog is shown; with 11 it is
            // not.
            long daysRemaining = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp));
            if (daysRemaining > DAYS_WARNING)
                return true;

            String licenseName = type.equals(TRIAL_MARKER) ? I18n.translate("license.type.trial") : I18n.translate("label.sys.license");
            DialogSupport.showTextAlertOnMainWindow(
                    I18n.translate("format.license.expiry_soon", licenseName),
                    null,
                    I18n.translate("format.license.days_remaining", licenseName, daysRemaining),
                    Alert.AlertType.INFORMATION);
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] encrypt(String data) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // encrypt and decrypt must use the same transformation string and key, or stored files
        // become unreadable.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey());
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String decrypt(byte[] enc) throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey());
        byte[] plain = cipher.doFinal(enc);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey() throws NoSuchAlgorithmException {
        byte[] passPhraseAsByte = secretPassphrase().getBytes(StandardCharsets.UTF_8);
        // The key is the first 16 bytes of the SHA-256 digest of the passphrase. A different
        // passphrase makes existing files undecryptable, and canParse then rejects them.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(passPhraseAsByte);
        aesKey = Arrays.copyOf(aesKey, 16); // 128 bits
        return new SecretKeySpec(aesKey, "AES");
    }

    /**
     * Returns a human-readable one-line summary of the stored license (type + remaining days).
     * Returns an empty string on error.
     */
    public static String describeLicense() {
        try {
            LicenseResponse lic = readCurrent();
            String desc = "";
            desc += lic.serverData.license.equals(TRIAL_MARKER) ?
                    I18n.translate("license.type.trial") :
                    I18n.translate("label.sys.license");
            var expires = LocalDate.parse(lic.serverData.expires);
            // The day count is 0 when the license expires today and negative once it has expired.
            desc += I18n.translate("license.info.valid_days",
                expires.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                    ChronoUnit.DAYS.between(LocalDate.now(), expires));
            return desc;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks whether the stored license is a floating (concurrent) license without HW binding.
     *
     * @return {@code true} if {@code hwid} equals {@code "FLOATING"}
     * @throws RuntimeException if {@code hwid} is {@code null} (corrupt license file)
     */
    public static boolean isFloating() {
        return readCurrent().serverData.hwid.equals("FLOATING");
    }
}
