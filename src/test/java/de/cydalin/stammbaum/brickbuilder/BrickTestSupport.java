package de.cydalin.stammbaum.brickbuilder;

import de.cydalin.stammbaum.controller.DocumentController;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Shared set-up of the letter-rule tests: a temporary data folder, the FX toolkit, a document. */
final class BrickTestSupport {

    private BrickTestSupport() {
    }

    static void startToolkit() throws Exception {
        if (System.getProperty("smartpedigree.dataDir") == null) {
            System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("brick-test").toString());
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
    }

    /** A fresh document for Person.create(), and a lexicon that knows the model's variables. */
    static DocumentController newDocument() {
        DocumentController controller = new DocumentController();
        DocumentController.setInstanceSupplier(() -> controller);
        LexiconBuilder.rebuild();
        return controller;
    }

    static <T> T onFxThread(final Callable<T> work) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(work.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    static TextModule module(final int id, final String condition, final String template) {
        TextModule module = new TextModule(id);
        module.setName("Modul " + id);
        module.setCondition(condition);
        module.setTemplate(template);
        return module;
    }
}
