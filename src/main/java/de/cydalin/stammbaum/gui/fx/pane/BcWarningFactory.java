/*
 * Builds small styled info and warning boxes for a person, and decides from three optional integer
 * values and a list of alternates whether a warning is needed. createWarningIfNeeded either
 * returns null or a box from createWarningBox, which adds a translated hint below the title line
 * that createInfoBox produces. minMaxStrings separately turns up to three optional integers into a
 * two-entry string list.
 */
package de.cydalin.stammbaum.gui.fx.pane;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.data.model.Person;
import de.cydalin.stammbaum.data.model.value.ValueRef;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class BcWarningFactory {
    /**
     * Always returns exactly two strings. When val1 and val2 are both set, they come back as
     * smaller then larger, so 7 and 3 give "3", "7". Otherwise the first non-null of val3, val1,
     * val2, in that order, is paired with "0", and with all three null the result is "0", "0".
     */
    public static List<String> minMaxStrings(Integer val1, Integer val2, Integer val3) {
        List<String> strings = new ArrayList<>();
        if(val1 != null && val2 != null)
        {
            strings.add(String.valueOf(Math.min(val1,val2)));
            strings.add(String.valueOf(Math.max(val1,val2)));
        }else if(val3 != null)
        {
            strings.add(val3.toString());
            strings.add("0");
        }else if(val1 != null)
        {
            strings.add(val1.toString());
            strings.add("0");
        }else if(val2 != null)
        {
            strings.add(val2.toString());
            strings.add("0");
        }else
        {
            strings.add("0");
            strings.add("0");
        }
        return strings;
    }

    /**
     * Returns null when no warning applies, so callers must handle a null node. birth, death, mar
     * and alternates must be non-null, because getValue and size are called on them
     * unconditionally.
     */
    public static Node createWarningIfNeeded(Person person, String text, ValueRef birth, ValueRef death, ValueRef mar, List<Integer> alternates)
    {
        boolean birth_active = false;
        boolean death_active = false;
        boolean mar_active = false;
        Integer birth_val = birth.getValue();
        Integer death_val = death.getValue();
        Integer mar_val = mar.getValue();

        if(birth_val != null)
            birth_active = true;

        if(death_val != null)
            death_active = true;

        if(mar_val != null)
            mar_active = true;

        // The alternates count is checked first: three or more always warns, and exactly two warns
        // when birth or death is set. For example, birth set with two alternates returns a warning
        // before any values are compared.
        if(((birth_active || death_active) && alternates.size()>=2) || alternates.size()>=3)
        {
            return createWarningBox(person, text);
        }

        // With all three values set, a warning needs birth or death to be at or above mar. Birth
        // 2, death 1, mar 3 gives no warning, while birth 3, death 1, mar 3 does.
        if(birth_active && death_active && mar_active)
        {
            if(birth_val >= mar_val || death_val >= mar_val)
            {
                return createWarningBox(person, text);
            }
        }else
        {
            // In this branch not all three are set, so mar together with exactly one of birth or
            // death always warns.
            if((death_active || birth_active) && mar_active)
                return createWarningBox(person, text);

            // Mar alone warns only with exactly two alternates. Every remaining case falls through
            // to null, including the case where no value is set and there are fewer than three
            // alternates.
            if(!death_active && !birth_active && mar_active && alternates.size()==2)
                return createWarningBox(person, text);
        }
        return null;
    }

    private static VBox createWarningBox(Person person, String text)
    {
        VBox box = createInfoBox(person, text);
        Label hint = new Label(I18n.translate("msg.warn.multiple_bc_detected"));
        hint.setStyle("-fx-font-size: 10px;");
        hint.setWrapText(true);
        // The hint's preferred width follows the box width minus 20, which matches the 10-pixel
        // padding on each side, so the wrapped text stays inside the box as it resizes.
        hint.prefWidthProperty().bind(box.widthProperty().subtract(20));
        box.getChildren().addAll(hint);
        return box;
    }
    private static VBox createInfoBox(Person person, String text)
    {
        VBox box = new VBox(5);
        box.setPadding(new Insets(10));
        box.setStyle(
                "-fx-background-color: #f9f9f9; " +
                        "-fx-border-color: #cccccc; " +
                        "-fx-border-radius: 5;"
        );
        // The title is the upper-cased text, a dash, and the person's toString, so a text of "x"
        // yields "X - " followed by the person.
        String label = text.toUpperCase() + " - " + person.toString();
        Label titleLabel = new Label(label);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #2196F3;");
        box.getChildren().add(titleLabel);
        return box;
    }
}
