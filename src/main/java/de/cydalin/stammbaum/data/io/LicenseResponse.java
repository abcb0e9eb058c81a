/*
 * Jackson mapping of a license response made of server data fields, a signature string and local
 * metadata, with public fields bound by their snake_case JSON names.
 */
package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseResponse {
    @JsonProperty("server_data") public ServerData serverData;
    @JsonProperty("signature") public String signature;
    @JsonProperty("local_metadata") public LocalMetadata localMetadata;

    public static class ServerData {
        @JsonProperty("status") public String status;
        @JsonProperty("license") public String license;
        @JsonProperty("expires") public String expires;
        @JsonProperty("hwid") public String hwid;
        @JsonProperty("lease") public String lease;
        @JsonProperty("nonce") public String nonce;
    }

    public static class LocalMetadata {
        /**
         * Read as a number; it stays 0 when the property is absent.
         */
        @JsonProperty("last_run") public long lastRun;
    }
}
