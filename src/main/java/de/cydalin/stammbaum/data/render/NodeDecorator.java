/*
 * Decorates the visual nodes of the drawn family tree with images and text: symbols, markers,
 * ordinal ids, binding labels, notes and group summaries. drawNode is the entry point. It looks up
 * the person's node and calls the private draw methods in a fixed order. Text below a node is
 * stacked in rows LABEL_FONT_SIZE * 0.9 apart. drawOrdinalLabel and drawNode each work out how
 * many rows are already taken, so both counts must agree when a new row is added. Settings and
 * document data come from the AppContext and DocumentController singletons.
 */
package de.cydalin.stammbaum.data.render;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.DateFormats;
import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.PersonReducer;
import de.cydalin.stammbaum.data.drawing.Anchor;
import de.cydalin.stammbaum.data.drawing.Drawing;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.layout.NodeOffsets;
import de.cydalin.stammbaum.data.model.Gender;
import de.cydalin.stammbaum.data.model.GradientPercent;
import de.cydalin.stammbaum.data.model.LifeStatus;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.ProgenyStatus;
import de.cydalin.stammbaum.data.model.options.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Color;

public class NodeDecorator {

    /**
     * Row height below a node is derived from this, at 0.9 of it: with 16 each row is 14.4 units.
     */
    public static final int LABEL_FONT_SIZE = 16;

    /**
     * The node must already exist in the drawing, because the looked-up node is used without a
     * null check.
     */
    public static void drawBreakIcon(String nodeId, Drawing drawing) {
        VisualNode node = drawing.getNodeById(nodeId);
        node.addImage(
                NodeDecorator.class.getResource("/images/break.png").toExternalForm(),
                Anchor.CENTER, 0.5, 0, 25, 25);
    }

    public static void drawQuestionMark(String nodeId, Drawing drawing) {
        VisualNode node = drawing.getNodeById(nodeId);
        node.addText(
                "?",
                Anchor.CENTER, 0.5, 0, LABEL_FONT_SIZE, Color.BLACK, true);
    }

    /**
     * A degree of -1 selects the translated "unknown" text; otherwise degree 2 becomes "2."
     * followed by the translated degree word.
     */
    public static void drawDegreeLabel(VisualNode node, int degree) {
        String label;
        if (degree == -1)
            label = I18n.translate("label.person.unknown");
        else
            label = "" + degree + ".";

        label += " " + I18n.translate("label.common.degree");

        node.addText(label, Anchor.CENTER, 0, -7, 14, Color.RED, true);
    }

    public static void drawRelationLabel(VisualNode node) {
        // The id must start with duplicatePrefix; the person id is the part after it up to the
        // first comma, so "DUPLICATE_12,5" yields "12".
        String personId = node.getId().substring(NodePrefixes.duplicatePrefix.length()).split(",")[0];
        Person person = DocumentController.getInstance().getPerson(personId);
        if (person == null) return;

        String label = "→ ";

        // Ordinal ids are shown unless the additional-id setting is DEACTIVATED; this same test
        // recurs in drawOrdinalLabel, drawNode and drawGroupSummary.
        boolean showGroupIndex = !AppContext.getInstance().getSettings().getAdditionalId().equals(Settings.Roman.DEACTIVATED);
        if (showGroupIndex) {
            Optional<String> number = ordinalLabel(person, DocumentController.getInstance().getTreeBuilder().getGenerationOffsets());
            // Falls back to the bare person id in parentheses when the person has no entry in the
            // generation offsets.
            label += number.orElse("(" + personId + ")");
        } else {
            label += "(" + personId + ")";
        }

        // The label sits one row (14.4 units) below the node.
        node.addText(label, Anchor.BOTTOM, 0,
                LABEL_FONT_SIZE * 0.9,
                LABEL_FONT_SIZE, Color.DARKGRAY, false);
    }

