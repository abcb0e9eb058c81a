/*
 * Assigns a free-text family diagnosis to a cancer family and reads its laterality, using regular
 * expressions built from the sys.regex.* entries of a UTF-8 properties resource chosen by list
 * abbreviation. Instances come only from load, which reads the resource and hands the bundle to
 * the private constructor. The constructor compiles all twelve patterns once, and classify and
 * detectSide then only run find over the text. The patterns are final and never change after
 * construction, and each call creates its own matchers.
 */
package de.cydalin.stammbaum.data.model.fbrek;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Begriffslisten-basierte Klassifikation von Familien-Krebsdiagnosen.
 *
 * <p>Begriffe stammen aus den {@code sys.regex.*}-Eintraegen der Resource-Bundle
 * {@code Begriffsliste/<ident>.properties}. Mit {@link #classify(String)} wird
 * eine Diagnose einer {@link FbrekFamily} zugeordnet, mit
 * {@link #detectSide(String)} die Seitigkeit der Diagnose ermittelt.</p>
 */
public final class FamilyCancerClassifier {

    private final Pattern bcPattern;
    private final Pattern breastPattern;
    private final Pattern dcisPattern;
    private final Pattern insituPattern;
    private final Pattern lcisPattern;
    private final Pattern ocPattern;
    private final Pattern proPattern;
    private final Pattern panPattern;
    private final Pattern colPattern;
    private final Pattern sideLeftPattern;
    private final Pattern sideRightPattern;
    private final Pattern sideBothPattern;

    /**
     * UNICODE_CHARACTER_CLASS makes \b and \w count letters such as umlauts as word characters,
     * and together with CASE_INSENSITIVE it also applies Unicode case folding, so "Mamma" and
     * "MAMMA" match the same term.
     */
    private static final int regexFlags = Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE;

    private FamilyCancerClassifier(ResourceBundle terms) {
        // Each getString throws MissingResourceException when its key is absent, so every key
        // named here must exist in the chosen list or construction fails.
        bcPattern = compileTerm(terms, "sys.regex.med.bc");
        breastPattern = compileTerm(terms, "sys.regex.med.breast");
        dcisPattern = compileTerm(terms, "sys.regex.med.dcis");
        insituPattern = compileTerm(terms, "sys.regex.med.insitu");
        // The LCIS term is compiled without the word-boundary wrapper, so its text matches
        // anywhere, including inside longer words.
        lcisPattern = Pattern.compile(terms.getString("sys.regex.med.lcis"), regexFlags);
        ocPattern = compileTerm(terms, "sys.regex.med.oc");
        proPattern = compileTerm(terms, "sys.regex.med.pro");
        panPattern = compileTerm(terms, "sys.regex.med.pan");
        colPattern = compileTerm(terms, "sys.regex.med.col");
        sideLeftPattern = compileSideTerm(terms, "sys.regex.side_left");
        sideRightPattern = compileSideTerm(terms, "sys.regex.side_right");
        sideBothPattern = compileSideTerm(terms, "sys.regex.side_both");
    }

    /**
     * Laedt die Klassifikationsbegriffe der angegebenen Begriffsliste.
     *
     * @throws IOException wenn die Begriffs-Ressource fehlt
     */
    public static FamilyCancerClassifier load(String listAbbr) throws IOException {
        // The resource is looked up from the classpath root, so for listAbbr "de" the path is
        // /Begriffsliste/de.properties; try-with-resources closes the stream once the bundle has
        // read its entries in its constructor.
        try (InputStream stream = FamilyCancerClassifier.class
                .getResourceAsStream("/Begriffsliste/" + listAbbr + ".properties")) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // this check turns that case into the declared IOException.
            if (stream == null) {
                throw new IOException("Erkennungsbegriffe fehlen: Begriffsliste/" + listAbbr + ".properties");
            }
            // The Reader-based constructor decodes the file explicitly as UTF-8, keeping non-ASCII
            // terms intact.
            return new FamilyCancerClassifier(
                    new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8)));
        }
    }

    private static Pattern compileTerm(ResourceBundle terms, String key) {
        // The bundle value is an alternation of regex alternatives; the non-capturing group makes
        // both \b anchors apply to every alternative, so a term "a|b" becomes \b(?:a|b)\b rather
        // than \ba|b\b.
        return Pattern.compile("\\b(?:" + terms.getString(key) + ")\\b", regexFlags);
    }

    /** Seitenbegriffe: Abschluss per negativem Lookahead statt Wortgrenze. */
    private static Pattern compileSideTerm(ResourceBundle terms, String key) {
        // Unlike a closing \b, the lookahead still succeeds when a term ends in a non-word
        // character: for a term "li\." followed by a space, \b after the period fails because both
        // sides are non-word characters, while (?!\w) only requires that no letter or digit
        // follows.
        return Pattern.compile("\\b(?:" + terms.getString(key) + ")(?!\\w)", regexFlags);
    }

    /**
     * All three side patterns are evaluated. An explicit both-sides term, or a text naming both
     * left and right, gives BOTH; otherwise left wins over right, and UNKNOWN results when none
     * match. A null diagnosis makes matcher throw NullPointerException.
     */
    public FbrekFamily.Side detectSide(String diagnosis) {
        boolean left = sideLeftPattern.matcher(diagnosis).find();
        boolean right = sideRightPattern.matcher(diagnosis).find();
        if (sideBothPattern.matcher(diagnosis).find() || (left && right)) {
            return FbrekFamily.Side.BOTH;
        }
        return left ? FbrekFamily.Side.LEFT : right ? FbrekFamily.Side.RIGHT : FbrekFamily.Side.UNKNOWN;
    }

    /** Lobulaeres In-situ-Karzinom (LCIS). */
    boolean isLobularInSitu(String diagnosis) {
        return lcisPattern.matcher(diagnosis).find();
    }

    /**
     * Klassifiziert einen Med-Begriff; LCIS wird nicht klassifiziert.
     */
    public Optional<FbrekFamily> classify(String diagnosis) {
        // LCIS is checked first, so a text that would otherwise match a breast term yields empty
        // instead of BC or DCIS.
        if (isLobularInSitu(diagnosis)) {
            return Optional.empty();
        }
        boolean bc = bcPattern.matcher(diagnosis).find();
        // DCIS holds if the DCIS term appears, or an in-situ term appears together with the bc
        // term or the breast term; an in-situ term alone does not make DCIS.
        boolean dcis = dcisPattern.matcher(diagnosis).find()
                || (insituPattern.matcher(diagnosis).find() && (bc || breastPattern.matcher(diagnosis).find()));
        // DCIS is tested before BC, so an in-situ breast carcinoma, which also sets bc, is
        // reported as DCIS and not as BC.
        if (dcis) {
            return Optional.of(FbrekFamily.DCIS);
        }
        if (bc) {
            return Optional.of(FbrekFamily.BC);
        }
        // The remaining families are tried in fixed order and the first match wins, so a text
        // matching both the oc and the col terms yields OC.
        if (ocPattern.matcher(diagnosis).find()) {
            return Optional.of(FbrekFamily.OC);
        }
        if (proPattern.matcher(diagnosis).find()) {
            return Optional.of(FbrekFamily.PRO);
        }
        if (panPattern.matcher(diagnosis).find()) {
            return Optional.of(FbrekFamily.PAN);
        }
        if (colPattern.matcher(diagnosis).find()) {
            return Optional.of(FbrekFamily.COL);
        }
        return Optional.empty();
    }
}
