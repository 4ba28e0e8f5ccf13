/*
 * Draws the orb with Canvas calls instead of a web page. Each frame reads the shared WachDienst
 * state and level, eases the level, paints an outer glow, a gradient core and three rotating ring
 * arcs, then requests the next frame, so it keeps animating while attached.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Der Orb ohne WebView: Kern und drei Ringe, gezeichnet mit Canvas. */
public final class OrbAnsicht extends View {
    private final Paint glanz = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bogen = new RectF();
    private final long start = System.nanoTime();
    /**
     * Moves a quarter of the way toward min(1, pegel × 12) each frame: pegel 0.05 gives a target
     * of 0.6, so glatt runs 0, 0.15, 0.2625 and onward.
     */
    private float glatt; // geglätteter Pegel

    public OrbAnsicht(Context c) {
        super(c);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override protected void onDraw(Canvas g) {
        float t = (System.nanoTime() - start) / 1e9f;
        String zustand = WachDienst.zustand;
        boolean aktiv = "hoert".equals(zustand) || "spricht".equals(zustand);
        boolean fehler = "fehler".equals(zustand);
        // Pegel glatt machen, damit der Kern nicht ruckt.
        glatt += (Math.min(1f, WachDienst.pegel * 12f) - glatt) * 0.25f;

        float breite = getWidth(), hoehe = getHeight();
        float cx = breite / 2, cy = hoehe / 2;
        // Core radius is 30 % of the shorter side; breathing scales it by ±3.5 % at rest, and
        // while listening or speaking by ±6 % plus up to 22 % for loudness, so at most 1.28.
        float kern = Math.min(breite, hoehe) * 0.30f;
        // Atmen; lauter = größer.
        float atmen = 1f + (aktiv
            ? (float) Math.sin(t * 6f) * 0.06f + glatt * 0.22f
            : (float) Math.sin(t * 1.6) * 0.035f);
        int farbe = fehler ? 0xFFFF6B6B : 0xFF4FC3F7;
        int hell = fehler ? 0xFFFFB0B0 : Hauptseite.HELL;
        // These colors have zero alpha, so the glow fades to transparent at its edge.
        int dunkel = fehler ? 0x00602020 : 0x002999D5;

        // Äußerer Schein, darüber der helle Kern.
        glanz.setShader(new RadialGradient(cx, cy, kern * 2.1f * atmen,
            new int[]{farbe & 0xFFFFFF | 0x55000000, dunkel}, null, Shader.TileMode.CLAMP));
        g.drawCircle(cx, cy, kern * 2.1f * atmen, glanz);
        glanz.setShader(new RadialGradient(cx, cy, kern * atmen,
            new int[]{0xFFFFFFFF, hell, farbe, farbe & 0xFFFFFF | 0x33000000},
            new float[]{0f, 0.25f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        g.drawCircle(cx, cy, kern * atmen, glanz);

        // Drei abwechselnd gegenläufige Ringe – denkt schneller als hört/spricht, ruhend am langsamsten.
        float umlauf = "denkt".equals(zustand) ? 2.6f : aktiv ? 1.2f : 0.4f;
        // Ring k has radius 1.35, 1.57 or 1.79 × core, growing up to 5 % with loudness, thinner
        // strokes outward, and alpha 176, 128 or 80 over the bright color.
        for (int k = 0; k < 3; k++) {
            float r = kern * (1.35f + k * 0.22f) * (1f + glatt * 0.05f);
            ring.setStrokeWidth(kern * (0.035f - k * 0.008f));
            ring.setColor((176 - k * 48) << 24 | (hell & 0x00FFFFFF));
            bogen.set(cx - r, cy - r, cx + r, cy + r);
            // Degrees per second are umlauf × 60, for example 156 while thinking; odd rings run
            // backwards and each ring starts 70° further on, drawing two opposite arcs of 100/60,
            // 82/50 or 64/40 degrees.
            float start = (t * umlauf * 60f * (k % 2 == 0 ? 1 : -1) + k * 70) % 360f;
            g.drawArc(bogen, start, 100 - k * 18, false, ring);
            g.drawArc(bogen, start + 180, 60 - k * 10, false, ring);
        }
        // Immer neu zeichnen, damit die Animation läuft.
        postInvalidateOnAnimation();
    }
}
