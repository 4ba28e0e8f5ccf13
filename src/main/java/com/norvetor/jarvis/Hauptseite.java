/*
 * Runs the app's single screen and swaps between a pairing page, the orb page, a settings page and
 * a voice list, each rebuilt from scratch by aufbauen or stimmenSeite. Server calls, typed
 * questions and pairing run on worker threads, which never touch views. They write volatile fields
 * or the shared WachDienst.anzeige text instead. A loop on the main handler runs every 300 ms from
 * onCreate until onDestroy and copies that state into the text under the orb and the PIN button.
 * Listening, the wake word and spoken answers are handed to WachDienst, Gespraech and Wiedergabe
 * rather than handled here.
 */
package com.norvetor.jarvis;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Hauptseite der App: Koppeln, der Orb zum Sprechen und die Einstellungen.
 */
public final class Hauptseite extends Activity {

    /**
     * Intent extra key; absichtPruefen opens the microphone when a boolean extra under this key is
     * true.
     */
    public static final String SPRECHEN = "sprechen";
    /**
     * Set in onResume and cleared in onPause; static and volatile so code on other threads can
     * read it.
     */
    static volatile boolean vorne; // die App ist im Vordergrund

    /**
     * Main-looper handler carrying the 300 ms refresh loop, the delayed service restart and
     * pairing results; onDestroy removes every callback queued on it.
     */
    private final Handler haupt = new Handler(Looper.getMainLooper());

    private TextToSpeech tts;
    private TextView anzeige;       // der Text unter dem Orb — eigener Text schlägt Dienstmeldung
    /**
     * Written by typed-question threads and read by auffrischen on the main thread; null means the
     * service message in WachDienst.anzeige is shown instead.
     */
    private volatile String eigenerText;
    /**
     * Example: question 3 is still running when question 4 is typed, so frageNr becomes 4 and
     * every later write from question 3 is dropped.
     */
    private volatile int frageNr;   // nur die jüngste Frage schreibt eigenerText

    /**
     * Picks the settings page over the orb page in aufbauen; the back key and both "Zurück"
     * buttons clear it.
     */
    private boolean einstellungen;
    /**
     * PIN: gesetzt? und bis wann sie gerade gilt (nur zur Anzeige).
     */
    private volatile boolean pinGesetzt;
    /**
     * Epoch milliseconds until which the PIN counts as active; any value at or before now shows
     * plain "PIN".
     */
    private volatile long pinBis;
    /**
     * Non-null only while the orb page is built, so the refresh loop updates it only there.
     */
    private TextView pinKnopf;

    // Die JARVIS-Farben.
    static final int GRUND = 0xFF040A12, TEXT = 0xFFBFE6FF, HELL = 0xFF78C8FF;

    @Override
    protected void onCreate(Bundle gespeichert) {
        super.onCreate(gespeichert);
        getWindow().setStatusBarColor(GRUND);
        getWindow().setNavigationBarColor(GRUND);
        // The speech engine is built before any page, because the voice page and typed questions
        // use this instance.
        tts = Stimme.bauen(this, null, null);
        aufbauen();
        erlaubnisHolen();
        // Runs after the page is built, so a launch from the assist action or the SPRECHEN extra
        // starts listening right away.
        absichtPruefen(getIntent());
        // Posted rather than called, so the first refresh runs once onCreate has returned; each
        // run then re-posts itself.
        haupt.post(this::auffrischen); // zieht den Text der Dienstmeldung nach
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        absichtPruefen(intent); // schon offen: die Power-Taste holt es nur nach vorne
    }

    @Override
    protected void onResume() {
        super.onResume();
        vorne = true;
        statusHolen(); // nur zum Anzeigen; Fehler werden ignoriert
    }

