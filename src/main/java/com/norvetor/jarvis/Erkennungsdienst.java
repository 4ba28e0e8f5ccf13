package com.norvetor.jarvis;

import android.content.Intent;
import android.speech.RecognitionService;

/**
 * Erkennungsdienst ohne eigene Erkennung: jede Anfrage wird sofort mit
 * einem Fehler beantwortet.
 */
public final class Erkennungsdienst extends RecognitionService {

    /** SpeechRecognizer.ERROR_CLIENT. */
    private static final int FEHLER_CLIENT = 5;

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        // Hier wird nicht zugehört: sofort mit Fehler absagen.
        try {
            callback.error(FEHLER_CLIENT);
        } catch (Exception ignoriert) {}
    }

    @Override
    protected void onStopListening(Callback callback) {}

    @Override
    protected void onCancel(Callback callback) {}
}
