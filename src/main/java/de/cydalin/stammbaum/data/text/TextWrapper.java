/*
 * Splits text into lines no wider than a given width, as judged by a TextMeasure. Paragraphs split
 * on newlines, and their words are packed greedily into lines. A line that is still too wide is a
 * single word, and it is split again at German hyphenation points, with a hyphen ending each
 * broken part. If the hyphenator can't be created, over-wide words stay whole.
 */
package de.cydalin.stammbaum.data.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.daisy.dotify.api.hyphenator.HyphenatorConfigurationException;
import org.daisy.dotify.api.hyphenator.HyphenatorFactoryMaker;
import org.daisy.dotify.api.hyphenator.HyphenatorInterface;

public class TextWrapper {

    private final TextMeasure measure;

    private HyphenatorInterface hyphenator = null;

    public TextWrapper(TextMeasure measure) {
        this.measure = measure;
        // On a configuration failure the hyphenator stays null, and wrap then skips hyphenation.
        try {
            hyphenator = HyphenatorFactoryMaker.newInstance().newFactory("de").newHyphenator("de");
        } catch (HyphenatorConfigurationException e) {
        }
    }

    public TextMeasure getMeasure() {
        return measure;
    }

    public List<String> wrap(String text, float maxWidth) throws IOException {
        var ergs = new ArrayList<String>();
        for (var textPart : text.split("\n+")) {
            if (textPart.trim().isEmpty())
                continue;
            for (var word : breakLine(maxWidth, textPart.trim().split(" "), "", " ")) {
                // Only a lone word can exceed maxWidth here, because breakLine starts a new line
                // before any word that doesn't fit.
                if (measure.measure(word) > maxWidth && hyphenator != null) {
                    ergs.addAll(breakLine(maxWidth, hyphenator.hyphenate(word).split("\\u00AD"), "-", ""));
                } else
                    ergs.add(word);
            }
        }
        return ergs;
    }


    private List<String> breakLine(float maxWidth, String[] words, String newline, String lastchar) throws IOException {
        StringBuilder builder = new StringBuilder();
        List<String> lines = new ArrayList<>();

        for (int i = 0; i < words.length; i++) {
            // The trial line includes the separator that would follow, so a trailing hyphen counts
            // toward the width.
            String testLine = builder + words[i] + (i < words.length - 1 ? newline : "");
            // An empty builder means the word is kept anyway, so one over-wide word becomes its
            // own line.
            if (measure.measure(testLine) > maxWidth && !builder.isEmpty()) {
                lines.add(builder.toString().strip() + newline);
                builder = new StringBuilder();
            }
            builder.append(words[i]).append(lastchar);
            if (i == words.length - 1) {
                lines.add(builder.toString().trim());
            }
        }
        return lines;
    }
}