    /** Fragt den Server, ob eine PIN gesetzt ist und wie lange sie noch gilt. */
    private void statusHolen() {
        // When not paired there is no server to ask, so the PIN state keeps its defaults.
        Kern n = Kern.laden(this);
        if (n == null) return;
        new Thread(() -> {
            try {
                Kern.Antwort r = n.get("/api/status");
                if (r.code == 200) {
                    JSONObject s = r.json();
                    pinGesetzt = s.optBoolean("pin_gesetzt");
                    // Example: pin_frei_s 300 gives now + 300000 ms; a missing key gives 0, so
                    // pinBis equals now and shows as inactive.
                    pinBis = System.currentTimeMillis() + s.optInt("pin_frei_s", 0) * 1000L;
                }
            } catch (Exception ignoriert) { /* kein Netz: Anzeige bleibt wie sie ist */ }
        }).start();
    }

    /** Der PIN-Knopf: zeigt „PIN“ und, wenn gerade gültig, wie lange noch. */
    private String pinText() {
        // Whole minutes left, rounded down; adding one rounds up. Example: 90 s left gives rest 1
        // and "2 min", 30 s left gives rest 0 and "1 min".
        long rest = (pinBis - System.currentTimeMillis()) / 60000;
        return pinBis > System.currentTimeMillis()
                ? "PIN \u2713 " + Math.max(1, rest + 1) + " min" : "PIN";
    }

    /**
     * Numeric password field capped at four characters; the cap is applied only in the input, not
     * checked again before sending.
     */
    private EditText pinFeld(String hinweis) {
        EditText f = feld(hinweis);
        f.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        return f;
    }

    /**
     * PIN eingeben, damit sie 15 Minuten gilt. Gibt es noch keine PIN, wird
     * zuerst eine festgelegt.
     */
    private void pinDialog() {
        Kern n = Kern.laden(this);
        if (n == null) return;
        LinearLayout sp = new LinearLayout(this);
        sp.setOrientation(LinearLayout.VERTICAL);
        sp.setPadding(dp(20), dp(10), dp(20), 0);
        // pinGesetzt is read once when the dialog is built, which fixes the hint, the title and
        // whether the second field appears.
        EditText pin = pinFeld(pinGesetzt ? "Deine PIN" : "Neue PIN (4 Ziffern)");
        EditText wieder = pinFeld("Nochmal");
        sp.addView(pin);
        // The confirmation field is always created but only added when no PIN exists; otherwise it
        // stays empty and is not compared.
        if (!pinGesetzt) sp.addView(wieder);

        new AlertDialog.Builder(this)
                .setTitle(pinGesetzt ? "PIN für 15 Minuten" : "PIN festlegen")
                .setMessage(pinGesetzt
                        ? "Damit darf JARVIS vom Handy aus den Bildschirm sehen und Dinge eintragen."
                        : "Einmal festlegen. Ohne PIN kann JARVIS vom Handy nur lesen und Fragen beantworten.")
                .setView(sp)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("OK", (d, i) -> {
                    String p1 = pin.getText().toString();
                    String p2 = wieder.getText().toString();
                    // The comparison only applies when setting a first PIN. The message reaches
                    // the screen through the refresh loop unless a typed answer is showing.
                    if (!pinGesetzt && !p1.equals(p2)) {
                        WachDienst.anzeige = "Die zwei PINs sind verschieden — nochmal.";
                        return;
                    }
                    new Thread(() -> {
                        try {
                            // A first PIN is set and then activated with the same value through
                            // /api/pin, so one OK both sets and unlocks it.
                            if (!pinGesetzt) {
                                Kern.Antwort r = n.postJson("/api/pin/setzen",
                                        new JSONObject().put("pin", p1));
                                if (r.code != 200) {
                                    WachDienst.anzeige = "PIN: " + Gespraech.text(r.json(), "fehler");
                                    return;
                                }
                                // Remembered so the next dialog asks for the existing PIN instead
                                // of setting a new one.
                                pinGesetzt = true;
                            }
                            Kern.Antwort r = n.postJson("/api/pin",
                                    new JSONObject().put("pin", p1));
                            JSONObject antwort = r.json();
                            if (r.code == 200) {
                                // The server's validity in seconds, defaulting to 900 s (15
                                // minutes); example: 900 gives now + 900000 ms.
                                pinBis = System.currentTimeMillis()
                                        + antwort.optInt("gueltig_s", 900) * 1000L;
                                WachDienst.anzeige = "PIN aktiv für 15 Minuten.";
                            } else if (r.code == 429) {
                                WachDienst.anzeige = "Zu viele falsche Versuche — bitte "
                                        + antwort.optInt("warte_s") + " s warten.";
                            } else {
                                WachDienst.anzeige = "PIN falsch.";
                            }
                        } catch (Exception e) {
                            // Any failure lands here, including an unreadable response body, and
                            // all of them show the same no-network message.
                            WachDienst.anzeige = "Kein Netz zum Server.";
                        }
                    }).start();
                })
                .show();
    }

