package com.norvetor.jarvis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** WachDienst: Meldungen vorlesen, Weckwort ohne Erkenner, Aus-Knopf der Mitteilung. */
public class DienstTest extends Grundlage {
    @Test public void liestEineMeldungDesServersVor() {
        koppeln();
        h.starten(Handy.launcher());
        assertTrue(h.warten(10000, () -> WachDienst.prefs(app).getLong("meldung_seit", -1) >= 0));
        server.zeile("Das Paket ist da.");
        assertTrue(h.warten(10000, () -> h.meldung().equals("Neu: Das Paket ist da.")));
        assertTrue(h.warten(5000, () -> h.gesagt().contains("Das Paket ist da.")));
    }

    @Test public void ohneWeckwortErkennerStartetDerOrbTrotzdemEinGespraech() {
        PrintStream alt = System.out;
        ByteArrayOutputStream ausgabe = new ByteArrayOutputStream();
        System.setOut(new PrintStream(ausgabe, true));
        try {
            koppeln();
            h.starten(Handy.launcher());
            assertTrue(h.warten(10000, () -> h.meldung().equals(
                "„Hey Jarvis“ geht auf diesem Handy noch nicht — Knopf/Power-Taste benutzen")));
            assertTrue(h.warten(5000, () -> ausgabe.toString().contains("\"fehler_ohne_xnnpack\":\"java.lang.UnsatisfiedLinkError")));
            h.tippen("Sprechen");
            assertTrue(h.warten(5000, () -> h.meldung().equals("Ich höre …")));
        } finally {
            System.setOut(alt);
        }
    }

    @Test public void nachEinemLesefehlerOeffnetDerKnopfDasMikroNeu() {
        koppeln();
        h.starten(Handy.launcher());
        assertTrue(h.warten(10000, () -> h.meldung().startsWith("„Hey Jarvis“ geht")));
        Handy.naechsteKaputt = true;
        h.tippen("Sprechen");
        assertTrue(h.warten(5000, () -> h.meldung().equals("Ich höre …")));
    }

    @Test public void ausInDerMitteilungStopptDenDienst() throws Exception {
        koppeln();
        h.starten(Handy.launcher());
        assertTrue(h.warten(5000, () -> h.dienst(WachDienst.class) != null));
        h.mitteilung("Aus");
        assertTrue(h.warten(5000, () -> h.dienst(WachDienst.class) == null));
        assertFalse(WachDienst.laeuftJetzt);
    }
}