    /**
     * Draws the ordinal id below the person's node, skipping the rows already taken by the person
     * label, the index marker and a center binding label.
     */
    private static void drawOrdinalLabel(Person person, Drawing drawing, Map<Integer, NodeOffsets> ordinals) {
        boolean showGroupIndex = !AppContext.getInstance().getSettings().getAdditionalId().equals(Settings.Roman.DEACTIVATED);
        if (showGroupIndex) {
            Optional<String> label = ordinalLabel(person, ordinals);

            VisualNode nodeRoot = drawing.getNodeById(person.getId());
            // The row count mirrors drawNode's offset: for an index person with a visible center
            // binding label the text lies 14.4 * 3 = 43.2 units down.
            nodeRoot.addText(
                    label.orElse(""), Anchor.BOTTOM, 0,
                    LABEL_FONT_SIZE * 0.9 *
                            (1 + // self
                                    (person.isIndex() ? 1 : 0) + // index marker
                                    (!person.getProgenyStatus().equals(ProgenyStatus.OPEN) && !person.getBinding().getLabel().isBlank() && person.getPartners().isEmpty() ? 1 : 0) // binding label
                            ), LABEL_FONT_SIZE, Color.BLACK, false);
        }
    }

    /**
     * Returns empty when the map is null, has no entry for the person's generation, or does not
     * contain the person.
     */
    public static Optional<String> ordinalLabel(Person person, Map<Integer, NodeOffsets> ordinals) {
        NodeOffsets offsets = ordinals == null ? null : ordinals.get(person.getGeneration());
        if (offsets != null && offsets.getOffsets().containsKey(person)) {
            // Position is the number of offsets strictly smaller than the person's, so offsets
            // {A:10, C:20, B:30} give C position 1 and label "…:2"; equal offsets share a number.
            long position = offsets.getOffsets().values().stream().filter(d -> d < offsets.getOffsets().get(person)).count();

            return Optional.of(DateFormats.toRoman(groupIndexOf(person.getGeneration())) + ":" + (position + 1));
        }
        return Optional.empty();
    }

    /**
     * Returns without drawing when the person has no node in the drawing.
     */
    public static void drawNode(Person person) {
        Drawing drawing = DocumentController.getInstance().getTreeBuilder().getDrawing();

        // the person may not have been rendered into the drawing
        final VisualNode nodeRoot = drawing.getNodeById(person.getId());
        if (nodeRoot == null) return;

        // ORDER
        drawOrdinalLabel(person, drawing, DocumentController.getInstance().getTreeBuilder().getGenerationOffsets());
        drawAdoptedMarker(person, nodeRoot);

        // GRADIENT
        if (person.getLifeStatus().equals(LifeStatus.ABORTED))
            drawGenderSymbol(person, nodeRoot);
        else
            drawGradient(person, nodeRoot);

        // MARKER
        drawIndexMarker(person, nodeRoot);
        // The consultant, info, child-info and HPO markers sit in a row to the right, each shifted
        // 20 units for every earlier marker present, so this call order matches their x positions.
        drawConsultantMarker(person, nodeRoot);
        drawInfoMarker(person, nodeRoot);
        drawChildInfoMarker(person, nodeRoot);
        drawHpoMarker(person, nodeRoot);
        drawPregnancyMarker(person, nodeRoot);
        drawGroupCount(person, nodeRoot);
        drawDeathMarker(person, nodeRoot);

        drawBindingLabels(person, drawing);
        // A mutable counter is used because drawNoteLines advances it inside a forEach lambda. It
        // starts at 1 for the person's own label row.
        AtomicInteger offset = new AtomicInteger(1);
        if (person.isIndex())
            offset.getAndIncrement();
        // Reserves the row drawOrdinalLabel writes when ordinal ids are enabled.
        if (!AppContext.getInstance().getSettings().getAdditionalId().equals(Settings.Roman.DEACTIVATED))
            offset.getAndIncrement();

        // binding label is written in the center too
        if (!person.getProgenyStatus().equals(ProgenyStatus.OPEN) && !person.getBinding().getLabel().isBlank() && person.getPartners().isEmpty())
            offset.getAndIncrement();

        // Note or summary lines begin below all rows counted above, one row per line.
        drawNoteLines(person, offset, nodeRoot);
    }

