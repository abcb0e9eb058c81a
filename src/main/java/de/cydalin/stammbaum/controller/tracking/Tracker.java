package de.cydalin.stammbaum.controller.tracking;

import java.util.ArrayList;
import java.util.LinkedList;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

/**
 * Records recent UI interactions (button presses, menu actions, key events) for use in
 * diagnostic reports. A fixed-size buffer keeps the last {@value #MAX_ENTRIES}
 * identifiers from all open windows.
 */
public class Tracker {

    /**
     * Shared between event handlers and toJson; every access locks on the list itself.
     */
    private static final LinkedList<String> trail = new LinkedList<>();

    private static final int MAX_ENTRIES = 10;

    /**
     * Installs event-filter listeners on all currently open windows and any windows
     * opened in the future.
     */
    public static void start() {
        // Watch windows opened later
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            // One change can hold several sub-changes, and each is reached only through next().
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Window w : change.getAddedSubList()) {
                        watchWindow(w);
                    }
                }
            }
        });
        // Existing windows are walked after the listener is installed.
        Window.getWindows().forEach(Tracker::watchWindow);
    }

    /** Attaches a scene listener to a window so its scenes are watched dynamically. */
    private static void watchWindow(Window window) {
        // Watches later scene replacements, so one window can get filters on several scenes over
        // time.
        window.sceneProperty().addListener((obs, oldS, newS) -> {
            if (newS != null) watchScene(newS);
        });
        if (window.getScene() != null) watchScene(window.getScene());
    }

    /** Adds an event filter on the scene to capture all input events for tracing purposes. */
    private static void watchScene(Scene scene) {
        // An event filter runs in the capture phase, before controls can consume the event.
        scene.addEventFilter(Event.ANY, event -> {
            String type = event.getEventType().getName();
            // Compared by event type name, which covers action, mouse-press and key-press events.
            if (type.equals("ACTION") || type.equals("MOUSE_PRESSED") || type.equals("KEY_PRESSED")) {
                recordEvent(event);
            }
        });
    }

    /** Extracts an identifier from the event target and adds it to the trail buffer. */
    private static void recordEvent(Event event) {
        EventTarget target = event.getTarget();
        String id = "";

        if (target instanceof Labeled labeled) {
            id = labeled.getId();
        } else if (target instanceof Node node) {
            id = node.getId();
        }

        if (id != null && !id.isBlank()) {
            synchronized (trail) {
                // Only consecutive duplicates are collapsed: three clicks on one button give one
                // entry, but A, B, A gives three.
                if (trail.isEmpty() || !trail.getLast().equals(id)) {
                    trail.addLast(id);
                    // Keeps at most MAX_ENTRIES ids by dropping the oldest.
                    if (trail.size() > MAX_ENTRIES) {
                        trail.removeFirst();
                    }
                }
            }
        }
    }

    /** Returns the recorded interaction trail as a JSON array of control ids, oldest first. */
    public static String toJson() throws JsonProcessingException {
        synchronized (trail) {
            // The copy is taken under the lock so that serialization sees a consistent list.
            return new ObjectMapper().writeValueAsString(new ArrayList<>(trail));
        }
    }
}
