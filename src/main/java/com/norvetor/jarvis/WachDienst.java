/*
 * Runs as a foreground Android service that keeps the microphone open, scores each audio window
 * against a wake word detector and then holds a voice conversation with a paired server. A second
 * thread long-polls the server for new messages and speaks them. onStartCommand posts the
 * notification and starts both threads once. schleife reads windows, pauses while another recorder
 * is active and decides whether to interrupt playback or start a conversation through gespraech.
 * gespraech records a question or hands over to on-device recognition. The flag laeuft stops both
 * threads, and sprechSperre keeps conversation speech and message speech from overlapping.
 */
package com.norvetor.jarvis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONObject;

/** Horcht dauerhaft: erkennt das Weckwort und liest neue Meldungen vom Server vor. */
public final class WachDienst extends Service {
    /**
     * ID is the foreground notification id and SR the sample rate in Hz. MAX = 16000 * 15 = 240000
     * samples, which is the 15 s capacity for one recorded question.
     */
    private static final int ID = 7, SR = 16000, MAX = SR * 15;
    /**
     * JETZT asks the running service to listen at once without the wake word. STOPP is sent by the
     * notification's "Aus" action and ends the service.
     */
    public static final String JETZT = "jetzt_zuhoeren", STOPP = "stopp";
    /**
     * These fields are static and volatile so other threads and classes can read the live state.
     * Here zustand takes the values "ruhe", "fehler", "hoert", "denkt" and "spricht", and anzeige
     * holds the latest notification text or the full final answer.
     */
    static volatile String zustand = "ruhe", anzeige = "";
    /**
     * Holds the RMS of the newest window only while a question is being recorded, and is set back
     * to 0 when recording ends.
     */
    static volatile float pegel;
    static volatile boolean echoAktiv;             // Gerät unterdrückt Echo wirklich?
    /**
     * Set in onStartCommand and cleared in onDestroy. starten uses it to choose between
     * startService and startForegroundService.
     */
    static volatile boolean laeuftJetzt;           // läuft der Dienst gerade?
    static volatile JSONObject aktuellePartikel, aktuelleShow, aktuellesFeiern;

    /**
     * Every setting lives in the private preferences file "jarvis". The keys used here are
     * "weckwort", "meldungen" and "meldung_seit".
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("jarvis", MODE_PRIVATE);
    }

    /**
     * Defaults to true when the key has never been written, as does meldungenAn.
     */
    static boolean weckwortAn(Context c) {                 // "Hey JARVIS" in der App (Mikro!)
        return prefs(c).getBoolean("weckwort", true);
    }

    static boolean meldungenAn(Context c) {                // Meldungen vom Server vorlesen
        return prefs(c).getBoolean("meldungen", true);
    }

    /**
     * The idle branch of schleife leaves its loop as soon as this turns false.
     */
    static boolean dauerhaft(Context c) { // läuft die App überhaupt (irgendwas aktiv)?
        return weckwortAn(c) || meldungenAn(c);
    }

    /** Startet den Horch-Dienst. Gibt den Fehlertext zurück (null = gestartet)
     *  und schickt ihn zusätzlich an den Server. */
    static String starten(Context c, boolean sofort) {
        Intent i = new Intent(c, WachDienst.class);
        if (sofort) i.setAction(JETZT);
        try {
            // A running service receives the intent through a plain startService. Otherwise
            // startForegroundService is used, and it requires the startForeground call that
            // mitteilen makes in onStartCommand.
            if (laeuftJetzt) c.startService(i);
            else c.startForegroundService(i);
            return null; // kein Fehler
        } catch (Throwable t) {
            String fehler = fehlerText(t);
            Kern k = Kern.laden(c);
            // Kern.laden returns null when the phone is not paired, and then only the text is
            // returned.
            if (k != null)
                try {
                    JSONObject info = new JSONObject()
                        .put("dienst_start_fehler", fehler).put("sofort", sofort);
                    new Thread(() -> k.diagnose(info)).start();
                } catch (Exception ignored) {
                }
            return fehler;
        }
    }

    /** Knapper Fehlertext (höchstens 700 Zeichen). */
    static String fehlerText(Throwable t) {
        // Builds "Class: message". String.valueOf turns a missing message into the word "null".
        StringBuilder sb = new StringBuilder(t.getClass().getName()).append(": ")
            .append(String.valueOf(t.getMessage()));
        // erste Zeilen des Codepfads
        StackTraceElement[] st = t.getStackTrace();
        // Appends at most three stack frames, each prefixed with " | at ".
        for (int z = 0; z < Math.min(3, st.length); z++)
            sb.append(" | at ").append(st[z]);
        // Adds only one level of cause, and only when the cause is a different object from t
        // itself.
        if (t.getCause() != null && t.getCause() != t)
            sb.append(" | Ursache: ").append(t.getCause().getClass().getName())
                .append(": ").append(String.valueOf(t.getCause().getMessage()));
        return sb.length() > 700 ? sb.substring(0, 700) : sb.toString();
    }

