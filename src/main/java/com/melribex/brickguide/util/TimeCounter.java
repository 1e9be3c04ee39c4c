package com.melribex.brickguide.util;

/**
 * A stopwatch for timing log messages: start() marks a moment, getTime() tells the time since.
 */
public class TimeCounter {
    private static long sStart = System.nanoTime();

    /** Marks the current moment. */
    public static void start() {
        sStart = System.nanoTime();
    }

    /** The time since the last start(), for example "12.345 ms". */
    public static String getTime() {
        return String.format("%.3f ms", (System.nanoTime() - sStart) / 1e6);
    }
}
