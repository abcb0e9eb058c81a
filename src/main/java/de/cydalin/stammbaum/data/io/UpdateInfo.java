/*
 * Holds update information read from JSON through Jackson, mapping the keys title, version,
 * description and download_link onto plain fields with getters and setters.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON keys with no matching field are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {

    @JsonProperty("title")
    private String title;

    /**
     * Stays "0.0.0" when the JSON has no version key.
     */
    @JsonProperty("version")
    private String version = "0.0.0";

    @JsonProperty("description")
    private String description;

    /**
     * Maps the snake_case key download_link and defaults to an empty string.
     */
    @JsonProperty("download_link")
    private String downloadLink = "";

    // Getter & Setter

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Example: title "X", version "1.2", empty link gives "X v1.2 ()"; a null title prints as
        // "null".
        return title + " v" + version + " (" + downloadLink + ")";
    }
}
