/*
 * Formats a millisecond count as a clock string, switching from m:ss to h:mm:ss once the value
 * reaches an hour.
 */
package com.daltavik.sholawatnabifulloffline;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour up: 61000 gives "1:01". */
    static String format(int millis) {
        // Negative input is clamped to 0, giving "0:00". Integer division drops partial seconds,
        // so 5999 gives "0:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        // For 3661000 ms: seconds = 3661, hours = 1, minutes = 61 % 60 = 1, and the result is
        // "1:01:01".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
