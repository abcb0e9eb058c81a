/*
 * Drives the Edit › Settings dialog through the tree window fixture and checks what its Save,
 * Cancel and Restore defaults buttons leave behind: the shared AppContext settings, the JVM proxy
 * properties and the HPO catalogue. Each step queues actions for the dialog stage with onStage,
 * then fires the settings menu item and calls checkSteps, and asserts on the stored state
 * afterwards. The settings are global, so each test starts from a snapshot written to a temporary
 * JSON file. The teardown loads that snapshot back, reapplies its proxy and undoes any catalogue
 * import. A second test checks that choosing another layout algorithm redraws the open tree.
 */
package de.cydalin.stammbaum.gui.fx.menu;

import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.byId;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.checkSteps;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.find;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.nodes;
import static de.cydalin.stammbaum.gui.fx.pane.mod.PersonDialogsTest.onStage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.ProxyConfigurer;
import de.cydalin.stammbaum.data.drawing.VisualNode;
import de.cydalin.stammbaum.data.model.Demo;
import de.cydalin.stammbaum.data.model.PosAlgo;
import de.cydalin.stammbaum.data.model.hpo.HpoCatalog;
import de.cydalin.stammbaum.data.model.ProxyConfig;
import de.cydalin.stammbaum.data.model.options.Settings;
import de.cydalin.stammbaum.gui.fx.TreeWindowFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 36-39: Edit › Settings loads and saves the preferences, the proxy and the HPO catalogue. */
@ExtendWith(TreeWindowFixture.class)
class SettingsDialogTest {

    /**
     * Temporary file holding the settings as they were before the test; set in open and read and
     * deleted in close.
     */
    private Path before;

    @BeforeEach
    void open() throws Exception {
        // The snapshot goes to disk through saveTo, so close can rebuild an independent Settings
        // object with loadFrom instead of reusing the instance the test mutates.
        before = Files.createTempFile("settings-before", ".json");
        AppContext.getInstance().getSettings().saveTo(before);
    }

    /** The settings as they were, the JVM proxy properties included. */
    @AfterEach
    void close() throws Exception {
        Settings restored = Settings.loadFrom(before);
        AppContext.getInstance().setSettings(restored);
        // Saving the dialog writes the proxy into JVM system properties (see the http.proxyHost
        // check below), so restoring the settings object alone would leave the test proxy active
        // for later tests.
        ProxyConfigurer.applyProxy(restored.getProxySettings());
        Files.delete(before);
        // Undoes the HpoCatalog.install done in the first test, even if an assertion failed before
        // the dialog's reset button ran.
        HpoCatalog.resetImport();
    }

    private static void openSettings() {
        // Fires the first SettingsMenuItem in the fixture's Edit menu; orElseThrow fails the test
        // if the menu has none.
        TreeWindowFixture.editMenu.getItems().stream().filter(SettingsMenuItem.class::isInstance).findFirst().orElseThrow().fire();
    }

    private static List<TextField> proxyFields(javafx.stage.Stage stage) {
        // The predicate accepts any TabPane, so this takes the first one found on the stage.
        TabPane tabs = find(stage, TabPane.class, t -> true);
        // The proxy tab is taken to be the last tab; it is selected before its fields are read. In
        // its content, index 0 is used as the host field and index 1 as the port field.
        Tab proxy = tabs.getTabs().getLast();
        tabs.getSelectionModel().select(proxy);
        return nodes(proxy.getContent()).filter(TextField.class::isInstance).map(TextField.class::cast).toList();
    }

