package com.norvetor.jarvis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handy‑Modus: das Handy erkennt die Äußerungen selbst über die
 * Android‑Spracherkennung. Pegel und Zustand werden in den statischen
 * Feldern von WachDienst gemeldet.
 */
final class HandyOhr {

    private HandyOhr() {}

    /** Erkennungsdienste anderer Pakete, Google‑Dienste zuerst. */
    static List<ComponentName> dienste(Context c) {
        List<ComponentName> liste = new ArrayList<>();
        List<ResolveInfo> treffer = c.getPackageManager().queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        for (ResolveInfo t : treffer) {
            if (t.serviceInfo == null) continue;
            if (c.getPackageName().equals(t.serviceInfo.packageName)) continue;          // nicht ich selbst
            ComponentName cn = new ComponentName(t.serviceInfo.packageName, t.serviceInfo.name);
            // Packages named with "google" go to the front. Several such packages end up in
            // reverse order of discovery.
            if (t.serviceInfo.packageName.contains("google")) liste.add(0, cn); else liste.add(cn);
        }
        return liste;
    }

    /** Erkennen im Geraet (Android 12+). */
    static boolean imGeraet(Context c) {
        // The API check comes first, because isOnDeviceRecognitionAvailable exists only from API
        // 31.
        return Build.VERSION.SDK_INT >= 31
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(c);
    }

    /** Lage-Auskunft der Erkennung als Json; Fehler werden darin gemeldet. */
    static JSONObject lage(Context c) {
        JSONObject x = new JSONObject();
        try {
            JSONArray n = new JSONArray();
            for (ComponentName cn : dienste(c)) n.put(cn.flattenToShortString());
            x.put("erkennung_im_geraet", imGeraet(c))
                    .put("erkennung_dienste", n)
                    .put("erkennung_irgendeine", SpeechRecognizer.isRecognitionAvailable(c));
        } catch (Throwable t) {
            // put() declares a checked JSONException, so the error entry needs its own try.
            try { x.put("erkennung_lage_fehler", WachDienst.fehlerText(t)); } catch (Exception ignoriert) {}
        }
        return x;
    }

    /** Ergebnis einer Erkennung: Text, Fehler und genutzter Weg. */
    static final class Ergebnis { String text; String fehler; String weg; }

    /**
     * Erkennen am Handy: Erkennen im Geraet bevorzugt (Android 12+), sonst der erste fremde
     * Erkennungsdienst. Läuft auf dem Hauptthread, gewartet wird mit Frist.
     */
    static Ergebnis erkennen(Context c) {
        final Ergebnis e = new Ergebnis();
        final List<ComponentName> dienste = dienste(c);
        boolean geraet = imGeraet(c);
        if (!geraet && dienste.isEmpty()) { e.fehler = "keine_erkennung"; return e; }
        final CountDownLatch fertig = new CountDownLatch(1);
        // The array holds the recognizer so the lambda can assign it and the cleanup at the end
        // can reach it.
        final SpeechRecognizer[] hoerer = new SpeechRecognizer[1];
        final Handler haupt = new Handler(Looper.getMainLooper());
        // Creation and all calls to the recognizer run on the main looper. If erkennen() is itself
        // called on the main thread, await() blocks this Runnable and the call ends at the
        // deadline.
        Runnable los = () -> {
            try {
                if (geraet) {
                    hoerer[0] = SpeechRecognizer.createOnDeviceSpeechRecognizer(c);
                    e.weg = "im_geraet";
                } else {
                    // Only the first service is tried; there is no fallback to the rest of the
                    // list.
                    hoerer[0] = SpeechRecognizer.createSpeechRecognizer(c, dienste.get(0));
                    e.weg = dienste.get(0).getPackageName();
                }
                hoerer[0].setRecognitionListener(new RecognitionListener() {
                    @Override public void onResults(Bundle r) {
                        ArrayList<String> t = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        e.text = (t == null || t.isEmpty()) ? null : t.get(0);
                        if (e.text == null) e.fehler = "leer";
                        fertig.countDown();
                    }
                    @Override public void onError(int code) { e.fehler = "fehler_" + code; fertig.countDown(); }
                    @Override public void onBeginningOfSpeech() {}
                    // Maps dB to a level: db = 10 gives (10 + 2) / 120 = 0.1. Values at or below
                    // −2 give 0; there is no upper clamp.
                    @Override public void onRmsChanged(float db) { WachDienst.pegel = Math.max(0f, (db + 2f) / 120f); }
                    @Override public void onBufferReceived(byte[] b) {}
                    @Override public void onEndOfSpeech() { WachDienst.zustand = "denkt"; }
                    @Override public void onReadyForSpeech(Bundle p) { WachDienst.zustand = "hoert"; }
                    @Override public void onPartialResults(Bundle p) {}
                    @Override public void onEvent(int t, Bundle p) {}
                });
                hoerer[0].startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
                        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
            } catch (Throwable t) { e.fehler = WachDienst.fehlerText(t); fertig.countDown(); }
        };
        haupt.post(los);
        try {
            // After the deadline the recognizer is not stopped here, only destroyed below.
            if (!fertig.await(25L, TimeUnit.SECONDS)) e.fehler = "frist_25s";
        } catch (InterruptedException ignoriert) { Thread.currentThread().interrupt(); e.fehler = "unterbrochen"; }
        // destroy() is posted to the main thread and may run after the return. hoerer[0] is null if
        // creation threw.
        haupt.post(() -> { if (hoerer[0] != null) try { hoerer[0].destroy(); } catch (Throwable ig) {} });
        WachDienst.pegel = 0;
        return e;
    }
}
