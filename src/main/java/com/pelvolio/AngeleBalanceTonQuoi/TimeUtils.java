/*
 * One static formatter that turns an int of milliseconds into a clock-style string.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Formats playback times.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00".
     */
    public static String format(int timeMs) {
        // Partial seconds are dropped: 59999 ms is 59 s and gives "0:59", while 3661000 ms is 3661
        // s and gives "1:01:01".
        int seconds = Math.max(timeMs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
