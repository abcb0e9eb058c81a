package de.cydalin.stammbaum.gui.fx;

import de.cydalin.stammbaum.controller.DocsUrl;
import de.cydalin.stammbaum.controller.I18n;
import de.cydalin.stammbaum.controller.license.StammbaumApp;
import de.cydalin.stammbaum.gui.fx.controls.Toast;

import java.util.function.Supplier;

import javafx.collections.ListChangeListener;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Verbindet die Hilfe-Taste (F1) mit der Online-Dokumentation.
 *
 * Der Aufruf zeigt sofort eine kurze Meldung ({@link Toast}) und öffnet danach die
 * Seite im Browser ({@link StammbaumApp#hostServices}). Welche Seite sich öffnet,
 * bestimmt ein Supplier, den ein Fenster unter {@link #HELP_PAGE_KEY} hinterlegt.
 * Fehlt er, geht der Aufruf an die Startseite der Doku ({@link DocsUrl#currentDocsUrl()}).
 */
public final class HelpSupport {

    /**
     * Schlüssel der Fenster-Property, unter der der Supplier der kontextuellen
     * Hilfeseite liegt.
     */
    private static final String HELP_PAGE_KEY = "smartpedigree.helpPage";

    private static boolean helpHandlersInstalled;

    private HelpSupport() {
    }

    /**
     * Installiert den Hilfe-Aufruf für alle vorhandenen Fenster. Idempotent. Später
     * geöffnete Fenster nimmt der Horcher auf der {@code Window}-Liste selbst auf.
     */
    public static void installHelpHandlers() {
        // The flag is set before any window is touched, so a second call never adds a second list
        // listener; only the FX thread is expected to call this.
        if (helpHandlersInstalled) {
            return;
        }
        helpHandlersInstalled = true;

        // Windows that already exist get the filter here because the listener below only reports
        // windows added later.
        Window.getWindows().forEach(HelpSupport::attachF1Filter);
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            // A change can hold several add steps; each must be walked with next() or later
            // windows would miss the filter.
            while (change.next()) {
                change.getAddedSubList().forEach(HelpSupport::attachF1Filter);
            }
        });
    }

    /**
     * Meldet den kontextuellen Hilfeseiten-Wunsch für dieses Fenster an. Der Supplier
     * wird erst beim Drücken von F1 abgefragt und liefert so den dann aktuellen Kontext.
     * Fenster ohne eigene Angabe, deren Besitzer-Kette zu diesem Fenster führt, nutzen
     * ebenfalls diese Angabe.
     */
    public static void setHelpPage(Window window, Supplier<String> helpPageSupplier) {
        window.getProperties().put(HELP_PAGE_KEY, helpPageSupplier);
    }

    /**
     * Registriert den F1-Filter auf einem Fenster. {@code PopupWindow}s (Tooltip,
     * ContextMenu) bleiben unberührt. Das Wächter-Flag verhindert Doppeln bei erneutem Aufruf.
     */
    private static void attachF1Filter(Window window) {
        // The class object is the marker key, so a window that is reported twice still gets
        // exactly one filter.
        if (window instanceof PopupWindow || window.getProperties().containsKey(HelpSupport.class)) {
            return;
        }
        window.getProperties().put(HelpSupport.class, Boolean.TRUE);

        // An event filter runs before the handlers of focused controls, so F1 reaches this code
        // even when a text field would consume it.
        window.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Only plain F1 opens help; combinations with Shortcut, Alt or Shift stay free for
            // other bindings.
            if (e.getCode() == KeyCode.F1 && !e.isShortcutDown() && !e.isAltDown() && !e.isShiftDown()) {
                e.consume();
                openHelp(window);
            }
        });
    }

    private static void openHelp(Window window) {
        String helpUrl = resolveHelpUrl(findHelpPage(window));

        // Toast needs a Stage; a window that is not a Stage shows its message on the main window
        // instead.
        Toast.showToast(window instanceof Stage ? (Stage) window : MainWindow.mainStage,
                I18n.translate("msg.info.help_opening"));

        StammbaumApp.hostServices.showDocument(helpUrl);
    }

    /**
     * Sucht vom gedrückten Fenster die Besitzer-Kette der Stages entlang nach dem
     * Kontext-Hinweis; ein offener Dialog ohne eigenen Hinweis fällt also auf das
     * hinter ihm liegende Fenster zurück.
     */
    static String findHelpPage(Window window) {
        Window current = window;
        while (current != null) {
            Object prop = current.getProperties().get(HELP_PAGE_KEY);
            // The pattern match skips any value under this key that is not a Supplier, so such a
            // value acts like no entry and the search goes on to the owner.
            if (prop instanceof Supplier<?> s) {
                @SuppressWarnings("unchecked")
                Supplier<String> pageSupplier = (Supplier<String>) s;
                String page = pageSupplier.get();
                // A supplier that returns null is treated as an empty hint, which leads to the
                // docs start page.
                return page == null ? "" : page;
            }
            // Only a Stage has an owner here, so the search stops at the first window that is not
            // a Stage.
            current = current instanceof Stage stage ? stage.getOwner() : null;
        }
        return "";
    }

    /**
     * Wandelt den Hinweis in eine URL: "" wird zur Doku-Startseite, ein reiner
     * Seitenschlüssel zur Seite, ein {@code Seitenschlüssel#anker} zum jeweiligen
     * Abschnitt der Seite.
     */
    static String resolveHelpUrl(String startpageAnchor) {
        if (startpageAnchor.isEmpty()) {
            return DocsUrl.currentDocsUrl();
        }
        int slug = startpageAnchor.indexOf('#');
        if (slug < 0) {
            return DocsUrl.docsUrlFor(startpageAnchor);
        }
        // The anchor keeps its leading '#'; for example "einstellungen#netzwerkproxy" becomes the
        // page URL for "einstellungen" followed by "#netzwerkproxy".
        return DocsUrl.docsUrlFor(startpageAnchor.substring(0, slug)) + startpageAnchor.substring(slug);
    }
}
