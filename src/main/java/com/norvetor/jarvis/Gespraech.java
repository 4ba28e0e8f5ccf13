/*
 * Sends a recorded utterance (as WAV) or a typed question to the server, then polls the resulting
 * job until it is done. The growing answer is shown through Anzeige, and each sentence is voiced
 * either from server-made audio queued into a TonStrom or with the phone's TextToSpeech. sprechen
 * and fragen both clear Wiedergabe.abbrechen and hand the job id to abholen. Setting that flag
 * elsewhere cuts polling and speech short. The playback helpers write WachDienst.zustand and pegel
 * as they go.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Der Gesprächsablauf: Aufnahme oder getippte Frage an den Server, Antwort
 * abholen, anzeigen und vorlesen.
 */
final class Gespraech {

    /** Vorangestellt vor Antworten, die einen PC-Fehler melden. */
    static final String PC_WEG = "\0PCWEG\0";

    private Gespraech() {}

    /**
     * abholen calls this from the thread running sprechen or fragen whenever new sentences have
     * arrived.
     */
    interface Anzeige {
        /** Zeigt den aktuellen Stand an. */
        void zeigen(String text);
    }

    /** Antwortfeld sicher lesen — fehlend oder null ergibt "". */
    static String text(JSONObject o, String schluessel) {
        // The has and isNull checks mean a JSON null never reaches optString and always becomes
        // "".
        return (o != null && o.has(schluessel) && !o.isNull(schluessel))
                ? o.optString(schluessel, "") : "";
    }

    /** Erkennt Fehlercodes, die den PC betreffen. */
    static boolean pcFehler(String code) {
        // Besides the exact codes, anything starting with pc_beschaeftigt or stream_ counts as a
        // PC failure; null never does.
        if (code == null) return false;
        return code.equals("") || code.equals("pc_antwortet_nicht")
                || code.startsWith("pc_beschaeftigt") || code.startsWith("stream_");
    }

    /** Lesbarer Text zu einem Fehlercode. */
    static String grundText(String code) {
        // Prefixes are checked in this order; an unknown code is returned unchanged, and null or
        // empty gives "".
        if (code == null || code.isEmpty()) return "";
        if (code.startsWith("stream_live"))
            return "Der Stream läuft, dann rede ich nicht über den PC";
        if (code.startsWith("stream_unklar"))
            return "Ich weiß nicht, ob der Stream läuft, sicherheitshalber nicht über den PC";
        if (code.equals(""))
            return "Der PC ist nicht erreichbar";
        if (code.equals("pc_antwortet_nicht"))
            return "Der PC hat nicht geantwortet";
        if (code.startsWith("pc_beschaeftigt"))
            return "JARVIS am PC ist gerade beschäftigt";
        if (code.equals("nichts verstanden"))
            return "Ich habe nichts verstanden";
        return code;
    }

