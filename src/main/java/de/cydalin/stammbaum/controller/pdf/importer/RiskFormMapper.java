/*
 * Copies answers from a risk questionnaire PDF into the RiskProfile of a person the user picks
 * from the current tree. importQuestionnaire suggests the person whose name best matches the
 * CR_NAME field. It uses nameSimilarity, which compares normalised name parts exactly, by a
 * Levenshtein distance of 1, or by first letter. The user confirms or changes the choice in a
 * ChoiceDialog, and fillPerson then parses each known field name into the profile. Unticked form
 * choices read as "Off" and become NA. Most lookups dereference fieldMap.get(...) directly, so
 * those fields must exist in the form; only HET_PREP and MHT_PREP5y are checked for null.
 */
package de.cydalin.stammbaum.controller.pdf.importer;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.data.model.Alcohol;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.fbrek.risk.BIRADS;
import de.cydalin.stammbaum.data.model.fbrek.risk.HET;
import de.cydalin.stammbaum.data.model.fbrek.risk.OCYears;
import de.cydalin.stammbaum.data.model.fbrek.risk.OneBothNo;
import de.cydalin.stammbaum.data.model.fbrek.risk.RiskProfile;
import de.cydalin.stammbaum.data.model.fbrek.risk.YesNo;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Maps risk-related fields from a questionnaire PDF to the appropriate Person model entities.
 */
public class RiskFormMapper {

    /**
     * Imports risk questionnaire data from a CAN-RISK-like form.
     * It parses specific field partial names (e.g., "CR_NAME", "Alcohol", "MHT_PREP5y") and fills the risk profile of the selected person.
     */

    public static void importQuestionnaire(final List<PDField> fields) {
        // find the correct person
        final Map<String, PDField> fieldMap = fields.stream().collect(Collectors.toMap(PDField::getPartialName, f -> f));
        // CR_NAME is present, since PdfFormImporter only routes here when a field of that name
        // exists. Building fieldMap throws IllegalStateException if two fields share a partial
        // name.
        final String name = fieldMap.get("CR_NAME").getValueAsString();

        final Dialog<Person> dialog = createPersonDialog(name);

        // Nothing is written when the dialog is cancelled.
        final Optional<Person> person = dialog.showAndWait();
        person.ifPresent(p -> fillPerson(fields, p));
    }

    /**
     * Fill the risk profile of the given person with data from the questionnaire fields.
     *
     * @param fields list of PDFields from the questionnaire
     * @param person the person whose risk profile will be filled
     */
    public static void fillPerson(final List<PDField> fields, final Person person) {
        Map<String, PDField> fieldMap = fields.stream().collect(Collectors.toMap(PDField::getPartialName, f -> f));

        // The existing profile object is changed in place.
        RiskProfile riskProfile = person.getRiskProfile();

        // --- Body metrics ---
        riskProfile.setWeight(parseDecimalField("Weight", fieldMap));
        riskProfile.setHeight(parseDecimalField("Height", fieldMap));

        // --- Alcohol ---
        Alcohol alcohol = new Alcohol();
        alcohol.setAlcoholEver(parseYesNo(fieldMap, "Alcohol"));
        // Square brackets and plus signs are stripped before parsing, so "[3+]" becomes "3". Blank
        // becomes 0, and other non-numeric text throws NumberFormatException.
        alcohol.setBeerCount(parseCount(fieldMap.get("Beer_Count").getValueAsString().replaceAll("[\\[\\]+]", "")));
        alcohol.setBeerFrequency(Alcohol.AlcoholFrequency.parse(fieldMap.get("Beer_Frequency").getValueAsString().replaceAll("[\\[\\]+]", "")));
        alcohol.setWineCount(parseCount(fieldMap.get("Wine_Count").getValueAsString().replaceAll("[\\[\\]+]", "")));
        alcohol.setWineFrequency(Alcohol.AlcoholFrequency.parse(fieldMap.get("Wine_Frequency").getValueAsString().replaceAll("[\\[\\]+]", "")));
        alcohol.setSpiritsCount(parseCount(fieldMap.get("Shot_Count").getValueAsString().replaceAll("[\\[\\]+]", "")));
        alcohol.setSpiritsFrequency(Alcohol.AlcoholFrequency.parse(fieldMap.get("Shot_Frequency").getValueAsString().replaceAll("[\\[\\]+]", "")));
        // The total is derived from the three counts and frequencies, so it must be set after
        // them.
        alcohol.setAlcoholTotal(alcohol.gramsPerDay());
        riskProfile.setAlcohol(alcohol);

        riskProfile.setMenarcheAge(parseIntField("Menarche", fieldMap));
        riskProfile.setOcUseEver(parseYesNo(fieldMap, "OC_use_ever"));
        riskProfile.setOcYears(parseOcYears(fieldMap));
        riskProfile.setOcLast2Years(parseYesNo(fieldMap, "OC_use_curr2y"));
        riskProfile.setMenopause(parseYesNo(fieldMap, "Meno_YN"));
        riskProfile.setMenopauseYears(parseIntField("Menopause", fieldMap));
        riskProfile.setMhtEver(parseYesNo(fieldMap, "MHT_ever"));
        // Comma or dot decimals are accepted here, e.g. "2,5 Jahre" gives 2.5.
        riskProfile.setMhtYears(parseDecimal(fieldMap.get("MHT_years").getValueAsString()));
        riskProfile.setMhtLast5Years(parseYesNo(fieldMap, "MHT_curr5y"));
        riskProfile.setHetTherapy(parseHet(fieldMap));
        // The preparation text is only overwritten when the form actually holds one.
        PDField f = fieldMap.get("HET_PREP");
        if (f != null && !f.getValueAsString().isBlank()) {
            riskProfile.setMhtPreparation(f.getValueAsString());
        }
        riskProfile.setBirads(parseBirads(fieldMap));
        riskProfile.setEndo(parseYesNo(fieldMap, "Endo"));
        riskProfile.setTl(parseYesNo(fieldMap, "TL"));
        // The substring "Off" becomes "Unbekannt" before parsing, so an unticked choice is parsed
        // as unknown.
        riskProfile.setOvarx(OneBothNo.parse(fieldMap.get("OVARX").getValueAsString().replace("Off", "Unbekannt")));
        riskProfile.setMammax(OneBothNo.parse(fieldMap.get("MAMMAX").getValueAsString().replace("Off", "Unbekannt")));
    }

