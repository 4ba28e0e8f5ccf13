package com.norvetor.jarvis;

import static org.junit.Assert.*;

import org.junit.Test;

/** Getippte Fragen: Antwort mit den Sätzen, Töne des Servers oder die Handy-Stimme. */
public class FrageTest extends Grundlage {
    private static final String ANTWORT =
        "JARVIS: Du hast gefragt: „Wie spät ist es?“. Das sind 4 Wörter.";

    /** Tippt die Frage, sendet sie und wartet, bis die Antwort steht. */
    private void fragen() {
        koppeln();
        h.starten(Handy.launcher());
        h.schreiben("… oder hier tippen", "Wie spät ist es?", true);
        assertTrue(h.warten(15000, () -> "ruhe".equals(WachDienst.zustand)));
        h.warten(400, () -> false);
        assertTrue(h.bildschirm().contains(ANTWORT));
    }

    @Test public void mitServerStimmeErreichenDieToeneDenAudioTrack() {
        fragen();
        assertTrue(h.tonMs() > 0);
        assertTrue(h.gesagt().isEmpty());
    }

    @Test public void ohnePcSagtDieHandyStimmeDieSaetze() {
        server.zeile("pc aus");
        fragen();
        assertTrue(h.gesagt().contains("Das sind 4 Wörter."));
        assertEquals(0, h.tonMs(), 0);
    }

    @Test public void sprechenWaehrendDerFrageZeigtDasGespraechStattIhrerAntwort() {
        server.zeile("pc aus");
        koppeln();
        h.starten(Handy.launcher());
        h.schreiben("… oder hier tippen", "Wie spät ist es?", true);
        h.tippen("Sprechen");
        String bitte = "Ohne PC kann dieses Handy keine Sprache erkennen – bitte tippen.";
        assertTrue(h.warten(10000, () -> h.meldung().equals(bitte)));
        h.warten(1500, () -> false);
        assertTrue(h.bildschirm().contains(bitte));
    }
}
