package com.garnevia.laguiwanfalsoffline;

/** Formats a track time (thin until the playback issue lands). */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        return "0:00";
    }
}
