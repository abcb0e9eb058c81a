package de.cydalin.stammbaum;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A stand-in server of stubs/ running in its own JVM; {@code url} is its loopback address. */
public record StandIn(Process process, String url) {

    /** Runs stubs/{@code source} with the arguments and waits until it prints "ready <port>". */
    public static StandIn start(String source, String... args) throws IOException {
        // The stub runs as a single source file through the launcher of the running JVM. The path
        // is relative to the working directory.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", source).toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // This blocks until the first output line arrives. Since stderr is merged in, it may be an
        // error line, and an exit without output gives null.
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(ready, "stand-in " + source + " did not start");
        return new StandIn(process, "http://127.0.0.1:" + ready.replace("ready ", "").strip() + "/");
    }
}
