package com.norvetor.jarvis;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Die Bedienhilfe. Optional: sie läuft nur, wenn der Nutzer sie selbst
 * einschaltet. Sie wird nur gebraucht, um das Power-Menü zu öffnen, weil
 * eine App das Gerät nicht selbst ausschalten darf.
 */
public final class Bedienhilfe extends AccessibilityService {

    /** Aktive Instanz — null, solange NICHT auf dem Gerät erlaubt. */
    private static volatile Bedienhilfe aktiv;

    /** Öffnet das Power-Menü — false, wenn der Dienst fehlt oder die Aktion scheitert. */
    static boolean ausschaltMenue() {
        Bedienhilfe dienst = aktiv;
        return dienst != null && dienst.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
    }

    /** Ist die Bedienhilfe verbunden? Spiegelt den echten Dienststand. */
    static boolean erlaubt() { return aktiv != null; }

    @Override
    protected void onServiceConnected() { aktiv = this; }

    @Override
    public boolean onUnbind(Intent intent) { aktiv = null; return super.onUnbind(intent); }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nur auf Zuruf (performGlobalAction); kein Mitlesen, kein Tippen.
    }

    @Override
    public void onInterrupt() {}
}
