/*
 * Builds the orb view: a transparent WebView whose page and state requests are answered inside the
 * app, or the Canvas orb when creating the WebView throws. A touch layer above either one turns
 * taps into the caller's click handler and vertical swipes into closing the overlay. The WebView
 * is kept in the container's tag, which is how zerstoeren and leistungMessen find it; for the
 * Canvas orb both do nothing.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Der Orb als WebView: lädt orb/anzeige.html aus den Assets unter der Adresse
 *  https://jarvis.orb und liefert dort den Zustand als JSON. Ohne WebView kommt
 *  der native Orb. */
final class OrbWeb {
    /** Vergrößerung der Orb-Fläche für den Rand um den Orb. */
    static final float RESERVE = 1.0869565F;

    private OrbWeb() { }

    /** Größe des Overlay-Orbs in dp. */
    static int overlayDp(Context c) {
        // Falls back to 120 dp while no size is stored.
        return WachDienst.prefs(c).getInt("orb_dp", 120);
    }

    /** Der Zustand als Wort für die Orb-Seite. */
    static String lage() {
        switch (WachDienst.zustand) {
            case "hoert": return "hoert";
            case "spricht": return "spricht";
            case "denkt": return "denkt";
            case "fehler": return "fehler";
            // Any other state, such as ruhe, is reported as bereit.
            default: return "bereit";
        }
    }

    /** Orb plus durchsichtiges Tippfeld. Scheitert der WebView, kommt der native Orb. */
    static View bauen(Context base, View.OnClickListener onTap) {
        FrameLayout boden = new FrameLayout(base);
        try {
            // Any Throwable from here to setTag, for example a missing WebView provider, switches
            // to the Canvas orb.
            WebView wv = new WebView(base);
            wv.setBackgroundColor(0x00000000);
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            // With caching off and file and content access disabled, the page comes only through
            // the interception below.
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
                    // Every request passes here; only the page and the state path are served, and
                    // all others, on any host, get an empty JSON object.
                    String host = rq.getUrl().getHost(), pfad = rq.getUrl().getPath();
                    try {
                        if ("jarvis.orb".equals(host) && "/anzeige.html".equals(pfad)) {
                            return new WebResourceResponse("text/html", "utf-8",
                                base.getAssets().open("orb/anzeige.html"));
                        }
                        if ("jarvis.orb".equals(host) && "/zustand".equals(pfad)) {
                            float pegel = WachDienst.pegel;
                            String lage = lage();
                            // pegel is read once for both fields and only the one matching the
                            // state is non-zero: pegel 0.04 gives 0.48 while listening, and while
                            // speaking pegel 0.01 is lifted to the 0.3 floor.
                            JSONObject z = new JSONObject()
                                .put("lage", lage).put("satz", "")
                                .put("pegel", "hoert".equals(lage) ? Math.min(1f, pegel * 12f) : 0)
                                .put("sprechpegel", "spricht".equals(lage) ? Math.min(1f, Math.max(0.3f, pegel * 12f)) : 0);
                            // Optional extras are added only when set.
                            if (WachDienst.aktuellesFeiern != null)
                                z.put("orb_feiern", WachDienst.aktuellesFeiern);
                            if (WachDienst.aktuelleShow != null)
                                z.put("orb_show", WachDienst.aktuelleShow);
                            if (WachDienst.aktuellePartikel != null)
                                z.put("orb_partikel", WachDienst.aktuellePartikel);
                            return antwort("application/json", z.toString());
                        }
                    } catch (Exception ignored) { }
                    return antwort("application/json", "{}");
                }
            });
            wv.loadUrl("https://jarvis.orb/anzeige.html?orbfenster=1&orbkey=transparent");
            boden.addView(wv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Not set on the fallback path.
            boden.setTag(wv);
        } catch (Throwable t) {
            boden.addView(new OrbAnsicht(base));
        }
        // Tippfeld darüber: Tipp = onTap, senkrecht gewischt = zu.
        View glas = new View(base);
        final float[] down = new float[1];
        glas.setClickable(true);
        glas.setOnTouchListener((v, e) -> {
            // Vertical travel over 80 px between down and up, for example from y 100 to 200,
            // counts as a swipe; less is a tap.
            if (e.getAction() == MotionEvent.ACTION_DOWN) down[0] = e.getY();
            else if (e.getAction() == MotionEvent.ACTION_UP) {
                if (Math.abs(e.getY() - down[0]) > 80f) {
                    if (Wiedergabe.laeuft()) Wiedergabe.stoppen(); // Abbruch
                    // Closes the overlay window; if this orb is not in it, zu finds nothing to
                    // remove.
                    OrbFenster.zu(base);
                } else if (onTap != null) onTap.onClick(v);
            }
            // Consuming every event means the click listener never fires, so onTap is called here
            // directly.
            return true;
        });
        // Added last so it lies above the orb.
        boden.addView(glas, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return boden;
    }

    /** Zerstört den WebView, der im Tag der Orb-Fläche liegt. */
    static void zerstoeren(View boden) {
        Object tag = boden == null ? null : boden.getTag();
        if (!(tag instanceof WebView)) return;
        try {
            WebView wv = (WebView) tag;
            wv.destroy();
        } catch (Exception ignored) { }
    }

    /** Misst nach dem Start drei Sekunden lang die Bildrate der Orb-Seite und
     *  meldet sie als Diagnose. */
    static void leistungMessen(Context base, View boden, String wo) {
        Object tag = boden == null ? null : boden.getTag();
        if (!(tag instanceof WebView)) return;
        WebView wv = (WebView) tag;
        // After 4 s, counts animation frames for 3 s and stores frames per second in
        // window.__orbFps, so 180 frames give 60.
        wv.postDelayed(() -> wv.evaluateJavascript(
            "(function(){return new Promise(function(res){var n=0,t0=performance.now();"
            + "function f(){n++;if(performance.now()-t0<3000)requestAnimationFrame(f);"
            + "else res(n/3);}requestAnimationFrame(f);});})()"
            + ".then(function(x){window.__orbFps=x;});", null),
            4000);
        // At 8.5 s the value is read, -1 if not yet set; evaluateJavascript returns it
        // JSON-quoted, so the quotes are stripped before sending from a new thread, and nothing is
        // sent while unpaired.
        wv.postDelayed(() -> wv.evaluateJavascript("String(window.__orbFps||-1)", wert -> {
            Kern k = Kern.laden(base);
            if (k == null) return;
            try {
                JSONObject b = new JSONObject().put("orb_leistung",
                    new JSONObject().put("wo", wo)
                        .put("fps", wert == null ? null
                            : wert.replace("\"", "")));
                new Thread(() -> k.diagnose(b)).start();
            } catch (Exception ignored) { }
        }), 8500);
    }

    private static WebResourceResponse antwort(String mime, String koerper) {
        // Wraps the text as a UTF-8 stream for the WebView.
        return new WebResourceResponse(mime, "utf-8",
            new ByteArrayInputStream(koerper.getBytes(StandardCharsets.UTF_8)));
    }
}