    private static OCYears parseOcYears(Map<String, PDField> fields) {
        if (fields.get("OC_years_kat").getValueAsString().equals("Off")) {
            return OCYears.NA;
        }
        return OCYears.parse(fields.get("OC_years_kat").getValueAsString());
    }

    private static HET parseHet(Map<String, PDField> fields) {
        PDField f = fields.get("MHT_PREP5y");
        if (f == null) return HET.NA;
        String v = f.getValueAsString();
        if (v == null || "Off".equalsIgnoreCase(v)) return HET.NA;

        // map the German descriptions to the enum constants
        if (v.contains("alleinige")) return HET.OESTROGEN;
        // Plain substring checks run before the generic parse, and "alleinige" is tested first.
        // Any other text goes to HET.parse.
        if (v.contains("Kombinierte")) return HET.KOMBI;
        return HET.parse(v);
    }

    private static BIRADS parseBirads(Map<String, PDField> fields) {
        if (fields.get("BIRADS").getValueAsString().equals("Off")) {
            return BIRADS.NA;
        }
        return BIRADS.parse(fields.get("BIRADS").getValueAsString());
    }

    /**
     * Generic helper to convert "Yes"/"No"/"Unknown" strings into YesNo enum.
     */
    private static YesNo parseYesNo(Map<String, PDField> fields, String maps) {
        if (fields.get(maps).getValueAsString().equals("Off")) {
            return YesNo.NA;
        }
        return YesNo.parse(fields.get(maps).getValueAsString());
    }

    /**
     * Extract decimal numbers from text, e.g. "10.5 years" -> 10.5
     */
    private static double parseDecimalField(String maps, Map<String, PDField> fields) {
        // Commas become dots first, then the first number with at most two decimals is taken.
        // "65,5 kg" gives 65.5, while "1,755" becomes "1.755" and yields 1.75. Text without digits
        // gives 0.0.
        Matcher m = Pattern.compile("\\d+(?:\\.\\d{1,2})?")
                .matcher(fields.get(maps).getValueAsString().replaceAll(",", "."));
        if (m.find()) {
            return Double.parseDouble(m.group());
        }
        return 0.0;
    }

    private static int parseCount(String value) {
        return value.isBlank() ? 0 : Integer.parseInt(value.trim());
    }

    static double parseDecimal(String input) {
        // Takes the first number in the text. An input without digits gives 0.
        Matcher m = Pattern.compile("\\d+(?:[.,]\\d+)?").matcher(input);
        if (m.find()) {
            return Double.parseDouble(m.group().replace(',', '.'));
        } else {
            return 0;
        }
    }