    /** PIN ändern — nur mit der alten. */
    private void pinAendern() {
        Kern n = Kern.laden(this);
        if (n == null) return;
        LinearLayout sp = new LinearLayout(this);
        sp.setOrientation(LinearLayout.VERTICAL);
        sp.setPadding(dp(20), dp(10), dp(20), 0);
        EditText alt = pinFeld("Alte PIN");
        EditText neu = pinFeld("Neue PIN (4 Ziffern)");
        sp.addView(alt); sp.addView(neu);
        new AlertDialog.Builder(this)
                .setTitle("PIN ändern").setView(sp)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("OK", (d, i) -> new Thread(() -> {
                    try {
                        // Sends the new and the old PIN together to the same endpoint used for a
                        // first PIN; accepting or refusing the change is left to the server.
                        Kern.Antwort r = n.postJson("/api/pin/setzen",
                                new JSONObject().put("pin", neu.getText().toString())
                                        .put("alte_pin", alt.getText().toString()));
                        // Shows either success or the server's "fehler" text, read through
                        // Gespraech.text.
                        WachDienst.anzeige = r.code == 200 ? "PIN geändert."
                                : "PIN: " + Gespraech.text(r.json(), "fehler");
                    } catch (Exception e) {
                        WachDienst.anzeige = "Kein Netz zum Server.";
                    }
                }).start())
                .show();
    }

    /**
     * Stimme ohne PC wählen: listet die deutschen Stimmen auf dem Handy.
     * Antippen spielt eine Probe und merkt sich die Stimme.
     */
    private void stimmenSeite() {
        // Replaces the whole content view; "Zurück" rebuilds the normal page through aufbauen.
        LinearLayout spalte = spalte();
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(GRUND); sv.addView(spalte);
        setContentView(sv);
        spalte.addView(text("Stimme ohne PC", 22, HELL));
        spalte.addView(text("Antippen = Probe hören und nehmen. „Netz“ = Google-Stimme aus dem Internet (meist natürlicher).",
                13, 0xFF6F8BA0));

        // Name of the voice chosen earlier, used only to place the check mark.
        String gewaehlt = WachDienst.prefs(this).getString("stimme_name", null);
        List<Voice> stimmen = Stimme.deutsche(tts);
        if (stimmen.isEmpty()) {
            spalte.addView(text("Keine deutsche Stimme gefunden. Im Play Store „Google Sprachausgabe“ installieren/aktualisieren.", 15, TEXT));
        }
        for (Voice v : stimmen) {
            // Row label: voice name, whether it needs the network, its quality number, and a check
            // mark when it is the saved choice.
            String zeile = v.getName()
                    + (v.isNetworkConnectionRequired() ? "  · Netz" : "  · im Handy")
                    + "  · Qualität " + v.getQuality()
                    + (v.getName().equals(gewaehlt) ? "  ✓" : "");
            spalte.addView(knopf(zeile, (View b) -> {
                // The choice is saved first and then applied to this activity's speech engine, so
                // later speech here uses it as well.
                WachDienst.prefs(this).edit().putString("stimme_name", v.getName()).apply();
                tts.setVoice(v);
                Wiedergabe.abbrechen = false; // eine alte Unterbrechung darf die Probe nicht töten
                // The sample is spoken off the main thread, so the page rebuild below is not held
                // up.
                new Thread(() -> Gespraech.handySagen(tts, "Hallo Jonas, so klinge ich, wenn der PC aus ist.")).start();
                stimmenSeite(); // Haken neu setzen
            }));
        }
        spalte.addView(knopf("Zurück", (View b) -> aufbauen()));
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is already false while the activity is
        // pausing.
        vorne = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop and any pending service restart before the speech engine is shut
        // down.
        haupt.removeCallbacksAndMessages(null);
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In settings, back returns to the orb page instead of closing the activity.
        if (einstellungen) { einstellungen = false; aufbauen(); } else super.onBackPressed();
    }

