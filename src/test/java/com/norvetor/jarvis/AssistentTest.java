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
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Rolle als Assistent: Sitzung, Ausschalt-Symbol, Orb-Fenster, Erkennungsdienst. */
public class AssistentTest extends Grundlage {
    private final List<View> inhalt = new ArrayList<>();

    /** Zeigt die Sitzung so, wie es das System tut, und liefert ihre Statuszeile. */
    private TextView sitzungZeigen() {
        AssistentSitzungsDienst.Sitzung s = (AssistentSitzungsDienst.Sitzung) Robolectric
            .buildService(AssistentSitzungsDienst.class).create().get().onNewSession(null);
        shadowOf(s).create();
        s.show(null, 0);
        h.warten(300, () -> false);
        Handy.sammeln(s.getWindow().getWindow().getDecorView(), inhalt);
        for (View v : inhalt) if (v instanceof TextView) return (TextView) v;
        throw new AssertionError("keine Statuszeile");
    }

    @Test public void bereiterAssistentZeigtDieSitzungNurZumAnzeigen() {
        Assistent a = Robolectric.buildService(Assistent.class).create().get();
        a.onReady();
        try {
            assertEquals("assistent", OrbFenster.zeigen(app));
            assertTrue(shadowOf(a).getLastSessionBundle().getBoolean(AssistentSitzungsDienst.NUR_ANZEIGEN));
        } finally {
            a.onShutdown();
        }
    }

    @Test public void sitzungStartetDasZuhoeren() {
        koppeln();
        sitzungZeigen();
        assertTrue(h.warten(5000, () -> h.meldung().equals("Ich höre …")));
    }

    @Test public void ungekoppeltSagtDieSitzungBescheid() {
        assertEquals("Noch nicht gekoppelt — JARVIS-App einmal öffnen.", sitzungZeigen().getText().toString());
    }

    @Test public void ausSymbolOeffnetDasPowerMenueUeberDieBedienhilfe() {
        TextView text = sitzungZeigen();
        View symbol = null;
        for (View v : inhalt) if ("Ausschalten".contentEquals(String.valueOf(v.getContentDescription()))) symbol = v;
        symbol.performClick();
        assertTrue(text.getText().toString().startsWith("Zum Ausschalten: Power + Lauter drücken."));
        ServiceController<Bedienhilfe> b = Robolectric.buildService(Bedienhilfe.class).create();
        b.get().onServiceConnected();
        try {
            symbol.performClick();
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(b.get()).getGlobalActionsPerformed());
        } finally {
            b.get().onUnbind(new Intent());
        }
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
