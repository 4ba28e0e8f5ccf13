package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Ersatz für den Server der App und den PC dahinter, zum Ausprobieren und für Tests.
 * Er hat keine Spracherkennung und kein Sprachmodell: was er „erkennt“ und antwortet,
 * rechnet er schlicht aus dem, was er bekommt. Start: java stubs/KernServer.java [port]
 */
public final class KernServer {
    private static final SecureRandom ZUFALL = new SecureRandom();
    private static final Pattern ZAHL = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    private static final int RATE = 24000;

    /** Koppel-Code, beim Start ausgegeben. */
    public final String code;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    // Gemeinsamer Zustand, geschützt durch this
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Auftrag> auftraege = new HashMap<>();
    private final List<String> meldungen = new ArrayList<>();
    private boolean pcAn = true;
    private String pin;
    private long pinFreiBis, sperreBis;
    private int fehlversuche;

    /** Ein Auftrag: jede Abfrage gibt einen Satz mehr frei. */
    private static final class Auftrag {
        final String erkannt;
        final List<String> saetze;
        final boolean server;
        final long start = System.currentTimeMillis();
        int frei, toene;
        long msErkannt = -1;
        Auftrag(String e, List<String> s, boolean v) { erkannt = e; saetze = s; server = v; }
    }

    /** Eine fertige HTTP-Antwort. */
    private record Antwort(int status, String typ, byte[] daten) {}

