/*
 * Builds a minimal main window with only a File menu and the Help menu, then fires Help items and
 * F1 presses and checks what reaches HostServices, which windows open and what they show. A
 * reflectively built HostServices, whose delegate only records URIs, is installed first. Browser,
 * mail and viewer calls therefore land in a shared list that the tests read through last(). The
 * stage, the menu and the docs version are set once for all tests. FX work runs through onFx and
 * runFx, and waitFor polls for results that appear on a later pulse.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.FxTestSupport.onFx;
import static de.cydalin.stammbaum.FxTestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.javafx.application.HostServicesDelegate;

import de.cydalin.stammbaum.controller.DocumentController;
import de.cydalin.stammbaum.controller.FamilyTreeEditor;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.SecurityLog;
import de.cydalin.stammbaum.controller.UpdateService;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.gui.fx.HelpSupport;
import de.cydalin.stammbaum.gui.fx.MainWindow;
import de.cydalin.stammbaum.gui.fx.ProxySettingsStage;
import de.cydalin.stammbaum.gui.fx.pane.stage.AboutWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.CalcInfoWindow;
import de.cydalin.stammbaum.gui.fx.pane.stage.KeyInformationStage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Help menu of the main window (jobs 40-45, 48), fired as the user fires it. Browser, mail
 * client and PDF viewer are hosts these machines lack: the URIs handed to HostServices are
 * recorded instead of shown.
 */
class HelpMenuTest {

    /**
     * Every URI given to showDocument, in call order; it is written on the FX thread and read on
     * the test thread, hence the thread-safe list.
     */
    private static final List<String> handedOver = new CopyOnWriteArrayList<>();
    private static Stage stage;
    private static HelpMenu menu;
    /** major.minor of the running version, e.g. "1.0". */
    private static String docsVersion;

    /**
     * Runs once, so every test shares this stage and menu.
     */
    @BeforeAll
    static void openMainWindow() throws Exception {
        // Installed before any window exists, so no URI can reach a real browser.
        StammbaumApp.hostServices = recordingHost();
        // the pieces MainWindow.start builds (start itself needs a licence file)
        stage = onFx(() -> {
            Stage s = new Stage();
            // Set so that code looking up the main stage finds this one.
            MainWindow.mainStage = s;
            BorderPane root = new BorderPane();
            menu = new HelpMenu(s);
            // The File menu is included because the shortcut test opens and closes tabs through
            // it.
            root.setTop(new MenuBar(new FileMenu(root), menu));
            s.setScene(new Scene(root, 800, 600));
            s.show();
            // F1 handling is installed once the stage is showing, and pressF1 relies on it.
            HelpSupport.installHelpHandlers();
            return s;
        });
        String version = AboutWindow.getAppVersion();
        // The version must start with digits, a dot and digits; the failure message shows the
        // value that was read.
        assertTrue(version.matches("\\d+\\.\\d+.*"), "version.properties must carry the project version: " + version);
        // Keeps the first two number groups and drops everything after them.
        docsVersion = version.replaceAll("^(\\d+\\.\\d+).*", "$1");
    }

    @Test
    void f1OpensTheDocsPageOfTheWindowInFront() throws Exception {
        // The docs root for this version; every help page URI below is built on it.
        String base = "https://docs.example/docs/" + docsVersion + "/";
        Stage proxy = onFx(() -> {
            Stage s = new ProxySettingsStage();
            s.initOwner(stage);
            s.show();
            return s;
        });
        // The proxy settings stage names its own page and anchor.
        pressF1(proxy);
        assertEquals(base + "einstellungen/#netzwerkproxy", last());

        // a dialog without its own page falls back to its owner's; each page the program names
        Stage dialog = onFx(() -> {
            Stage s = new Stage();
            s.initOwner(proxy);
            s.show();
            return s;
        });
        pressF1(dialog);
        // A plain owned stage has no page of its own and reuses its owner's.
        assertEquals(base + "einstellungen/#netzwerkproxy", last());
        for (String page : List.of("schnell-editiermodus", "tastenkuerzel", "einstellungen", "einstellungen#netzwerkproxy",
                "einstellungen#muster", "einstellungen#darstellung", "fbrek-kriterien", "phaenotyp-hpo",
                "kindlicher-entwicklungs-fragebogen", "fehlgeburten-und-schwangerschaften",
                "beratungsnotizen-direkt-in-smart-pedigree", "speichern-drucken-exportieren",
                "arztbrief-schreiben-nach-der-genetischen-beratung-textmodul")) {
            HelpSupport.setHelpPage(dialog, () -> page);
            pressF1(dialog);
            // A page with an anchor becomes page/#anchor, so einstellungen#muster gives
            // einstellungen/#muster; a page without # becomes page/.
            String[] parts = page.split("#");
            assertEquals(base + parts[0] + "/" + (parts.length > 1 ? "#" + parts[1] : ""), last());
        }
        // An empty page name falls back to the docs root.
        HelpSupport.setHelpPage(dialog, () -> "");
        pressF1(dialog);
        assertEquals(base, last());
        runFx(() -> {
            dialog.close();
            proxy.close();
        });
    }

