package de.cydalin.stammbaum.data.model.options;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.cydalin.stammbaum.data.model.ProxyConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Vorgaben der Administration, die beim Start gelesen werden und die Einstellungen des Nutzers
 * übersteuern: ein verwalteter Proxy, der Ordner der Perzentilen-Tabellen und ein vorgegebener
 * HPO-Katalog.
 * <p>
 * Die Vorgaben stehen als JSON in der Datei, die die Systemeigenschaft {@value #CONFIG_PROPERTY}
 * nennt; ohne sie in {@value #CONFIG_FILE_NAME} neben dem Programmarchiv. Fehlt die Datei, gibt es
 * keine Vorgaben. Beispiel:
 * <pre>
 * { "proxy": { "enabled": true, "host": "proxy.example", "port": 3128, "type": "HTTP" },
 *   "percentilePath": "/srv/percentiles", "hpoCatalog": "/srv/hpo/hp.obo" }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartupArgs {

    /** System property naming the file with the administrator's defaults. */
    public static final String CONFIG_PROPERTY = "smartpedigree.managedConfig";

    /** File name of the defaults next to the program archive. */
    public static final String CONFIG_FILE_NAME = "managed-settings.json";

    @JsonProperty("proxy")
    private ProxyConfig proxy;

    @JsonProperty("percentilePath")
    private String percentilePath;

    @JsonProperty("hpoCatalog")
    private String hpoCatalog;

    /**
     * Reads the administrator's defaults. A missing file gives empty defaults; an unreadable one
     * is reported on stderr and also gives empty defaults, so the program still starts.
     */
    public static StartupArgs load() {
        Optional<Path> file = configFile();
        // A path that names no regular file, whether missing or a folder, means no defaults, not
        // an error.
        if (file.isEmpty() || !Files.isRegularFile(file.get())) {
            return new StartupArgs();
        }
        try {
            // Unknown fields are ignored here as well as by the class annotation, so a file with
            // extra entries still loads.
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(file.get().toFile(), StartupArgs.class);
        } catch (IOException e) {
            // Any read or parse failure falls back to empty defaults, so a broken file never stops
            // the program from starting.
            System.err.println("Vorgaben der Administration nicht lesbar: " + file.get() + ": " + e.getMessage());
            return new StartupArgs();
        }
    }

    /**
     * The system property wins when it is set and not blank. Otherwise the file sits beside the
     * archive this class was loaded from. The result is empty when that location is unknown or is
     * a folder, as when running from class directories.
     */
    static Optional<Path> configFile() {
        String configured = System.getProperty(CONFIG_PROPERTY);
        if (configured != null && !configured.isBlank()) {
            return Optional.of(Path.of(configured));
        }
        try {
            // The code source can be null, for example for classes on the boot path.
            var source = StartupArgs.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return Optional.empty();
            }
            Path location = Path.of(source.getLocation().toURI());
            // Only a regular file, the archive, has a folder to look in; a classes folder gives no
            // defaults file.
            return Files.isRegularFile(location)
                    ? Optional.ofNullable(location.getParent()).map(dir -> dir.resolve(CONFIG_FILE_NAME))
                    : Optional.empty();
        } catch (URISyntaxException | SecurityException | IllegalArgumentException e) {
            // A location that cannot be turned into a path counts as having no defaults file, not
            // as a startup error.
            return Optional.empty();
        }
    }

    /** The proxy set by the administrator; the user cannot change it while it is present. */
    public Optional<ProxyConfig> getManagedProxy() {
        // Without a proxy entry this is empty, and the user's own setting applies.
        return Optional.ofNullable(proxy);
    }

    /** Folder of the percentile tables set by the administrator. */
    public Optional<String> getPercentilePathOverride() {
        // A blank entry counts as not set.
        return Optional.ofNullable(percentilePath).filter(p -> !p.isBlank());
    }

    /** HPO catalogue (.obo) set by the administrator. */
    public Optional<Path> getHpoCatalogPath() {
        return Optional.ofNullable(hpoCatalog).filter(p -> !p.isBlank()).map(Path::of);
    }
}
