/*
 * Shows the assistant card at the bottom of a transparent session window: the orb, a status line,
 * and a power symbol in the corner. onShow works in one of two ways. With NUR_ANZEIGEN set it only
 * displays. Otherwise it resets WachDienst's shared fields and starts listening. Either way it
 * posts beobachten, a 250 ms loop on the main thread that copies WachDienst.anzeige into the text.
 * The loop hides the session when the app comes to the front, when an exchange has finished, or
 * after two minutes. onHide clears the flag and every queued callback, which ends the loop.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Die Sitzung hinter dem Assistenten: zeigt den Orb mit einer Statuszeile
 * und einem Ausschalt-Symbol. Mit NUR_ANZEIGEN wird nur angezeigt, sonst
 * startet der WachDienst das Zuhören. Der Fensterhintergrund wird
 * transparent gesetzt.
 */
public final class AssistentSitzungsDienst extends VoiceInteractionSessionService {

    /** Bundle-Extra: nur Orb zeigen, NICHT zuhören. */
    static final String NUR_ANZEIGEN = "nur_anzeigen";

    /**
     * Each request gets a fresh Sitzung; args are not read here, because the display flags arrive
     * later in onShow.
     */
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new Sitzung(this);
    }

    static final class Sitzung extends VoiceInteractionSession {
        /**
         * All delayed steps are posted to this main-thread handler, so onHide can cancel them with
         * one call.
         */
        private final Handler haupt = new Handler(Looper.getMainLooper());
        private TextView text;
        /**
         * Gates the polling loop; once it is false, any beobachten still queued returns at once.
         */
        private boolean sichtbar;
        /**
         * Set once WachDienst leaves "ruhe" after this show, so the early hide only fires after
         * something actually happened.
         */
        private boolean warAktiv;
        /**
         * Time of the last show in ms, used for the 1.5 s and 120 s limits in beobachten.
         */
        private long seit;

        Sitzung(Context context) { super(context); }

        /**
         * Converts dp to pixels and truncates, e.g. 16 dp at density 2.0 gives 32 px.
         */
        private int dp(float wert) {
            return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, wert,
                getContext().getResources().getDisplayMetrics());
        }

        @Override
        public View onCreateContentView() {
            Window fenster = getWindow().getWindow();
            if (fenster != null)
                fenster.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            FrameLayout root = new FrameLayout(getContext());
            // Überall tippen = ausblenden
            root.setOnClickListener(v -> hide());

            LinearLayout inhalt = new LinearLayout(getContext());
            inhalt.setOrientation(LinearLayout.VERTICAL);
            inhalt.setGravity(Gravity.CENTER_HORIZONTAL);
            inhalt.setPadding(dp(16), 0, dp(16), dp(14));
            inhalt.setClickable(true); // Karte fängt Tippen vom Hintergrund ab

            View orb = OrbWeb.bauen(getContext(), v -> {
                // Tippen auf die Kugel: laufende Ansage sofort abbrechen.
                if (Wiedergabe.laeuft()) {
                    Wiedergabe.melden(getContext(), "unterbrochen",
                        "overlay_orb", 0, WachDienst.echoAktiv, 0);
                    Wiedergabe.stoppen();
                }
            });
            // The orb side is the overlay size scaled by OrbWeb.RESERVE, rounded to whole dp
            // before the dp conversion.
            int seite = Math.round(OrbWeb.overlayDp(getContext()) * OrbWeb.RESERVE);
            inhalt.addView(orb, new LinearLayout.LayoutParams(dp(seite), dp(seite)));
            OrbWeb.leistungMessen(getContext(), orb, "assistent");

            text = new TextView(getContext());
            text.setShadowLayer(dp(3), 0, dp(1), 0xFF000000);
            text.setTextColor(Hauptseite.TEXT);
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            inhalt.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The card spans the width at the bottom; a tap outside it lands on root and hides the
            // session.
            root.addView(inhalt, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

            // Ausschalt-Symbol: Kreis, oben offen, senkrechter Strich oben —
            // unten rechts in der Ecke.
            AusSymbol symbol = new AusSymbol(getContext());
            symbol.setContentDescription("Ausschalten");
            // If the accessibility service can open the power menu, the session hides. Otherwise
            // the status line explains the key combination instead.
            symbol.setOnClickListener(v -> {
                if (Bedienhilfe.ausschaltMenue())
                    hide(); // Menue offen -> nur ausblenden
                else
                    text.setText("Zum Ausschalten: Power + Lauter drücken.\n"
                        + "(Oder in JARVIS ⚙ die Bedienhilfe erlauben.)");
            });
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.BOTTOM | Gravity.END);
            slp.setMargins(0, 0, dp(8), dp(8));
            root.addView(symbol, slp);

            return root;
        }

        @Override
        public void onShow(Bundle args, int showFlags) {
            super.onShow(args, showFlags);
            sichtbar = true;
            // Each show starts fresh, so the warAktiv flag and start time of an earlier show
            // cannot trigger an early hide.
            warAktiv = false;
            seit = System.currentTimeMillis();
            text.setText("");

            // Display-only mode leaves WachDienst untouched and starts polling right away.
            if (args != null && args.getBoolean(NUR_ANZEIGEN)) {
                // Nur anzeigen: Orb stehen lassen, schließen wenn die
                // JARVIS-App nach vorn kommt.
                haupt.post(this::beobachten);
                return;
            }

            // Sonst direkt mit dem Zuhören beginnen.
            WachDienst.anzeige = "";
            // Cleared before starting so beobachten does not pick up text or a state left from an
            // earlier run.
            WachDienst.zustand = "ruhe";
            // Without a loaded Kern the hint stays and no polling is posted, so the card only
            // closes on a tap.
            if (Kern.laden(getContext()) == null) {
                text.setText("Noch nicht gekoppelt — JARVIS-App einmal öffnen.");
                return;
            }
            String fehler = WachDienst.starten(getContext(), true);
            // When the app is in front the session hides at once, even if starten returned an
            // error.
            if (Hauptseite.vorne) {
                // App ist ohnehin vorne: Orb stand nur kurz auf.
                hide();
                return;
            }
            if (fehler != null)
                text.setText("Zuhören ging nicht (Android hat den Start verweigert). Bitte die App öffnen.");
            haupt.post(this::beobachten);
        }

        /**
         * Each call either reschedules itself after 250 ms, hides now, or schedules the final hide
         * and stops.
         */
        private void beobachten() {
            if (!sichtbar) return;
            // App in den Vordergrund gewechselt -> ausblenden
            if (Hauptseite.vorne) { hide(); return; }
            String zustand = WachDienst.zustand;
            if (!WachDienst.anzeige.isEmpty())
                text.setText(WachDienst.anzeige);

            if (!"ruhe".equals(zustand)) warAktiv = true;
            long jetzt = System.currentTimeMillis();
            // Nach dem Antworten/Fehler kurz stehen lassen, dann weg
            if (warAktiv && ("ruhe".equals(zustand) || "fehler".equals(zustand))
                && jetzt - seit > 1500) {
                // Example: shown at t, state "hoert" at t+0.5 s, back to "ruhe" at t+6 s; the next
                // poll posts the hide, so the card disappears around t+10 s. "fehler" also ends
                // the wait, because it sets warAktiv itself.
                haupt.postDelayed(this::hide, 4000);
                return;
            }
            // Fallback: after two minutes the card hides whatever the state.
            if (jetzt - seit > 120_000) { hide(); return; } // Notnagel
            haupt.postDelayed(this::beobachten, 250);
        }

        @Override
        public void onHide() {
            sichtbar = false;
            // Also cancels a pending 4 s hide and the next poll.
            haupt.removeCallbacksAndMessages(null);
            super.onHide();
        }
    }

    /**
     * Dezentes Ausschalt-Symbol: Kreis mit Öffnung oben und senkrechtem
     * Strich in der Öffnung.
     */
    static final class AusSymbol extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bogen = new RectF();

        AusSymbol(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Hauptseite.HELL);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float einheit = Math.min(w, h);
            float cx = w / 2f, cy = h / 2f;
            // Sizes follow the smaller side: in a 56-unit square the radius is about 15.7 and the
            // stroke about 3.9.
            float radius = einheit * 0.28f;
            paint.setStrokeWidth(einheit * 0.07f);
            bogen.set(cx - radius, cy - radius, cx + radius, cy + radius);
            c.drawArc(bogen, -60f, 300f, false, paint); // gespreizt: 60 Grad Lücke oben
            // The bar runs from 1.25 radii above the centre down to 0.15 radii above it, through
            // the gap in the arc.
            c.drawLine(cx, cy - radius * 1.25f, cx, cy - radius * 0.15f, paint);
        }
    }
}
