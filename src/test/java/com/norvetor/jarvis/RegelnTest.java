/*
 * Pins down small rules the app's flows rest on, each test calling static helpers or a single
 * object directly with fixed inputs. Some tests touch static fields of Wiedergabe and WachDienst
 * and set them back themselves.
 */
package com.norvetor.jarvis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Regeln, auf denen die Abläufe ruhen. */
@RunWith(RobolectricTestRunner.class)
public class RegelnTest {
    @Test public void wavVonGespraechLiestTonStromZurueck() {
        byte[] w = Gespraech.wav(new short[]{1, -2, 3, 99}, 3);
        // 44 header bytes plus 3 samples of 2 bytes: the second argument limits how many samples
        // are written, so 99 is left out.
        assertEquals(50, w.length);
        // Read back as rate 16000, 1 channel, data starting at offset 44 and 6 data bytes.
        assertArrayEquals(new int[]{16000, 1, 44, 6}, TonStrom.wavKopf(w));
    }

    @Test public void antwortOhneJsonGibtLeeresObjekt() {
        // An HTML body from a 502 yields an empty object instead of a parse exception.
        assertEquals(0, new Kern.Antwort(502, "<html>Bad Gateway".getBytes()).json().length());
    }

    @Test public void spracheAuswerten() {
        // Sprache, danach zwei stille Fenster zu je 80 ms.
        assertArrayEquals(new float[]{1, 0.16f, 0.006f}, WachDienst.spracheAuswerten(
            new float[]{0.002f, 0.05f, 0.002f, 0.002f, 9f}, 4, 0.08f), 1e-6f);
        // Unter dem Boden von 0,004 zählt auch das Dreifache des Leisesten nicht als Sprache.
        assertArrayEquals(new float[]{0, 0, 0.004f}, WachDienst.spracheAuswerten(
            new float[]{0.001f, 0.0035f}, 2, 0.08f), 1e-6f);
    }

    @Test public void pcFehlerUndGrundText() {
        // Reasons with a suffix after a colon, such as pc_beschaeftigt:2, still count as PC
        // errors; ordinary text and null do not.
        assertTrue(Gespraech.pcFehler("pc_antwortet_nicht"));
        assertTrue(Gespraech.pcFehler("pc_beschaeftigt:2"));
        assertTrue(Gespraech.pcFehler("stream_live"));
        assertFalse(Gespraech.pcFehler("nichts verstanden"));
        assertFalse(Gespraech.pcFehler(null));
        // Variants such as stream_live_obs map to a sentence, unknown reasons like zu_laut come
        // back unchanged, and null becomes empty text.
        assertEquals("Der Stream läuft, dann rede ich nicht über den PC", Gespraech.grundText("stream_live_obs"));
        assertEquals("Ich weiß nicht, ob der Stream läuft, sicherheitshalber nicht über den PC",
            Gespraech.grundText("stream_unklar"));
        assertEquals("Der PC hat nicht geantwortet", Gespraech.grundText("pc_antwortet_nicht"));
        assertEquals("JARVIS am PC ist gerade beschäftigt", Gespraech.grundText("pc_beschaeftigt:2"));
        assertEquals("Ich habe nichts verstanden", Gespraech.grundText("nichts verstanden"));
        assertEquals("zu_laut", Gespraech.grundText("zu_laut"));
        assertEquals("", Gespraech.grundText(null));
    }

    @Test public void ruhigErstNachDemNachlauf() {
        Wiedergabe.start();
        // While playback is active, ruhig stays false even a minute later.
        assertFalse(Wiedergabe.ruhig(System.currentTimeMillis() + 60_000));
        Wiedergabe.ende();
        // Calling ende twice after one start still leaves aktiv at 0, so the counter does not go
        // below zero.
        Wiedergabe.ende();
        assertEquals(0, Wiedergabe.aktiv);
        // The quiet period after endeMs is exactly 600 ms: at 599 ms playback still counts as
        // recent.
        assertFalse(Wiedergabe.ruhig(Wiedergabe.endeMs + 599));
        assertTrue(Wiedergabe.ruhig(Wiedergabe.endeMs + 600));
    }

    @Test public void weckEntscheidung() {
        assertEquals("starten", Wiedergabe.weckEntscheidung(true, true, true));
        assertEquals("unterbrechen", Wiedergabe.weckEntscheidung(true, false, false));
        assertEquals("ignorieren", Wiedergabe.weckEntscheidung(false, false, true));
    }

    @Test public void fehlerTextHoechstens700Zeichen() {
        String kurz = WachDienst.fehlerText(new IllegalStateException("kaputt", new IOException("weg")));
        assertTrue(kurz.startsWith("java.lang.IllegalStateException: kaputt | at "));
        assertTrue(kurz.endsWith(" | Ursache: java.io.IOException: weg"));
        // An 800-character message cuts the whole text to exactly 700 characters, the stack and
        // cause parts included.
        assertEquals(700, WachDienst.fehlerText(new IllegalStateException("x".repeat(800))).length());
    }

    @Test public void tonStromZaehltStilleLueckenZwischenDenSaetzen() throws Exception {
        ByteArrayOutputStream gespielt = new ByteArrayOutputStream();
        TonStrom strom = new TonStrom(new TonStrom.Senke() {
            public void oeffnen(int rate, int ch) { assertEquals(16000, rate); }
            public void schreiben(byte[] d, int off, int len) { gespielt.write(d, off, len); }
            // Spielt sofort: nichts bleibt gepuffert, jede Wartezeit ist Stille.
            public long gespielteFrames() { return gespielt.size() / 2; }
            public void schliessen() { }
        });
        // abbrechen is static, so it is cleared before use to keep a value set by another test
        // from affecting this stream.
        Wiedergabe.abbrechen = false;
        // Each piece holds 1600 silent samples, 3200 data bytes; the two pieces give the 6400
        // played bytes, so no header bytes reach the Senke.
        strom.anhaengen(Gespraech.wav(new short[1600], 1600));
        // This 400 ms pause is the only gap; the bound of 250 to 1000 ms allows for timing, and
        // with a single gap the longest gap equals the total.
        Thread.sleep(400);
        strom.anhaengen(Gespraech.wav(new short[1600], 1600));
        strom.beenden();
        // Reset before the assertions so that a failing check cannot leave the static zustand
        // changed.
        WachDienst.zustand = "ruhe";
        assertEquals(2, strom.stuecke);
        assertEquals(6400, gespielt.size());
        assertTrue(strom.msLeerGesamt >= 250 && strom.msLeerGesamt < 1000);
        assertEquals(strom.msLeerGesamt, strom.msLeerMax);
    }
}
