/*
 * Builds a two-person tree with a family-info text inside a fresh DocumentController. It then
 * checks what TextExporter.export returns for different person sets, output modes and
 * DocumentationPart choices. The whole check runs on the FX thread through FxTestSupport.runFx,
 * because a RichTextEditor is built there.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.options.DocumentationPart;
import de.cydalin.stammbaum.gui.fx.form.richtext.RichTextEditor;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 20: the documentation of a small tree as text and as .doc. */
class TextExporterTest {

    @BeforeAll
    static void useOwnDataDir() throws Exception {
        // The property is set once before any test runs, so code that reads the data directory
        // during the run sees a new temporary folder.
        System.setProperty("smartpedigree.dataDir", Files.createTempDirectory("documentation-test").toString());
    }

    @Test
    void writesChosenPartsOfTheChosenPersons() throws Exception {
        FxTestSupport.runFx(TextExporterTest::check);
    }

    private static void check() {
        DocumentController controller = new DocumentController();
        // Code that asks DocumentController for its instance now gets this controller, and with it
        // the document whose family info is set below.
        DocumentController.setInstanceSupplier(() -> controller);
        Person mother = Person.create();
        mother.setName("Anna Muster");
        mother.setGender(Gender.FEMALE);
        mother.setBirthDate(LocalDate.of(1960, 3, 1));
        mother.getMedical().setIllness("Brustkrebs 45");
        Person son = Person.create();
        son.setName("Ben Muster");
        son.setGender(Gender.MALE);
        son.addParent(mother);
        RichTextEditor editor = new RichTextEditor();
        editor.setText("Familie stammt aus Kassel");
        // The family info is stored in the editor's byte form, not as plain text, so the exporter
        // has to turn it back into readable text for the Kassel check to pass.
        controller.getDocument().setFamilyInfo(editor.toBytes());

        // With an empty person set, both persons appear in the output, so an empty set selects
        // every person here. The false flag gives the plain-text form.
        String text = TextExporter.export(Set.of(), false,
                EnumSet.of(DocumentationPart.FAMILY_INFO, DocumentationPart.GENERAL));
        assertTrue(text.contains("Familie stammt aus Kassel"), text);
        assertTrue(text.contains("Anna Muster"), text);
        assertTrue(text.contains("Ben Muster"), text);
        // Plain-text output must not carry the HTML wrapper that the .doc form starts with.
        assertFalse(text.contains("<html>"), text);

        // the .doc holds only the chosen person and no family info when that part is not chosen
        String doc = TextExporter.export(Set.of(mother), true, EnumSet.of(DocumentationPart.GENERAL));
        // With the flag set to true, the output is the .doc form, which begins with the HTML tag.
        assertTrue(doc.startsWith("<html>"), doc);
        assertTrue(doc.contains("Anna Muster"), doc);
        assertFalse(doc.contains("Ben Muster"), doc);
        assertFalse(doc.contains("Kassel"), doc);

        // When no part is chosen, the result is exactly the empty string, with no header or person
        // names.
        assertEquals("", TextExporter.export(Set.of(), false, EnumSet.noneOf(DocumentationPart.class)));
    }
}
