package de.cydalin.stammbaum.controller.license;

import javafx.application.Application;

/**
 * Startklasse für den Klassenpfad: eine Hauptklasse, die selbst {@code Application} erweitert,
 * verlangt die JavaFX-Module auf dem Modulpfad; diese hier nicht.
 */
public final class Launcher {

    private Launcher() {
    }

    /**
     * StammbaumApp is started by class, so it must keep a public no-argument constructor.
     */
    public static void main(String[] args) {
        Application.launch(StammbaumApp.class, args);
    }
}
