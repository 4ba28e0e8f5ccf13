/*
 * Creates the text-to-speech engine, preferring the Google engine when its package is present.
 * After initialisation the listener sets German, fixed rate and pitch and the chosen voice, sends
 * a diagnostic report and only then hands the engine to the callback; a failed start is reported
 * and the callback is skipped.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sprachausgabe: Google-TTS, wenn installiert, sonst der Standard-Motor; eine
 *  deutsche Stimme wählen und das Ergebnis als Diagnose melden. */
final class Stimme {
    private Stimme() { }

    static final String GOOGLE = "com.google.android.tts";

    /** Ist der Google-TTS-Motor auf dem Gerät? */
    static boolean googleDa(Context c) {
        try {
            c.getPackageManager().getPackageInfo(GOOGLE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Den Motor anlegen: Google-TTS wenn installiert, sonst der Standard-Motor. */
    static TextToSpeech bauen(Context c, Kern k, Fertig dann) {
        boolean google = googleDa(c);
        // Lets the listener reach the instance created after it; if initialisation reported before
        // the assignment, t is null and counts as a failure.
        TextToSpeech[] holder = new TextToSpeech[1];
        TextToSpeech.OnInitListener init = status -> {
            TextToSpeech t = holder[0];
            if (status != TextToSpeech.SUCCESS || t == null) {
                // Reported as, for example, "init_fehler_-1"; dann is not called.
                melden(k, google, null, "init_fehler_" + status, null);
                return;
            }
            t.setLanguage(Locale.GERMANY);
            // Tempo und Tonhöhe fest auf 1,0.
            t.setSpeechRate(1.0f);
            t.setPitch(1.0f);
            Voice g = waehlen(c, t);
            if (g != null) t.setVoice(g);
            melden(k, google, t, null, g);
            if (dann != null) dann.bereit(t);
        };
        // Naming the package makes that engine be used rather than the system default.
        holder[0] = google ? new TextToSpeech(c, init, GOOGLE) : new TextToSpeech(c, init);
        return holder[0];
    }

    interface Fertig { void bereit(TextToSpeech t); }

    /** Die deutschen Stimmen; lokale, die nicht installiert sind, fallen weg. */
    static List<Voice> deutsche(TextToSpeech t) {
        List<Voice> liste = new ArrayList<>();
        try {
            // An exception while listing, for example a null voice set, keeps the voices collected
            // so far.
            for (Voice v : t.getVoices()) {
                if (v.getLocale() == null || !"de".equals(v.getLocale().getLanguage())) continue;
                // Network voices are always kept; local ones only unless their features contain
                // notInstalled, and null features count as installed.
                if (v.isNetworkConnectionRequired() || v.getFeatures() == null
                        || !v.getFeatures().contains("notInstalled")) liste.add(v);
            }
        } catch (Exception ignored) {
        }
        return liste;
    }

    /** Die gemerkte Wahl, sofern es sie noch gibt – sonst die mit dem höchsten Wert:
     *  Netzstimmen vor lokalen, dann Qualität, Land DE und geringe Latenz. */
    static Voice waehlen(Context c, TextToSpeech t) {
        String merke = WachDienst.prefs(c).getString("stimme_name", null);
        Voice besser = null; int beste = Integer.MIN_VALUE;
        for (Voice v : deutsche(t)) {
            // The remembered name wins at once, ahead of any scoring.
            if (v.getName().equals(merke)) return v;
            // A network voice with quality 400, latency 300 and country DE scores 400 + 1000 + 10
            // − 300 = 1110; quality and latency constants span 100 to 500, so the 1000 bonus
            // always ranks network voices first.
            int wert = v.getQuality() + (v.isNetworkConnectionRequired() ? 1000 : 0)
                + (v.getLocale().getCountry().equals("DE") ? 10 : 0) - v.getLatency();
            // Strict comparison keeps the first of equal scores; an empty list returns null.
            if (wert > beste) { beste = wert; besser = v; }
        }
        return besser;
    }

    private static void melden(Kern k, boolean google, TextToSpeech t, String fehler, Voice gewaehlt) {
        if (k == null) return;
        try {
            JSONObject s = new JSONObject()
                .put("google_installiert", google).put("fehler", fehler);
            if (t != null) {
                s.put("engine", t.getDefaultEngine());
                JSONArray engines = new JSONArray();
                for (TextToSpeech.EngineInfo e : t.getEngines()) engines.put(e.name);
                s.put("engines", engines);
                JSONArray de = new JSONArray();
                for (Voice v : deutsche(t))
                    de.put(new JSONObject().put("name", v.getName())
                        .put("land", v.getLocale().getCountry())
                        .put("qualitaet", v.getQuality())
                        .put("latenz", v.getLatency())
                        .put("netz", v.isNetworkConnectionRequired())
                        .put("merkmale", v.getFeatures() == null ? "" : v.getFeatures().toString()));
                s.put("deutsche_stimmen", de);
                s.put("gewaehlt", gewaehlt == null ? null : gewaehlt.getName());
            }
            JSONObject b = new JSONObject().put("stimme", s);
            // diagnose blocks on HTTP, so it runs on its own thread.
            new Thread(() -> k.diagnose(b)).start();
        } catch (Exception ignored) { }
    }
}
