/*
 * Turns System.nanoTime readings into whole 30 fps frame steps, keeping the remainder in pending
 * so fractions are never lost between calls.
 */
package com.jalnerex.re4decomp;

/**
 * Counts whole frames of the original 30 frames per second against System.nanoTime, keeping the
 * part of a frame left over for the next call.
 */
final class OriginalFrameClock {
    /**
     * Equals 33,333,333 ns; integer division drops a third of a nanosecond per frame.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / 30;
    private boolean started;
    private long last;
    private long pending;

    /** The next advance starts counting from its own time. */
    void reset() {
        started = false;
        pending = 0;
    }

    /** Whole frames passed since the previous call; the first call after reset gives 0. */
    int advance(long nanoTime) {
        if (!started) {
            started = true;
            last = nanoTime;
            return 0;
        }
        // A backwards clock step adds 0, so pending never goes negative.
        pending += Math.max(0, nanoTime - last);
        last = nanoTime;
        int frames = (int) (pending / FRAME_NANOS);
        // Example: pending of 70,000,000 ns gives 2 frames and keeps 3,333,334 ns for later.
        pending -= frames * FRAME_NANOS;
        return frames;
    }

    /** Milliseconds until the next frame is due, at least 1. */
    long delayMillis() {
        // Rounds up to whole milliseconds: with 3,333,334 ns pending, the 29,999,999 ns left give
        // 30 ms.
        return Math.max(1, (FRAME_NANOS - pending + 999_999) / 1_000_000);
    }
}
