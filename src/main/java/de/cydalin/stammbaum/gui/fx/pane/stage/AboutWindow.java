/*
 * Builds and shows one shared About window with four fixed tabs: product information, a changelog,
 * buttons that open bundled legal PDFs, and a read-only view of the bundled third-party license
 * text. The private constructor means open() is the only way to create the window. open() reuses
 * the live instance or builds a new one, and the hidden handler clears the static field so the
 * next call starts afresh. The version is read from a properties resource on the classpath.
 * Documents are copied out of the classpath into temporary files so the host's viewer can open
 * them by file URI. getAppVersion and openDocument are static and need no window.
 */
package de.cydalin.stammbaum.gui.fx.pane.stage;

import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.gui.fx.ChangelogPane;
import de.cydalin.stammbaum.gui.fx.MainWindow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class AboutWindow extends Stage {

    /**
     * The window currently in use, or null when none exists; only open() sets it and only the
     * onHidden handler clears it.
     */
    private static AboutWindow instance;

    /**
     * Brings the window up in any state: it creates the window on the first call or after the last
     * one was hidden, restores it if minimised, shows it and raises it. While one window is open,
     * repeated calls never create a second.
     */
    public static void open() {
        if (instance == null) {
            instance = new AboutWindow();
            // Allow a fresh window to be created after this one is closed
            instance.setOnHidden(e -> instance = null);
        }

        // show() and toFront() alone would leave a minimised window minimised, so it is restored
        // first.
        instance.setIconified(false);
        instance.show();
        instance.toFront();
    }

    /**
     * Everything is built eagerly here, including reading the license text and the version
     * resource. A RuntimeException from getAppVersion therefore surfaces inside open().
     */
    private AboutWindow() {
        this.setTitle(I18n.translate("label.common.about"));

        var tabs = new TabPane();

        var general = new Tab(I18n.translate("label.common.info"), createInfoTab());
        var changelog = new Tab(I18n.translate("label.sys.news"), new ChangelogPane());
        var legalTab = new Tab(I18n.translate("label.legal.title"), createLegalTab());
        var thirdPartyTab = new Tab(
                I18n.translate("label.legal.third_party"),
                createDocumentViewer("/documents/THIRD-PARTY-LICENSES.txt")
        );

        // The tabs appear in the order added, and the TabPane selects the first one. Each tab is
        // made non-closable so the fixed set cannot be lost.
        tabs.getTabs().addAll(general, changelog, legalTab, thirdPartyTab);
        general.setClosable(false);
        changelog.setClosable(false);
        legalTab.setClosable(false);
        thirdPartyTab.setClosable(false);

        var scene = new Scene(tabs);
        // Escape and Enter both close the window, since it holds nothing to confirm.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::close);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), this::close);
        getIcons().add(MainWindow.logo);
        setScene(scene);
        setHeight(600);
        setWidth(620);
    }

    /**
     * Stacks the product name, version and security section, then the purpose, company block and
     * an empty spacer, with a separator before each of the last three. A width-fitting ScrollPane
     * lets the wrapped labels break at the window width and scroll vertically.
     */
    private Node createInfoTab() {
        var content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setAlignment(Pos.TOP_LEFT);

        var productName = new Label("SMART-Pedigree");
        productName.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");

        // The version comes through a translation format key, so a missing or blank version shows
        // the translated placeholder from getAppVersion.
        var version = new Label(I18n.translate("format.sys.version", getAppVersion()));
        version.setStyle("-fx-font-weight: bold;");

        var purpose = createPurposeSection();
        var security = createSecuritySection();
        var updateInfo = createCompanyInfo();
        var spacer = createSpacer();

        // The security section sits directly under the version, ahead of the first separator,
        // rather than in its own separated block.
        content.getChildren().addAll(productName, version);
        content.getChildren().add(security);
        content.getChildren().addAll(new Separator(),
                purpose,
                new Separator(),
                updateInfo,
                new Separator(),
                spacer);

        var scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        return scrollPane;
    }

    /**
     * A bold title over a wrapping description, spaced 5 pixels apart.
     */
    private Node createPurposeSection() {
        var box = new VBox(5);
        var title = new Label(I18n.translate("label.purpose.title"));
        title.setStyle("-fx-font-weight: bold;");
        var description = new Label(I18n.translate("label.purpose.text"));
        description.setWrapText(true);
        box.getChildren().addAll(title, description);
        return box;
    }

    /**
     * Each constant supplies both a link's visible text and its target, so changing one changes
     * both.
     */
    static final String SECURITY_EMAIL = "security@vendor.example";
    static final String SECURITY_URL = "https://vendor.example/sicherheit";

    /**
     * A wrapping support-period note, then one flowing line: the translated report prompt, the
     * mail link, a dot separator and the web link. Inside a TextFlow the hyperlinks wrap along
     * with the text.
     */
    private Node createSecuritySection() {
        VBox box = new VBox(5);

        Label info = new Label(I18n.translate("label.security.support_period"));
        info.setWrapText(true);
        box.getChildren().add(info);

        Hyperlink mail = new Hyperlink(SECURITY_EMAIL);
        // Clearing the hyperlink's default padding keeps it flush with the plain Text around it.
        mail.setStyle("-fx-padding: 0;");
        // Prefixing mailto: makes HostServices hand the address to the system mail client.
        mail.setOnAction(e -> StammbaumApp.hostServices.showDocument("mailto:" + SECURITY_EMAIL));

        // The label drops the leading scheme, while the action still opens the full address from
        // SECURITY_URL.
        Hyperlink web = new Hyperlink(SECURITY_URL.replace("https://", ""));
        web.setStyle("-fx-padding: 0;");
        web.setOnAction(e -> StammbaumApp.hostServices.showDocument(SECURITY_URL));

        TextFlow flow = new TextFlow(
                new Text(I18n.translate("label.security.report") + " "),
                mail,
                new Text(" · "),
                web
        );

        box.getChildren().add(flow);
        return box;
    }

    /**
     * An empty box appended after the final separator; with no children, its spacing argument adds
     * no height.
     */
    private VBox createSpacer() {
        return new VBox(10);
    }

    /**
     * Builds the logo, scaled to a height of 80, above a TextFlow with the vendor's details and
     * two contact links. Any exception while loading the logo is caught and a translated message
     * goes to stderr. The ImageView then stays empty, and the text block is still built.
     */
    public Node createCompanyInfo() {
        var img = new ImageView();
        try {
            img.setImage(new Image(getClass().getResourceAsStream("/images/Firma.png")));
            // With preserveRatio set, only the height is fixed and the width follows; a 400×200
            // image shows at 160×80.
            img.setFitHeight(80);
            img.setPreserveRatio(true);
            img.setSmooth(true);
        } catch (Exception e) {
            System.err.println(I18n.translate("msg.error.logo_load_fail"));
        }

        Hyperlink emailLink = new Hyperlink("kontakt@vendor.example");
        emailLink.setStyle("-fx-padding: 0;");
        emailLink.setOnAction(e -> StammbaumApp.hostServices.showDocument("mailto:kontakt@vendor.example"));

        Hyperlink webLink = new Hyperlink("www.vendor.example");
        webLink.setStyle("-fx-padding: 0;");
        webLink.setOnAction(e -> StammbaumApp.hostServices.showDocument("https://vendor.example"));

        // Lines in the TextFlow break only at these embedded newlines or by wrapping, so each Text
        // carries its own trailing newline.
        Text company = new Text("Beispiel Software GmbH\n");
        company.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

        TextFlow tf = new TextFlow(
                company,
                new Text("Musterstr. 1, 12345 Musterstadt\n\n"),
                new Text("Geschäftsführer: Max Mustermann, Erika Musterfrau\n"),
                new Text("Registergericht: Amtsgericht Musterstadt, HRB 00000\n"),
                new Text("E-Mail: "),
                emailLink,
                new Text("\n"),
                new Text("Web: "),
                webLink
        );
        tf.setLineSpacing(5);

        VBox container = new VBox(20);
        container.setPadding(new Insets(25));
        container.setAlignment(Pos.TOP_LEFT);
        container.getChildren().addAll(img, tf);

        return container;
    }

    /**
     * Three buttons, each opening one bundled PDF through openDocument. The shared minimum width
     * of 250 makes them line up in the centred column.
     */
    private Node createLegalTab() {
        var container = new VBox(15);
        container.setPadding(new Insets(20));
        container.setAlignment(Pos.TOP_CENTER);

        var header = new Label(I18n.translate("label.legal.docs"));
        header.setStyle("-fx-font-weight: bold;");

        var eula = new Button(I18n.translate("label.legal.eula"));
        var notice = new Button(I18n.translate("label.legal.medical_disclaimer"));
        var privacy = new Button(I18n.translate("label.legal.privacy"));

        eula.setMinWidth(250);
        notice.setMinWidth(250);
        privacy.setMinWidth(250);

        // Each filename must exist under /documents/ on the classpath; otherwise openDocument
        // throws a RuntimeException out of this action handler.
        eula.setOnAction(e -> openDocument("SMART-Pedigree_AGB_v1.0.pdf"));
        notice.setOnAction(e -> openDocument("SMART-Pedigree_Nutzungshinweis_v1.0.pdf"));
        privacy.setOnAction(e -> openDocument("SMART-Pedigree_Datenschutzerklaerung_v1.0.pdf"));

        container.getChildren().addAll(header, eula, notice, privacy);
        return container;
    }

    /**
     * Resolves the name under /documents/ and throws a RuntimeException if the resource is absent.
     * It then copies the resource into a new temp file and asks HostServices to open that file's
     * URI. The temp name ends with "_" plus the filename, so the extension is kept for the
     * system's choice of viewer: "X.pdf" becomes a file named with a fixed prefix, a random part
     * and "_X.pdf". An IOException is rethrown wrapped in a RuntimeException.
     */
    public static void openDocument(String filename) {
        try {
            String resourcePath = "/documents/" + filename;

            InputStream in = AboutWindow.class.getResourceAsStream(resourcePath);
            if (in == null) {
                throw new RuntimeException("Resource nicht gefunden: " + resourcePath);
            }

            // Copy the bundled document to a temp file so the system viewer can open it
            Path tempFile = Files.createTempFile("smart_pedigree_", "_" + filename);
            // createTempFile has already created the empty file, so without REPLACE_EXISTING the
            // copy would fail with FileAlreadyExistsException.
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);

            // The file stays while the program runs so the external viewer can read it, and is
            // removed when the JVM exits normally.
            tempFile.toFile().deleteOnExit();

            StammbaumApp.hostServices.showDocument(tempFile.toUri().toString());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole resource as UTF-8 into a read-only, wrapping, monospaced TextArea. A missing
     * resource or a read error puts a translated message in the area instead of failing the
     * constructor. try-with-resources accepts the null stream and simply skips closing it.
     */
    private ScrollPane createDocumentViewer(String resourcePath) {
        var textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setStyle("-fx-font-family: 'Monospaced'; -fx-font-size: 12px;");
        try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
            if (in != null) {
                textArea.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } else {
                textArea.setText(I18n.translate("msg.error.file_not_found", resourcePath));
            }
        } catch (Exception e) {
            textArea.setText(I18n.translate("msg.error.load_file", e.getMessage()));
        }

        var scrollPane = new ScrollPane(textArea);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        // Binding the preferred size to the ScrollPane makes the text area fill the tab, and the
        // TextArea's own scrollbars handle long text.
        textArea.prefWidthProperty().bind(scrollPane.widthProperty());
        textArea.prefHeightProperty().bind(scrollPane.heightProperty());

        return scrollPane;
    }

    /**
     * Loads /version.properties from the classpath root on every call and returns project.version.
     * If the key is absent or blank, it returns the translated unknown-version label. An
     * IOException is rethrown wrapped in a RuntimeException.
     */
    public static String getAppVersion() {
        var in = MainWindow.class.getResourceAsStream("/version.properties");
        Properties p = new Properties();
        String version;
        try {
            p.load(in);
            version = p.getProperty("project.version");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The blank check covers a key present with an empty value: "project.version=" yields ""
        // and so the unknown label.
        if (version == null || version.isBlank())
            return I18n.translate("label.sys.unknown_version");
        else return version;
    }
}
