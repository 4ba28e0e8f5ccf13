/*
 * Checks pairing from a launcher start: with the correct code the orb screen appears and
 * Kern.laden finds stored data, while an empty code shows the server's error text and leaves
 * nothing stored.
 */
package com.norvetor.jarvis;

import static org.junit.Assert.*;

import org.junit.Test;

/** Start wie vom Launcher, Koppel-Seite aus dem Ressourcen-APK, Koppeln. */
public class KoppelnTest extends Grundlage {
    @Test public void koppelnMitRichtigemCodeOeffnetDieOrbSeite() {
        Hauptseite s = h.starten(Handy.launcher());
        assertEquals("com.norvetor.jarvis", s.getPackageName());
        assertTrue(s.getString(R.string.bedienhilfe_text).contains("Power-Menü"));
        h.schreiben("https://jarvis-server.example", url(), false);
        h.schreiben("Koppel-Code", server.code, false);
        h.tippen("Koppeln");
        assertTrue(zeigt("Orb antippen und sprechen."));
        // A non-null result here is the test's only check that pairing saved something in the app.
        assertNotNull(Kern.laden(app));
    }

    @Test public void falscherCodeZeigtDenFehlerDesServersUndSpeichertNichts() {
        h.starten(Handy.launcher());
        h.schreiben("https://jarvis-server.example", url(), false);
        h.schreiben("Koppel-Code", "", false);
        h.tippen("Koppeln");
        assertTrue(zeigt("Falscher Koppel-Code"));
        // A rejected code must leave Kern.laden at null, so no partial pairing survives.
        assertNull(Kern.laden(app));
    }
}
