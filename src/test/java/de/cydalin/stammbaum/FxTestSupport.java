/*
 * Starts the JavaFX toolkit at most once per JVM and runs test steps on the FX application thread,
 * blocking the calling test until the result or the failure comes back.
 */
package de.cydalin.stammbaum;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs test steps on its thread. */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running;
            // catching it lets every test call this method.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by an earlier test
        }
        // Keeps the toolkit alive after its last window closes, so that later tests can still use
        // it.
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> step) throws Exception {
        startToolkit();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // A failure in the step surfaces as an ExecutionException, and waiting longer than 60
        // seconds throws a TimeoutException.
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void runFx(Runnable step) throws Exception {
        onFx(() -> {
            step.run();
            return null;
        });
    }
}
