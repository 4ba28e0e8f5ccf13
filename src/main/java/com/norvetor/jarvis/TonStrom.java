/*
 * Plays WAV clips one after another without gaps through one audio sink. anhaengen parses each
 * clip with wavKopf and queues only its PCM bytes. On the first call it also opens the sink and
 * starts a writer thread running schreibeLauf. That thread writes the queue out in 100 ms blocks,
 * brackets playback with Wiedergabe.start and ende, times audible silences between clips, and
 * stops early when Wiedergabe.abbrechen is set. beenden lets the thread finish once the queue is
 * empty and waits for it, and Spur is the AudioTrack-backed sink.
 */
package com.norvetor.jarvis;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Lückenlose Satzausgabe: Sätze werden als WAV angehängt und von einem eigenen
 * Faden nacheinander in eine Senke (einen AudioTrack) geschrieben, die beim
 * ersten Anhängen geöffnet wird.
 */
final class TonStrom {
    interface Senke {
        void oeffnen(int rate, int ch);

        void schreiben(byte[] data, int off, int len);

        long gespielteFrames();

        void schliessen();
    }

    private final Senke senke;
    private final LinkedBlockingQueue<byte[]> schlange = new LinkedBlockingQueue<>();
    private volatile boolean zu;
    private Thread faden;
    /**
     * rate stays -1 until the first clip arrives, and that negative value is what makes anhaengen
     * open the sink only once.
     */
    private int rate = -1, kanaele = 1;
    /**
     * Frames handed to the sink, touched only by the writer thread and compared with
     * gespielteFrames to estimate buffered audio.
     */
    private long geschrieben;
    volatile int stuecke;
    volatile long msLeerGesamt, msLeerMax;

    TonStrom(Senke senke) {
        this.senke = senke;
    }

    synchronized void anhaengen(byte[] wav) {
        int[] k = wavKopf(wav);
        // Rate and channel count come from the first clip only; later headers supply just the data
        // offset and length.
        if (rate < 0) {
            rate = k[0];
            kanaele = k[1];
            senke.oeffnen(rate, kanaele);
            faden = new Thread(this::schreibeLauf, "jarvis-tonstrom");
            faden.start();
        }
        // Rounds the byte count down to even so no 16-bit sample is split, e.g. 4801 becomes 4800.
        int len = k[3] & ~1;
        byte[] daten = new byte[len];
        System.arraycopy(wav, k[2], daten, 0, len);
        stuecke++;
        schlange.add(daten);
    }

    /** Schließt den Strom: wartet auf das Ausklingen des Restpuffers. */
    void beenden() {
        // The writer leaves its loop once a poll times out with this set and the queue empty;
        // before the first anhaengen there is no thread and the call returns at once.
        zu = true;
        Thread f = faden;
        if (f == null) return;
        try {
            f.join(600_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void schreibeLauf() {
        boolean gestartet = false;
        long leerSeit = -1;
        try {
            while (true) {
                if (Wiedergabe.abbrechen) break;
                // The 20 ms timeout keeps the loop checking abbrechen and zu while no data
                // arrives.
                byte[] wav = schlange.poll(20, TimeUnit.MILLISECONDS);
                if (wav == null) {
                    if (zu && schlange.isEmpty()) break;
                    // Silence is timed only after playback has begun, so the wait for the very
                    // first clip is not counted.
                    if (gestartet && leerSeit < 0) leerSeit = System.currentTimeMillis();
                    continue;
                }
                if (leerSeit >= 0) {
                    // Wartezeit ohne Daten, abzüglich des noch gepufferten Vorrats
                    long ms = System.currentTimeMillis() - leerSeit;
                    // Example at 24000 Hz: 48000 frames written (2000 ms) and 36000 played (1500
                    // ms) leave 500 ms buffered, so a 700 ms wait counts as a 200 ms gap.
                    long restMs = senke.gespielteFrames() * 1000 / rate;
                    long vorrat = Math.max(0, geschrieben * 1000 / rate - restMs);
                    long echtLeer = Math.max(0, ms - vorrat);
                    if (echtLeer > 0) {
                        msLeerGesamt += echtLeer;
                        msLeerMax = Math.max(msLeerMax, echtLeer);
                    }
                    leerSeit = -1;
                }
                if (!gestartet) {
                    gestartet = true;
                    Wiedergabe.start();
                    WachDienst.zustand = "spricht";
                }
                // Bytes for 100 ms of 16-bit audio, e.g. 4800 at 24000 Hz mono; the one-frame
                // floor keeps the step positive, and small blocks let abbrechen stop playback
                // within one block.
                int block = Math.max(kanaele * 2, rate / 10 * 2 * kanaele);
                for (int o = 0; o < wav.length; o += block) {
                    if (Wiedergabe.abbrechen) break;
                    int n = Math.min(block, wav.length - o);
                    senke.schreiben(wav, o, n);
                    geschrieben += n / (2 * kanaele);
                    WachDienst.pegel = 0.04f;
                }
            }
            // Unless aborted, waits until the playhead reaches every written frame so closing the
            // sink does not cut off the tail.
            if (!Wiedergabe.abbrechen) {
                while (!Wiedergabe.abbrechen && senke.gespielteFrames() < geschrieben) Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            senke.schliessen();
            WachDienst.pegel = 0f;
            // Only a stream that called start calls ende, keeping Wiedergabe.aktiv balanced.
            if (gestartet) Wiedergabe.ende();
        }
    }

    /** [Sample-Rate, Kanäle, Daten-Offset, Daten-Länge] aus einer WAV-Datei. */
    static int[] wavKopf(byte[] w) {
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 12 skips the RIFF id, size and WAVE tag, and 24000 Hz mono applies when no fmt
        // chunk precedes the data.
        int rate = 24000, kanaele = 1, off = 12;
        while (off + 8 <= w.length) {
            String tag = new String(w, off, 4, StandardCharsets.US_ASCII);
            int len = b.getInt(off + 4);
            if (tag.equals("fmt ")) {
                kanaele = b.getShort(off + 10);
                rate = b.getInt(off + 12);
            } else if (tag.equals("data")) {
                // Length is clamped to the bytes present, so a truncated file yields what it
                // holds.
                return new int[]{rate, kanaele, off + 8, Math.min(len, w.length - off - 8)};
            }
            // Odd-length chunks carry one pad byte, which is skipped.
            off += 8 + len + (len & 1);
        }
        throw new IllegalArgumentException("keine WAV-Daten");
    }

    static final class Spur implements Senke {
        private AudioTrack t;

        @Override
        public void oeffnen(int rate, int kanaele) {
            int maske = kanaele == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int min = AudioTrack.getMinBufferSize(rate, maske, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is the larger of four times the platform minimum and rate*kanaele bytes,
            // which is half a second of 16-bit audio, e.g. 24000 bytes at 24000 Hz mono.
            t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(maske)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(min * 4, rate * 2 * kanaele / 2))
                    .build();
            t.play();
        }

        @Override
        public void schreiben(byte[] d, int o, int n) {
            t.write(d, o, n);
        }

        @Override
        public long gespielteFrames() {
            // The playhead is an unsigned 32-bit counter, and the mask keeps it non-negative after
            // it wraps.
            return t.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        }

        @Override
        public void schliessen() {
            try {
                t.pause();
                t.flush();
                t.release();
            } catch (Exception ignored) {
            }
        }

        int unterlaeufe() {
            try {
                return t.getUnderrunCount();
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
