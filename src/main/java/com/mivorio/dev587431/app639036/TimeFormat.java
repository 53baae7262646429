package com.mivorio.dev587431.app639036;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** A position or duration in milliseconds as "m:ss". */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
