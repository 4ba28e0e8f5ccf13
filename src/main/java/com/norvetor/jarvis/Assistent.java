package com.norvetor.jarvis;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

/**
 * Dienst für die Rolle als Standard-Assistent. Merkt sich die aktive
 * Instanz, damit die Assistent-Sitzung von außen angezeigt werden kann.
 */
public final class Assistent extends VoiceInteractionService {

    /** Aktive Instanz — null, solange der Dienst nicht bereit ist. */
    private static volatile Assistent aktiv;

    @Override
    public void onReady() {
        super.onReady();
        aktiv = this;
    }

    @Override
    public void onShutdown() {
        aktiv = null;
        super.onShutdown();
    }

    /**
     * Zeigt die Assistent-Sitzung im Nur-Anzeigen-Modus. false, wenn der
     * Dienst nicht aktiv ist oder das Anzeigen fehlschlägt.
     */
    static boolean orbZeigen() {
        Assistent dienst = aktiv;
        if (dienst == null)
            return false;
        try {
            Bundle extras = new Bundle();
            extras.putBoolean(AssistentSitzungsDienst.NUR_ANZEIGEN, true);
            dienst.showSession(extras, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