    /** Hält den Text unter dem Orb und den PIN-Knopf aktuell, alle 300 ms. */
    private void auffrischen() {
        if (anzeige != null) {
            // A typed question's own text wins over the service message.
            String soll = eigenerText != null ? eigenerText : WachDienst.anzeige;
            // Null or empty text leaves the old text in place, and unchanged text is not set
            // again.
            if (soll != null && !soll.isEmpty() && !soll.contentEquals(anzeige.getText())) {
                anzeige.setText(soll);
            }
        }
        if (pinKnopf != null && !pinText().contentEquals(pinKnopf.getText())) {
            pinKnopf.setText(pinText());
        }
        // Re-posts itself; only onDestroy's removeCallbacksAndMessages ends the loop.
        haupt.postDelayed(this::auffrischen, 300);
    }

    /** Kam JARVIS als Assistent (Power-Taste) oder mit „sprechen“? Dann Mikrofon auf. */
    private void absichtPruefen(Intent absicht) {
        // Without pairing, an assist launch just shows the pairing page and does not listen.
        if (absicht == null || Kern.laden(this) == null) return;
        if (Intent.ACTION_ASSIST.equals(absicht.getAction())
                || absicht.getBooleanExtra(SPRECHEN, false)) {
            sprechen();
        }
    }

    /**
     * Mikrofon an, über den Dienst — derselbe, der auch auf „Hey Jarvis“ hört.
     */
    private void sprechen() {
        // Without microphone permission this asks for it and stops; the user has to start speaking
        // again afterwards.
        if (!mikroErlaubt()) { erlaubnisHolen(); return; }
        // Bumping frageNr stops a running typed question from writing eigenerText; clearing it
        // lets the service's messages show.
        frageNr++;
        eigenerText = null;
        WachDienst.anzeige = "Einen Moment …";
        // The code treats any non-null result from starten as failure to start the service.
        if (WachDienst.starten(this, true) != null) {
            WachDienst.anzeige = "Zuhören ging nicht: Android hat den Dienst nicht gestartet.";
        }
    }

    private boolean mikroErlaubt() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 1 is ignored by onRequestPermissionsResult, which only checks the current
     * state.
     */
    private void erlaubnisHolen() {
        // Ab Android 13 zusätzlich die Erlaubnis für Meldungen.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] rechte, int[] ergebnis) {
        // Mikro erlaubt und gekoppelt: den Dienst gleich starten, wenn er dauerhaft laufen soll.
        if (mikroErlaubt() && Kern.laden(this) != null && WachDienst.dauerhaft(this)) {
            // Passing false here, unlike sprechen's true, starts the always-on service without
            // opening the microphone for a question.
            WachDienst.starten(this, false);
        }
    }

    // ── kleiner Baukasten ──────────────────────────────────────────────────

    private int dp(float dpWert) {
        // Density conversion, truncated by the cast; example: 20 dp at density 2.0 gives 40 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWert, getResources().getDisplayMetrics());
    }

    private TextView text(String inhalt, int groesse, int farbe) {
        TextView t = new TextView(this);
        t.setText(inhalt); t.setTextSize(groesse); t.setTextColor(farbe);
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    private Button knopf(String beschriftung, View.OnClickListener was) {
        Button b = new Button(this);
        b.setText(beschriftung); b.setAllCaps(false); b.setTextSize(16); b.setTextColor(HELL);
        GradientDrawable rahmen = new GradientDrawable();
        // The border colour's 0x66 alpha makes the outline partly transparent.
        rahmen.setColor(0xFF0B1A28); rahmen.setStroke(dp(1), 0x664FC3F7); rahmen.setCornerRadius(dp(14));
        b.setBackground(rahmen);
        b.setOnClickListener(was);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10); b.setLayoutParams(lp);
        return b;
    }

