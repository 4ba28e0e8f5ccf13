package com.norvetor.jarvis;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Der Orb als schwebendes Fenster über anderen Apps. Braucht das Recht
 *  "über anderen Apps anzeigen". */
final class OrbFenster {
    private OrbFenster() { }

    private static LinearLayout ansicht;

    static boolean darfUeberApps(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /** Liefert den Orb-Weg (für die Diagnose). */
    static String zeigen(Context c) {
        // The checks run in this order, and the returned word is what melden reports.
        if (Hauptseite.vorne) return "app_offen";
        if (Assistent.orbZeigen()) return "assistent";
        if (!darfUeberApps(c)) return "keins_recht_fehlt";
        // The window is built on the main thread, whatever thread calls this. It uses the
        // application context.
        new Handler(Looper.getMainLooper()).post(() -> fensterAuf(c.getApplicationContext()));
        return "fenster";
    }

    static void melden(Context c, String weg) {
        Kern k = Kern.laden(c);
        if (k == null) return;
        try {
            JSONObject body = new JSONObject().put("orb_anzeige",
                new JSONObject().put("weg", weg)
                    .put("ueber_apps_erlaubt", darfUeberApps(c)));
            // diagnose blocks on HTTP, so it runs on its own thread.
            new Thread(() -> k.diagnose(body)).start();
        } catch (Exception ignored) { }
    }

    private static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            v, c.getResources().getDisplayMetrics());
    }

    private static void fensterAuf(Context c) {
        // The static field allows only one window at a time.
        if (ansicht != null) return; // schon einer da
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        LinearLayout rahmen = new LinearLayout(c);
        rahmen.setOrientation(LinearLayout.VERTICAL);
        rahmen.setGravity(Gravity.CENTER_HORIZONTAL);
        rahmen.setPadding(dp(c, 16), 0, dp(c, 16), dp(c, 14));
        // Tipp: läuft eine Wiedergabe, wird sie abgebrochen, sonst geht das Fenster zu.
        View orb = OrbWeb.bauen(c, v -> {
            if (Wiedergabe.laeuft()) {
                Wiedergabe.melden(c, "unterbrochen", "fenster_orb", 0, WachDienst.echoAktiv, 0);
                Wiedergabe.stoppen();
            } else zu(c);
        });
        // Die Orb-Fläche wird um den Rand vergrößert, den die Orb-Seite frei lässt.
        int groesse = Math.round(OrbWeb.overlayDp(c) * OrbWeb.RESERVE);
        rahmen.addView(orb, new LinearLayout.LayoutParams(dp(c, groesse), dp(c, groesse)));
        OrbWeb.leistungMessen(c, orb, "fenster");

        TextView frage = new TextView(c);
        frage.setShadowLayer(dp(c, 3), 0, dp(c, 1), 0xFF000000);
        frage.setTextColor(Hauptseite.TEXT);
        frage.setTextSize(15);
        frage.setGravity(Gravity.CENTER);
        frage.setMaxLines(4);
        frage.setText("Ich höre …");
        rahmen.addView(frage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM;
        // If adding the window fails, ansicht stays null and no polling loop starts.
        try { wm.addView(rahmen, lp); } catch (Exception e) { return; }
        ansicht = rahmen;

        // Schließen nach der Antwort: erst aktiv, dann zurück in Ruhe oder Fehler
        // → 4 s stehen lassen, dann zu; spätestens nach zwei Minuten.
        Handler h = new Handler(Looper.getMainLooper());
        long seit = System.currentTimeMillis();
        // This is an array so the anonymous Runnable can change it.
        boolean[] war = { false };
        h.post(new Runnable() { public void run() {
            // Polling stops once this window has been closed elsewhere.
            if (ansicht != rahmen) return;
            String z = WachDienst.zustand;
            if (!WachDienst.anzeige.isEmpty()) frage.setText(WachDienst.anzeige);
            if (!"ruhe".equals(z)) war[0] = true;
            long hoch = System.currentTimeMillis();
            // Closing starts once the state was active at least once, is now "ruhe" or "fehler",
            // nothing is playing, and more than 1.5 s have passed. After 120 s it starts
            // regardless. Then this window closes 4 s later, unless another has replaced it, and
            // polling ends. Otherwise the check repeats every 250 ms.
            if ((war[0] && ("ruhe".equals(z) || "fehler".equals(z))
                    && !Wiedergabe.laeuft() && hoch - seit > 1500) || hoch - seit > 120000)
                h.postDelayed(() -> { if (ansicht == rahmen) zu(c); }, 4000);
            else h.postDelayed(this, 250);
        }});
    }

    static void zu(Context c) {
        LinearLayout v = ansicht;
        // Clearing the field first makes repeated calls and the polling loop return early, and
        // lets fensterAuf open a new window.
        ansicht = null;
        if (v == null) return;
        // Erst den WebView abbauen, dann das Fenster entfernen.
        if (v.getChildCount() > 0) OrbWeb.zerstoeren(v.getChildAt(0));
        try {
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).removeView(v);
        } catch (Exception ignored) { }
    }
}
