/*
 * Splits milliseconds into hours, minutes and seconds for display; negative input shows as 0:00,
 * and Locale.US keeps the digits ASCII.
 */
package com.brabevik.jhopechickenbecky;

import java.util.Locale;

/** Formats playback times as m:ss, or h:mm:ss from an hour on. */
final class TimeFormat
{
    private TimeFormat() {}

    static String format(int millis)
    {
        // Truncates rather than rounds: 59999 ms gives 0:59, and 3723000 ms gives 3723 s, which is
        // 1 h, 2 min and 3 s, so "1:02:03".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
