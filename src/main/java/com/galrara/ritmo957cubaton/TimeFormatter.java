package com.galrara.ritmo957cubaton;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long milliSeconds) {
        // Negative positions show as 0:00. 65000 ms gives "1:05"; 3725000 ms gives 3725 s,
        // "1:02:05".
        long seconds = Math.max(0, milliSeconds) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
