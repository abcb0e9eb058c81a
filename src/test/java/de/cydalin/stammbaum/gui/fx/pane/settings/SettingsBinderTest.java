/*
 * Checks that the settings dialog's binder writes the percentile reference folder and the chosen
 * growth and birth source ids into the shared settings, and that a new form reads the same values
 * back. The test builds a second reference folder by copying the default one into a temporary
 * directory. It fills a SettingsControls form through a SettingsBinder, saves, then loads into a
 * fresh form and compares. The global settings are snapshotted first and restored, saved and
 * reloaded into PercentileService in a finally block.
 */
package de.cydalin.stammbaum.gui.fx.pane.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydalin.stammbaum.FxTestSupport;
import de.cydalin.stammbaum.controller.AppContext;
import de.cydalin.stammbaum.controller.percentile.PercentileService;
import de.cydalin.stammbaum.controller.percentile.ReferenceSourceLoader;
import de.cydalin.stammbaum.data.model.options.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36: the binder of the settings dialog stores the reference folder and sources, and shows them again. */
class SettingsBinderTest {

    @TempDir
    Path dir;

    @Test
    void referenceFolderAndSourcesAreSavedAndLoadedAgain() throws Exception {
        // a second reference folder: a copy of the default one, which the first load fills
        Path refs = dir.resolve("references");
        ReferenceSourceLoader.load(PercentileService.getDefaultPath());
        try (var files = Files.walk(PercentileService.getDefaultPath())) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Relativizing against the default path keeps the subfolder layout inside the
                // copy.
                Path target = refs.resolve(PercentileService.getDefaultPath().relativize(file));
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
        // Snapshot taken before any change so the finally block can put the global settings back.
        Path before = dir.resolve("settings-before.json");
        AppContext.getInstance().getSettings().saveTo(before);
        try {
            FxTestSupport.runFx(() -> {
                // as SettingsMenuItem joins them
                SettingsControls form = new SettingsControls();
                SettingsBinder binder = new SettingsBinder(form, null);
                binder.loadSettings();
                form.percentilePathField.setText(refs.toString());
                // The check button fires only after the new path is typed; the last birth source
                // is then picked from the combo's items.
                form.percentileCheckButton.fire();
                form.birthSourceCombo.setValue(form.birthSourceCombo.getItems().getLast());
                // Captured before saving, so the assertion compares the form's choice with what
                // the binder stored.
                List<String> chosen = List.of(refs.toString(), form.growthSourceCombo.getValue().getId(), form.birthSourceCombo.getValue().getId());
                binder.saveSettings();
                Settings settings = AppContext.getInstance().getSettings();
                // Arrays.asList accepts null elements, so a missing value fails as an assertion
                // mismatch rather than as an exception from List.of.
                assertEquals(chosen, Arrays.asList(settings.getPercentilePath(), settings.getGrowthSourceId(), settings.getBirthSourceId()));

                SettingsControls again = new SettingsControls();
                // A fresh form and binder show that loadSettings reads the stored values and not
                // state held by the first form.
                new SettingsBinder(again, null).loadSettings();
                assertEquals(chosen, List.of(again.percentilePathField.getText(), again.growthSourceCombo.getValue().getId(),
                        again.birthSourceCombo.getValue().getId()));
            });
        } finally {
            Settings restored = Settings.loadFrom(before);
            AppContext.getInstance().setSettings(restored);
            // Also writes the restored settings through save, and the reload then returns
            // PercentileService to the restored reference settings for later tests.
            restored.save();
            PercentileService.reload();
        }
    }
}
