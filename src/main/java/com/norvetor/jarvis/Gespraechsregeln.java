/*
 * Decides whether an utterance ends the conversation. woerter turns text into lowercase word
 * tokens; ende walks those tokens greedily, consuming whole end phrases or single filler words,
 * and accepts only if at least one phrase matched. The static block tokenizes the phrase list with
 * the same woerter and sorts it longest first, so phrases and input are compared token by token.
 */
package com.norvetor.jarvis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Gesprächsregeln: erkennt, ob eine Äußerung das Gespräch beendet.
 * Ende‑Phrasen werden wörtlich als ganze Wörter verglichen.
 */
final class Gespraechsregeln {

    private Gespraechsregeln() {}

    static final String[] ENDE_WOERTER = {
            "danke", "danke dir", "danke schön", "dankeschön", "vielen dank",
            "passt", "passt schon", "passt danke", "passt danke dir",
            "das war's", "das wars", "das war es", "ok das war's", "okay das war's",
            "alles klar danke", "alles klar tschüss",
            "tschüss", "ciao", "bis später", "bis dann",
            "stopp", "stop", "halt", "sei still", "ruhe", "genug", "schluss", "fertig",
            "ende", "nichts mehr", "nein danke",
            "gut ist", "danke jarvis", "danke dir jarvis", "vielen dank jarvis",
            "super danke", "perfekt danke", "wunderbar danke",
            "passt so", "ist gut so", "alles gut", "alles bestens",
            "nein das war's", "nein das wars", "schon gut", "reicht"
    };
    static final String[] FUELLWOERTER = {
            "ok", "okay", "ja", "gut", "alles", "klar", "jarvis", "also", "na", "dann", "mal", "jetzt"
    };
    static final long NACHLAUF_MS = 600;
    static final int NACHFRAGE_S = 15;

    /** Wörter aus einem Text (klein, Umlaute, Apostroph, alles andere = Trenner). */
    static String[] woerter(String s) {
        // A null argument becomes the text "null" here rather than failing. The typographic
        // apostrophe and the backtick become ' so that "das war’s" yields the same tokens as "das
        // war's".
        String norm = String.valueOf(s).toLowerCase(Locale.GERMAN)
                .replace('\u2019', '\'').replace('`', '\'');
        List<String> liste = new ArrayList<>();
        // Any run of other characters splits, including digits. A leading separator produces an
        // empty first token, which the check below drops.
        for (String wort : norm.split("[^a-zäöüß']+")) {
            if (!wort.isEmpty()) liste.add(wort);
        }
        return liste.toArray(new String[0]);
    }

    /**
     * True, wenn das Stück eine Ende‑Phrase ergibt:
     * eine oder mehrere Phrasen, zwischendurch Füllwörter erlaubt, gesamt
     * höchstens sieben Wörter, ohne Fragezeichen. Die längste Phrase wird
     * zuerst geprüft.
     */
    static boolean ende(String text) {
        if (text == null || text.contains("?")) return false;
        String[] cand = woerter(text);
        // Empty input or more than seven tokens is rejected before any matching.
        if (cand.length == 0 || cand.length > 7) return false;
        int i = 0;
        int phrasen = 0;
        while (i < cand.length) {
            boolean passt = false;
            // Trace "ok danke jarvis tschüss": "ok" matches no phrase (the phrase "ok das war's"
            // needs "das" next), so it is a filler. "danke jarvis" is then consumed as one phrase
            // and "tschüss" as another, giving two phrases and true.
            for (String[] ph : ENDE) {
                if (i + ph.length <= cand.length
                        && Arrays.equals(Arrays.copyOfRange(cand, i, i + ph.length), ph)) {
                    i += ph.length;
                    phrasen++;
                    passt = true;
                    break;
                }
            }
            if (passt) continue;
            boolean fuell = false;
            for (String f : FUELL) {
                if (cand[i].equals(f)) {
                    fuell = true;
                    break;
                }
            }
            if (!fuell) return false;
            i++;
        }
        // Fillers alone, such as "ok ja", end with zero phrases and give false.
        return phrasen > 0;
    }

    private static final List<String[]> ENDE = new ArrayList<>();
    private static final Set<String> FUELL = new HashSet<>(Arrays.asList(FUELLWOERTER));
    static {
        for (String p : ENDE_WOERTER) ENDE.add(woerter(p));
        // längste Phrasen zuerst
        ENDE.sort((a, b) -> b.length - a.length);
    }
}
