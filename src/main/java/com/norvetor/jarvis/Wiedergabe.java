/*
 * Holds static playback state shared by the speech output paths. start and ende count overlapping
 * playbacks in aktiv and stamp startMs when the first begins and endeMs when the last ends.
 * stoppen raises abbrechen, which stays set until the next start from idle. The other helpers pick
 * the wake-word reaction, report version and output device, and send diagnostics.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;

/**
 * Zustand und Zeitfenster der Sprachausgabe. aktiv zählt die laufenden
 * Wiedergaben; startMs/endeMs markieren Beginn und Ende einer Sequenz.
 */
final class Wiedergabe {
    static volatile int aktiv;
    static volatile long startMs, endeMs;
    static volatile boolean abbrechen;
    static final long NACHLAUF_MS = 600;
    static volatile MediaPlayer playerJetzt;
    static volatile TextToSpeech ttsJetzt;

    private Wiedergabe() {
    }

    /** Bricht die Wiedergabe ab und stoppt laufendes TTS und den MediaPlayer. */
    static void stoppen() {
        // Set before stopping the engines so writers polling it stop as well.
        abbrechen = true;
        TextToSpeech t = ttsJetzt;
        if (t != null) {
            try { t.stop(); } catch (Exception ignored) {}
        }
        MediaPlayer m = playerJetzt;
        if (m != null) {
            try { m.stop(); } catch (Exception ignored) {}
        }
    }

    static synchronized void start() {
        if (aktiv == 0) {
            startMs = System.currentTimeMillis();
            abbrechen = false;         // Altlast tötet keine neue Sequenz
        }
        aktiv++;
    }

    static synchronized void ende() {
        // Clamped at zero so an extra ende cannot drive the count negative; endeMs is stamped only
        // when the last playback ends.
        aktiv = Math.max(0, aktiv - 1);
        if (aktiv == 0) endeMs = System.currentTimeMillis();
    }

    static boolean laeuft() {
        return aktiv > 0;
    }

    static boolean ruhig(long nun) {
        // Example: with endeMs 1000 this is false at 1500 and true from 1600, and it stays false
        // while anything plays.
        return aktiv == 0 && nun - endeMs >= NACHLAUF_MS;
    }

    /** Reaktion auf das Weckwort: starten, unterbrechen oder ignorieren. */
    static String weckEntscheidung(boolean unterbrechen, boolean starten, boolean echoAktiv) {
        // echoAktiv is not consulted. starten takes precedence over unterbrechen.
        if (starten) return "starten";
        return unterbrechen ? "unterbrechen" : "ignorieren";
    }

    /** Versioncode der laufenden App. */
    static int version(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Wo der Ton gerade ankommt: Bluetooth, Kabel oder eigener Lautsprecher. */
    static String ausgabe(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // The first output device that is Bluetooth or wired decides; the speaker is reported
            // only if none matches.
            for (AudioDeviceInfo g : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = g.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return "bluetooth";
                }
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return "kabel";
                }
            }
            return am.isSpeakerphoneOn() ? "lautsprecher_freisprechen" : "lautsprecher";
        } catch (Exception e) {
            return "unbekannt";
        }
    }

    /** Diagnose im eigenen Faden an den Kern - die Wiedergabe wartet nicht darauf. */
    static void melden(Context ctx, String art, String ausloeser, float spitze,
                       boolean echoUnterdrueckung, float weckwort) {
        Kern k = Kern.laden(ctx);
        if (k == null) return;
        try {
            long nun = System.currentTimeMillis();
            // Elapsed fields hold -1 when they don't apply; the level is rounded to four decimals
            // (0.123456 becomes 0.1235) and the wake score to three.
            JSONObject daten = new JSONObject()
                    .put("wiedergabe_ereignis", new JSONObject()
                            .put("art", art)
                            .put("ausloeser", ausloeser)
                            .put("ms_seit_wiedergabe_start",
                                    Wiedergabe.laeuft() ? nun - Wiedergabe.startMs : -1)
                            .put("ms_seit_wiedergabe_ende",
                                    !Wiedergabe.laeuft() ? nun - Wiedergabe.endeMs : -1)
                            .put("pegel", Math.round(spitze * 10000f) / 10000.0)
                            .put("weckwert", Math.round(weckwort * 1000f) / 1000.0)
                            .put("echo_unterdrueckung", echoUnterdrueckung)
                            .put("ausgabe", Wiedergabe.ausgabe(ctx)));
            // Sending runs on a new thread so the caller is not delayed, and errors while building
            // the JSON are swallowed.
            new Thread(() -> k.diagnose(daten)).start();
        } catch (Exception ignored) {
        }
    }
}