    /**
     * Extract integer from text
     */
    private static int parseIntField(String maps, Map<String, PDField> fields) {
        // All non-digits are removed before matching, so separate numbers run together: "50-52"
        // becomes "5052". The result is 0 when NUMBER_PATTERN does not match the whole remaining
        // string.
        Matcher matcher = DateFormats.NUMBER_PATTERN.matcher(fields.get(maps).getValueAsString().replaceAll("\\D+", ""));
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group());
        } else {
            return 0;
        }
    }

    private static Dialog<Person> createPersonDialog(final String name) {
        // An empty tree aborts the import with an exception before any dialog is built.
        if (DocumentController.getInstance().getVisiblePersons().isEmpty()) {
            throw new RuntimeException("Aktuell kein Stammbaum erstellt oder geladen. Zusatzinformationen aus Fragebogen kann nicht geladen werden.");
        }
        // try to find the best matching person to preselect
        Person preselect = findBestMatch(name, DocumentController.getInstance().getVisiblePersons());
        if (preselect == null) {
            preselect = DocumentController.getInstance().getVisiblePersons().stream().filter(Person::isIndex).findFirst().orElse(DocumentController.getInstance().getVisiblePersons().iterator().next());
        }

        // The choice list holds every visible person, with the best name match preselected.
        final ChoiceDialog<Person> r = new ChoiceDialog<Person>(preselect, DocumentController.getInstance().getVisiblePersons());
        r.setHeaderText( "Wähle die Person aus dem Fragebogen:");
        r.setContentText(name + " = ");
        r.setTitle("Zusatzinformationen importieren");
        r.initOwner(MainWindow.mainStage);
        r.setOnShown(event -> {
            Stage stage = (Stage) r.getDialogPane().getScene().getWindow();
            stage.getIcons().add(MainWindow.logo);
        });
        return r;
    }

    // --- Matching helpers ---

    public static Person findBestMatch(String importedName, Collection<Person> candidates) {
        // Stream.max keeps the first of equally scored candidates, so with all scores at 0 the
        // first person in iteration order wins. The result is null only for an empty collection.
        return candidates.stream()
                .max(Comparator.comparingInt(p -> nameSimilarity(importedName, p.getName())))
                .orElse(null);
    }

    /**
     * Every normalised part of a is compared with every part of b, and the points add up. "Müller,
     * Anna" against "Anna Mueller" gives 10 for mueller/mueller plus 10 for anna/anna, so 20. A
     * name that normalises to nothing scores 0.
     */
    public static int nameSimilarity(String a, String b) {
        List<String> aParts = normalizeName(a);
        List<String> bParts = normalizeName(b);

        int score = 0;

        for (String ap : aParts) {
            for (String bp : bParts) {
                if (ap.equals(bp)) {
                    score += 10; // exact match
                } else if (levenshteinDistance(ap, bp) == 1) {
                    score += 5;  // 1 typo allowed
                } else if (ap.length() > 2 && bp.startsWith(ap.substring(0, 1))) {
                    score += 2;  // same initial letter
                }
            }
        }
        return score;
    }

    private static List<String> normalizeName(String name) {
        // Umlauts and ß are spelled out before titles are stripped, and every remaining character
        // other than a–z and whitespace is dropped. "Schmidt-Meyer" becomes the single part
        // "schmidtmeyer".
        String n = name.toLowerCase()
                .replace("ß", "ss")
                .replace("ä", "ae")
                .replace("ö", "oe")
                .replace("ü", "ue")
                .replaceAll("\\b(dr|prof|herr|frau)\\b", "") // strip titles
                .replace(",", " ")
                .replaceAll("[^a-z\\s]", "")
                .replaceAll("\\s+", " ")
                .trim();

        // Splitting "" would give [""], so an empty name returns no parts at all.
        if (n.isEmpty()) {
            return List.of();
        }

        return Arrays.asList(n.split(" "));
    }

    /**
     * Edit distance by dynamic programming over a (len a + 1) × (len b + 1) table, e.g. "maier"
     * against "meier" gives 1.
     */
    public static int levenshteinDistance(String a, String b) {
        int[][] dp = new int[a.length() + 1][b.length() + 1];

        // The first column and row hold the cost of turning a prefix into the empty string and
        // back.
        for (int i = 0; i <= a.length(); i++) dp[i][0] = i;
        for (int j = 0; j <= b.length(); j++) dp[0][j] = j;

        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                // Each cell takes the cheapest of a deletion, an insertion, or a substitution
                // (free when the characters match).
                dp[i][j] = Math.min(Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1), dp[i - 1][j - 1] + cost);
            }
        }

        return dp[a.length()][b.length()];
    }
}