    public KernServer(int port) throws IOException {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < 6; i++) c.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789".charAt(ZUFALL.nextInt(34)));
        code = c.toString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::bedienen);
        server.setExecutor(pool); // lange Abfragen blockieren so keine anderen
        server.start();
        System.out.println("Koppel-Code: " + code);
        System.out.println("Adresse: http://127.0.0.1:" + port());
    }

    public int port() { return server.getAddress().getPort(); }

    /** Beendet den Server sofort. */
    public void stoppen() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Eine Konsolenzeile: „pc aus“, „pc an“ oder eine Meldung für die App. */
    public synchronized void zeile(String zeile) {
        String z = zeile == null ? "" : zeile.strip();
        if (z.equalsIgnoreCase("pc aus") || z.equalsIgnoreCase("pc an")) {
            pcAn = z.equalsIgnoreCase("pc an");
            System.out.println(pcAn ? "PC ist an." : "PC ist aus.");
        } else if (!z.isEmpty()) {
            meldungen.add(z);
            notifyAll(); // wartende Abfragen wecken
            System.out.println("Meldung " + meldungen.size() + ": " + z);
        }
    }

    public static void main(String[] args) throws IOException {
        KernServer s = new KernServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String z; (z = ein.readLine()) != null; ) s.zeile(z);
    }

    private void bedienen(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), pfad = x.getRequestURI().getPath();
        Antwort a;
        try {
            byte[] daten = x.getRequestBody().readAllBytes();
            if (m.equals("POST") && pfad.equals("/api/koppeln")) a = koppeln(lesen(daten));
            else if (!bekannt(x.getRequestHeaders().getFirst("x-geraet"))) a = fehler(401, "Nicht gekoppelt");
            else a = verteilen(m, pfad, x.getRequestURI().getRawQuery(), daten);
        } catch (IllegalArgumentException e) {
            a = fehler(400, "Ungültige Anfrage");
        } catch (Exception e) {
            a = fehler(500, "Interner Fehler: " + e);
        }
        x.getResponseHeaders().set("Content-Type", a.typ);
        x.sendResponseHeaders(a.status, a.daten.length);
        try (OutputStream aus = x.getResponseBody()) { aus.write(a.daten); }
        System.out.println(m + " " + pfad + " " + a.status);
    }

    /** Alles nach der Token-Prüfung. */
    private Antwort verteilen(String m, String pfad, String abfrage, byte[] daten) throws InterruptedException {
        switch (m + " " + pfad) {
            case "GET /api/status": return status();
            case "POST /api/pin/setzen": return pinSetzen(lesen(daten));
            case "POST /api/pin": return pinPruefen(lesen(daten));
            case "POST /api/frage": return frage(lesen(daten));
            case "POST /api/sprache": return sprache(daten);
            case "GET /api/meldungen": return meldungen(abfrage);
            case "POST /api/diagnose":
                System.out.println("Diagnose: " + new String(daten, UTF_8).replaceAll("[\r\n]+", " "));
                return json(200);
        }
        String[] t = pfad.split("/"); // "", "api", ...
        if (m.equals("GET") && t.length == 4 && pfad.startsWith("/api/frage/")) return abfragen(t[3]);
        if (m.equals("GET") && t.length == 5 && pfad.startsWith("/api/ton/")) return ton(t[3], t[4]);
        return fehler(404, "Unbekannter Pfad");
    }

    private synchronized boolean bekannt(String token) { return token != null && tokens.contains(token); }

    private synchronized Antwort koppeln(Map<String, Object> j) {
        String c = text(j, "code");
        if (c == null || !c.strip().equalsIgnoreCase(code)) return fehler(403, "Falscher Koppel-Code");
        String token = zufall(16);
        tokens.add(token);
        return json(200, "token", token);
    }

    private synchronized Antwort status() {
        long rest = pinFreiBis - System.currentTimeMillis();
        return json(200, "pc_sprechen", pcAn, "pin_gesetzt", pin != null, "pin_frei_s", Math.max(0, (rest + 999) / 1000));
    }

    private synchronized Antwort pinSetzen(Map<String, Object> j) {
        String neu = text(j, "pin");
        if (neu == null || !neu.matches("[0-9]{4}")) return fehler(400, "Die PIN muss aus 4 Ziffern bestehen");
        if (pin != null && !pin.equals(text(j, "alte_pin"))) return fehler(403, "Alte PIN falsch");
        pin = neu;
        return json(200);
    }

    private synchronized Antwort pinPruefen(Map<String, Object> j) {
        long jetzt = System.currentTimeMillis();
        if (jetzt < sperreBis)
            return json(429, "warte_s", (sperreBis - jetzt + 999) / 1000, "fehler", "Zu viele falsche Versuche");
        if (pin == null) return fehler(400, "Es ist keine PIN gesetzt");
        if (pin.equals(text(j, "pin"))) {
            fehlversuche = 0;
            pinFreiBis = jetzt + 900_000;
            return json(200, "gueltig_s", 900);
        }
        if (++fehlversuche < 3) return fehler(403, "PIN falsch");
        fehlversuche = 0; // dritter Fehlversuch in Folge: 30 s Sperre
        sperreBis = jetzt + 30_000;
        return json(429, "warte_s", 30, "fehler", "Zu viele falsche Versuche");
    }

    private synchronized Antwort frage(Map<String, Object> j) {
        String f = text(j, "text");
        if (f == null || f.isBlank()) return fehler(400, "Leere Frage");
        f = f.strip();
        int woerter = f.split("\\s+").length;
        return auftrag(null, List.of("Du hast gefragt: „" + f + "“.",
                woerter == 1 ? "Das ist 1 Wort." : "Das sind " + woerter + " Wörter.",
                "Die Frage hat " + f.codePointCount(0, f.length()) + " Zeichen; ein Sprachmodell gibt es hier nicht."),
                Boolean.TRUE.equals(j.get("pc_stimme")) && pcAn);
    }

    /** Beschreibt die Aufnahme: Länge und Lautstärke (RMS und Spitze in % vom Vollausschlag). */
    private synchronized Antwort sprache(byte[] daten) {
        if (!pcAn) return json(409, "grund", "pc_antwortet_nicht");
        int[] w = wavLesen(daten);
        if (w == null) return fehler(400, "Keine lesbare WAV-Datei");
        ByteBuffer b = ByteBuffer.wrap(daten, w[2], w[3]).order(ByteOrder.LITTLE_ENDIAN);
        int n = w[3] / 2, spitze = 0;
        double summe = 0;
        for (int i = 0; i < n; i++) {
            int s = b.getShort();
            summe += (double) s * s;
            spitze = Math.max(spitze, Math.abs(s));
        }
        String dauer = String.format(Locale.GERMANY, "%.1f", (double) n / w[1] / w[0]);
        long laut = Math.round(n == 0 ? 0 : Math.sqrt(summe / n) / 327.68);
        return auftrag("Aufnahme von " + dauer + " Sekunden, Lautstärke " + laut + " %", List.of(
                "Ich habe eine Aufnahme von " + dauer + " Sekunden bekommen.",
                "Ihre Lautstärke liegt bei " + laut + " %, die Spitze bei " + Math.round(spitze / 327.68) + " %.",
                "Was gesagt wurde, weiß ich nicht: Hier gibt es keine Spracherkennung."), true);
    }

    private synchronized Antwort auftrag(String erkannt, List<String> saetze, boolean server) {
        String id = zufall(8);
        auftraege.put(id, new Auftrag(erkannt, saetze, server));
        return json(200, "auftrag", id);
    }

    private synchronized Antwort abfragen(String id) {
        Auftrag a = auftraege.get(id);
        if (a == null) return fehler(404, "Auftrag unbekannt");
        if (a.msErkannt < 0) a.msErkannt = System.currentTimeMillis() - a.start;
        if (a.server) a.toene = a.frei; // Töne der zuvor freigegebenen Sätze sind jetzt fertig
        a.frei = Math.min(a.frei + 1, a.saetze.size());
        Map<String, Object> toene = new LinkedHashMap<>();
        for (int i = 0; i < a.toene; i++) toene.put(String.valueOf(i), "fertig");
        int offen = a.frei - a.toene;
        return json(200, "erkannt", a.erkannt, "saetze", a.saetze.subList(0, a.frei),
                "fertig", a.frei == a.saetze.size() && (offen == 0 || !a.server),
                "stimme", a.server ? "server" : "handy", "toene", toene, "toene_offen", a.server ? offen : 0,
                "fehler", null, "ms_erkannt", a.msErkannt);
    }

    /** Sinuston (440 Hz) als WAV, 40 ms je Zeichen des Satzes, 0,2 bis 4 s. */
    private synchronized Antwort ton(String id, String nr) {
        Auftrag a = auftraege.get(id);
        int i = nr.matches("[0-9]{1,4}") ? Integer.parseInt(nr) : -1;
        if (a == null || i < 0 || i >= a.toene) return fehler(404, "Kein Ton dafür");
        int n = RATE / 1000 * Math.max(200, Math.min(4000, 40 * a.saetze.get(i).length()));
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(2 * n);
        for (int k = 0; k < n; k++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * k / RATE)));
        return new Antwort(200, "audio/wav", b.array());
    }

    /** Ohne „seit“ nur der Stand; mit „seit“ und „warte“ eine lange Abfrage. */
    private synchronized Antwort meldungen(String abfrage) throws InterruptedException {
        Map<String, String> q = new HashMap<>();
        for (String teil : abfrage == null ? new String[0] : abfrage.split("&")) {
            String[] kv = teil.split("=", 2);
            if (kv.length == 2) q.put(kv[0], kv[1]);
        }
        List<Object> neu = new ArrayList<>();
        if (q.containsKey("seit")) {
            long seit = Long.parseLong(q.get("seit"));
            long frist = System.currentTimeMillis() + 1000 * Math.min(60, Long.parseLong(q.getOrDefault("warte", "0")));
            for (long rest; meldungen.size() <= seit && (rest = frist - System.currentTimeMillis()) > 0; ) wait(rest);
            for (int i = (int) Math.max(seit, 0); i < meldungen.size(); i++)
                neu.add(objekt("nr", i + 1, "text", meldungen.get(i)));
        }
        return json(200, "meldungen", neu, "letzte", meldungen.size());
    }

    /** Prüft RIFF/WAVE mit PCM-16-Bit-„fmt “; liefert {Rate, Kanäle, Datenbeginn, Datenlänge} oder null. */
    private static int[] wavLesen(byte[] d) {
        String kopf = d.length < 12 ? "" : new String(d, 0, 12, ISO_8859_1);
        if (!kopf.startsWith("RIFF") || !kopf.endsWith("WAVE")) return null;
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, kanaele = 0;
        for (long p = 12; p + 8 <= d.length; ) {
            int s = (int) p;
            String id = new String(d, s, 4, ISO_8859_1);
            long groesse = b.getInt(s + 4) & 0xffffffffL;
            if (id.equals("fmt ")) {
                if (groesse < 16 || s + 24 > d.length || b.getShort(s + 8) != 1 || b.getShort(s + 22) != 16) return null;
                kanaele = b.getShort(s + 10);
                rate = b.getInt(s + 12);
                if (kanaele < 1 || rate < 1) return null;
            } else if (id.equals("data")) { // abgeschnittene Daten werden hingenommen
                return rate == 0 ? null : new int[]{rate, kanaele, s + 8, (int) Math.min(groesse, d.length - s - 8)};
            }
            p += 8 + groesse + (groesse & 1); // ungerade Größen haben ein Füllbyte
        }
        return null;
    }

    private static String zufall(int bytes) {
        byte[] b = new byte[bytes];
        ZUFALL.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String text(Map<String, Object> j, String schluessel) {
        return j.get(schluessel) instanceof String s ? s : null;
    }

    private static Antwort fehler(int status, String text) { return json(status, "fehler", text); }

    private static Antwort json(int status, Object... paare) {
        return new Antwort(status, "application/json; charset=utf-8", schreiben(objekt(paare)).getBytes(UTF_8));
    }

    private static Map<String, Object> objekt(Object... paare) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < paare.length; i += 2) m.put((String) paare[i], paare[i + 1]);
        return m;
    }

    /** JSON aus Texten, Zahlen, Wahrheitswerten, null, Listen und Maps. */
    private static String schreiben(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        StringJoiner j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> j.add(schreiben(k) + ":" + schreiben(v)));
        else if (o instanceof List<?> l) l.forEach(e -> j.add(schreiben(e)));
        else return String.valueOf(o); // Zahl, Wahrheitswert oder null
        return j.toString();
    }

    /** Liest ein flaches JSON-Objekt (Texte, Zahlen, Wahrheitswerte, null), sonst IllegalArgumentException. */
    private static Map<String, Object> lesen(byte[] daten) {
        Leser l = new Leser(new String(daten, UTF_8));
        Map<String, Object> m = new HashMap<>();
        l.erwarte('{');
        if (!l.naechstes('}')) {
            do {
                l.erwarte('"');
                String k = l.text();
                l.erwarte(':');
                m.put(k, l.wert());
            } while (l.naechstes(','));
            l.erwarte('}');
        }
        if (!l.s.substring(l.p).isBlank()) throw falsch();
        return m;
    }

    private static IllegalArgumentException falsch() { return new IllegalArgumentException("Kein flaches JSON-Objekt"); }

    /** Lesekopf über dem JSON-Text. */
    private static final class Leser {
        final String s;
        int p;
        Leser(String s) { this.s = s; }

        /** Überspringt Leerraum und nimmt c, falls es folgt. */
        boolean naechstes(char c) {
            while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++;
            if (p >= s.length() || s.charAt(p) != c) return false;
            p++;
            return true;
        }

        void erwarte(char c) { if (!naechstes(c)) throw falsch(); }

        char zeichen() {
            if (p >= s.length()) throw falsch();
            return s.charAt(p++);
        }

        Object wert() {
            if (naechstes('"')) return text();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, p)) {
                    p += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            Matcher z = ZAHL.matcher(s).region(p, s.length());
            if (!z.lookingAt()) throw falsch();
            p = z.end();
            return Double.valueOf(z.group());
        }

        /** Ein Text nach dem öffnenden Anführungszeichen. */
        String text() {
            StringBuilder b = new StringBuilder();
            for (char c; (c = zeichen()) != '"'; ) {
                if (c < 0x20) throw falsch();
                if (c != '\\') { b.append(c); continue; }
                c = zeichen();
                int i = "\"\\/bfnrt".indexOf(c);
                if (i >= 0) b.append("\"\\/\b\f\n\r\t".charAt(i));
                else if (c == 'u' && s.length() >= p + 4 && s.substring(p, p + 4).matches("\\p{XDigit}{4}")) {
                    b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                    p += 4;
                } else throw falsch();
            }
            return b.toString();
        }
    }
}
