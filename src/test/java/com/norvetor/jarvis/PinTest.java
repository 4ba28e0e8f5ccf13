/*
 * Walks through a whole PIN lifecycle after pairing: set a first PIN, change it in the settings,
 * then fail three unlocks with the old one until the lockout message appears.
 */
package com.norvetor.jarvis;

import static org.junit.Assert.*;

import org.junit.Test;

/** PIN festlegen, entsperren, ändern; falsche PIN und Sperre nach Fehlversuchen. */
public class PinTest extends Grundlage {
    /** Tippt OK im PIN-Dialog und wartet auf die Antwort des Servers. */
    private String ok() {
        // Clearing anzeige first makes the wait end only on the reply to this tap; a leftover
        // message would otherwise end it at once.
        WachDienst.anzeige = "";
        h.tippen("OK");
        h.warten(5000, () -> !WachDienst.anzeige.isEmpty());
        return WachDienst.anzeige;
    }

    private String entsperren(String pin) {
        h.tippen("PIN eingeben");
        h.schreiben("Deine PIN", pin, false);
        return ok();
    }

    @Test public void pinFestlegenEntsperrenAendernUndSperren() {
        WachDienst.prefs(app).edit().putBoolean("weckwort", false).putBoolean("meldungen", false).apply();
        koppeln();
        h.starten(Handy.launcher());
        h.tippen("PIN eingeben");
        h.schreiben("Neue PIN (4 Ziffern)", "1234", false);
        h.schreiben("Nochmal", "1234", false);
        // The first PIN needs both fields to match; the reply grants 15 minutes, which the screen
        // then shows as a badge.
        assertEquals("PIN aktiv für 15 Minuten.", ok());
        assertTrue(zeigt("PIN ✓ 15 min"));

        h.tippen("Einstellungen");
        h.tippen("PIN ändern");
        h.schreiben("Alte PIN", "1234", false);
        h.schreiben("Neue PIN (4 Ziffern)", "5678", false);
        assertEquals("PIN geändert.", ok());
        h.tippen("Zurück");

        // After the change to 5678 the old PIN 1234 is wrong, and the third failure in a row gives
        // the lockout message instead of "PIN falsch.".
        assertEquals("PIN falsch.", entsperren("1234"));
        assertEquals("PIN falsch.", entsperren("1234"));
        assertEquals("Zu viele falsche Versuche — bitte 30 s warten.", entsperren("1234"));
    }
}
