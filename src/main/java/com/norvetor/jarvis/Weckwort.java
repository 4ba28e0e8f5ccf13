/*
 * Scores each 1280-sample audio chunk for the wake word by chaining three TFLite models. The
 * window, mel rows and embeddings in roh, melZeilen and merkmale carry state from one verarbeite
 * call to the next. The constructor loads and sizes the models, runs a warm-up and clears that
 * state again. schliessen frees the interpreters, after which no further calls may be made.
 */
package com.norvetor.jarvis;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.tensorflow.lite.Interpreter;

/**
 * Erkennt das Weckwort "hey jarvis":
 *   Audio (1280 S.) -> 480 S. ueberlappend ergaenzen -> melspectrogram
 *   -> /10+2 -> Puffer von 76 Zeilen -> embedding (96 Werte) -> Puffer von
 *   16 Merkmalen -> hey_jarvis -> Punktzahl 0..1.
 * Liefert 0, bis 16 Merkmale gesammelt sind.
 */
public final class Weckwort {
    public static final int STUECK = 1280;

    private static final int MEL_FENSTER = 1760;         // 1280 + 480 Ergaenzung
    private static final int MEL_BREITE = 32;
    private static final int MEL_ZEILEN = 76;
    private static final int MERKMAL = 96;
    private static final int MERKMALE_NOETIG = 16;

    /** Aktueller Lade- bzw. Verarbeitungsschritt, zur Fehlersuche. */
    static volatile String schritt = "";

    private final Interpreter mel, einbettung, wort;
    private final float[] roh = new float[MEL_FENSTER];  // gleitendes Audiofenster
    private final ArrayDeque<float[]> melZeilen = new ArrayDeque<>();
    private final ArrayDeque<float[]> merkmale = new ArrayDeque<>();
    private final ByteBuffer melEin, melAus;
    private final ByteBuffer einbettEin, einbettAus;
    private final ByteBuffer wortEin, wortAus;
    private final int melAusZeilen;

    /** {@code xnnpack} schaltet den XNNPACK-Delegaten von TFLite ein oder aus. */
    public Weckwort(Context kontext, boolean xnnpack) throws Exception {
        // The same single-thread options apply to all three interpreters.
        Interpreter.Options opt = new Interpreter.Options().setNumThreads(1).setUseXNNPACK(xnnpack);
        schritt = "lade melspectrogram";
        mel = new Interpreter(laden(kontext, "melspectrogram.tflite"), opt);
        schritt = "lade embedding";
        einbettung = new Interpreter(laden(kontext, "embedding_model.tflite"), opt);
        schritt = "lade hey_jarvis";
        wort = new Interpreter(laden(kontext, "hey_jarvis_v0.1.tflite"), opt);
        schritt = "mel resize 1760";
        // Input sizes must be set before allocateTensors; the word model keeps its built-in shape.
        mel.resizeInput(0, new int[]{1, MEL_FENSTER});
        schritt = "mel allocate";
        mel.allocateTensors();
        schritt = "embedding resize";
        einbettung.resizeInput(0, new int[]{1, MEL_ZEILEN, MEL_BREITE, 1});
        schritt = "embedding allocate";
        einbettung.allocateTensors();
        schritt = "wort allocate";
        wort.allocateTensors();

        int[] ms = mel.getOutputTensor(0).shape();
        // Mel rows per call are read from the resized output shape, using its second-to-last
        // dimension.
        melAusZeilen = ms[ms.length - 2];
        melEin = puffer(MEL_FENSTER);
        melAus = puffer(melAusZeilen * MEL_BREITE);
        einbettEin = puffer(MEL_ZEILEN * MEL_BREITE);
        einbettAus = puffer(MERKMAL);
        wortEin = puffer(MERKMALE_NOETIG * MERKMAL);
        wortAus = puffer(1);
        zuruecksetzen();
        // Probelauf mit Stille, danach die Puffer wieder zuruecksetzen.
        schritt = "probelauf";
        // Seventeen silent chunks let the word model run at least once, first on the sixteenth
        // call, before the state is cleared again.
        for (int i = 0; i < MERKMALE_NOETIG + 1; i++) verarbeite(new short[STUECK]);
        zuruecksetzen();
        schritt = "bereit";
    }

