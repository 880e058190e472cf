/*
 * Converts milliseconds to a clock string with truncating integer division, so 999 ms still shows
 * 0:00.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import java.util.Locale;

/**
 * Playback times for the time labels.
 */
public final class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