    @Test
    void formulasOpenInOneWindow() throws Exception {
        // Fired twice: the second call must reuse the window, not open another.
        fire("info");
        fire("info");
        List<Window> open = onFx(() -> Window.getWindows().stream().filter(CalcInfoWindow.class::isInstance).toList());
        assertEquals(1, open.size());
        assertEquals(I18n.translate("label.view.calc_info"), ((Stage) open.get(0)).getTitle());
        runFx(() -> ((Stage) open.get(0)).close());
    }

    @Test
    void shortcutsFloatWithoutTreeAndDockIntoTheOpenTab() throws Exception {
        String heading = I18n.translate("help.shortcuts.controls_title");
        fire("keyInfo");
        // The stage appears on a later pulse, so the test polls for it.
        waitFor(() -> Window.getWindows().stream().anyMatch(KeyInformationStage.class::isInstance));
        Stage floating = onFx(() -> (Stage) Window.getWindows().stream().filter(KeyInformationStage.class::isInstance).findFirst().orElseThrow());
        assertTrue(onFx(() -> hasLabel(floating.getScene().getRoot(), heading)));
        // the modifier and the key are two caps, and no cap is blank
        assertTrue(onFx(() -> hasLabel(floating.getScene().getRoot(), "N") && hasLabel(floating.getScene().getRoot(), "Alt")
                && !hasLabel(floating.getScene().getRoot(), "")));
        // The shortcut reference has its own docs page.
        pressF1(floating);
        assertEquals("https://docs.example/docs/" + docsVersion + "/tastenkuerzel/", last());
        // A second call closes the floating window again.
        fire("keyInfo");
        assertFalse(onFx(floating::isShowing));

        // with a tree open the reference docks into the tab's side pane, and goes again on a second call
        runFx(() -> {
            // Opens a tab with a new tree, so the reference has a side pane to dock into.
            FileMenu.openOrSelectTab("Family");
            FamilyTreeEditor.newTree();
            DocumentController.getInstance().getTreeBuilder().refresh();
        });
        VBox side = onFx(() -> de.cydalin.stammbaum.controller.AppContext.getInstance().getCurrentTabContent().getInfoPane());
        fire("keyInfo");
        // Docking happens on a later pulse, so the test waits for the heading to show in the side
        // pane.
        waitFor(() -> hasLabel(side, heading));
        assertTrue(onFx(side::isVisible));
        // Docked means that no floating stage is showing.
        assertFalse(onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof KeyInformationStage && w.isShowing())));
        fire("keyInfo");
        // The second call removes the docked reference.
        assertFalse(onFx(() -> hasLabel(side, heading)));
        runFx(() -> {
            TabPane tabs = (TabPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
            // Closing the tab leaves the shared window with no tree open.
            FileMenu.closeCurrentTab();
            assertTrue(tabs.getTabs().isEmpty());
        });
    }

    @Test
    void manualAndSupportTicketOpenInTheBrowser() throws Exception {
        // docu opens the docs root and support opens the help desk page; both go through
        // HostServices.
        fire("docu");
        assertEquals("https://docs.example/docs/" + docsVersion + "/", last());
        fire("support");
        assertEquals("https://helpdesk.example", last());
    }

    @Test
    void securityLogShowsTheLoggedEvents() throws Exception {
        // an automatic update check that cannot reach its server is logged, without a dialog
        String previous = System.getProperty("smartpedigree.updateServer");
        // Binds a free loopback port and closes it at once, so nothing listens there and the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Points the update check at the closed port; the previous value is restored in finally.
        System.setProperty("smartpedigree.updateServer", "http://127.0.0.1:" + closedPort + "/");
        try {
            UpdateService.checkForUpdates(true);
            // The log line is written asynchronously, so the test polls until it is the last
            // entry.
            waitFor(() -> SecurityLog.readLog().strip().endsWith("UPDATE  Update-Prüfung fehlgeschlagen: ConnectException"));
        } finally {
            if (previous == null) {
                System.clearProperty("smartpedigree.updateServer");
            } else {
                System.setProperty("smartpedigree.updateServer", previous);
            }
        }
        // the OS viewer is missing here, so the log is shown in the program's own dialog
        fire("securityLog");
        // Polls for up to 5 s for the fallback dialog; an OS viewer would show none.
        long end = System.currentTimeMillis() + 5_000;
        while (onFx(() -> logDialog() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Skips rather than fails when an OS viewer took the log.
        assumeTrue(onFx(() -> logDialog() != null), "an OS viewer opened the log itself");
        String shown = onFx(() -> ((TextArea) logDialog().getScene().getRoot().lookup(".text-area")).getText());
        // The dialog must show the whole log, compared after trimming.
        assertEquals(SecurityLog.readLog().strip(), shown);
        runFx(() -> logDialog().hide());
    }

    @Test
    void aboutShowsVersionLinksAndLegalDocuments() throws Exception {
        // Fired twice, yet only one About window may exist.
        fire("about");
        fire("about");
        List<Window> open = onFx(() -> Window.getWindows().stream().filter(AboutWindow.class::isInstance).toList());
        assertEquals(1, open.size());
        Stage about = (Stage) open.get(0);
        TabPane tabs = onFx(() -> (TabPane) about.getScene().getRoot());
        // Four tabs; the first shows the version line.
        assertEquals(4, tabs.getTabs().size());
        assertTrue(onFx(() -> hasLabel(tabs.getTabs().get(0).getContent(), I18n.translate("format.sys.version", AboutWindow.getAppVersion()))));

        runFx(() -> {
            // Fires every hyperlink on the first tab, and each one hands a URI to HostServices.
            tabs.getTabs().get(0).getContent().lookupAll(".hyperlink").forEach(n -> ((Hyperlink) n).fire());
        });
        // The last four recorded URIs must be two mail links and two web links, in this order.
        assertEquals(List.of("mailto:security@vendor.example", "https://vendor.example/sicherheit",
                "mailto:kontakt@vendor.example", "https://vendor.example"), handedOver.subList(handedOver.size() - 4, handedOver.size()));

        // each legal document is handed to the viewer as a temporary copy of the bundled PDF
        List<Button> legal = onFx(() -> tabs.getTabs().get(2).getContent().lookupAll(".button").stream().map(Button.class::cast).toList());
        assertEquals(3, legal.size());
        for (Button button : legal) {
            runFx(button::fire);
            // Each button records a file URI that points at the temporary copy.
            Path copy = Path.of(java.net.URI.create(last()));
            byte[] bundled;
            // The copy's name is the bundled file's name with a prefix and a number in front;
            // removing that prefix finds the resource under /documents/.
            try (var in = AboutWindow.class.getResourceAsStream("/documents/" + copy.getFileName().toString().replaceFirst("^smart_pedigree_\\d+_", ""))) {
                bundled = in.readAllBytes();
            }
            // The copy and the bundled file must match byte for byte.
            assertArrayEquals(bundled, Files.readAllBytes(copy));
        }
        String thirdParty = onFx(() -> ((TextArea) tabs.getTabs().get(3).getContent().lookup(".text-area")).getText());
        assertFalse(thirdParty.isBlank());
        // The third-party notices must be loaded: not blank, and not the file-not-found message.
        assertFalse(thirdParty.startsWith(I18n.translate("msg.error.file_not_found", "").strip()));
        runFx(about::close);
    }

    // ---------------------------------------------------------------------------------------

    private static void fire(String item) throws Exception {
        // Menu items carry ids of the form HelpMenu's class name, a #, then the item key;
        // orElseThrow fails at once on an unknown key.
        runFx(() -> menu.getItems().stream().filter(i -> (HelpMenu.class.getName() + "#" + item).equals(i.getId()))
                .findFirst().orElseThrow().fire());
    }

    private static void pressF1(Window window) throws Exception {
        // A KEY_PRESSED event for F1 with no modifiers, fired straight at the window.
        runFx(() -> Event.fireEvent(window, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F1, false, false, false, false)));
    }

    /**
     * Matches the showing dialog by its header, which contains the log path; returns null when
     * none is open.
     */
    private static Window logDialog() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot() instanceof DialogPane pane
                && I18n.translate("format.security_log.header", SecurityLog.getLogPath()).equals(pane.getHeaderText()))
                .findFirst().orElse(null);
    }

    /**
     * The most recent URI; throws when none has been recorded.
     */
    private static String last() {
        return handedOver.get(handedOver.size() - 1);
    }

    /**
     * Looks up nodes with the label style class and compares their text exactly.
     */
    private static boolean hasLabel(Node root, String text) {
        return root.lookupAll(".label").stream().anyMatch(n -> text.equals(((Label) n).getText()));
    }

    /**
     * Checks the condition on the FX thread every 20 ms and fails with "timed out" after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** HostServices whose showDocument only records the URI (there is no browser here). */
    private static HostServices recordingHost() throws Exception {
        // HostServices has no public constructor, so reflection calls the non-public one with a
        // no-op Application.
        Constructor<HostServices> constructor = HostServices.class.getDeclaredConstructor(Application.class);
        constructor.setAccessible(true);
        HostServices host = constructor.newInstance(new Application() {
            @Override
            public void start(Stage primaryStage) {
            }
        });
        // The private delegate field is replaced so that showDocument reaches the recorder instead
        // of the platform.
        Field delegate = HostServices.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(host, new HostServicesDelegate() {
            @Override
            public String getCodeBase() {
                // Base URLs are not needed here and return empty strings.
                return "";
            }

            @Override
            public String getDocumentBase() {
                return "";
            }

            @Override
            public void showDocument(String uri) {
                handedOver.add(uri);
            }
        });
        return host;
    }
}
