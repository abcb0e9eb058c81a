/*
 * STAND-IN LICENCE SERVER — not the real one, it grants nothing.
 *
 * A tiny HTTP server (JDK only, run as a single source file) that imitates the two endpoints the
 * program's LicenseValidator talks to:
 *   GET  /get_nonce.php  -> {"nonce":"<fresh random nonce>"}
 *   POST /validate.php   -> {"status":"INVALID","nonce":"<the nonce sent in the request>"}
 * It ALWAYS refuses: every key is answered with status INVALID, so no licence file can ever come
 * from it.
 *
 * Start:   java stubs/LicenseServerStub.java [port]        (default port 8089)
 * Use:     java -Dsmartpedigree.licenseServer=http://localhost:8089/ ... (see README)
 * Prints "ready <port>" once it listens.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStub {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern NONCE = Pattern.compile("\"nonce\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_nonce.php", exchange -> {
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            reply(exchange, "{\"nonce\":\"" + HexFormat.of().formatHex(nonce) + "\"}");
        });
        server.createContext("/validate.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = NONCE.matcher(body);
            String nonce = m.find() ? m.group(1) : "";
            reply(exchange, "{\"status\":\"INVALID\",\"nonce\":\"" + nonce + "\"}");
        });
        server.start();
        System.out.println("ready " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