    /**
     * Writes binding labels at progeny-status nodes. These are keyed by the person id alone when
     * the person has no partners, and by "person,partner" otherwise. A missing node is skipped.
     */
    public static void drawBindingLabels(Person person, Drawing drawing) {
        // no partners: label at the person's own progeny status node
        if (person.getPartners().isEmpty()) {
            VisualNode nodeBinding = drawing.getNodeById(NodePrefixes.progenyStatusPrefix + "_CENTER_" + person.getId());
            // For an index person the label is pushed down twice as far, to clear the index
            // marker.
            if (nodeBinding != null && !person.getProgenyStatus().equals(ProgenyStatus.OPEN))
                nodeBinding.addText(person.getBinding().getLabel(), Anchor.BOTTOM, 0, LABEL_FONT_SIZE * 0.8 * (person.isIndex() ? 2 : 1), LABEL_FONT_SIZE, Color.BLACK, false);
        }
        // otherwise one label per partner node
        else {
            for (Person partner : person.getPartners()) {
                if (person.getBinding().appliesTo(partner)) {
                    // The id lists this person first, so each direction of a partnership names its
                    // own node.
                    VisualNode nodeBinding = drawing.getNodeById(NodePrefixes.progenyStatusPrefix + "_CENTER_" + person.getId() + "," + partner.getId());
                    if (nodeBinding != null) {
                        // At most one of the two labels is written per node. The person's label
                        // needs an ordinal at least the partner's; the partner's needs a strictly
                        // greater one. On equal statuses the person's label wins.
                        if (!person.getProgenyStatus().equals(ProgenyStatus.OPEN) && person.getProgenyStatus().ordinal() >= partner.getProgenyStatus().ordinal())
                            nodeBinding.addText(person.getBinding().getLabel(), Anchor.BOTTOM, 0, LABEL_FONT_SIZE * 0.5, LABEL_FONT_SIZE, Color.BLACK, false);
                        if (!partner.getProgenyStatus().equals(ProgenyStatus.OPEN) && partner.getProgenyStatus().ordinal() > person.getProgenyStatus().ordinal())
                            nodeBinding.addText(partner.getBinding().getLabel(), Anchor.BOTTOM, 0, LABEL_FONT_SIZE * 0.5, LABEL_FONT_SIZE, Color.BLACK, false);
                    }
                }
            }
        }
    }

    /**
     * A person whose id is a key of the document's reduction map stands for a group, so it gets a
     * summary instead of its notes.
     */
    private static void drawNoteLines(Person person, AtomicInteger offset, VisualNode nodeRoot) {
        // note-marker
        if (!DocumentController.getInstance().getDocument().getReduction().containsKey(person.getId())) {
            // Each note may span several lines; every line takes its own row in the note's color.
            person.getNotes(AppContext.getInstance().getSettings().getDemo()).forEach(note -> {
                String[] lines = note.getText().split("\n");
                for (String line : lines)
                    nodeRoot.addText(line, Anchor.BOTTOM, 0, offset.getAndIncrement() * (LABEL_FONT_SIZE * 0.9), LABEL_FONT_SIZE, note.getColor(), false);
            });
        } else
            drawGroupSummary(person, offset, nodeRoot);
    }

    /**
     * Maps a generation to its displayed group index through the configured additional-id setting,
     * given the set of generations of all persons in the document.
     */
    static int groupIndexOf(int index) {
        Set<Integer> knownIndices = DocumentController.getInstance().getAllPersons().stream().map(Person::getGeneration).collect(Collectors.toSet());
        return AppContext.getInstance().getSettings().getAdditionalId().apply(knownIndices, index);
    }

