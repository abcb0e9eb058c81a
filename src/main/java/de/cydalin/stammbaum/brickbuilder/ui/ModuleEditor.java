/*
 * Edits a nested boolean rule tree whose root is an AND/OR group. Each group holds rows, and each
 * row wraps either a leaf rule or a nested group, with delete and duplicate buttons beside it. A
 * leaf rule has a lexicon field, an operator, a value and optional parameters. setModule rebuilds
 * the controls from a Rule; getModule and getExpression read the live controls back into a Rule or
 * into an expression string joined with && or || and wrapped in parentheses. Edits call
 * fireChange, which runs the onChange callback unless the shared updating flag is set while
 * controls are being filled programmatically.
 */
package de.cydalin.stammbaum.brickbuilder.ui;

import de.cydalin.stammbaum.brickbuilder.LexiconBuilder;
import de.cydalin.stammbaum.brickbuilder.LexiconEntry;
import de.cydalin.stammbaum.brickbuilder.LexiconEntry.EnumOption;
import de.cydalin.stammbaum.brickbuilder.LexiconEntry.ValueType;
import de.cydalin.stammbaum.brickbuilder.TextModule.Rule;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.percentile.EnumValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class ModuleEditor extends VBox {
    /**
     * Loaded once in the constructor; RuleRow.load looks up saved field keys here, so a key
     * missing from this list leaves its row blank.
     */
    private final List<LexiconEntry> lexicon;
    private final Runnable onChange;
    private final StackPane host;
    private RuleGroup root;
    /**
     * Set while setModule or RuleRow.load fill controls, so listeners fired by those programmatic
     * changes do not reach onChange.
     */
    private boolean updating = false;

    public ModuleEditor(Runnable onChange, StackPane host) {
        this.lexicon = LexiconBuilder.sortedEntries();
        this.onChange = onChange;
        this.host = host;

        setSpacing(10);
        setMinSize(500, 200);
        rebuild();
    }

    /**
     * Replaces the root with an empty AND group. It fires no change itself, because the group sets
     * its operator before attaching the listener.
     */
    public void rebuild() {
        getChildren().clear();
        root = new RuleGroup(false);
        getChildren().add(root);
    }

    /**
     * A null module leaves an empty AND root. Setting the operator and adding rows both call
     * fireChange, but updating suppresses those calls.
     */
    public void setModule(Rule module) {
        updating = true;
        rebuild();

        if (module != null) {
            root.operatorBox.setValue(module.isOr() ? BooleanExpression.OR : BooleanExpression.AND);
            if (module.getRules() != null && !module.getRules().isEmpty())
                for (Rule r : module.getRules()) root.addModule(r);
        }
        updating = false;
    }

    /**
     * Reads the current controls on every call; nothing is cached.
     */
    public Rule getModule() {
        return root.toModule();
    }

    /**
     * Returns an empty string when no row produces an expression.
     */
    public String getExpression() {
        return root.toExpression();
    }

    private void fireChange() {
        if (!updating && onChange != null)
            onChange.run();
    }

    /**
     * Group node: a header with the operator and add buttons, and rowsBox, which holds the child
     * rows in display order.
     */
    private class RuleGroup extends VBox {
        private final ComboBox<BooleanExpression> operatorBox;
        private final VBox rowsBox;

        /**
         * The initial operator is set before its listener is attached, so building a group fires
         * no change.
         */
        public RuleGroup(boolean isOr) {
            setSpacing(10);
            setPadding(new Insets(10, 10, 10, 15));
            setStyle(
                    "-fx-background-color: #ffffff; " +
                            "-fx-background-radius: 8; " +
                            "-fx-border-color: #dcdde1 #dcdde1 #dcdde1 " + (isOr ? "#e67e22" : "#3498db") + "; " +
                            "-fx-border-width: 1 1 1 5;"
            );

            operatorBox = new ComboBox<>(FXCollections.observableArrayList(BooleanExpression.values()));
            operatorBox.setValue(isOr ? BooleanExpression.OR : BooleanExpression.AND);
            // When the operator switches, the left border is recolored (orange for OR, blue for
            // AND) and the change is reported.
            operatorBox.valueProperty().addListener((InvalidationListener) o -> {
                updateStyle();
                fireChange();
            });
            operatorBox.setMinWidth(Region.USE_PREF_SIZE);

            Button addRuleBtn = new Button("+" + I18n.translate("label.module.rule"));
            Button addGroupBtn = new Button("+" + I18n.translate("label.module.group"));

            // A new rule has no field, so RuleRow skips load and the row starts blank until a
            // field is chosen.
            addRuleBtn.setOnAction(e -> addModule(Rule.create(null, "==", "", new ArrayList<>())));
            // A new nested group starts empty with AND, because the OR flag is false.
            addGroupBtn.setOnAction(e -> addModule(Rule.create(new ArrayList<>(), false, new ArrayList<>())));

            addRuleBtn.setMinWidth(Region.USE_PREF_SIZE);
            addGroupBtn.setMinWidth(Region.USE_PREF_SIZE);

            HBox header = new HBox(12, operatorBox, addRuleBtn, addGroupBtn);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setMinWidth(Region.USE_PREF_SIZE);

            rowsBox = new VBox(8);
            rowsBox.setPadding(new Insets(5, 0, 5, 10));

            getChildren().addAll(header, rowsBox);
        }

        /**
         * The hover style replaces the whole inline style string, so both strings repeat every
         * property, not just the background.
         */
        private void styleButton(Button btn, String colorHex, String tooltip) {
            String baseStyle = "-fx-text-fill: " + colorHex + "; -fx-background-color: transparent; -fx-font-weight: bold; -fx-background-radius: 4; -fx-cursor: hand;";
            String hoverStyle = "-fx-text-fill: " + colorHex + "; -fx-background-color: derive(" + colorHex + ", 85%); -fx-font-weight: bold; -fx-background-radius: 4; -fx-cursor: hand;";

            btn.setStyle(baseStyle);
            btn.setOnMouseEntered(e -> btn.setStyle(hoverStyle));
            btn.setOnMouseExited(e -> btn.setStyle(baseStyle));
            btn.setTooltip(new Tooltip(tooltip));
            btn.setMinWidth(Region.USE_PREF_SIZE);
        }

        /**
         * Rebuilds the constructor's style, keyed to the current operator instead of the isOr
         * argument.
         */
        private void updateStyle() {
            setStyle(
                    "-fx-background-color: #ffffff; " +
                            "-fx-background-radius: 8; " +
                            "-fx-border-color: #dcdde1 #dcdde1 #dcdde1 " + (operatorBox.getValue().equals(BooleanExpression.OR) ? "#e67e22" : "#3498db") + "; " +
                            "-fx-border-width: 1 1 1 5;"
            );
        }

        /**
         * Passing -1 makes insertRow append at the end.
         */
        public void addModule(Rule module) {
            insertModule(module, -1);
        }

        /**
         * For a group, the child rules are added to the new group before the group itself is
         * inserted, so nested content is rebuilt recursively.
         */
        private void insertModule(Rule module, int index) {
            if (module.isGroup()) {
                RuleGroup group = new RuleGroup(module.isOr());
                if (module.getRules() != null) module.getRules().forEach(group::addModule);
                insertRow(group, index);
            } else {
                insertRow(new RuleRow(module, host), index);
            }
        }

        /**
         * Each row is an HBox holding [buttons, ruleNode]. toModule and toExpression rely on the
         * rule node being the row's last child.
         */
        private void insertRow(Node ruleNode, int index) {
            Button delBtn = new Button("✕");
            styleButton(delBtn, "#e74c3c", I18n.translate("action.delete"));

            Button dupBtn = new Button("⧉");
            styleButton(dupBtn, "#7f8c8d", I18n.translate("action.duplicate"));

            HBox buttons = new HBox(0, delBtn, dupBtn);
            HBox row = new HBox(8, buttons, ruleNode);
            row.setAlignment(Pos.CENTER_LEFT);

            // Removes the whole row, buttons included, and reports the change.
            delBtn.setOnAction(e -> { rowsBox.getChildren().remove(row); fireChange(); });
            dupBtn.setOnAction(e -> {
                // The node is serialized to a Rule and rebuilt, so the copy is independent of the
                // original. A row at index 2 gets its copy at index 3.
                Rule currentModule = ruleNode instanceof RuleRow rr ? rr.toModule() : ((RuleGroup) ruleNode).toModule();
                insertModule(currentModule, rowsBox.getChildren().indexOf(row) + 1);
            });

            // -1 or any index past the end appends. Duplicating the last of three rows gives index
            // 3, which equals size, so the copy goes on the end.
            if (index >= 0 && index < rowsBox.getChildren().size()) {
                rowsBox.getChildren().add(index, row);
            } else {
                rowsBox.getChildren().add(row);
            }
            fireChange();
        }

        /**
         * Collects the child rules in display order. The group's OR flag comes from the operator
         * box, and the third argument is null.
         */
        public Rule toModule() {
            List<Rule> children = new ArrayList<>();
            rowsBox.getChildren().forEach(node -> {
                HBox h = (HBox) node;
                Node actualNode = h.getChildren().get(h.getChildren().size() - 1);
                if (actualNode instanceof RuleRow rr) children.add(rr.toModule());
                else if (actualNode instanceof RuleGroup rg) children.add(rg.toModule());
            });
            return Rule.create(children, operatorBox.getValue().equals(BooleanExpression.OR), null);
        }

        /**
         * Children whose expression is empty are skipped, and a group with no parts returns "" so
         * that its parent skips it too. Two rules a and b under OR give "(a || b)"; a single rule
         * a gives "(a)".
         */
        public String toExpression() {
            List<String> parts = new ArrayList<>();
            rowsBox.getChildren().forEach(node -> {
                HBox h = (HBox) node;
                Node actualNode = h.getChildren().get(h.getChildren().size() - 1);
                String partExp = actualNode instanceof RuleRow rr ? rr.toExpression() : ((RuleGroup) actualNode).toExpression();
                if (!partExp.isEmpty()) parts.add(partExp);
            });
            if (parts.isEmpty()) return "";
            return "(" + String.join(operatorBox.getValue().equals(BooleanExpression.OR) ? " || " : " && ", parts) + ")";
        }
    }

    /**
     * Children in order: field button, parameter box, operator box, value control. The value
     * control is removed and re-added at the end whenever it is rebuilt.
     */
    private class RuleRow extends HBox {
        private final Button     chooseButton  = new Button(I18n.translate("label.module.choose_field"));
        private final ComboBox<String> operatorBox = new ComboBox<>();
        private final HBox       valueBox      = new HBox(5);
        /**
         * Swapped for a new control that matches the field's value type; until a field is chosen
         * it is an empty TextField.
         */
        private Control          valueControl  = new TextField();
        private final StackPane  host;
        /**
         * Null until a field is picked or loaded; toExpression yields "" while it is null.
         */
        private LexiconEntry     entry;

        public RuleRow(Rule rule, StackPane host) {
            this.host = host;
            setSpacing(10);
            setAlignment(Pos.CENTER_LEFT);
            getChildren().addAll(chooseButton, valueBox, operatorBox, valueControl);
            bindListeners();

            // A rule with no field leaves the row blank.
            if (rule.getField() != null) load(rule);
        }

        private void bindListeners() {
            // Picking a field rebuilds the controls with no saved value or parameters. The
            // operator resets to the first item, and that change is reported.
            chooseButton.setOnAction(e -> LexiconDialogs.showEntryPicker(host, entry, true,
                    I18n.translate("label.module.choose_field_for_rule"), I18n.translate("action.save.apply"), selected -> {
                        entry = selected;
                        showEntry(selected);
                        buildValueControl(selected, null, null);
                    }));
            // Re-evaluates whether the value control is hidden for the empty checks on text
            // fields, then reports the change.
            operatorBox.valueProperty().addListener((obs, o, n) -> { updateVisibility(); fireChange(); });
        }

        /**
         * The dot's color and the tooltip come from the entry's scope.
         */
        private void showEntry(LexiconEntry e) {
            chooseButton.setText(e.label());

            Label coloredDot = new Label("●");
            coloredDot.setStyle("-fx-text-fill: " + e.getScope().getColor() + "; -fx-font-size: 11px;");
            chooseButton.setGraphic(coloredDot);
            chooseButton.setTooltip(new Tooltip(e.getScope().getLabel()));
        }

        /**
         * If the rule's field key is not in the lexicon, the row stays blank and the rule's
         * operator and value are dropped.
         */
        private void load(Rule rule) {
            lexicon.stream().filter(e -> e.key().equals(rule.getField())).findFirst().ifPresent(e -> {
                // This sets the outer editor's flag, so building the controls here fires no
                // change. Its previous state is restored only inside this branch.
                boolean wasUpdating = updating;
                updating = true;
                entry = e;
                showEntry(e);
                buildValueControl(e, rule.getValue(), rule.getParams());

                // For text fields, the stored operator goes through StringOperator.toLabel so it
                // can match the operator items, which are StringOperator.toString values. Other
                // types use the stored operator as it is.
                String op = e.getValueType().equals(ValueType.TEXT) ? StringOperator.toLabel(rule.getOperator()) : rule.getOperator();

                // Set after buildValueControl so it overrides the selectFirst default chosen
                // there.
                operatorBox.setValue(op);
                updateVisibility();
                updating = wasUpdating;
            });
        }

        /**
         * Clears the old value and parameter controls first. For a null entry, only the operator
         * items are cleared and no new value control is added.
         */
        private void buildValueControl(LexiconEntry e, String value, List<String> params) {
            getChildren().remove(valueControl);
            valueBox.getChildren().clear();
            if (e == null) {
                operatorBox.getItems().clear();
                return;
            }
            // One control per parameter name, typed by parameterTypes at the same index. Saved
            // parameters fill in by position, so params ["3"] against two names leaves the second
            // control blank.
            if (e.hasParameters() && e.getParameterNames() != null)
                for (int i = 0; i < e.getParameterNames().size(); i++) {
                    Node node = createInputControl(e.parameterTypes().get(i),
                            params != null && params.size() > i ? params.get(i) : "",
                            e.getParameterNames().get(i));
                    valueBox.getChildren().add(node);
                }

            // Numbers get six comparison operators and a free-text value field.
            if (e.getValueType() == ValueType.NUMBER) {
                operatorBox.getItems().setAll("==", "!=", ">", "<", ">=", "<=");
                operatorBox.getSelectionModel().selectFirst();
                valueControl = new TextField(value != null ? value : "");
                ((TextField) valueControl).textProperty().addListener((obs, o, n) -> fireChange());
            } else if (e.getValueType() == ValueType.ENUM) {
                operatorBox.getItems().setAll("==", "!=");
                operatorBox.getSelectionModel().selectFirst();
                ComboBox<EnumOption> cb = new ComboBox<>(FXCollections.observableArrayList(e.getEnumValues()));
                if (value != null)
                    e.getEnumValues().stream()
                            .filter(v -> v.getKey().equals(value))
                            .findFirst()
                            .ifPresent(cb::setValue);

                if (cb.getValue() == null && !cb.getItems().isEmpty())
                    cb.getSelectionModel().selectFirst();

                cb.valueProperty().addListener((obs, o, n) -> fireChange());
                valueControl = cb;
            } else if (e.getValueType() == ValueType.TEXT) {
                // Text operators are the StringOperator constants' toString values.
                operatorBox.getItems().setAll(Arrays.stream(StringOperator.values()).map(StringOperator::toString).toList());
                operatorBox.getSelectionModel().selectFirst();
                TextField tf = new TextField(value != null ? value : "");
                tf.textProperty().addListener((obs, o, n) -> fireChange());
                valueControl = tf;
            } else {
                operatorBox.getItems().setAll("==");
                operatorBox.getSelectionModel().selectFirst();
                ComboBox<String> cb = new ComboBox<>(FXCollections.observableArrayList("true", "false"));
                if (value != null && !value.isEmpty())
                    cb.setValue(value);

                if (cb.getValue() == null)
                    cb.getSelectionModel().selectFirst();

                cb.valueProperty().addListener((obs, o, n) -> fireChange());
                valueControl = cb;
            }
            // Re-added at the end so it stays after the operator box.
            getChildren().add(valueControl);
            updateVisibility();
        }

        // Each parameter control keeps a Supplier of its current value in its user data; toModule reads it back.
        private Node createInputControl(Class<?> type, String initialValue, String promptText) {
            // Numeric input covers Number subclasses plus int and double; other primitives, such
            // as long, fall through to the plain text branch.
            if (Number.class.isAssignableFrom(type) || type == int.class || type == double.class) {
                TextField tf = new TextField(initialValue);
                tf.setPromptText("Number " + promptText);
                tf.setUserData((Supplier<String>) tf::getText);
                tf.textProperty().addListener((obs, o, n) -> fireChange());
                return tf;
            } else if (type.isEnum()) {
                // Labels are translated for display. fromString is never used for typed input,
                // because the box is not made editable.
                ComboBox<Object> cb = new ComboBox<>(FXCollections.observableArrayList(EnumValues.values(type)));
                cb.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(Object object) {
                        return object == null ? "" : I18n.translateValue(object);
                    }

                    @Override
                    public Object fromString(String string) {
                        return null;
                    }
                });

                // Matches the saved value against each constant's toString; if several match, the
                // last one wins.
                if (initialValue != null)
                    for (Object o : EnumValues.values(type))
                        if (o.toString().equals(initialValue))
                            cb.setValue(o);

                if (cb.getValue() == null && !cb.getItems().isEmpty())
                    cb.getSelectionModel().selectFirst();

                // Reports the selected constant's toString, the same form matched above when the
                // rule is reloaded.
                cb.setUserData((Supplier<String>) () -> cb.getValue().toString());
                cb.valueProperty().addListener((obs, o, n) -> fireChange());
                return cb;
            } else if (type == Boolean.class || type == boolean.class) {
                ComboBox<String> cb = new ComboBox<>(FXCollections.observableArrayList("true", "false"));
                // With no saved value the choice defaults to "false".
                cb.setValue(initialValue != null && !initialValue.isEmpty() ? initialValue : "false");
                cb.setUserData((Supplier<String>) cb::getValue);
                cb.valueProperty().addListener((obs, o, n) -> fireChange());
                return cb;
            } else {
                TextField tf = new TextField(initialValue);
                tf.setPromptText(promptText);
                tf.setUserData((Supplier<String>) tf::getText);
                tf.textProperty().addListener((obs, o, n) -> fireChange());
                return tf;
            }
        }

        /**
         * Hides the value only for text fields whose operator is EMPTY or NOT_EMPTY.
         * setManaged(false) also removes the control from the layout.
         */
        private void updateVisibility() {
            boolean hide = (entry != null && entry.getValueType() == ValueType.TEXT) &&
                    (operatorBox.getValue() != null) &&
                    (operatorBox.getValue().equals(StringOperator.EMPTY.toString())
                    || operatorBox.getValue().equals(StringOperator.NOT_EMPTY.toString()));

            valueControl.setVisible(!hide);
            valueControl.setManaged(!hide);

            // Empty checks take no user value; the hidden field carries a whitespace pattern instead.
            if (valueControl instanceof TextField tf) {
                if (hide) {
                    // Whatever the user typed is overwritten by the pattern. Switching back clears
                    // the field only if it still holds exactly that pattern.
                    tf.setText("\\s*");
                } else if (tf.getText().equals("\\s*")) {
                    tf.setText("");
                }
            }
        }

        /**
         * Every child of valueBox must carry the Supplier set in createInputControl; the values
         * are read in display order, matching the parameter positions.
         */
        public Rule toModule() {
            List<String> userParams = valueBox.getChildren().stream()
                    .filter(node -> node instanceof Node)
                    .map(node -> ((Supplier<String>) node.getUserData()).get())
                    .toList();

            // The value is the text, the enum option's key, or the choice's toString; it is empty
            // when the combo box has no selection.
            String value = "";
            if (valueControl instanceof TextField tf) value = tf.getText();
            else if (valueControl instanceof ComboBox<?> cb) {
                if (cb.getValue() == null)
                    value = "";
                else if (cb.getValue() instanceof EnumOption ev)
                    value = ev.getKey();
                else value = cb.getValue().toString();
            }
            String op = operatorBox.getValue();
            // The field key is null while no field is chosen, and the operator may also be null.
            return Rule.create(entry != null ? entry.key() : null, op, value, userParams);
        }

        /**
         * Builds "field operator value". For a number field x with ">=" and "1,5", this gives "x
         * >= 1.5"; if x is nullable, it gives "x != null && x >= 1.5".
         */
        public String toExpression() {
            Rule mod = toModule();
            if (entry == null || mod.getOperator() == null)
                return "";


            String field = entry.key();
            // Parameters are quoted with single quotes and embedded quotes are escaped: params [a,
            // b] give "x.invoke('a', 'b') ", trailing space included.
            if (entry.hasParameters())
                field += ".invoke(" + mod.getParams().stream().map(p -> "'" + p.replace("'", "\\'") + "'").collect(Collectors.joining(", ")) + ") ";

            String nullCheck = "";

            if (entry.isNullable()) {
                nullCheck = field + " != null && ";
            }

            // For a text EMPTY check, the guard becomes "field == null || ", so a null counts as
            // empty; this replaces any nullable guard.
            if (entry.getValueType().equals(ValueType.TEXT))
                if (StringOperator.EMPTY.toString().equals(StringOperator.toLabel(mod.getOperator())))
                    nullCheck = field + " == null || ";

            String operator = mod.getOperator();
            // Text operators are stored as labels and converted to expression syntax by
            // StringOperator.toSymbol.
            if (entry.getValueType().equals(ValueType.TEXT)) {
                operator = StringOperator.toSymbol(mod.getOperator());
            }

            return String.format("%s%s %s %s", nullCheck, field, operator, formatValue(mod.getValue(), entry));
        }

        /**
         * A null or empty value becomes the literal null. Numbers swap a decimal comma for a dot
         * ("2,5" becomes 2.5), booleans are lowercased, and enum and text values are single-quoted
         * with escaped quotes ("it's" becomes 'it\'s').
         */
        private String formatValue(String v, LexiconEntry e) {
            if (v == null || v.isEmpty())
                return "null";
            String result;
            switch (e.getValueType()) {
                case NUMBER -> result = v.replace(",", ".");
                case BOOLEAN -> result = v.toLowerCase();
                case ENUM, TEXT -> result = "'" + v.replace("'", "\\'") + "'";
                default -> result = v;
            }
            return result;

        }
    }
}