    /** 16-kHz-Mono-PCM als WAV (Kopf vorn dran). */
    static byte[] wav(short[] puffer, int anzahl) {
        // Two bytes per sample: 16000 samples (one second) give 32000 data bytes in a 32044-byte
        // array.
        int datenBytes = anzahl * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + datenBytes)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + datenBytes).put("WAVE".getBytes())
                .put("fmt ".getBytes());
        // Format chunk: 16-byte body, PCM, one channel, 16000 Hz, 32000 bytes per second, block
        // align 2, 16 bits per sample; these must match the samples written below.
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000)
                .putInt(16000 * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(datenBytes);
        // Only the first anzahl samples are written, so anzahl must not exceed puffer.length.
        for (int i = 0; i < anzahl; i++) b.putShort(puffer[i]);
        return b.array();
    }

    /**
     * Das gesprochene Wort: Aufnahme → Server → Antwort abholen, mit Anzeige.
     * Liefert die LESBARE Antwortzeile.
     */
    static String sprechen(Context ctx, Kern k, short[] w, int n, TextToSpeech ton,
            Anzeige a) {
        // Cleared first, so a new request can run after an earlier interruption.
        Wiedergabe.abbrechen = false;
        try {
            a.zeigen("JARVIS hört und denkt …");
            Kern.Antwort ab = k.postWav("/api/sprache", wav(w, n));
            JSONObject jo = ab.json();
            // 413 yields an empty line and 409 the readable reason from grund. Any other non-200
            // status yields the server's fehler text or "Fehler" plus the code.
            if (ab.code == 413) return "";
            if (ab.code == 409) return grundText(text(jo, "grund"));
            if (ab.code != 200) return jo.optString("fehler", "Fehler " + ab.code);
            return abholen(ctx, k, jo.getString("auftrag"), ton, a,
                    System.currentTimeMillis(), null);
        } catch (Exception e) {
            // Any failure, including a missing auftrag, ends as the exception's simple class name
            // instead of being thrown on.
            return e.getClass().getSimpleName();
        }
    }

    /**
     * Die getippte Frage an den Server, mit PC-Stimme. Liefert die LESBARE
     * Antwortzeile ohne die vorangestellte Marke.
     */
    static String fragen(Context ctx, Kern k, String wort, TextToSpeech ton, Anzeige a) {
        // Uses the PC voice and strips the seven-character PC_WEG marker, so callers get plain
        // text.
        String antwort = fragen(ctx, k, wort, ton, a, true);
        if (antwort.startsWith(PC_WEG))
            return antwort.substring(7);
        return antwort;
    }

    /**
     * Keeps the PC_WEG marker in its result, so callers can tell a PC failure apart from an
     * answer.
     */
    static String fragen(Context ctx, Kern k, String wort, TextToSpeech ton, Anzeige a,
            boolean pcStimme) {
        Wiedergabe.abbrechen = false;
        try {
            Kern.Antwort ab = k.postJson("/api/frage",
                    new JSONObject().put("text", wort).put("pc_stimme", pcStimme));
            JSONObject jo = ab.json();
            if (ab.code != 200) return jo.optString("fehler", "Fehler " + ab.code);
            // The typed question is passed along so it can be shown when the server sends no
            // erkannt text.
            return abholen(ctx, k, jo.getString("auftrag"), ton, a,
                    System.currentTimeMillis(), wort);
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }

    /**
     * Warten → Stimme holen → abspielen — derselbe Ablauf für Tippen und
     * Sprache. Merkt sich, was schon gesagt wurde, damit kein Stück doppelt
     * vorgelesen wird.
     */
    private static String abholen(Context ctx, Kern k, String auftrag, TextToSpeech ton,
            Anzeige a, long beginn, String erkanntStart) throws Exception {
        // Indices already spoken with the phone voice, so a sentence seen on several polls is
        // spoken once.
        Set<Integer> gesagt = new HashSet<>();
        StringBuilder alles = new StringBuilder();
        // Number of sentences at the last display update; it stays 0 while nothing has been shown.
        int gesagtBis = 0;
        long msErsterText = -1;
        TonStrom strom = null;
        // Nächstes Stück, dessen Ton noch nicht geholt wurde
        int stromErster = 0;

        try {
            // At most 1200 polls, roughly six minutes at 300 ms each; polls right after fresh
            // tones do not sleep.
            for (int z = 0; z < 1200; z += 1) {
                if (Wiedergabe.abbrechen) {
                    WachDienst.zustand = "ruhe";
                    // Returns the text shown so far, if any, followed by the interruption note.
                    return (gesagtBis > 0 ? "JARVIS: " + alles + " " : "") + "(unterbrochen)";
                }
                Kern.Antwort ab = k.get("/api/frage/" + auftrag);
                if (ab.code != 200) return ab.json().optString("fehler", "Fehler " + ab.code);
                JSONObject jo = ab.json();
                JSONArray saetze = jo.optJSONArray("saetze");
                int anzahl = saetze == null ? 0 : saetze.length();

                String erkannt = text(jo, "erkannt");
                if (erkannt.isEmpty() && erkanntStart != null) erkannt = erkanntStart;

                // Whenever the list grew, the whole line is rebuilt, skipping empties and direct
                // repeats: ["Hallo","Hallo","","Welt"] shows "Hallo Welt".
                if (anzahl > gesagtBis) {
                    // Zeit bis zum ersten angezeigten Text
                    if (msErsterText < 0) msErsterText = System.currentTimeMillis() - beginn;
                    alles.setLength(0);
                    String vor = null;
                    for (int i = 0; i < anzahl; i += 1) {
                        String einheit = saetze.isNull(i) ? "" : saetze.getString(i);
                        if (einheit.isEmpty()) continue;
                        // Gleiche Stücke direkt hintereinander nur einmal zeigen
                        if (einheit.equals(vor)) continue;
                        if (alles.length() > 0) alles.append(" ");
                        alles.append(einheit);
                        vor = einheit;
                    }
                    a.zeigen((erkannt.isEmpty() ? "" : erkannt + "\n") + "JARVIS: " + alles);
                    gesagtBis = anzahl;
                }

                boolean serverStimme = "server".equals(jo.optString("stimme"));
                JSONObject toene = jo.optJSONObject("toene");
                boolean frischeTone = false;

                // Tones are fetched in sentence order. The loop stops at the first index without
                // an entry, so later ready tones wait. An entry with any value other than "fertig"
                // is passed over without audio.
                if (serverStimme && toene != null) {
                    // Fertige Töne des Servers nacheinander in den Strom hängen
                    for (; stromErster < anzahl; stromErster += 1) {
                        String schluessel = String.valueOf(stromErster);
                        if (!toene.has(schluessel) || toene.isNull(schluessel)) break;
                        if ("fertig".equals(toene.optString(schluessel))) {
                            Kern.Antwort stueck = k.get("/api/ton/" + auftrag + "/" + stromErster);
                            if (stueck.code == 200) {
                                // The stream is created only when the first tone arrives.
                                if (strom == null) strom = new TonStrom(new TonStrom.Spur());
                                try {
                                    strom.anhaengen(stueck.daten);
                                } catch (Exception e) {}
                            }
                            // Makes the next poll run without a pause.
                            frischeTone = true;
                        }
                    }
                } else if (!serverStimme && saetze != null) {
                    // Ohne Server-Stimme jedes neue Stück mit der Handy-Stimme sagen
                    for (int i = 0; i < anzahl; i += 1)
                        if (gesagt.add(i)) handySagen(ton, saetze.getString(i));
                }

                // Noch nicht fertig oder Töne offen: weiter abfragen
                if (!jo.optBoolean("fertig") || jo.optInt("toene_offen", 0) != 0) {
                    // The pause is 150 ms while a stream exists and 300 ms otherwise. Polling
                    // continues until the job is fertig with no tones left.
                    if (!frischeTone) Thread.sleep(strom != null ? 150 : 300);
                    continue;
                }

                if (strom != null) {
                    strom.beenden();
                    k.diagnose(new JSONObject().put("ton_strom",
                        new JSONObject()
                            .put("stuecke", strom.stuecke)
                            .put("ms_leer_gesamt", strom.msLeerGesamt)
                            .put("ms_leer_max", strom.msLeerMax)));
                    // Cleared, so the finally block does not end the stream a second time.
                    strom = null;
                }

                // Stücke ohne Server-Ton mit der Handy-Stimme nachholen
                if (serverStimme && saetze != null)
                    for (; stromErster < anzahl; stromErster += 1)
                        if (!saetze.isNull(stromErster) && !saetze.getString(stromErster).isEmpty())
                            handySagen(ton, saetze.getString(stromErster));

                String fehler = jo.isNull("fehler") ? "" : jo.optString("fehler", "");
                // A PC failure before any text was shown returns only the marked reason. With text
                // already shown, the reason is appended in brackets, e.g. "Hallo [Der PC hat nicht
                // geantwortet]".
                if (!fehler.isEmpty() && gesagtBis == 0 && pcFehler(fehler))
                    return PC_WEG + grundText(fehler);
                if (!fehler.isEmpty())
                    return (gesagtBis > 0 ? alles + " " : "") + "[" + grundText(fehler) + "]";

                // Timing diagnostics are only sent on the error-free path.
                k.diagnose(new JSONObject().put("zeit",
                    new JSONObject()
                        .put("ms_app_erster_text", msErsterText)
                        .put("ms_erkannt", jo.opt("ms_erkannt"))
                        .put("", jo.opt(""))
                        .put("stimme", jo.optString("stimme"))));
                return gesagtBis > 0 ? "JARVIS: " + alles : "(keine Antwort)";
            }
            return "Abgebrochen (zu lange)";
        } finally {
            if (strom != null) strom.beenden();
        }
    }

    /**
     * Spielt WAV-Daten über eine Cache-Datei ab, höchstens 60 s;
     * Wiedergabe.abbrechen stoppt sofort. Fehler beenden nur die Wiedergabe.
     */
    static void abspielen(Context ctx, byte[] wav) {
        File datei = new File(ctx.getCacheDir(), "");
        // Tracks whether Wiedergabe.start ran, so Wiedergabe.ende is called only in that case.
        boolean ein = false;
        // Released by the completion or the error listener, whichever comes first.
        CountDownLatch fertig = new CountDownLatch(1);
        MediaPlayer player = new MediaPlayer();
        try {
            FileOutputStream fos = new FileOutputStream(datei);
            fos.write(wav);
            fos.close();
            player.setDataSource(datei.getAbsolutePath());
            player.setOnCompletionListener(p -> fertig.countDown());
            player.setOnErrorListener((p, w, x) -> { fertig.countDown(); return true; });
            player.prepare();
            // An abort during setup skips playback; the outer finally still releases the player
            // and deletes the file.
            if (Wiedergabe.abbrechen) return;
            WachDienst.zustand = "spricht";
            WachDienst.pegel = 0.04f;
            Wiedergabe.start();
            ein = true;
            try {
                Wiedergabe.playerJetzt = player;
                player.start();
                // Waits in 100 ms slices so an abort is noticed within about 0.1 s; after 60 s it
                // stops waiting.
                long frist = System.currentTimeMillis() + 60_000;
                while (!fertig.await(100, TimeUnit.MILLISECONDS)) {
                    if (System.currentTimeMillis() >= frist) break;
                    if (Wiedergabe.abbrechen) {
                        try { player.stop(); } catch (Exception e) {}
                        break;
                    }
                }
            } finally {
                Wiedergabe.playerJetzt = null;
                if (ein) Wiedergabe.ende();
            }
        } catch (Exception e) {
            // Abspielen ist nicht kritisch: Fehler beenden nur die Wiedergabe.
        } finally {
            Wiedergabe.playerJetzt = null;
            WachDienst.pegel = 0.0f;
            // On every path the level drops to zero, the state becomes "denkt", and the player and
            // cache file are released.
            WachDienst.zustand = "denkt";
            player.release();
            datei.delete();
        }
    }

    /**
     * Spricht einen Text mit der Handy-Stimme und wartet bis zum Ende
     * (höchstens etwa 60 s). Wiedergabe.abbrechen beendet die Ausgabe sofort.
     */
    static void handySagen(TextToSpeech ton, String wort) {
        if (ton == null) return;

        if (wort == null || wort.trim().isEmpty()) return;
        if (Wiedergabe.abbrechen) return;
        WachDienst.zustand = "spricht";
        Wiedergabe.start();
        Wiedergabe.ttsJetzt = ton;
        try {
            // A nanoTime string gives each utterance its own id.
            String kennung = "" + System.nanoTime();
            ton.speak(wort, TextToSpeech.QUEUE_ADD, null, kennung);
            // The short pause gives the engine time to begin before isSpeaking is checked;
            // otherwise the loop could end at once.
            Thread.sleep(200);
            // Up to 600 checks of 100 ms, about 60 s; the loop ends early when speech stops or an
            // abort is set.
            for (int i = 0; i < 600 && ton.isSpeaking() && !Wiedergabe.abbrechen; i += 1)
                Thread.sleep(100);
            if (Wiedergabe.abbrechen) ton.stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, so each Wiedergabe.start here is paired with one
            // Wiedergabe.ende.
            Wiedergabe.ttsJetzt = null;
            Wiedergabe.ende();
        }
    }
}
