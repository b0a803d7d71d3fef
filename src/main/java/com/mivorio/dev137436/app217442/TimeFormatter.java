package com.mivorio.dev137436.app217442;

import java.util.Locale;

/** Formats the player's position for the time label. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in milliseconds as minutes and seconds, "m:ss" (e.g. "0:07", "12:05"). */
    public static String format(int millis) {
        // Integer division drops part-seconds, and minutes are never capped: 3,725,999 ms gives
        // "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
