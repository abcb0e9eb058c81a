/*
 * Builds a settings tab for a proxy: a master checkbox, then connection, authentication and
 * exception sections whose inputs are disabled while the checkbox is cleared. The constructor
 * takes the proxy config from a managed default when one is present, otherwise from the app
 * settings. It then builds the controls, fills them with loadSettings and, if the config is
 * managed, disables the whole group. saveSettings copies the control values back into the same
 * config object, stores it in the app settings and applies it through ProxyConfigurer; a managed
 * config is never written.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ProxyConfigurer;
import de.cydalin.stammbaum.controller.SecretCipher;
import de.cydalin.stammbaum.data.model.ProxyConfig;
import de.cydalin.stammbaum.data.model.ProxyType;

import java.util.Optional;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProxySettingsTab extends Tab {

    /**
     * The config being shown and edited. In managed mode it stays the managed default; otherwise
     * loadSettings fetches it again from the app settings on each call.
     */
    private ProxyConfig settings;
    /**
     * True when the defaults carry a managed proxy. It is fixed for the tab's lifetime and decides
     * whether the banner, the lock and saving apply.
     */
    private final boolean managedByIt;

    // Festes Label-Raster für strikte Spaltenausrichtung
    private final double labelWidth = 200.0;

    /**
     * Holds the checkbox and all sections, so disabling it in lockForAdmin greys out every input,
     * including the checkbox itself.
     */
    private VBox groupsBox;
    /**
     * Created when the field is initialised because buildLayout fills it before anything else
     * runs; getContentBox returns the same box that sits inside the scroll pane.
     */
    private VBox contentBox = new VBox(15.0);

    // UI-Elemente
    private CheckBox useProxyCheck, authCheck;
    private TextField hostField, portField, usernameField, exceptionsField;
    private PasswordField passwordField;
    private ComboBox<ProxyType> typeCombo;

    public ProxySettingsTab() {
        AppContext ctx = AppContext.getInstance();
        Optional<ProxyConfig> managedProxy = ctx.getOptionsDefaults().getManagedProxy();

        this.managedByIt = managedProxy.isPresent();
        this.settings = managedProxy.orElse(
                ctx.getSettings().getProxySettings());

        setText(I18n.translate("label.group.proxy_settings"));
        setClosable(false);

        // buildLayout must run first, because loadSettings and lockForAdmin use the controls and
        // groupsBox that it creates.
        buildLayout();
        loadSettings();

        if (managedByIt) {
            lockForAdmin();
        }
    }

    public VBox getContentBox() {
        return contentBox;
    }

    private void buildLayout() {
        contentBox.setPadding(new Insets(20));

        // Warnung bei Fremdverwaltung
        if (managedByIt) {
            Label banner = new Label(I18n.translate("msg.info.managed_by_it"));

            banner.setStyle("-fx-background-color: #fff3cd; -fx-text-fill: #856404; " +
                    "-fx-padding: 10; -fx-background-radius: 5; -fx-border-color: #ffeeba; -fx-border-radius: 5;");
            banner.setMaxWidth(Double.MAX_VALUE);
            contentBox.getChildren().add(banner);
        }

        groupsBox = new VBox(20);

        // 1. Master Switch
        useProxyCheck = new CheckBox(I18n.translate("settings.network.use_proxy"));
        useProxyCheck.setStyle("-fx-font-weight: bold;");
        groupsBox.getChildren().add(useProxyCheck);

        // 2. Gruppen hinzufügen
        addSection(I18n.translate("settings.group.connection"), buildConnectionPane());
        addSection(I18n.translate("settings.group.auth"), buildAuthPane());
        addSection(I18n.translate("settings.group.exceptions"), buildExceptionsPane());

        contentBox.getChildren().add(groupsBox);
        setContent(new ScrollPane(contentBox));
    }

    private void addSection(String title, Node content) {
        VBox section = new VBox(8);
        Label header = new Label(title);
        header.setStyle("-fx-font-weight: bold; -fx-text-fill: #2c3e50;");
        Separator sep = new Separator();

        section.getChildren().addAll(header, sep, content);
        groupsBox.getChildren().add(section);

        // Each section turns off when the master checkbox is cleared; the checkbox sits outside
        // the sections, so it stays clickable.
        section.disableProperty().bind(useProxyCheck.selectedProperty().not());
    }

    private GridPane buildConnectionPane() {
        GridPane grid = new GridPane();
        grid.setHgap(10); grid.setVgap(12);

        // Column 0 uses the fixed 200-pixel label width and right alignment so the labels line up;
        // host and port share row 0 in columns 1 and 3.
        ColumnConstraints col1 = new ColumnConstraints(labelWidth);
        col1.setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().add(col1);

        hostField = new TextField();
        hostField.setPromptText(I18n.translate("help.network.proxy_example"));
        HBox.setHgrow(hostField, Priority.ALWAYS);

        portField = new TextField();
        portField.setPrefWidth(80);
        // Rejects any edit that leaves a non-digit by restoring the previous text, so typing "80a"
        // after "80" snaps back to "80". An empty string still matches \d*, so saveSettings has to
        // handle it.
        portField.textProperty().addListener((o, old, n) -> {
            if (!n.matches("\\d*")) portField.setText(old);
        });

        typeCombo = new ComboBox<>();
        typeCombo.getItems().addAll(ProxyType.values());

        grid.add(new Label(I18n.translate("label.auth.host") + ":"), 0, 0);

        grid.add(hostField, 1, 0);
        grid.add(new Label(I18n.translate("label.auth.port") + ":"), 2, 0);

        grid.add(portField, 3, 0);
        grid.add(new Label(I18n.translate("label.common.type_label") + ":"), 0, 1);
        grid.add(typeCombo, 1, 1);
        return grid;
    }

    private Node buildAuthPane() {
        VBox box = new VBox(10);
        authCheck = new CheckBox(I18n.translate("msg.auth.required"));

        GridPane sub = new GridPane();
        sub.setHgap(10); sub.setVgap(10);
        sub.setPadding(new Insets(0, 0, 0, 20));

        // The 180-pixel column plus the 20-pixel left inset make these labels end at the same
        // 200-pixel edge as the connection grid above.
        ColumnConstraints col1 = new ColumnConstraints(180);
        col1.setHalignment(HPos.RIGHT);
        sub.getColumnConstraints().add(col1);

        usernameField = new TextField();
        passwordField = new PasswordField();

        sub.add(new Label(I18n.translate("label.auth.username") + ":"), 0, 0);
        sub.add(usernameField, 1, 0);
        sub.add(new Label(I18n.translate("label.auth.password") + ":"), 0, 1);
        sub.add(passwordField, 1, 1);

        // Username and password are editable only while the authentication box is ticked, and only
        // while the enclosing section is enabled as well.
        sub.disableProperty().bind(authCheck.selectedProperty().not());
        box.getChildren().addAll(authCheck, sub);
        return box;
    }

    private Node buildExceptionsPane() {
        VBox box = new VBox(5);
        Label hint = new Label(I18n.translate("label.auth.proxy_exceptions"));
        hint.setStyle("-fx-font-size: 11px; -fx-text-fill: #7f8c8d;");

        exceptionsField = new TextField();
        exceptionsField.setPromptText("localhost|127.0.0.1|*.firma.de");
        box.getChildren().addAll(hint, exceptionsField);
        return box;
    }

    private void lockForAdmin() {
        // Disabling groupsBox covers the checkbox and every section, whatever the checkbox
        // bindings say.
        groupsBox.setDisable(true);
        Tooltip tt = new Tooltip(I18n.translate("msg.info.managed_by_admin"));
        useProxyCheck.setTooltip(tt);
    }

    /** Shows the proxy of the settings; restoring the defaults or an import replaces that proxy. */
    public void loadSettings() {
        // Fetching again matters after defaults are restored or settings are imported, since those
        // replace the proxy object held by the app settings.
        if (!managedByIt) settings = AppContext.getInstance().getSettings().getProxySettings();
        useProxyCheck.setSelected(settings.isEnabled());
        hostField.setText(settings.getHost());
        portField.setText(String.valueOf(settings.getPort()));

        typeCombo.setValue(settings.getType());
        authCheck.setSelected(settings.isAuthEnabled());
        usernameField.setText(settings.getUsername());

        // Das Passwortfeld bleibt leer, der Prompt zeigt ein gespeichertes Passwort an
        passwordField.clear();
        // The stored password is never put back into the field; a non-empty one shows only as
        // eight asterisks in the prompt.
        passwordField.setPromptText(settings.getPlainPassword() != null && !settings.getPlainPassword().isEmpty() ? "********" : "");

        exceptionsField.setText(settings.getNoProxyHosts());
    }

    public void saveSettings() {
        // A managed config is neither changed nor reapplied.
        if (managedByIt) return;
        settings.setEnabled(useProxyCheck.isSelected());
        settings.setHost(hostField.getText());
        // Digits-only input can still fail to parse: an empty field, or a number beyond int range
        // such as "99999999999", throws, and the port then falls back to 8080.
        try { settings.setPort(Integer.parseInt(portField.getText())); } catch (NumberFormatException e) { settings.setPort(8080); }
        settings.setType(typeCombo.getValue());
        settings.setAuthEnabled(authCheck.isSelected());
        settings.setUsername(usernameField.getText());

        // Passwort verschlüsseln, falls eines eingegeben wurde
        String newPass = passwordField.getText();
        // An empty field means no change, so saving straight after a load keeps the stored
        // password instead of erasing it.
        if (!newPass.isEmpty()) {
            settings.setPlainPassword(SecretCipher.encrypt(newPass));
        }
        settings.setNoProxyHosts(exceptionsField.getText());

        // The settings are stored before the proxy is applied to the running application.
        AppContext.getInstance().getSettings().setProxySettings(settings);

        ProxyConfigurer.applyProxy(settings);
    }
}
