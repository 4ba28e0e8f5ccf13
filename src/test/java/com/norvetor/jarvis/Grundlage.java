package com.norvetor.jarvis;

import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KernServer;

/** Gemeinsamer Rahmen der Tests: Ersatz-Server auf einem freien Port und das Handy. */
@RunWith(RobolectricTestRunner.class)
public abstract class Grundlage {
    final Application app = RuntimeEnvironment.getApplication();
    KernServer server;
    Handy h;

    @Before public void vorher() throws Exception {
        server = new KernServer(0);
        h = new Handy();
    }

    @After public void nachher() {
        h.aufraeumen();
        server.stoppen();
    }

    String url() { return "http://127.0.0.1:" + server.port(); }

    /** Koppelt über Kern, wie es die Koppel-Seite tut. */
    void koppeln() { assertNull(Kern.koppeln(app, url(), server.code)); }

    /** Wartet, bis der Bildschirm den Text zeigt. */
    boolean zeigt(String text) { return h.warten(15000, () -> h.bildschirm().contains(text)); }
}
