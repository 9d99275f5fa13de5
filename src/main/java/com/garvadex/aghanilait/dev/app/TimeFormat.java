/*
 * Formats a duration in milliseconds as elapsed time, dropping the fraction of a second.
 */
package com.garvadex.aghanilait.dev.app;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    public static String format(long milliseconds) {
        // Negative input counts as 0, giving "0:00"; for example, 3725000 ms is 3725 s, which
        // gives "1:02:05".
        long seconds = Math.max(0, milliseconds) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
