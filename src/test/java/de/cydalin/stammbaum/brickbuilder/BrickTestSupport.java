package de.cydalin.stammbaum.brickbuilder;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.DocumentController;

import java.nio.file.Files;

/** Shared set-up of the letter-rule tests: a temporary data folder, the FX toolkit, a document. */
final class BrickTestSupport {

    private BrickTestSupport() {
    }

    static void startToolkit() throws Exception {
        // A data folder already set is kept. Otherwise one temporary folder serves every test in
        // this JVM.
        if (System.getProperty("smartpedigree.dataDir") == null) {
            System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("brick-test").toString());
        }
        FxTestSupport.startToolkit();
    }

    /** A fresh document for Person.create(), and a lexicon that knows the model's variables. */
    static DocumentController newDocument() {
        DocumentController controller = new DocumentController();
        // getInstance then returns this controller, so Person.create() and the code under test see
        // the new document.
        DocumentController.setInstanceSupplier(() -> controller);
        // The lexicon is rebuilt only after the new instance is in place.
        LexiconBuilder.rebuild();
        return controller;
    }

    static TextModule module(final int id, final String condition, final String template) {
        TextModule module = new TextModule(id);
        module.setName("Modul " + id);
        module.setCondition(condition);
        module.setTemplate(template);
        return module;
    }
}
