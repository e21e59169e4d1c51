package com.lantaro.ib;

import java.util.Locale;

/**
 * Playback times as the player shows them.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" ("0:00" for 0), "h:mm:ss" from one hour on; negative times read as 0. */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
