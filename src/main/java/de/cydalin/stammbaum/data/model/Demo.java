package de.cydalin.stammbaum.data.model;

import de.cydalin.stammbaum.controller.I18n;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Angaben zu einer Person, die am Symbol angezeigt und in PDF-Fragebögen als Spalten abgefragt
 * werden. x und Breite sind die Spaltenlage (in PDF-Punkten) einer Personenzeile im Fragebogen.
 */
public enum Demo {
    /**
     * Columns do not overlap. NAME ends at 150 + 105 = 255, before BIRTHDAY at 260; DEATH ends at
     * 550.
     */
    NAME(150, 105),
    BIRTHDAY(260, 55),
    SEX(320, 30),
    ILLNESS(355, 90),
    ILLNESS_AGE(450, 55),
    DEATH(510, 40);

    /** Shown at the symbol when nothing else is configured. */
    public static final Set<Demo> defaultDemo = Collections.unmodifiableSet(EnumSet.of(NAME, BIRTHDAY, ILLNESS, DEATH));

    /** The columns of a person row in a PDF questionnaire, left to right. */
    public static final List<Demo> pdfList = List.of(NAME, BIRTHDAY, SEX, ILLNESS, ILLNESS_AGE, DEATH);

    private final int x;
    private final int width;

    Demo(int x, int width) {
        this.x = x;
        this.width = width;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public String getLabel() {
        return I18n.translateEnumConstant(this);
    }

    /** Longer explanation, used as tooltip of a form field. */
    public String getDescription() {
        // The key comes from the lower-case constant name, e.g.
        // "enum.demo.illness_age.description".
        return I18n.translate("enum.demo." + name().toLowerCase() + ".description");
    }
}
