package de.cydalin.stammbaum.controller.license;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Computes a hardware identifier for the current machine.
 * The identifier is a SHA-256 hex digest of CPU ID, baseboard serial, and hardware UUID,
 * optionally combined with the OS user in server environments.
 */
public class HardwareId {

    /**
     * Returns a 64-character hex digest that identifies this machine.
     * If the application is running in a server environment the current
     * OS user is appended to the raw data before hashing.
     *
     * @return lowercase hex string (SHA-256)
     */
    public static String computeHardwareId() throws Exception {
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();

        // The three values are joined without separators and in this order. Changing the order or
        // adding a value changes every ID, and no stored ID would match anymore.
        StringBuilder raw = new StringBuilder();
        raw.append(hal.getProcessor().getProcessorIdentifier().getProcessorID());
        raw.append(hal.getComputerSystem().getBaseboard().getSerialNumber());
        raw.append(hal.getComputerSystem().getHardwareUUID());

        // In server environment the user is part of the ID
        if (isServerEnvironment()) {
            String user = currentUser();
            // On a server host the user id follows "_", so each user on the same machine gets a
            // different digest.
            raw.append("_").append(user);
        }

        return sha256Hex(raw.toString());
    }

    /**
     * Computes the SHA-256 hex digest of the given string (UTF-8 encoded).
     *
     * @param input string to hash
     * @return lowercase 64-character hex string
     */
    public static String sha256Hex(String input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
        // "%02x" keeps leading zeros: 0x0a becomes "0a".
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Returns an identifier of the current OS user.
     * On Windows, runs {@code whoami /user /fo csv /nh} and returns the last field without quotes.
     * On other systems, runs {@code id -u}.
     *
     * @return the user identifier, {@code "unknown-user"} if {@code whoami} prints nothing,
     *         or the {@code user.name} property if the lookup fails
     */
    public static String currentUser() {
        String os = System.getProperty("os.name").toLowerCase();

        try {
            if (os.contains("windows")) {
                // With /fo csv /nh the output is a single quoted CSV line; its last field is kept
                // with the quotes removed.
                Process p = new ProcessBuilder("whoami", "/user", "/fo", "csv", "/nh").start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line = r.readLine();
                    if (line == null) return "unknown-user";
                    String[] parts = line.split(",");
                    return parts[parts.length - 1].replace("\"", "").trim();
                }
            } else {
                Process p = new ProcessBuilder("id", "-u").start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    // If there is no output line, readLine returns null and trim throws. The catch
                    // below then falls back to user.name.
                    return r.readLine().trim();
                }
            }
        } catch (Exception ex) {
            return System.getProperty("user.name");
        }
    }

    /**
     * True on Windows server editions and on Linux without a graphical session. Always false on
     * any other OS.
     */
    public static boolean isServerEnvironment() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            // Check if Windows Server
            if (os.contains("server")) return true;
            // Otherwise ask the registry for the installation type
            return isWindowsServer();
        } else if (os.contains("linux")) {
            // servers often have no DISPLAY or XDG_CURRENT_DESKTOP
            String display = System.getenv("DISPLAY");
            String desktop = System.getenv("XDG_CURRENT_DESKTOP");
            // Both variables must be unset or empty; either one being set counts as a desktop
            // session.
            return (display == null || display.isEmpty()) && (desktop == null || desktop.isEmpty());
        }
        return false;
    }

    private static boolean isWindowsServer() {
        try {
            Process p = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "/v", "InstallationType").start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    // Only the InstallationType line containing "Server" counts. Any failure, such
                    // as reg being unavailable, counts as not a server.
                    if (line.contains("InstallationType") && line.contains("Server")) return true;
                }
            } finally {
                r.close();
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
