package com.norvetor.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.accessibilityservice.AccessibilityService;
import android.content.AttributionSource;
import android.content.Intent;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Rolle als Assistent: Sitzung, Ausschalt-Symbol, Orb-Fenster, Erkennungsdienst. */
public class AssistentTest extends Grundlage {
    @Test public void bereiterAssistentZeigtDieSitzungNurZumAnzeigen() {
        h.power();
        assertEquals("assistent", OrbFenster.zeigen(app));
        assertTrue(shadowOf(h.assistent.get()).getLastSessionBundle()
            .getBoolean(AssistentSitzungsDienst.NUR_ANZEIGEN));
    }

    @Test public void sitzungStartetDasZuhoeren() {
        koppeln();
        h.power();
        assertTrue(h.warten(5000, () -> h.meldung().equals("Ich höre …")));
    }

    @Test public void ungekoppeltSagtDieSitzungBescheid() {
        h.power();
        assertTrue(zeigt("Noch nicht gekoppelt — JARVIS-App einmal öffnen."));
    }

    @Test public void ausSymbolOeffnetDasPowerMenueUeberDieBedienhilfe() {
        h.power();
        h.tippen("Ausschalten");
        assertTrue(h.bildschirm().contains("Zum Ausschalten: Power + Lauter drücken."));
        h.bedienhilfe();
        h.tippen("Ausschalten");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
            shadowOf(h.hilfe.get()).getGlobalActionsPerformed());
    }

    @Test public void orbFensterOeffnetMitRechtUndSchliesstNachDerAntwort() {
        ShadowWindowManagerImpl fenster = Shadow.extract(app.getSystemService(WindowManager.class));
        assertEquals("keins_recht_fehlt", OrbFenster.zeigen(app));
        h.warten(300, () -> false);
        assertTrue(fenster.getViews().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        WachDienst.zustand = "denkt";
        assertEquals("fenster", OrbFenster.zeigen(app));
        h.warten(2000, () -> false);
        assertEquals(1, fenster.getViews().size());
        WachDienst.zustand = "ruhe";
        assertTrue(h.warten(8000, () -> fenster.getViews().isEmpty()));
    }

    @Test public void einNeuesOrbFensterBleibtTrotzDesGeplantenSchliessensDesAlten() {
        ShadowWindowManagerImpl fenster = Shadow.extract(app.getSystemService(WindowManager.class));
        ShadowSettings.setCanDrawOverlays(true);
        WachDienst.zustand = "denkt";
        OrbFenster.zeigen(app);
        h.warten(2000, () -> false);
        WachDienst.zustand = "ruhe";
        h.warten(500, () -> false); // das Schließen in 4 s ist geplant
        h.tippen(((ViewGroup) ((ViewGroup) fenster.getViews().get(0)).getChildAt(0)).getChildAt(1));
        assertTrue(fenster.getViews().isEmpty());
        WachDienst.zustand = "denkt";
        OrbFenster.zeigen(app);
        assertTrue(h.warten(1000, () -> fenster.getViews().size() == 1));
        assertFalse(h.warten(5000, () -> fenster.getViews().isEmpty()));
        WachDienst.zustand = "ruhe";
        OrbFenster.zu(app);
    }

    @Test public void erkennungsdienstSagtJedeAnfrageMitFehler5Ab() throws Exception {
        Erkennungsdienst d = Robolectric.buildService(Erkennungsdienst.class).create().get();
        int[] fehler = {0};
        IRecognitionListener hoerer = (IRecognitionListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IRecognitionListener.class}, (p, m, a) -> {
                if (m.getName().equals("onError")) fehler[0] = (Integer) a[0];
                return null;
            });
        d.onStartListening(new Intent(), ReflectionHelpers.callConstructor(RecognitionService.Callback.class,
            from(RecognitionService.class, d), from(IRecognitionListener.class, hoerer),
            from(AttributionSource.class, app.getAttributionSource())));
        assertEquals(SpeechRecognizer.ERROR_CLIENT, fehler[0]);
    }
}
