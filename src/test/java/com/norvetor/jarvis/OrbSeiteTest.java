/*
 * Builds the orb view and drives its WebViewClient directly with faked requests, reading each
 * intercepted response body back as UTF-8 text. The one test checks that the page comes byte for
 * byte from the assets and that /zustand reports values derived from the static fields of
 * WachDienst.
 */
package com.norvetor.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Der WebViewClient des Orbs liefert die Orb-Seite aus den Assets und den Zustand. */
@RunWith(RobolectricTestRunner.class)
public class OrbSeiteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The WebView is reached through the tag of the view that OrbWeb.bauen returns, built here
     * with null as its second argument.
     */
    private final WebView wv = (WebView) OrbWeb.bauen(app, null).getTag();
    private final WebViewClient client = shadowOf(wv).getWebViewClient();

    private String laden(String url) throws Exception {
        // A dynamic proxy stands in for WebResourceRequest and answers every method with the
        // parsed Uri, so only getUrl yields a usable value; a call expecting another type would
        // fail with a ClassCastException.
        WebResourceRequest rq = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        // The chained getData call needs a non-null response, so a URL the client does not
        // intercept fails the test with an exception.
        return new String(client.shouldInterceptRequest(wv, rq).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void liefertSeiteUndZustand() throws Exception {
        String seite = laden("https://jarvis.orb/anzeige.html?orbfenster=1&orbkey=transparent");
        assertArrayEquals(app.getAssets().open("orb/anzeige.html").readAllBytes(),
            seite.getBytes(StandardCharsets.UTF_8));
        assertTrue(seite.contains("fetch('/zustand'") && seite.contains("requestAnimationFrame"));
        // zustand and pegel are static, so the finally block sets them back even when an assertion
        // fails and later tests start from rest.
        try {
            WachDienst.zustand = "hoert";
            WachDienst.pegel = 0.05f;
            JSONObject z = new JSONObject(laden("https://jarvis.orb/zustand"));
            assertEquals("hoert", z.getString("lage"));
            // A pegel of 0.05 comes back as 0.6, so the page receives a scaled level rather than
            // the raw one.
            assertEquals(0.6, z.getDouble("pegel"), 1e-6);
            assertEquals(0, z.getDouble("sprechpegel"), 0);
            WachDienst.zustand = "ruhe";
            // The internal state "ruhe" is reported to the page as "bereit".
            assertEquals("bereit", new JSONObject(laden("https://jarvis.orb/zustand")).getString("lage"));
        } finally {
            WachDienst.zustand = "ruhe";
            WachDienst.pegel = 0;
        }
    }
}