    // Schwelle für einen Weckwort-Treffer (0-1)
    static final float SCHWELLE = 0.5f;

    /**
     * The intent is null when Android restarts a sticky service, so the action is then null and
     * the normal start path runs.
     */
    @Override public int onStartCommand(Intent i, int f, int id) {
        String a = i == null ? null : i.getAction();
        // Clearing laeuft ends both worker loops. stopSelf then leads to onDestroy, which
        // interrupts any sleeping threads.
        if (STOPP.equals(a)) {
            laeuft = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // schleife picks up this flag on its next pass, skips scoring and starts a conversation.
        if (JETZT.equals(a)) jetzt = true;
        // The notification text reflects which features are switched on, with wake word listening
        // taking precedence.
        String mit = weckwortAn(this) ? "Wartet auf „Hey Jarvis“"
            : (meldungenAn(this) ? "Bereit — meldet sich bei Neuigkeiten" : "Bereit");
        mitteilen(mit); // SOFORT -> Android wirft sonst den Dienst
        laeuftJetzt = true;
        // The threads are created once per service instance. Later start commands only refresh the
        // notification and may set jetzt, and the message thread exists only if messages were
        // enabled at that first start.
        if (!laeuft) {
            laeuft = true;
            // The speech engine is built before the threads start because both of them speak
            // through it.
            tts = Stimme.bauen(this, Kern.laden(this), null);
            faden = new Thread(this::schleife, "jarvis-wach");
            faden.start();
            if (meldungenAn(this)) {
                meldungsFaden =
                    new Thread(this::meldungenHolen, "jarvis-meldungen");
                meldungsFaden.start();
            }
        }
        return START_STICKY; // Android darf töten und neu starten
    }

    /**
     * The flags are cleared first so the loop conditions fail, then the interrupts wake any
     * Thread.sleep, and only after that is the speech engine shut down.
     */
    @Override public void onDestroy() {
        laeuft = false;
        laeuftJetzt = false;
        zustand = "ruhe";
        if (faden != null) faden.interrupt();
        if (meldungsFaden != null) meldungsFaden.interrupt();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * laeuft gates both worker loops and jetzt is a pending button request. Both are written on
     * the main thread and read by the workers, which is why they are volatile.
     */
    private volatile boolean laeuft, jetzt;
    private Thread faden, meldungsFaden;
    private TextToSpeech tts;
    /**
     * Held for a whole conversation in schleife and for each spoken message in meldungenHolen, so
     * one waits for the other.
     */
    private final Object sprechSperre = new Object(); // kein Überlagern Meldung <-> Frage
    /**
     * True only while a message is being rung and spoken inside the lock.
     */
    private volatile boolean meldungSpricht;
    /**
     * Makes mikroMelden report only once per service instance.
     */
    private boolean mikroGemeldet;
    private float letzterPegel;     // Pegel des letzten Horch-Fensters
    /**
     * Throttles the "waere_unterbrochen" reports to at most one per second.
     */
    private long pegelGemeldetMs;   // letzte Meldung eines lauten Pegels

    /**
     * Tries the detector with the xnn flag true first, then false, and stops at the first one that
     * builds. Each failure records its error text and Weckwort.schritt, and the result is sent
     * synchronously on this worker thread. A null return leaves the loop without wake word
     * scoring.
     */
    private Weckwort weckwortStarten(Kern k) {
        // Jeder Versuch wird mit Geräteangaben an den Server gemeldet.
        JSONObject info = new JSONObject();
        Weckwort w = null;
        try {
            info.put("android", Build.VERSION.SDK_INT)
                .put("geraet", Build.MODEL)
                .put("version", Wiedergabe.version(this))
                .put("ohne_pc", HandyOhr.lage(this));
            // If true throws and false succeeds, info ends up with fehler_mit_xnnpack,
            // schritt_mit_xnnpack, weckwort=true and xnnpack=false.
            for (boolean xnn : new boolean[] { true, false }) {
                try {
                    w = new Weckwort(this, xnn);
                    info.put("weckwort", true).put("xnnpack", xnn);
                    break;
                } catch (Throwable t) {
                    // Fehler je Variante mitschicken
                    info.put(xnn ? "fehler_mit_xnnpack" : "fehler_ohne_xnnpack",
                        fehlerText(t))
                        .put(xnn ? "schritt_mit_xnnpack" : "schritt_ohne_xnnpack",
                            Weckwort.schritt);
                }
            }
            if (w == null) info.put("weckwort", false);
        } catch (Exception ignored) {
        }
        try {
            k.diagnose(new JSONObject().put("app_start", info));
        } catch (Exception ignored) {
        }
        if (w == null) mitteilen(
            "„Hey Jarvis“ geht auf diesem Handy noch nicht — Knopf/Power-Taste benutzen");
        return w;
    }

    /**
     * Resets the detector state when there is one and returns the same reference, so callers can
     * write wort = neuStart(wort) even when wort is null.
     */
    private static Weckwort neuStart(Weckwort w) {
        if (w != null) w.zuruecksetzen();
        return w;
    }

    private void schleife() {
        Kern k = Kern.laden(this);
        // Without pairing nothing can be answered, so the service stops itself.
        if (k == null) {
            mitteilen("Nicht gekoppelt — App öffnen");
            laeuft = false;
            stopSelf();
            return;
        }
        // When the wake word setting is off, no detector is built and a separate app_start
        // diagnosis with weckwort "aus" is sent instead.
        Weckwort wort = weckwortAn(this) ? weckwortStarten(k) : null;
        if (!weckwortAn(this)) {
            try {
                k.diagnose(new JSONObject().put("app_start",
                    new JSONObject().put("weckwort", "aus")
                        .put("version", Wiedergabe.version(this))
                        .put("android", Build.VERSION.SDK_INT)
                        .put("ohne_pc", HandyOhr.lage(this))));
            } catch (Exception ignored) {
            }
        }
        short[] buf = new short[Weckwort.STUECK]; // 80 ms
        AudioRecord r = null;
        // Time of the last recorder reopen, used by the 15 s check below.
        long offen = System.currentTimeMillis();
        try {
            while (laeuft) {
                // With no detector and no button request, the recorder is released and the loop
                // polls every 200 ms for jetzt. It ends once both features are switched off.
                if (wort == null && !jetzt) { // KEIN Weckwort: Mikro BLEIBT WIRKLICH ZU
                    if (r != null) {
                        try { r.stop(); r.release(); } catch (Exception e) {}
                        r = null;
                    }
                    if (!dauerhaft(this)) break;
                    Thread.sleep(200);
                    continue;
                }
                // The microphone is reopened every 15 s only while idle with a recorder open.
                // During a button request only a read error (below) reopens it.
                if (System.currentTimeMillis() - offen > 15000 && !jetzt && r != null) {
                    // alle 15 s das Mikro neu öffnen
                    offen = System.currentTimeMillis();
                    try { r.stop(); r.release(); } catch (Exception e) {}
                    r = null;
                }
                if (r == null) {
                    // mikroOeffnen returns null when permission is missing or the recorder fails
                    // to initialise. The loop then ends in the error state, and the finally block
                    // stops the service.
                    r = mikroOeffnen();
                    if (r == null) {
                        zustand = "fehler";
                        mitteilen("Mikrofon geht nicht — Erlaubnis in der App geben");
                        break;
                    }
                }
                // lesen fails on any read that returns zero or less.
                if (!lesen(r, buf)) {
                    // Lesefehler: Mikro zu und nach einer Pause neu öffnen, statt zu kreiseln.
                    try { r.stop(); r.release(); } catch (Exception e) {}
                    r = null;
                    Thread.sleep(200);
                    continue;
                }
                // The level of the whole window is computed before any check, because both
                // playback reports use it.
                letzterPegel = rms(buf);
                // This check is true when another recording is active or this one is silenced. The
                // recorder is released and reopened after a 1 s pause.
                if (belegtPruefen(r)) {
                    // Andere App nutzt das Mikro -> pausieren, bis sie fertig ist.
                    try { r.stop(); r.release(); } catch (Exception e) {}
                    r = null;
                    Thread.sleep(1000);
                    continue;
                }
                // The score is 0 when there is no detector or a button request is pending, so the
                // threshold cannot trigger in those cases.
                float s = wort == null || jetzt ? 0 : wort.verarbeite(buf);
                // When ruhig is false, the code treats playback as active for the checks that
                // follow.
                boolean ruhig = Wiedergabe.ruhig(System.currentTimeMillis());
                // A hit during playback stops it here. Because s is still at least SCHWELLE, the
                // same pass then also enters the conversation branch below through
                // weckEntscheidung.
                if (!ruhig && s >= SCHWELLE) {
                    // Weckwort während der Wiedergabe: sofort unterbrechen
                    Wiedergabe.melden(this, "unterbrochen", "weckwort", letzterPegel, echoAktiv, s);
                    Wiedergabe.stoppen();
                } else if (!ruhig && letzterPegel > 0.015f
                    && System.currentTimeMillis() - pegelGemeldetMs >= 1000) {
                    // lauter Pegel ohne Weckwort: nur melden, nicht unterbrechen
                    pegelGemeldetMs = System.currentTimeMillis();
                    Wiedergabe.melden(this, "waere_unterbrochen", "sprache_pegel",
                        letzterPegel, echoAktiv, s);
                }
                // jetzt stays true here, so after the 600 ms pause and the detector reset the next
                // pass starts the conversation, normally once playback has gone quiet.
                if (jetzt && !ruhig) {
                    // Knopf während der Wiedergabe: erst die Wiedergabe stoppen,
                    // zugehört wird im nächsten Durchlauf
                    Wiedergabe.melden(this, "unterbrochen", "knopf", letzterPegel, echoAktiv, s);
                    Wiedergabe.stoppen();
                    Thread.sleep(600);
                    wort = neuStart(wort);
                    continue;
                }
                // A conversation starts on a button request or a wake word hit. For a hit,
                // weckEntscheidung returns "ignorieren", "unterbrechen" or some other value that
                // lets it proceed, and the result is reported only while playback is active.
                if (jetzt || s >= SCHWELLE) {
                    if (!jetzt) {
                        String weckergebnis = Wiedergabe.weckEntscheidung(
                            Wiedergabe.laeuft(), ruhig, echoAktiv);
                        if (!ruhig)
                            Wiedergabe.melden(this, "weckwort_" + weckergebnis,
                                "weckwort", letzterPegel, echoAktiv, s);
                        if ("ignorieren".equals(weckergebnis)) {
                            wort = neuStart(wort);
                            continue;
                        }
                        if ("unterbrechen".equals(weckergebnis)) {
                            Wiedergabe.stoppen();
                            Thread.sleep(600);
                        }
                        // The overlay is shown only on the wake word path, not for button
                        // requests.
                        OrbFenster.melden(this, OrbFenster.zeigen(this));
                    }
                    // jetzt is cleared before the conversation, so a button press that arrives
                    // during it starts another round afterwards.
                    jetzt = false;
                    String antwort;
                    synchronized (sprechSperre) { antwort = gespraech(k, r, buf); }
                    // The notification shows at most 90 characters plus " …". The next line then
                    // overwrites anzeige with the full answer.
                    mitteilen(antwort.length() > 90 ? antwort.substring(0, 90) + " …" : antwort);
                    anzeige = antwort;
                    // The recorder and its effects are released after every conversation. The next
                    // pass opens a fresh recorder and attaches new effects.
                    r.stop();
                    r.release();
                    effekteFrei();
                    r = null;
                    if (wort != null) wort.zuruecksetzen(); // frische Messung nach dem Gespräch
                    // An error state is kept so it stays visible until the next state change.
                    if (!"fehler".equals(zustand)) zustand = "ruhe";
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
        } finally {
            // Cleanup runs on every exit. If the loop ended on its own through a break while
            // laeuft was still true, the service stops itself.
            if (r != null) {
                r.stop();
                r.release();
            }
            effekteFrei();
            if (wort != null) wort.schliessen();
            if (laeuft) {
                laeuft = false;
                stopSelf();
            }
        }
    }

    /**
     * The outcome depends on GET /api/status. An exception keeps "Kein Netz zum Server", 401 means
     * the phone is unpaired, any other non-200 code is put into the text, and 200 with pc_sprechen
     * false switches to on-device handling. Example: a 200 reply {"pc_sprechen":false} leads to
     * handyWeg(k, null).
     */
    private String gespraech(Kern k, AudioRecord r, short[] buf) {
        boolean weg = false;
        // The abort flag is reset before a new conversation so an earlier stop does not cut this
        // one short.
        Wiedergabe.abbrechen = false;
        String grundproblem = "Kein Netz zum Server";
        try {
            Kern.Antwort a = k.get("/api/status");
            JSONObject d = a.json();
            if (a.code == 401) grundproblem = "Handy ist nicht mehr gekoppelt";
            else if (a.code != 200) grundproblem = "Server antwortet nicht (" + a.code + ")";
            else {
                // PC spricht nicht -> das Handy übernimmt
                weg = !d.optBoolean("pc_sprechen");
                grundproblem = null;
            }
        } catch (Exception ignored) {
        }
        if (weg) {
            // The recorder is stopped before handing over to HandyOhr.
            r.stop();
            return handyWeg(k, null);
        }
        // The hint is both spoken and returned, and the returned text becomes the notification and
        // anzeige in schleife.
        if (grundproblem != null) {
            zustand = "fehler";
            String hinweis = (grundproblem.startsWith("Der PC")
                ? "PC nicht verbunden" : grundproblem) + " – bitte tippen.";
            mitteilen(hinweis);
            Gespraech.handySagen(tts, hinweis);
            return hinweis;
        }
        // Beeps and then records the question from the recorder that is already running.
        piep();
        zustand = "hoert";
        String ergebnis = zuhoerenUndFragen(k, r, buf);
        // A result that starts with Gespraech.PC_WEG switches to phone mode. The text after its
        // first seven characters is spoken as a preface, followed by a request to repeat.
        if (ergebnis.startsWith(Gespraech.PC_WEG)) { // PC weggebrochen -> Handy-Modus
            r.stop();
            return handyWeg(k,
                ergebnis.substring(7) + ". Sag es bitte nochmal.");
        }
        return ergebnis;
    }

    /** PC weg -> erkennt das HANDY die Sprache selbst und lässt sie beantworten. */
    private String handyWeg(Kern k, String vorab) {
        // The optional preface is shown and spoken before the beep.
        if (vorab != null) {
            mitteilen(vorab);
            Gespraech.handySagen(tts, vorab);
        }
        piep();
        zustand = "hoert";
        mitteilen("Ich höre (ohne PC) …");
        // A null text means nothing was recognised, and fehler "keine_erkennung" selects the
        // message saying recognition is not possible on this phone.
        HandyOhr.Ergebnis e = HandyOhr.erkennen(this);
        // -99 means no engine or the check threw. Any negative value adds the text-only note to
        // the answer.
        int ttsDe = -99;
        // TextToSpeech.isLanguageAvailable returns negative codes for missing or unsupported
        // languages and non-negative ones when the language is usable.
        try {
            if (tts != null)
                ttsDe = tts.isLanguageAvailable(java.util.Locale.GERMANY);
        } catch (Throwable ignored) {
        }
        try {
            // The diagnosis carries only the character count of the recognised text, not the text
            // itself.
            k.diagnose(new JSONObject().put("handy_weg",
                new JSONObject().put("weg", e.weg).put("fehler", e.fehler)
                    .put("zeichen", e.text == null ? 0 : e.text.length())
                    .put("tts_de", ttsDe)));
        } catch (Exception ignored) {
        }
        if (e.text == null) {
            String msg = "keine_erkennung".equals(e.fehler)
                ? "Ohne PC kann dieses Handy keine Sprache erkennen – bitte tippen."
                : "Ich habe nichts verstanden – nochmal versuchen oder tippen.";
            zustand = "fehler";
            mitteilen(msg);
            Gespraech.handySagen(tts, msg);
            return msg;
        }
        zustand = "denkt";
        mitteilen("Du: " + e.text);
        String antwort = Gespraech.fragen(this, k, e.text, tts,
            this::mitteilen, false);
        // Example: ttsDe -99 or any other negative value appends the text-only note, while 0 or
        // higher returns the answer unchanged.
        return ttsDe < 0 ? antwort
            + "\n(Keine deutsche Handy-Stimme — Antwort nur als Text.)" : antwort;
    }

    /**
     * Long-polls on its own thread using the cursor "meldung_seit". At -1, meaning never fetched,
     * the request has no query. Otherwise it sends ?seit=N&warte=25, with a 40000 ms timeout on
     * the call.
     */
    private void meldungenHolen() { // holt neue Meldungen vom Server
        Kern k = Kern.laden(this);
        if (k == null) return;
        SharedPreferences p = prefs(this);
        int fehlerWartezeit = 1000;
        while (laeuft && !Thread.currentThread().isInterrupted()) {
            try {
                long seit = p.getLong("meldung_seit", -1);
                Kern.Antwort a = Kern.rufen("GET", k.url + "/api/meldungen"
                    + (seit < 0 ? "" : "?seit=" + seit + "&warte=25"), k.token,
                    null, null, 40_000);
                // A 401 ends only this thread, and the listening loop keeps running.
                if (a.code == 401) {
                    mitteilen("Handy ist nicht mehr gekoppelt — App öffnen");
                    return;
                }
                // Any other non-200 code goes through the backoff below.
                if (a.code != 200) throw new Exception("Code " + a.code);
                JSONObject d = a.json();
                JSONArray liste = d.optJSONArray("meldungen");
                // Falls back to the cursor that was sent when the server omits "letzte".
                long letzte = d.optLong("letzte", seit);
                for (int i = 0; liste != null && i < liste.length(); i++) {
                    JSONObject m = liste.getJSONObject(i);
                    // Each message is rung and spoken under the lock, and its "nr" is stored right
                    // after. A message that has already been spoken is therefore not repeated if a
                    // later one fails.
                    synchronized (sprechSperre) { // Warten statt Überlagern
                        meldungSpricht = true;
                        Wiedergabe.abbrechen = false;
                        try {
                            klingeln();
                            String text = Gespraech.text(m, "text");
                            mitteilen("Neu: " + text);
                            zustand = "spricht";
                            Gespraech.handySagen(tts, text);
                        } finally {
                            meldungSpricht = false;
                            zustand = "ruhe";
                        }
                    }
                    p.edit().putLong("meldung_seit", m.optLong("nr")).apply();
                }
                // Immer den Server-Cursor übernehmen.
                p.edit().putLong("meldung_seit", Math.max(letzte, 0)).apply();
                fehlerWartezeit = 1000;
                // This pause is needed only after the first fetch, because that request carried no
                // wait parameter.
                if (seit < 0) Thread.sleep(500); // erster Abruf: kurz warten
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Bei Fehlern immer länger warten, höchstens 60 s.
                try {
                    Thread.sleep(fehlerWartezeit);
                } catch (InterruptedException stop) {
                    return;
                }
                // Backoff doubles each time, 1000, 2000, 4000 and so on up to 32000 ms and then a
                // 60000 ms cap. It resets to 1000 after a successful poll.
                fehlerWartezeit = Math.min(fehlerWartezeit * 2, 60000);
            }
        }
    }

    /**
     * Plays the default notification sound for up to 1.5 s (15 × 100 ms) and stops early when
     * Wiedergabe.abbrechen is set. Wiedergabe.ende always runs, even if sleeping is interrupted.
     */
    private void klingeln() {
        try {
            android.media.Ringtone r =
                android.media.RingtoneManager.getRingtone(this,
                    android.media.RingtoneManager
                        .getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) {
                Wiedergabe.start();
                try {
                    r.play();
                    for (int i = 0; i < 15 && !Wiedergabe.abbrechen; i++)
                        Thread.sleep(100);
                    r.stop();
                } finally {
                    Wiedergabe.ende();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The effects are tied to the current recorder session and are released through effekteFrei.
     */
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;

    private AudioRecord mikroOeffnen() {
        // 16 kHz mono über VOICE_RECOGNITION, Puffer mindestens 1 s.
        try {
            // The buffer is at least SR * 2 = 32000 bytes, which at two bytes per sample is 16000
            // samples.
            int br = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            boolean aecVerfuegbar = AcousticEchoCanceler.isAvailable();
            int quelle = android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION;
            AudioRecord r;
            // API 30 and newer use the builder with setPrivacySensitive(false), while older
            // versions use the plain constructor with the same format.
            if (Build.VERSION.SDK_INT >= 30) {
                r = new AudioRecord.Builder()
                    .setAudioSource(quelle)
                    .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SR)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(br, SR * 2))
                    .setPrivacySensitive(false)
                    .build();
            } else {
                r = new AudioRecord(quelle, SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(br, SR * 2));
            }
            // A recorder that did not initialise is released at once and reported as null.
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return null;
            }
            // Effects from the previous recorder are released before new ones attach to this
            // session.
            effekteFrei(); // Effekte der vorigen Aufnahme freigeben
            // Echolöschung und Rauschfilter einschalten, wo vorhanden
            echoAktiv = false;
            try {
                if (aecVerfuegbar) {
                    aec = AcousticEchoCanceler.create(r.getAudioSessionId());
                    if (aec != null) {
                        aec.setEnabled(true);
                        // echoAktiv reflects whether enabling actually took effect, not only
                        // whether the effect exists.
                        echoAktiv = aec.getEnabled();
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(r.getAudioSessionId());
                    if (ns != null) ns.setEnabled(true);
                }
            } catch (Exception ignored) {
                echoAktiv = false;
            }
            mikroMelden(aecVerfuegbar, quelle,
                    ns != null && ns.getEnabled());
            // Recording starts only after the effects are attached.
            r.startRecording();
            return r;
        } catch (SecurityException e) {
            // Only SecurityException is mapped to null here.
            return null; // keine Mikrofon-Erlaubnis
        }
    }

    /**
     * Release errors are ignored. Both fields are always nulled, so the repeated calls from
     * schleife and its finally block do no harm.
     */
    private void effekteFrei() {
        try {
            if (aec != null) aec.release();
            if (ns != null) ns.release();
        } catch (Exception ignored) {
        }
        aec = null;
        ns = null;
    }

    /** Meldet die Mikrofon-Einstellungen einmalig an den Server. */
    private void mikroMelden(boolean aecVerfuegbar, int quelle, boolean nsAktiv) {
        // The flag is set before the pairing check, so an unpaired attempt still counts as the
        // single report.
        if (mikroGemeldet) return;
        mikroGemeldet = true;
        Kern k = Kern.laden(this);
        if (k == null) return;
        try {
            JSONObject info = new JSONObject()
                .put("mikro", new JSONObject()
                    .put("quelle", quelle == android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        ? "VOICE_COMMUNICATION" : "VOICE_RECOGNITION")
                    .put("aec_verfuegbar", aecVerfuegbar)
                    .put("aec_aktiv", echoAktiv)
                    .put("ns_verfuegbar", NoiseSuppressor.isAvailable())
                    .put("ns_aktiv", nsAktiv)
                    .put("ausgabe", Wiedergabe.ausgabe(this))
                    .put("version", Wiedergabe.version(this)));
            // diagnose runs on a new thread so opening the microphone does not wait for it.
            new Thread(() -> k.diagnose(info)).start();
        } catch (Exception ignored) {
        }
    }

    private long belegtGemeldet; // Zeitpunkt der letzten Belegt-Meldung

    /** True = Mikro ist belegt oder stummgeschaltet; gemeldet wird höchstens alle 5 s. */
    private boolean belegtPruefen(AudioRecord r) {
        // Returns false below API 29.
        if (Build.VERSION.SDK_INT < 29) return false; // vor API 29 nicht prüfbar
        try {
            AudioManager am =
                (AudioManager) getSystemService(AUDIO_SERVICE);
            java.util.List<android.media.AudioRecordingConfiguration> cs =
                am.getActiveRecordingConfigurations();
            boolean mein = false, fremd = false;
            // A configuration with a different session id counts as foreign. The service's own
            // configuration counts only when Android silences it.
            for (android.media.AudioRecordingConfiguration c : cs) {
                if (c.getClientAudioSessionId() == r.getAudioSessionId()) {
                    // die eigene Aufnahme wird von Android stummgeschaltet
                    if (c.isClientSilenced()) mein = true;
                } else fremd = true;
            }
            // With neither case true, recording continues normally.
            if (!mein && !fremd) return false;
            // Reports and notifies at most every 5000 ms, but still returns true on every busy
            // call.
            if (System.currentTimeMillis() - belegtGemeldet >= 5000) {
                belegtGemeldet = System.currentTimeMillis();
                Kern k = Kern.laden(this);
                if (k != null) {
                    JSONObject info = new JSONObject()
                        .put("mikro_belegt", new JSONObject()
                            .put("jarvis_bekommt_stille", mein)
                            .put("fremde_aufnahme", fremd)
                            .put("aufnahmen_aktiv", cs.size()));
                    new Thread(() -> k.diagnose(info)).start();
                }
                mitteilen("Eine andere App nutzt gerade das Mikrofon — „Hey Jarvis“ pausiert so lange.");
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Loops until the buffer is full, because read may deliver fewer samples. A zero or negative
     * count, which covers error codes, ends the loop with false.
     */
    private static boolean lesen(AudioRecord r, short[] buf) {
        int n = 0;
        while (n < buf.length) {
            int k = r.read(buf, n, buf.length - n);
            if (k <= 0) return false;
            n += k;
        }
        return true;
    }

    /**
     * Divides each sample by 32768 to scale it into [-1, 1). Example: every sample at 16384 gives
     * 0.5. An empty buffer would give NaN from 0/0.
     */
    static float rms(short[] buf) {
        double s = 0;
        for (short b : buf) { double v = b / 32768.0; s += v * v; }
        return (float) Math.sqrt(s / buf.length);
    }

    // Sprache = Pegel über dem Dreifachen des leisesten Fensters (mindestens RMS_BODEN).
    // Ergebnis: {gesprochen 1/0, Stille seit dem letzten lauten Fenster in s, Grenze}
    static final float RMS_BODEN = 0.004f, RMS_FAKTOR = 3f;
    /**
     * The threshold is recomputed over the whole series on every call, so a quieter window
     * arriving later lowers it. Example: serie {0.002, 0.003, 0.02, 0.01, 0.002}, n=5, s80=0.08
     * gives min 0.002, threshold max(0.004, 0.006) = 0.006 and last loud index 3, so it returns
     * {1, 0.08, 0.006}. With n=0, MAX_VALUE*3 overflows to Infinity and the result is no speech.
     */
    static float[] spracheAuswerten(float[] serie, int n, float s80) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) min = Math.min(min, serie[i]);
        float grenze = Math.max(RMS_BODEN, min * RMS_FAKTOR);
        int letzter = -1;
        for (int i = 0; i < n; i++) if (serie[i] > grenze) letzter = i;
        return new float[] { letzter >= 0 ? 1f : 0f,
            letzter >= 0 ? (n - 1 - letzter) * s80 : 0f, grenze };
    }

    // Ende der Aufnahme: ohne Sprache nach NICHTS_S, nach Sprache bei STILLE_ENDE_S Stille
    private static final float NICHTS_S = 6f, STILLE_ENDE_S = 1.2f, MAX_S = 15f;

    /** Nimmt die Frage auf, bis nach Sprache Stille folgt oder nichts gesagt wird, und lässt sie beantworten. */
    private String zuhoerenUndFragen(Kern k, AudioRecord r, short[] buf) {
        mitteilen("Ich höre …");
        // Holds up to MAX samples, which is 15 s at SR.
        short[] alles = new short[MAX];
        int n = 0;
        float fensterSek = buf.length / (float) SR;
        // Leaves room for one level per stored window.
        float[] serie = new float[MAX / buf.length + 2];
        int serieN = 0;
        // Discarded windows still add to sek, so the 6 s limit counts from the start of recording.
        int vorlauf = 2; // die ersten beiden Fenster werden verworfen
        float sek = 0;
        float sprache = 0;
        float grenze = RMS_BODEN;
        // Stops before a window would overflow alles, and also stops when laeuft is cleared or a
        // read fails.
        while (laeuft && n + buf.length <= MAX) {
            if (!lesen(r, buf)) break;
            sek += fensterSek;
            if (vorlauf > 0) { vorlauf--; continue; }
            pegel = rms(buf);
            serie[serieN++] = pegel;
            System.arraycopy(buf, 0, alles, n, buf.length);
            n += buf.length;
            float[] auswertung = spracheAuswerten(serie, serieN, fensterSek);
            sprache = auswertung[0];
            grenze = auswertung[2];
            float stille = auswertung[1];
            // Ends once speech was detected and the silence after the last loud window exceeds 1.2
            // s, or when nothing crossed the threshold and more than 6 s have passed.
            if (sprache > 0 && stille > STILLE_ENDE_S || sprache == 0 && sek > NICHTS_S) break;
        }
        pegel = 0;
        try {
            JSONArray folge = new JSONArray();
            // Levels are rounded to four decimals for the diagnosis.
            for (int i = 0; i < serieN; i++) folge.put(Math.round(serie[i] * 10000f) / 10000.0);
            k.diagnose(new JSONObject().put("aufnahme", new JSONObject()
                .put("dauer_s", sek).put("gesprochen", sprache > 0)
                .put("grenze", grenze).put("quelle", "app-v2")
                .put("pegel_je_80ms", folge)));
        } catch (Exception ignored) {
        }
        // Without speech nothing is sent for answering, and the fixed reply is returned.
        if (sprache == 0) {
            zustand = "ruhe";
            return "Ich habe nichts gehört.";
        }
        zustand = "denkt";
        // Hands over the recorded samples together with their count n. The rest of alles is
        // unused.
        return Gespraech.sprechen(this, k, alles, n, tts, this::mitteilen);
    }

    /**
     * A 120 ms beep at volume 60 on the notification stream. The 150 ms sleep lets it finish
     * before recording resumes, and the tone generator is released even if interrupted.
     */
    private void piep() {
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            Wiedergabe.start();
            try {
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                Thread.sleep(150);
            } finally {
                Wiedergabe.ende();
                tg.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every call re-creates the "wach" channel and re-posts the ongoing foreground notification
     * with the given text. This is also the startForeground call that onStartCommand depends on.
     * Tapping the notification opens Hauptseite, and "Aus" sends STOPP to this service.
     */
    void mitteilen(String text) {
        anzeige = text;
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(
            new NotificationChannel("wach", "JARVIS hört zu",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent offnen = PendingIntent.getActivity(this, 0,
            new Intent(this, Hauptseite.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent aus = PendingIntent.getService(this, 1,
            new Intent(this, WachDienst.class).setAction(STOPP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "wach")
            .setSmallIcon(R.drawable.symbol)
            .setContentTitle("JARVIS")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setContentIntent(offnen)
            .addAction(new Notification.Action.Builder(null, "Aus", aus).build())
            .build();
        // From API 29 the foreground service declares the microphone type, and older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else
            startForeground(ID, n);
    }
}
