package de.cydalin.stammbaum.data.model.fbrek;

import de.cydalin.stammbaum.data.model.fbrek.Gene.GeneId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Detects mentions of gene names (BRCA1, BRCA2, …) in free text — case-insensitive, optionally
 * whitespace-tolerant between "BRCA" and its number.
 */
public final class GeneMentionFinder {

    /**
     * For each gene, the whitespace-tolerant name pattern between "BRCA" and its number.
     * Used both for the per-line check and the word-boundary-anchored whole-text scan
     * ({@link #findGenes}).
     */
    private static String geneNamePattern(GeneId g) {
        // Allows horizontal whitespace only after "BRCA". Labels without "BRCA" are used
        // unchanged, and label characters are taken as regex syntax.
        return g.getLabel().replace("BRCA", "BRCA\\h*");
    }

    /**
     * For each gene, a word-boundary-anchored regex matching {@code BRCA1} or {@code BRCA 1}
     * (with whitespace); matched against upper-cased text. Built from {@link GeneId#getLabel()}.
     */
    private static final Map<GeneId, Pattern> GENE_PATTERNS = new EnumMap<>(GeneId.class);

    /**
     * For each gene, a pattern without word-boundary guards — matched against a whole trimmed line.
     */
    private static final Map<GeneId, Pattern> GENE_PATTERNS_UNANCHORED = new EnumMap<>(GeneId.class);

    /**
     * "BRCA1/2" label, counted as {@link GeneId#BRCA2}.
     */
    private static final Pattern BRCA1_2_PATTERN =
            Pattern.compile("(?<![\\p{L}\\p{N}])BRCA\\h*1\\h*/\\h*2(?![\\p{L}\\p{N}])");

    static {
        for (GeneId g : GeneId.values()) {
            // The letter and digit lookarounds stand in for \b, so "BRCA1" inside a longer token
            // such as "XBRCA1" does not match.
            GENE_PATTERNS.put(g, Pattern.compile("(?<![\\p{L}\\p{N}])" + geneNamePattern(g) +
                    "(?![\\p{L}\\p{N}])"));
            GENE_PATTERNS_UNANCHORED.put(g, Pattern.compile(geneNamePattern(g)));
        }
    }

    private GeneMentionFinder() {
    }

    /**
     * @return a set of gene ids mentioned anywhere in {@code text} via word-boundary-anchored
     * match (case-insensitive); "BRCA1/2" counts as {@link GeneId#BRCA2}. Plain prose like
     * {@code "keinen match mit BRCA1"} matches; mid-token look-alikes like {@code "WHBRCA1Z"} do not.
     * An empty set for {@code null}.
     */
    public static Set<GeneId> findGenes(String text) {
        Set<GeneId> hits = EnumSet.noneOf(GeneId.class);
        if (text == null) return hits;
        // The patterns are upper case, so the text is upper-cased with ROOT to get
        // locale-independent case folding.
        String upper = text.toUpperCase(Locale.ROOT);
        GENE_PATTERNS.forEach((gene, p) -> {
            if (p.matcher(upper).find()) hits.add(gene);
        });
        // This is checked separately because the anchored BRCA1 pattern does not match "BRCA1/2",
        // since a slash is not a letter or digit.
        if (BRCA1_2_PATTERN.matcher(upper).find()) hits.add(GeneId.BRCA2);
        return hits;
    }

    /**
     * @return the gene ids for which some line of {@code text} consists of the gene name alone,
     * ignoring surrounding whitespace and case. An empty set for {@code null}.
     */
    public static Set<GeneId> findGenesInLines(String text) {
        Set<GeneId> hits = EnumSet.noneOf(GeneId.class);
        if (text == null) return hits;
        // A line-level match must cover the whole trimmed line, so prose that merely mentions a
        // gene does not count here, unlike in findGenes.
        for (String line : text.split("\\R")) {
            for (GeneId g : GeneId.values()) {
                if (mentionsGene(line, g)) hits.add(g);
            }
        }
        return hits;
    }

    /**
     * Removes every line of {@code text} that consists of the name of a gene in {@code genes};
     * the remaining lines are joined by {@code \n}.
     */
    public static String removeGeneLines(String text, Collection<GeneId> genes) {
        List<String> kept = new ArrayList<>();
        // The -1 keeps trailing empty lines, so line breaks other than those in removed lines
        // survive. All line separators are normalised to \n.
        for (String line : text.split("\\R", -1)) {
            if (genes.stream().noneMatch(g -> mentionsGene(line, g))) {
                kept.add(line);
            }
        }
        return String.join("\n", kept);
    }

    private static boolean mentionsGene(String line, GeneId g) {
        return GENE_PATTERNS_UNANCHORED.get(g).matcher(line.trim().toUpperCase(Locale.ROOT)).matches();
    }

    /**
     * @return {@code true} if {@code gene} carries an actual test result — i.e.
     * {@link Gene#getTest()} is not {@link Test#UNTESTED} and {@link Gene#getResult()} is not
     * {@link Result#UNKNOWN}. A {@code null} gene fails this check.
     */
    public static boolean hasResult(Gene gene) {
        return gene != null && gene.getTest() != Test.UNTESTED && gene.getResult() != Result.UNKNOWN;
    }

    /**
     * Identifies the gene ids named in lines of {@code newText} that have a result in {@code genes}
     * which differs from the one in {@code newResults}.
     */
    public static Set<GeneId> findChangedGenes(String newText, Map<GeneId, Result> newResults, Map<GeneId, Gene> genes) {
        var changed = GeneMentionFinder.findGenesInLines(newText);
        // Genes without a result are dropped, and so are genes whose result equals the new one. A
        // gene missing from newResults counts as changed.
        changed.removeIf(g -> !hasResult(genes.get(g)) || genes.get(g).getResult() == newResults.get(g));
        return changed;
    }

    /**
     * Identifies the gene ids that are named in lines of {@code newText} but not in
     * {@code oldSourceText}. Only genes with a result in {@code genes} are returned.
     */
    public static Set<GeneId> findNewGenes(String oldSourceText, String newText, Map<GeneId, Gene> genes) {
        var newGenes = GeneMentionFinder.findGenesInLines(newText);
        // Whatever was already there from oldSourceText is not "new".
        newGenes.removeAll(GeneMentionFinder.findGenesInLines(oldSourceText));
        newGenes.removeIf(g -> !hasResult(genes.get(g)));
        return newGenes;
    }

    /**
     * Identifies the gene ids mentioned in {@code sourceText} (see {@link #findGenes}) where the
     * gene is missing in {@code genes} or has {@link Test#UNTESTED}.
     */
    public static Set<GeneId> findUntestedGenes(String sourceText, Map<GeneId, Gene> genes) {
        var untested = GeneMentionFinder.findGenes(sourceText);
        // A gene counts as untested when it has no record or its test is UNTESTED.
        untested.removeIf(g -> genes.get(g) != null && genes.get(g).getTest() != Test.UNTESTED);
        return untested;
    }

    /**
     * Identifies the gene ids mentioned in {@code sourceText} (see {@link #findGenes}) where the
     * gene exists in {@code genes} with a Test other than {@link Test#UNTESTED} but without a result.
     */
    public static Set<GeneId> findGenesNeedingTest(String sourceText, Map<GeneId, Gene> genes) {
        var candidates = GeneMentionFinder.findGenes(sourceText);
        candidates.removeIf(g -> genes.get(g) == null
                || genes.get(g).getTest() == Test.UNTESTED
                || hasResult(genes.get(g)));
        return candidates;
    }
}