    /**
     * Writes one line per member generation, plus one life-status line when the members' statuses
     * differ.
     */
    private static void drawGroupSummary(Person person, AtomicInteger offset, VisualNode nodeRoot) {
        Set<Person> members = PersonReducer.expandReducedId(person.getId());
        for (String line : summarizeGenerations(person.getGeneration(), members, !AppContext.getInstance().getSettings().getAdditionalId().equals(Settings.Roman.DEACTIVATED)))
            nodeRoot.addText(line, Anchor.BOTTOM, 0, offset.getAndIncrement() * (LABEL_FONT_SIZE * 0.9), LABEL_FONT_SIZE, Color.DARKGRAY, false);

        // lifestatus sub-summary
        if (members.stream().map(Person::getLifeStatus).distinct().count() > 1) {
            // Builds a line such as "A:1 | P:3". It counts members per life status, prefixes each
            // count with a letter and sorts the entries alphabetically.
            String sub = members.stream()
                    .collect(Collectors.groupingBy(Person::getLifeStatus))
                    .entrySet().stream()
                    .map(e -> {
                        String prefix = switch (e.getKey()) {
                            case ABORTED -> "A";
                            case BORN -> "P";
                            case PREGNANCY -> "S";
                        };
                        return prefix + ":" + e.getValue().size();
                    })
                    .sorted()
                    .collect(Collectors.joining(" | "));
            nodeRoot.addText(sub, Anchor.BOTTOM, 0,
                    offset.getAndIncrement() * (LABEL_FONT_SIZE * 0.9),
                    LABEL_FONT_SIZE, Color.DARKGRAY, false);
        }
    }

    /**
     * Returns one line per generation present among the non-null members, highest generation
     * first. Empty or all-null members give an empty list.
     */
    public static List<String> summarizeGenerations(int ownGeneration, Collection<Person> members, boolean useRomanGenerations) {
        // The reversed comparator makes the TreeMap iterate from the highest generation number
        // downwards.
        Map<Integer, List<Person>> groupedByGeneration = new TreeMap<>(Comparator.reverseOrder());
        members.stream()
                .filter(Objects::nonNull)
                .forEach(m -> groupedByGeneration.computeIfAbsent(m.getGeneration(), k -> new ArrayList<>()).add(m));

        List<String> result = new ArrayList<>();
        groupedByGeneration.forEach((generation, ms) -> {
            // M 2 · F 3 · D 1
            String genders = Stream.of(Gender.MALE, Gender.FEMALE, Gender.DIVERSE)
                    .map(g -> {
                        // Genders are counted in the fixed order MALE, FEMALE, DIVERSE. Zero
                        // counts are dropped, and each entry shows the upper-cased first letter of
                        // the gender label, joined by " · ".
                        long count = ms.stream().filter(m -> m.getGender() == g).count();
                        return Map.entry(g, count);
                    })
                    .filter(e -> e.getValue() > 0)
                    .map(e -> e.getKey().getLabel().substring(0, 1).toUpperCase() + " " + e.getValue())
                    .collect(Collectors.joining(" · "));

            String generationLabel;
            if (useRomanGenerations)
                generationLabel = DateFormats.toRoman(groupIndexOf(generation));
            else {
                // Relative labels compare with the group's own generation: own 3 and generation 4
                // give "+1", generation 2 gives "-1" (the minus comes from the number), and equal
                // generations give "0".
                int relativeGeneration = generation - ownGeneration;
                String prefix = relativeGeneration > 0 ? "+" : "";
                generationLabel = I18n.translate("format.pedigree.relative_generation", prefix + relativeGeneration);
            }
            result.add(generationLabel + ": " + genders);
        });
        return result;
    }

    /**
     * Style methods
     */
    private static void drawGradient(Person person, VisualNode node) {
        // The image file is the gradient constant's name in lower case, drawn as a 50×50 symbol
        // centered on the node.
        GradientPercent gradient = person.getGradient();
        node.addImage(
                NodeDecorator.class.getResource("/images/" + gradient.name().toLowerCase() + ".png").toExternalForm(),
                Anchor.CENTER, -25, -25, 50, 50);
    }

    /**
     * Used instead of the gradient for ABORTED persons. It draws a smaller 30-unit symbol: a
     * triangle for DIVERSE, a box for MALE and a circle for any other gender.
     */
    private static void drawGenderSymbol(Person person, VisualNode node) {
        if (person.getGender().equals(Gender.DIVERSE))
            node.addImage(NodeDecorator.class.getResource("/images/triangle.png").toExternalForm(), Anchor.CENTER, -20, -15, 40, 30);
        else if (person.getGender().equals(Gender.MALE))
            node.addImage(NodeDecorator.class.getResource("/images/box_100_0.png").toExternalForm(), Anchor.CENTER, -15, -15, 30, 30);
        else
            node.addImage(NodeDecorator.class.getResource("/images/circle_100_0.png").toExternalForm(), Anchor.CENTER, -15, -15, 30, 30);
    }