    private EditText feld(String hinweis) {
        EditText f = new EditText(this);
        f.setHint(hinweis); f.setHintTextColor(0xFF4A6378); f.setTextColor(0xFFFFFFFF);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFF0B1A28); gd.setCornerRadius(dp(22));
        f.setBackground(gd); f.setPadding(dp(18), dp(12), dp(18), dp(12));
        return f;
    }

    // ── Seiten ─────────────────────────────────────────────────────────────

    /** Baut die passende Seite neu; die alten Textfelder werden vergessen. */
    private void aufbauen() {
        // The old page's views are dropped so the refresh loop does not write into a page that is
        // no longer shown; orbSeite sets them again.
        anzeige = null;
        pinKnopf = null;
        // Missing pairing wins over the settings flag, so an unpaired app always shows the pairing
        // page.
        if (Kern.laden(this) == null) koppelSeite();
        else if (einstellungen) einstellungsSeite();
        else orbSeite();
    }

    private LinearLayout spalte() {
        LinearLayout s = new LinearLayout(this);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setPadding(dp(22), dp(28), dp(22), dp(22));
        s.setBackgroundColor(GRUND);
        return s;
    }

    /** Erstes Mal: Koppel-Seite mit Code und Server-Adresse. */
    private void koppelSeite() {
        LinearLayout s = spalte();
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(GRUND); sv.addView(s);
        setContentView(sv);

        // Here the orb is only decoration: it gets no tap handler.
        s.addView(OrbWeb.bauen(this, null), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));
        s.addView(text("1× koppeln: Code eingeben, den du von Claude bekommst.", 17, TEXT));

        EditText code = feld("Koppel-Code"); code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        s.addView(code);

        TextView status = text("", 15, TEXT);
        // Vorgegebene Server-Adresse.
        EditText ziel = feld("");
        ziel.setText("https://jarvis-server.example");
        ziel.setTextSize(12);

        s.addView(knopf("Koppeln", k -> {
            status.setText("Verbinde …");
            String adr = ziel.getText().toString().trim().replaceAll("/+$", "");
            String c = code.getText().toString();
            new Thread(() -> {
                // Pairing runs on a worker thread; null means success, anything else is the error
                // text. The result is posted back because it touches views.
                String fehler = Kern.koppeln(this, adr, c);
                haupt.post(() -> {
                    // On success aufbauen now finds a pairing and shows the orb page; permissions
                    // are asked for again.
                    if (fehler == null) { aufbauen(); erlaubnisHolen(); }
                    else status.setText(fehler);
                });
            }).start();
        }));
        s.addView(status);
        s.addView(text("Adresse (nur ändern, wenn Claude es sagt):", 12, 0xFF4A6378));
        s.addView(ziel);
    }

    /** Hauptansicht: Orb, Text, Eingabefeld, Zahnrad und PIN-Knopf. */
    private void orbSeite() {
        FrameLayout wurzel = new FrameLayout(this);
        wurzel.setBackgroundColor(GRUND);

        LinearLayout s = spalte();
        s.setGravity(Gravity.CENTER_HORIZONTAL);
        wurzel.addView(s, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        s.addView(text("JARVIS", 22, HELL));
        // A tap during playback reports an interruption from the orb and stops it; otherwise the
        // tap starts listening.
        View orb = OrbWeb.bauen(this, k -> {
            // Ein Druck beendet, was JARVIS gerade sagt.
            if (Wiedergabe.laeuft()) {
                Wiedergabe.melden(this, "unterbrochen", "orb", 0f,
                        WachDienst.echoAktiv, 0);
                Wiedergabe.stoppen();
            }
            else sprechen();
        });
        orb.setContentDescription("Sprechen");
        OrbWeb.leistungMessen(this, orb, "app");
        // Height 0 with weight 1 lets the orb take all space the other rows leave.
        s.addView(orb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Reads the service message once for the first text; the refresh loop takes over from then
        // on.
        anzeige = text(WachDienst.anzeige.isEmpty() ? "Orb antippen und sprechen." : WachDienst.anzeige, 17, TEXT);
        anzeige.setGravity(Gravity.CENTER);
        anzeige.setMaxLines(8);
        s.addView(anzeige);

        // … oder tippen: die Frage geht ohne Mikrofon an JARVIS.
        EditText eingabe = feld("… oder hier tippen");
        eingabe.setImeOptions(EditorInfo.IME_ACTION_SEND);
        eingabe.setSingleLine(true);
        // Handles the keyboard's send action; empty input is consumed and nothing is sent.
        eingabe.setOnEditorActionListener((v, aktion, e) -> {
            String frage = eingabe.getText().toString().trim();
            if (frage.isEmpty()) return true;
            eingabe.setText("");
            Kern n = Kern.laden(this);
            // Set before the thread starts, so "thinking" shows within 300 ms. The callback
            // replaces it with intermediate text, and the return value of fragen is the final
            // text — both only while no newer question was asked.
            int nr = ++frageNr;
            eigenerText = "JARVIS denkt …";
            WachDienst.zustand = "denkt";
            // Gespraech.fragen blocks this worker thread until the final text is ready, using this
            // activity's speech engine.
            new Thread(() -> {
                String fertig = Gespraech.fragen(this, n, frage, tts,
                    dann -> { if (nr == frageNr) eigenerText = dann; });
                if (nr == frageNr) eigenerText = fertig;
                // The state is reset to "ruhe" even when a newer question has started in the
                // meantime.
                WachDienst.zustand = "ruhe";
            }).start();
            return true;
        });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.topMargin = dp(12);
        s.addView(eingabe, ep);

        // The gear sits in the top-right corner of the FrameLayout, above the column.
        TextView zahnrad = text("⚙", 26, HELL);
        zahnrad.setPadding(dp(18), dp(14), dp(18), dp(14));
        zahnrad.setContentDescription("Einstellungen");
        // The settings flag is set before aufbauen so it builds the settings page.
        zahnrad.setOnClickListener(k -> { einstellungen = true; aufbauen(); });
        wurzel.addView(zahnrad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP));

        // PIN-Knopf: „PIN“ oder die Restzeit. Tippen = PIN eingeben.
        pinKnopf = text(pinText(), 15, HELL);
        // The PIN button sits in the top-left corner and its label is kept current by the refresh
        // loop.
        pinKnopf.setPadding(dp(18), dp(20), dp(18), dp(14));
        pinKnopf.setContentDescription("PIN eingeben");
        pinKnopf.setOnClickListener(k -> pinDialog());
        wurzel.addView(pinKnopf, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP));

        setContentView(wurzel);

        // Soll der Dienst dauerhaft laufen, ihn hier starten.
        if (mikroErlaubt() && WachDienst.dauerhaft(this)) WachDienst.starten(this, false);
    }

    /**
     * Switch styled like the other rows; the caller attaches the listener after the initial state
     * is set, so setChecked here does not trigger it.
     */
    private Switch schalter(String beschriftung, boolean an) {
        Switch s = new Switch(this);
        s.setText(beschriftung); s.setTextColor(TEXT); s.setTextSize(16);
        s.setPadding(0, dp(14), 0, dp(14)); s.setChecked(an);
        return s;
    }

    /** Nach einer Änderung: den Dienst stoppen und, wenn gewünscht, neu starten. */
    private void neuStarten() {
        // The stop request goes to the service as a STOPP action through startService.
        startService(new Intent(this, WachDienst.class).setAction(WachDienst.STOPP));
        // The restart comes 600 ms later and only when the service should run permanently and the
        // microphone is allowed.
        if (WachDienst.dauerhaft(this) && mikroErlaubt()) haupt.postDelayed(
                () -> WachDienst.starten(this, false), 600);
    }

    private void einstellungsSeite() {
        LinearLayout s = spalte();
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(GRUND); sv.addView(s);
        setContentView(sv);
        s.addView(text("Einstellungen", 22, HELL));

        // Each toggle saves the setting and then restarts the service so it picks up the change.
        Switch hey = schalter("Auf „Hey Jarvis“ hören (auch wenn die App zu ist)", WachDienst.weckwortAn(this));
        hey.setOnCheckedChangeListener((a, an) -> {
            WachDienst.prefs(this).edit().putBoolean("weckwort", an).apply();
            neuStarten();
        });
        s.addView(hey);

        // Same pattern as the wake-word switch, under the "meldungen" key.
        Switch meld = schalter("Von selbst melden (Klingelton, dann sprechen)", WachDienst.meldungenAn(this));
        meld.setOnCheckedChangeListener((a, an) -> {
            WachDienst.prefs(this).edit().putBoolean("meldungen", an).apply();
            neuStarten();
        });
        s.addView(meld);

        s.addView(knopf("Power-Taste: JARVIS als Assistent wählen", k -> {
            // If the default-apps screen cannot be opened, the general settings open instead.
            try { startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)); }
            catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        }));

        // The label reflects the permission when the page was built and changes only when the page
        // is rebuilt.
        s.addView(knopf(Bedienhilfe.erlaubt()
                        ? "Ausschalt-Knopf im Orb: erlaubt ✓"
                        : "Ausschalt-Knopf im Orb erlauben (Bedienhilfe)",
                k -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        s.addView(text("Bedienhilfe: dort „JARVIS“ antippen → einschalten. Ist sie grau: App-Info → ⋮ → „Eingeschränkte Einstellungen zulassen“, dann nochmal.",
                13, 0xFF6F8BA0));

        s.addView(knopf(OrbFenster.darfUeberApps(this)
                        ? "Orb über anderen Apps: erlaubt ✓"
                        : "Orb bei „Hey Jarvis“ über anderen Apps erlauben", k -> {
            // The package: URI opens this app's own overlay permission page.
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); }
            catch (Exception e) { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        }));
        s.addView(text("Ist JARVIS als Assistent gewählt (Power-Taste), braucht es das nicht. Sonst: antippen → „JARVIS“ → Schalter an.",
                13, 0xFF6F8BA0));

        // Orb-Größe außerhalb der App, in drei Stufen; Antippen geht zur nächsten.
        final int[] stufen = {68, 96, 120};
        // Label thresholds: up to 68 dp is "mittel", up to 96 is "groß", anything larger is "sehr
        // groß".
        int jetzt = OrbWeb.overlayDp(this);
        String beschriftung = jetzt <= 68 ? "mittel (68 dp)" : jetzt <= 96 ? "groß (96 dp, Standard)" : "sehr groß (120 dp)";
        s.addView(knopf("Orb-Größe außerhalb der App: " + beschriftung + " — antippen zum Wechseln", k -> {
            int alt = OrbWeb.overlayDp(this);
            // Finds the current step; an unknown size leaves i at 3, and (3 + 1) % 3 gives index
            // 1, so 96 dp. Example: 68 goes to 96, and 120 wraps to 68.
            int i = 0;
            while (i < stufen.length && stufen[i] != alt) i++;
            WachDienst.prefs(this).edit().putInt("orb_dp", stufen[(i + 1) % stufen.length]).apply();
            // The page is rebuilt so the button shows the new size.
            aufbauen();
        }));

        s.addView(knopf("Stimme ohne PC wählen", k -> stimmenSeite()));

        // Uses pinGesetzt as last fetched from the server or set in the dialog; false before any
        // answer, so the first-PIN dialog opens.
        s.addView(knopf(pinGesetzt ? "PIN ändern" : "PIN festlegen",
                k -> { if (pinGesetzt) pinAendern(); else pinDialog(); }));

        TextView weg = text("Entkoppeln (dieses Handy vergessen)", 14, 0xFF6F8BA0);
        weg.setPadding(0, dp(28), 0, dp(8));
        // The service is stopped and the pairing forgotten before the rebuild, so aufbauen finds
        // no pairing and shows the pairing page.
        weg.setOnClickListener(k -> {
            startService(new Intent(this, WachDienst.class).setAction(WachDienst.STOPP));
            Kern.vergessen(this);
            einstellungen = false;
            aufbauen();
        });
        s.addView(weg);
        // Clears the flag so aufbauen returns to the orb page.
        s.addView(knopf("Zurück", k -> { einstellungen = false; aufbauen(); }));
    }
}
