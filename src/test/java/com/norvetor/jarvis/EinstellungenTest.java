package com.norvetor.jarvis;

import static org.junit.Assert.*;

import android.app.Service;

import org.junit.Before;
import org.junit.Test;

/** Die Einstellungsseite: Schalter, Orb-Größe, Stimme, Entkoppeln. */
public class EinstellungenTest extends Grundlage {
    @Before public void einstellungen() {
        koppeln();
        h.starten(Handy.launcher());
        assertTrue(h.warten(5000, () -> h.dienst(WachDienst.class) != null));
        h.tippen("Einstellungen");
    }

    @Test public void schalterSpeichernUndStartenDenDienstNeu() {
        Service alt = h.dienst(WachDienst.class);
        h.tippen("Auf „Hey Jarvis“ hören (auch wenn die App zu ist)");
        assertFalse(WachDienst.weckwortAn(app));
        assertTrue(h.warten(3000, () -> h.dienst(WachDienst.class) != null
            && h.dienst(WachDienst.class) != alt));
        h.tippen("Von selbst melden (Klingelton, dann sprechen)");
        assertFalse(WachDienst.meldungenAn(app));
        h.warten(1500, () -> false);
        assertNull(h.dienst(WachDienst.class));
    }

    @Test public void orbGroesseWechseltReihum() {
        String[] stufe = {"sehr groß (120 dp)", "mittel (68 dp)", "groß (96 dp, Standard)"};
        int[] dp = {68, 96, 120};
        for (int i = 0; i < 3; i++) {
            h.tippen("Orb-Größe außerhalb der App: " + stufe[i] + " — antippen zum Wechseln");
            assertEquals(dp[i], OrbWeb.overlayDp(app));
        }
    }

    @Test public void stimmeWaehlenSpeichertSieUndSprichtDieProbe() {
        h.tippen("Stimme ohne PC wählen");
        h.tippen("de-de-x-handy  · im Handy  · Qualität 400");
        assertEquals("de-de-x-handy", WachDienst.prefs(app).getString("stimme_name", null));
        assertTrue(h.warten(3000, () -> h.gesagt().contains(
            "Hallo Jonas, so klinge ich, wenn der PC aus ist.")));
        assertTrue(h.bildschirm().contains("Qualität 400  ✓"));
    }

    @Test public void entkoppelnStopptDenDienstUndZeigtDieKoppelSeite() {
        h.tippen("Entkoppeln (dieses Handy vergessen)");
        assertTrue(h.warten(3000, () -> h.dienst(WachDienst.class) == null));
        assertTrue(h.bildschirm().contains("[Koppel-Code: ]"));
    }
}