    private static void drawDeathMarker(Person person, VisualNode node) {
        if (person.getDeath().isDeath() || person.getDeath().getDeathAge().isPresent()) {
            // The death marker is scaled to 45 for ABORTED persons and 60 otherwise; the -size/2
            // offsets keep it centered.
            int size = person.getLifeStatus().equals(LifeStatus.ABORTED) ? 45 : 60;
            node.addImage(NodeDecorator.class.getResource("/images/death_grey.png").toExternalForm(), Anchor.CENTER, -size / 2d, -size / 2d, size, size);
        }
    }

    private static void drawAdoptedMarker(Person person, VisualNode node) {
        if (person.isAdopted()) {
            node.addImage(NodeDecorator.class.getResource("/images/adopted.png").toExternalForm(), Anchor.CENTER, -30, -30, 60, 60);
        }
    }

    private static void drawGroupCount(Person person, VisualNode node) {
        if (DocumentController.getInstance().getDocument().getReduction().containsKey(person.getId())) {
            Set<Person> members = PersonReducer.expandReducedId(person.getId());
            // The count is white when the person is ABORTED or any member's gradient percent is
            // non-zero, otherwise black.
            boolean white = person.getLifeStatus().equals(LifeStatus.ABORTED) || members.stream().anyMatch(m -> m.getGradient().getPercent() != 0);
            node.addText("" + members.size(), Anchor.CENTER, 0, 8, 24, white ? Color.WHITE : Color.BLACK, false);
        }
    }

    private static void drawPregnancyMarker(Person person, VisualNode nodeRoot) {
        // Index persons get the marker shifted further left, to -20 instead of -10.
        if (person.getLifeStatus().equals(LifeStatus.PREGNANCY))
            nodeRoot.addImage(NodeDecorator.class.getResource("/images/pregnancy.png").toExternalForm(), Anchor.CENTER, person.isIndex() ? -20 : -10, -10, 20, 20);
    }

    /**
     * Annotations
     */
    private static void drawConsultantMarker(Person person, VisualNode node) {
        if (person.isConsultant())
            node.addImage(NodeDecorator.class.getResource("/images/consultant.png").toExternalForm(), Anchor.CENTER, 40, 20, 20, 20);
    }

    private static void drawInfoMarker(Person person, VisualNode node) {
        // Moves from x 40 to 60 when the consultant marker occupies 40.
        if (person.getInfo().length > 0)
            node.addImage(NodeDecorator.class.getResource("/images/info.png").toExternalForm(), Anchor.CENTER, person.isConsultant() ? 60 : 40, 20, 20, 20);
    }

    private static void drawChildInfoMarker(Person person, VisualNode node) {
        if (!person.getChildHistory().isDefault()) {
            // Starts at 40 and adds 20 for each marker before it: a consultant with info puts this
            // at 80.
            int offset = 40;
            if (person.isConsultant())
                offset += 20;
            if (person.getInfo().length > 0)
                offset += 20;
            node.addImage(NodeDecorator.class.getResource("/images/childinfo.png").toExternalForm(), Anchor.CENTER, offset, 20, 20, 20);
        }
    }

    private static void drawHpoMarker(Person person, VisualNode node) {
        if (!person.getHpo().isEmpty()) {
            // Adds 20 for each earlier marker: with only consultant and HPO set, the HPO marker
            // lands at 60.
            int offset = 40;
            if (person.isConsultant())
                offset += 20;
            if (person.getInfo().length > 0)
                offset += 20;
            if (!person.getChildHistory().isDefault())
                offset += 20;
            node.addImage(NodeDecorator.class.getResource("/images/hpo.png").toExternalForm(), Anchor.CENTER, offset, 20, 20, 20);
        }
    }

    /**
     * Placed at the bottom-left of the node, where drawBindingLabels and drawPregnancyMarker leave
     * room for index persons.
     */
    private static void drawIndexMarker(Person person, VisualNode node) {
        if (person.isIndex())
            node.addImage(NodeDecorator.class.getResource("/images/index.png").toExternalForm(), Anchor.BOTTOM, -55, 5, 25, 25);
    }

}