    @Test
    void preferencesProxyBackupAndHpoCatalogue() throws Exception {
        Path dir = Files.createTempDirectory("settings-test");
        Path obo = Path.of(getClass().getResource("/hpo/small.obo").toURI());
        FxTestSupport.runFx(() -> {
            Settings settings = AppContext.getInstance().getSettings();
            // Remembered so the test can show that a save touching only proxy and catalogue leaves
            // this preference as it was.
            boolean autoParents = settings.isAutoGenerationParents();
            // an imported catalogue is shown in the General tab and reset there (job 38)
            try {
                HpoCatalog.install(HpoCatalog.load(obo));
            } catch (Exception e) {
                // Rethrown unchecked so that a failing load fails the FX task.
                throw new IllegalStateException(e);
            }
            // The version string comes from the small.obo test resource, which proves the imported
            // catalogue replaced the previous one.
            assertEquals("hp/releases/2099-01-01", HpoCatalog.getInstance().getVersion());

            onStage(stage -> {
                // job 39: proxy entries are saved with the dialog's Save
                find(stage, CheckBox.class, c -> I18n.translate("settings.network.use_proxy").equals(c.getText())).setSelected(true);
                List<TextField> fields = proxyFields(stage);
                fields.get(0).setText("proxy.example");
                fields.get(1).setText("3128");
                // The reset runs before Save, and the later BUNDLED source check shows it takes
                // effect.
                find(stage, Button.class, b -> I18n.translate("action.hpo.reset").equals(b.getText())).fire();
                find(stage, Button.class, b -> I18n.translate("action.save").equals(b.getText())).fire();
            });
            openSettings();
            checkSteps();
            ProxyConfig proxy = AppContext.getInstance().getSettings().getProxySettings();
            assertTrue(proxy.isEnabled());
            assertEquals("proxy.example", proxy.getHost());
            assertEquals(3128, proxy.getPort());
            // Shows that Save also applied the proxy to the JVM, not just to the settings object.
            assertEquals("proxy.example", System.getProperty("http.proxyHost"));
            assertEquals(HpoCatalog.Source.BUNDLED, HpoCatalog.getInstance().getSource());
            assertEquals(autoParents, AppContext.getInstance().getSettings().isAutoGenerationParents(), "unchanged preferences stay");

            // job 36: reopened, the dialog shows the saved values; Cancel keeps them
            List<String> shown = new ArrayList<>();
            onStage(stage -> {
                List<TextField> fields = proxyFields(stage);
                shown.add(fields.get(0).getText());
                shown.add(fields.get(1).getText());
                // Edited and then cancelled, so the host check below proves Cancel discards form
                // changes.
                fields.get(0).setText("other.example");
                find(stage, Button.class, b -> I18n.translate("action.cancel").equals(b.getText())).fire();
            });
            openSettings();
            checkSteps();
            assertEquals(List.of("proxy.example", "3128"), shown);
            assertEquals("proxy.example", AppContext.getInstance().getSettings().getProxySettings().getHost());

            // job 37: a backup written and read back holds the same settings
            Path backup = dir.resolve("stammbaum-settings.json");
            // Round trip through a file in the temporary directory; the same file is scanned for
            // the password key after runFx returns.
            AppContext.getInstance().getSettings().saveTo(backup);
            Settings restored = Settings.loadFrom(backup);
            assertEquals("proxy.example", restored.getProxySettings().getHost());
            assertEquals(autoParents, restored.isAutoGenerationParents());

            // jobs 36 and 39: after Restore defaults the form shows the defaults, and Save keeps them
            AppContext.getInstance().getSettings().setDemo(EnumSet.of(Demo.SEX));
            AppContext.getInstance().getSettings().setStandardSelectionMuster(new Settings().getStandardSelectionMuster().reversed());
            List<Object> reset = new ArrayList<>();
            onStage(stage -> {
                // Restore defaults is expected to raise a dialog, which this answers with the
                // OK_DONE button.
                TreeWindowFixture.whenDialogs(TreeWindowFixture.pressing(ButtonBar.ButtonData.OK_DONE, new StringBuilder()));
                find(stage, Button.class, b -> I18n.translate("action.sys.restore_defaults").equals(b.getText())).fire();
                reset.add(find(stage, CheckBox.class, c -> Demo.SEX.getLabel().equals(c.getText())).isSelected());
                // Records the item count of the posAlgo choice box, expected to equal the number
                // of PosAlgo constants.
                reset.add(byId(stage, ChoiceBox.class, "posAlgo").getItems().size());
                reset.add(proxyFields(stage).get(0).getText());
                find(stage, Button.class, b -> I18n.translate("action.save").equals(b.getText())).fire();
            });
            openSettings();
            checkSteps();
            // Expected after the reset: the SEX demo box cleared, every algorithm offered, and an
            // empty proxy host.
            assertEquals(List.of(false, PosAlgo.values().length, ""), reset);
            assertEquals("", AppContext.getInstance().getSettings().getProxySettings().getHost());
            assertEquals(new Settings().getStandardSelectionMuster(), AppContext.getInstance().getSettings().getStandardSelectionMuster(),
                    "the slot combos show the defaults too");
        });
        // The backup written above must not contain the effectivePassword key.
        assertFalse(Files.readString(dir.resolve("stammbaum-settings.json")).contains("effectivePassword"), "only the encrypted password");
    }

    @Test
    void aNewLayoutAlgorithmLaysTheOpenTreeOutAgain() throws Exception {
        FxTestSupport.runFx(() -> {
            TreeWindowFixture.newTree("Muster");
            // Any node of the freshly drawn tree will do; only its identity and id are compared
            // later.
            VisualNode drawn = TreeWindowFixture.drawing().getNodes().iterator().next();
            onStage(stage -> {
                ChoiceBox<PosAlgo> posAlgo = byId(stage, ChoiceBox.class, "posAlgo");
                // Picks the first algorithm that differs from the current one, so Save sees a real
                // change; orElseThrow fails if only one is offered.
                posAlgo.setValue(posAlgo.getItems().stream().filter(a -> a != posAlgo.getValue()).findFirst().orElseThrow());
                find(stage, Button.class, b -> I18n.translate("action.save").equals(b.getText())).fire();
            });
            openSettings();
            checkSteps();
            // Same id but a different VisualNode object means the tree was laid out and drawn
            // again after Save.
            assertNotSame(drawn, TreeWindowFixture.drawing().getNodeById(drawn.getId()));
        });
    }
}