    /** Puffer leeren und die Mel-Zeilen mit 1 vorfuellen. */
    public void zuruecksetzen() {
        Arrays.fill(roh, 0f);
        melZeilen.clear();
        for (int i = 0; i < MEL_ZEILEN; i++) {
            float[] z = new float[MEL_BREITE];
            // Ones fill all 76 rows so the embedding model gets full input from the first chunk.
            Arrays.fill(z, 1f);
            melZeilen.add(z);
        }
        merkmale.clear();
    }

    /** Verarbeitet genau 1280 Samples und liefert die Punktzahl 0..1. */
    public float verarbeite(short[] stueck) {
        // Moves the last 480 samples to the front so each window overlaps the previous chunk by
        // 480; stueck must hold at least 1280 values.
        System.arraycopy(roh, STUECK, roh, 0, MEL_FENSTER - STUECK);
        // Samples become floats without scaling.
        for (int i = 0; i < STUECK; i++) roh[MEL_FENSTER - STUECK + i] = stueck[i];

        ((Buffer) melEin).clear();
        for (float v : roh) melEin.putFloat(v);
        ((Buffer) melEin).rewind();
        ((Buffer) melAus).clear();
        mel.run(melEin, melAus);
        ((Buffer) melAus).rewind();
        for (int z = 0; z < melAusZeilen; z++) {
            float[] zeile = new float[MEL_BREITE];
            // Rescales each model value as value/10+2, e.g. -20 becomes 0.
            for (int s = 0; s < MEL_BREITE; s++) zeile[s] = melAus.getFloat() / 10f + 2f;
            melZeilen.add(zeile);
        }
        while (melZeilen.size() > 970) melZeilen.removeFirst();

        ((Buffer) einbettEin).clear();
        // Skips all but the newest 76 rows; the deque never holds fewer, because zuruecksetzen
        // prefills 76.
        int begin = melZeilen.size() - MEL_ZEILEN;
        int z = 0;
        for (float[] zeile : melZeilen) {
            if (z++ >= begin) for (float v : zeile) einbettEin.putFloat(v);
        }
        ((Buffer) einbettEin).rewind();
        ((Buffer) einbettAus).clear();
        einbettung.run(einbettEin, einbettAus);
        ((Buffer) einbettAus).rewind();
        float[] merkmal = new float[MERKMAL];
        for (int i = 0; i < MERKMAL; i++) merkmal[i] = einbettAus.getFloat();
        merkmale.add(merkmal);
        while (merkmale.size() > MERKMALE_NOETIG) merkmale.removeFirst();

        // After a reset this returns 0 for the first 15 calls.
        if (merkmale.size() < MERKMALE_NOETIG) return 0f;
        ((Buffer) wortEin).clear();
        for (float[] m : merkmale) for (float v : m) wortEin.putFloat(v);
        ((Buffer) wortEin).rewind();
        ((Buffer) wortAus).clear();
        wort.run(wortEin, wortAus);
        ((Buffer) wortAus).rewind();
        return wortAus.getFloat();
    }

    public void schliessen() {
        mel.close();
        einbettung.close();
        wort.close();
    }

    private static ByteBuffer puffer(int floats) {
        // Direct native-order buffers sized 4 bytes per float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder());
    }

    private static ByteBuffer laden(Context kontext, String name) throws Exception {
        InputStream is = kontext.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[16384];
        int n;
        while ((n = is.read(t)) > 0) out.write(t, 0, n);
        is.close();
        byte[] daten = out.toByteArray();
        // The model bytes are placed in a direct native-order buffer, the form the Interpreter
        // constructor accepts for a model.
        ByteBuffer bb = ByteBuffer.allocateDirect(daten.length).order(ByteOrder.nativeOrder());
        bb.put(daten);
        ((Buffer) bb).rewind();
        return bb;
    }
}
