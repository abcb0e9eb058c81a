/*
 * STAND-IN UPDATE SERVER — not the real one; it serves only the packages in a folder you give it.
 *
 * A tiny HTTP server (JDK only, run as a single source file) that imitates the two requests the
 * program's UpdateService makes:
 *   GET /wp-json/sdm/v1/version-by-slug/<slug>  -> {"title","version","description","download_link"}
 *       slug: stammbaum-zip (windows), stammbaum-zip-mac (mac), stammbaum-zip-linux (linux);
 *       the answer describes the newest package for that platform, 404 if there is none
 *   GET /download/<file name>                    -> the package itself
 * A package is a .zip in the folder whose update-manifest.json (at the top or under one root
 * folder, as UpdateVerifier reads it) names its "platform" and "version". The folder is read
 * again on every request, so packages can be added or removed while it runs. The stand-in does
 * not sign anything: whether a package is trusted is decided by the program (UpdateVerifier).
 *
 * Start:   java stubs/UpdateServerStub.java <package folder> [port]     (default port 8090)
 * Use:     java -Dsmartpedigree.updateServer=http://127.0.0.1:8090/ ... (see README)
 * Prints "ready <port>" once it listens.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateServerStub {

    private static final Map<String, String> PLATFORM_BY_SLUG = Map.of(
            "stammbaum-zip", "windows", "stammbaum-zip-mac", "mac", "stammbaum-zip-linux", "linux");

    record Package(Path file, String platform, String version) {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/UpdateServerStub.java <package folder> [port]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wp-json/sdm/v1/version-by-slug/", exchange -> {
            String slug = exchange.getRequestURI().getPath().replaceAll(".*/version-by-slug/", "").replace("/", "");
            String platform = PLATFORM_BY_SLUG.get(slug);
            Optional<Package> newest = platform == null ? Optional.empty()
                    : packages(folder).stream().filter(p -> p.platform().equals(platform))
                            .max(Comparator.comparing(Package::version, UpdateServerStub::compareVersions));
            if (newest.isEmpty()) {
                reply(exchange, 404, "application/json", ("{\"error\":\"no package for " + json(slug) + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Package p = newest.get();
            String name = p.file().getFileName().toString();
            String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            String body = "{\"title\":\"" + json(name) + "\",\"version\":\"" + json(p.version())
                    + "\",\"description\":\"" + json("SMART-Pedigree " + p.version() + " (" + p.platform() + ")")
                    + "\",\"download_link\":\"" + json(link) + "\"}";
            reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/", exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/download/".length()), StandardCharsets.UTF_8);
            Optional<Package> p = packages(folder).stream().filter(x -> x.file().getFileName().toString().equals(name)).findFirst();
            if (p.isEmpty()) {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/zip", Files.readAllBytes(p.get().file()));
            }
        });
        server.start();
        System.out.println("ready " + server.getAddress().getPort());
        System.out.flush();
    }

    /** The zips of the folder that carry a readable manifest. */
    static List<Package> packages(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".zip"))
                    .map(UpdateServerStub::readPackage).flatMap(Optional::stream).toList();
        }
    }

    private static Optional<Package> readPackage(Path zip) {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if (name.equals("update-manifest.json") || name.matches("[^/]+/update-manifest\\.json")) {
                    String manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    String platform = field(manifest, "platform");
                    String version = field(manifest, "version");
                    return platform == null || version == null ? Optional.empty()
                            : Optional.of(new Package(zip, platform, version));
                }
            }
        } catch (IOException e) {
            System.err.println("skipped " + zip.getFileName() + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Numeric major.minor.patch; at equal numbers a pre-release ("-rc1") is older. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("-", 2)[0].split("\\.");
        String[] pb = b.split("-", 2)[0].split("\\.");
        for (int i = 0; i < 3; i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return Boolean.compare(!a.contains("-"), !b.contains("-"));
    }

    private static int leadingNumber(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
