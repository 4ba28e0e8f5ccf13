package com.norvetor.jarvis;

public final class R {
    public static final class drawable {
        public static final int symbol = 0x7f010000;
    }
    public static final class string {
        public static final int bedienhilfe_text = 0x7f020000;
    }
    public static final class xml {
        public static final int assistent = 0x7f030000;
        public static final int bedienhilfe = 0x7f030001;
        public static final int erkennung = 0x7f030002;
    }
}
