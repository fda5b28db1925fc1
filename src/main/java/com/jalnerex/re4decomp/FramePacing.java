/*
 * Estimates the display refresh rate from vsync timestamps and derives how many vsyncs to wait per
 * frame at a 59.94 Hz rate.
 */
package com.jalnerex.re4decomp;

import java.util.Arrays;

/** Measures recent vertical blanking */
final class FramePacing {
    static final int WINDOW = 32;
    private final long[] deltas = new long[WINDOW];
    private long last = Long.MIN_VALUE;
    private int count;
    private int every = 1;
    private int candidate = 1;
    private double hz;

    static int everyFor(double hz) {
        // The 0.03 tolerance absorbs slight undershoot: 120 Hz gives 2, 90 Hz gives 1, and rates
        // below 59.94 Hz still give 1.
        return Math.max(1, (int) Math.floor(hz / 59.94 + 0.03));
    }

    /** Returns true only for a stable mode change, so pacing cannot chatter. */
    boolean vsync(long nanos) {
        long previous = last;
        last = nanos;
        if (previous == Long.MIN_VALUE || nanos <= previous) return false;
        deltas[count++] = nanos - previous;
        if (count < WINDOW) return false;
        count = 0;
        long[] sorted = deltas.clone();
        Arrays.sort(sorted);
        // The median of 32 intervals keeps stray vsyncs from skewing the rate.
        hz = 1_000_000_000.0 / sorted[WINDOW / 2];
        int desired = everyFor(hz);
        if (desired == every) { candidate = desired; return false; }
        // A new value must appear in two consecutive windows before every changes.
        if (desired != candidate) { candidate = desired; return false; }
        every = desired;
        return true;
    }

    int every() { return every; }
    double hz() { return hz; }

    void restart() {
        last = Long.MIN_VALUE;
        count = 0;
    }
}
