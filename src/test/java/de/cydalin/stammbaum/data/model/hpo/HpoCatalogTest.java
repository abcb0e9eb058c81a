/*
 * Feeds HpoCatalog small OBO texts: one full sample goes through load from a temporary file, and
 * several broken ones go straight to parse. The tests check lookup, hierarchy, search and the
 * message key each refusal carries. The sample has six Term stanzas, one of them obsolete, plus a
 * Typedef. It covers counting, alt ids, escaped definitions, synonyms with and without a language
 * tag, and an is_a chain below Onset two levels deep.
 */
package de.cydalin.stammbaum.data.model.hpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.hpo.parser.HpoImportException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 38: an HPO catalogue in OBO format is read; files that are no catalogue are refused. */
class HpoCatalogTest {

    /**
     * In the text block, \\\" becomes a backslash followed by a quote, which is the OBO escape;
     * the parsed definition must come back with plain quotes.
     */
    private static final String OBO = """
            format-version: 1.2
            data-version: hp/releases/2030-01-15

            [Term]
            id: HP:0003674
            name: Onset

            [Term]
            id: HP:0003581
            name: Adult onset
            is_a: HP:0003674 ! Onset

            [Term]
            id: HP:0003584
            name: Late onset
            is_a: HP:0003581 ! Adult onset

            [Term]
            id: HP:0003577
            name: Congenital onset
            is_a: HP:0003674 ! Onset

            [Term]
            id: HP:0004322
            name: Short stature
            alt_id: HP:0000839
            def: "A height \\"below\\" the norm." [PMID:1]
            synonym: "Small stature" EXACT layperson []
            synonym: "Kleinwuchs" EXACT [] {language="de"}

            [Term]
            id: HP:0000001
            name: Stature of a giant
            is_obsolete: true

            [Typedef]
            id: part_of
            name: part of
            """;

    @Test
    void catalogueIsParsed(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("hp.obo");
        Files.writeString(file, OBO);
        HpoCatalog catalog = HpoCatalog.load(file);

        assertEquals("hp/releases/2030-01-15", catalog.getVersion());
        // Five, not six: the obsolete term is left out, and the Typedef stanza is no term.
        assertEquals(5, catalog.getTermCount());
        // Looking up the alt_id resolves to the primary term and its label.
        assertEquals("Short stature", catalog.findTerm("HP:0000839").orElseThrow().getLabel());
        assertEquals("A height \"below\" the norm.", catalog.findTerm("HP:0004322").orElseThrow().getDescription());
        assertFalse(catalog.containsTerm("HP:0000001"));
        // Onset terms leave out the root Onset itself but include the grandchild Late onset, which
        // hangs below Adult onset.
        assertEquals(List.of("Adult onset", "Late onset", "Congenital onset"),
                catalog.getOnsetTerms().stream().map(t -> t.getDetails().getLabel()).toList());
        // search finds synonyms, best match first, obsolete terms never
        assertEquals("HP:0004322", catalog.search("small", 5).getFirst().getDetails().getId());
        // A limit of 3 cuts the four onset matches to three; Onset, an exact name match, ranks
        // first, and Congenital onset drops out.
        assertEquals(List.of("Onset", "Late onset", "Adult onset"),
                catalog.search("onset", 3).stream().map(t -> t.getDetails().getLabel()).toList());
        // The obsolete term's name matches "giant", yet the search yields nothing.
        assertTrue(catalog.search("giant", 5).isEmpty());
        // second label: the translation into the UI language, else the layperson synonym
        String expected = "de".equals(I18n.getCurrentLocale().getLanguage()) ? "Kleinwuchs" : "Small stature";
        assertEquals(expected, catalog.findSecondaryLabel("HP:0004322").orElseThrow().getText());
    }

    @Test
    void filesThatAreNoCatalogueAreRefused(@TempDir Path dir) throws Exception {
        Path text = dir.resolve("notes.obo");
        Files.writeString(text, "just some notes\nwithout any structure\n");
        // Unstructured text fails at the line level before any header check, so the key is
        // invalid_line rather than hpo_not_obo.
        HpoImportException notObo = assertThrows(HpoImportException.class, () -> HpoCatalog.load(text));
        assertEquals("format.hpo.invalid_line", notObo.getKey());

        // Each of these texts lacks one more required piece in turn: the format-version header,
        // then data-version, then any term, then an id inside a term; the key names what is
        // missing.
        assertEquals("msg.error.hpo_not_obo",
                assertThrows(HpoImportException.class, () -> HpoCatalog.parse("[Term]\nid: HP:1\nname: x\n")).getKey());
        assertEquals("msg.error.hpo_no_version",
                assertThrows(HpoImportException.class, () -> HpoCatalog.parse("format-version: 1.2\n[Term]\nid: HP:1\nname: x\n")).getKey());
        assertEquals("msg.error.hpo_no_terms",
                assertThrows(HpoImportException.class, () -> HpoCatalog.parse("format-version: 1.2\ndata-version: v1\n")).getKey());
        assertEquals("format.hpo.invalid_term",
                assertThrows(HpoImportException.class, () -> HpoCatalog.parse("format-version: 1.2\ndata-version: v1\n[Term]\nname: nameless\n")).getKey());
    }
}
