/*
 * Holds an external ID, a list of file paths and key/value metadata entries, and converts them to
 * and from indented JSON with Jackson. load reads a record but does not remember where it came
 * from, so setPath must be called before save. save writes the JSON through AtomicFileWriter and
 * turns an IOException into an unchecked RuntimeException. addFiles merges new paths without
 * duplicates.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are ignored, so files containing extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ExternalRecord {
    @JsonProperty("externalId") private String externalId;
    @JsonProperty("files") private List<String> files = new ArrayList<>();
    @JsonProperty("metadata") private List<MetadataEntry> metadata = new ArrayList<>();
    /**
     * The path is ignored by Jackson, is not part of the JSON and must be set through setPath
     * before save; load does not set it.
     */
    @JsonIgnore private Path path;

    public void setPath(Path path) { this.path = path; }
    public Path getPath() { return path; }

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public List<String> getFiles() { return files; }
    public void setFiles(List<String> files) { this.files = files; }

    /** Appends the given files to the list; paths already listed are not added twice. */
    public void addFiles(List<String> newFiles) {
        // A new list replaces the old one instead of being modified; duplicates inside newFiles
        // are filtered too, since each check sees earlier additions, e.g. [a] plus [a, b, b] gives
        // [a, b].
        List<String> merged = new ArrayList<>(files);
        newFiles.stream().filter(f -> !merged.contains(f)).forEach(merged::add);
        this.files = merged;
    }

    public List<MetadataEntry> getMetadata() { return metadata; }
    public void setMetadata(List<MetadataEntry> metadata) { this.metadata = metadata; }

    /**
     * The returned record has a null path.
     */
    public static ExternalRecord load(Path path) throws IOException {
        ObjectMapper om = new ObjectMapper();
        om.findAndRegisterModules();
        return om.readValue(path.toFile(), ExternalRecord.class);
    }

    /**
     * Needs a path set through setPath; load alone does not set one.
     */
    public void save() {
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        om.findAndRegisterModules();
        try {
            AtomicFileWriter.write(path, om.writeValueAsString(this));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Jackson uses the no-argument constructor and setters when reading entries.
     */
    public static class MetadataEntry {
        @JsonProperty("key") private String key;
        @JsonProperty("value") private String value;

        public MetadataEntry() {}
        public MetadataEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
