/*
 * A stateless helper that turns a millisecond position into player text. Negative input is clamped
 * to zero, so -500 shows as 0:00.
 */
package com.miritix.alainmoloto;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    public static String format(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Example: 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s, shown as "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
