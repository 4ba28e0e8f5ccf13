/*
 * Keeps the server address and device token in the private preference file and sends HTTP requests
 * with them. koppeln trades a pairing code for a token and stores both values, laden rebuilds an
 * instance only while a token is stored, and vergessen drops the token again. Every instance call
 * goes through rufen, which adds the token header, writes an optional body and returns status plus
 * raw body bytes.
 */
package com.norvetor.jarvis;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** HTTP-Zugang zum Server: Adresse und Token aus den Einstellungen. */
public final class Kern {
    /** Standard-Server, solange keine andere Adresse gespeichert ist. */
    public static final String STANDARD_URL = "https://jarvis.example";

    /**
     * Preference file shared by laden, koppeln and vergessen, with the keys url and token.
     */
    private static final String PREFS = "jarvis";

    public static final class Antwort {
        public final int code;
        public final byte[] daten;
        Antwort(int code, byte[] daten) { this.code = code; this.daten = daten; }
        /**
         * Parses the body as UTF-8; an empty or non-JSON body, such as an HTML error page, yields
         * an empty object, so callers can use has and opt without catching.
         */
        public JSONObject json() {
            try { return new JSONObject(new String(daten, "UTF-8")); }
            catch (Exception e) { return new JSONObject(); }
        }
    }

    public final String url;
    public final String token;

    private Kern(String url, String token) { this.url = url; this.token = token; }

    /** null, wenn noch nicht gekoppelt. */
    public static Kern laden(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        // Only the token decides whether pairing happened; the stored url falls back to the
        // standard address.
        if (token == null) return null;
        return new Kern(p.getString("url", STANDARD_URL), token);
    }

    /** Koppeln: Code tauschen, Zugang in den Einstellungen ablegen. null = Erfolg,
     *  sonst eine Fehlermeldung. */
    public static String koppeln(Context c, String url, String code) {
        try {
            JSONObject body = new JSONObject()
                .put("code", code.trim())
                .put("name", "Android-App");
            Antwort a = rufen("POST", url + "/api/koppeln", null,
                body.toString().getBytes("UTF-8"), "application/json", 15000);
            JSONObject j = a.json();
            // Anything but status 200 with a token field counts as failure; the server's fehler
            // text is returned, else for example "Fehler 403".
            if (a.code != 200 || !j.has("token"))
                return j.optString("fehler", "Fehler " + a.code);
            // Address and token are stored together, so later laden calls reach the server that
            // issued the token.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("url", url)
                .putString("token", j.getString("token"))
                .apply();
            return null;
        } catch (Exception e) {
            // Any exception, network or JSON, becomes a message such as "Netzfehler:
            // SocketTimeoutException".
            return "Netzfehler: " + e.getClass().getSimpleName();
        }
    }

    public static void vergessen(Context c) {
        // Only the token is removed, which makes laden return null; the saved address stays.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    /** Ein HTTP-Aufruf; liefert Statuscode und Antwort-Bytes (ab 400 aus dem Fehlerstrom). */
    static Antwort rufen(String methode, String url, String token,
                          byte[] daten, String ct, int timeout) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(methode);
        // Bei einem Netzfehler mittendrin gibt disconnect im finally die Verbindung und ihre
        // Ströme trotzdem frei.
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(timeout);
            // The token travels in the x-geraet header; pairing passes null and sends none.
            if (token != null) con.setRequestProperty("x-geraet", token);
            if (daten != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", ct);
                con.setFixedLengthStreamingMode(daten.length);
                OutputStream out = con.getOutputStream();
                out.write(daten);
                out.close();
            }
            int code = con.getResponseCode();
            // For status 400 and above getInputStream would throw, so the error stream is read; it
            // can be null, which leaves an empty byte array.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] teil = new byte[8192];
                int n;
                while ((n = in.read(teil)) > 0) buf.write(teil, 0, n);
                in.close();
            }
            return new Antwort(code, buf.toByteArray());
        } finally {
            con.disconnect();
        }
    }

    public Antwort get(String pfad) throws Exception {
        // The path is appended as is, so it must start with a slash; GET and JSON calls read for
        // up to 20 s, WAV uploads 30 s, and each connect waits at most 10 s.
        return rufen("GET", url + pfad, token, null, null, 20000);
    }
    public Antwort postJson(String pfad, JSONObject body) throws Exception {
        return rufen("POST", url + pfad, token,
            body.toString().getBytes("UTF-8"), "application/json", 20000);
    }
    public Antwort postWav(String pfad, byte[] wav) throws Exception {
        return rufen("POST", url + pfad, token, wav, "audio/wav", 30000);
    }

    /** Schickt Diagnose-Daten an den Server; Fehler werden geschluckt. */
    public void diagnose(JSONObject daten) {
        // Adds quelle to the caller's own object and blocks on the network, so the shown callers
        // start it on a new thread; the response status is not checked.
        try { postJson("/api/diagnose", daten.put("quelle", "android-app")); }
        catch (Exception ignored) { }
    }
}
