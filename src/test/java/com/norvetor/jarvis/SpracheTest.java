/*
 * Covers asking by voice through the launched app: a recording answered by the PC path, the assist
 * intent starting to listen, silence ending with nothing heard, and, with the PC switched off, the
 * phone's recognizer or a request to type. Every test pairs first and then waits for a specific
 * text with a time limit.
 */
package com.norvetor.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;

/** Fragen mit der Stimme: über den PC, ohne PC mit der Erkennung des Handys, Stille. */
public class SpracheTest extends Grundlage {
    /** Leise, laut, leise: 0,5 s Stille, 1 s Ton, danach Stille. */
    private static short[] rede() {
        // 24000 samples: the first 8000 stay zero, and the rest carry a sine of amplitude 8000.
        short[] s = new short[24000];
        for (int i = 8000; i < s.length; i++) s[i] = (short) (8000 * Math.sin(i * 0.2));
        return s;
    }

    @Test public void orbAntippenSchicktDieAufnahmeUndZeigtDieAntwort() {
        koppeln();
        h.starten(Handy.launcher());
        Handy.naechsteAufnahme = rede();
        h.tippen("Sprechen");
        // Die Mitteilung kürzt die fertige Antwort, unter dem Orb steht sie ganz.
        assertTrue(h.warten(20000, () -> h.meldung().startsWith("JARVIS: Ich habe eine Aufnahme von")
            && h.meldung().endsWith(" …")));
        h.warten(400, () -> false);
        // The peak of about 8000 out of 32768 full scale is 24.4 %, rounded to the 24 % expected
        // on screen.
        assertTrue(h.bildschirm().contains("die Spitze bei 24 %"));
    }

    @Test public void assistentAbsichtStartetDasZuhoeren() {
        koppeln();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        h.starten(new Intent(Intent.ACTION_ASSIST));
        assertTrue(h.warten(5000, () -> h.meldung().equals("Ich höre …")));
    }

    @Test public void stilleEndetInNichtsGehoert() {
        koppeln();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        h.starten(Handy.launcher().putExtra(Hauptseite.SPRECHEN, true));
        assertTrue(h.warten(15000, () -> h.meldung().equals("Ich habe nichts gehört.")));
    }

    @Test public void ohnePcHoertDieErkennungDesHandys() {
        koppeln();
        // Turns the PC off on the server, so the answer must start from the recognized text
        // instead of a recording.
        server.zeile("pc aus");
        h.starten(Handy.launcher());
        h.erkennen("Wie spät ist es?");
        h.tippen("Sprechen");
        assertTrue(zeigt("JARVIS: Du hast gefragt: „Wie spät ist es?“."));
        // "Wie spät ist es?" splits on whitespace into 4 words, hence "Das sind 4 Wörter.".
        assertTrue(h.warten(5000, () -> h.gesagt().contains("Das sind 4 Wörter.")));
    }

    @Test public void ohnePcUndOhneErkennungBittetUmTippen() {
        koppeln();
        server.zeile("pc aus");
        h.starten(Handy.launcher());
        h.tippen("Sprechen");
        assertTrue(h.warten(10000, () -> h.meldung().equals(
            "Ohne PC kann dieses Handy keine Sprache erkennen – bitte tippen.")));
    }
}
