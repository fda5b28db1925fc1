package com.jalnerex.re4decomp;

/**
 * Grows the playback queue size by a fixed step whenever the cumulative underrun
 * count increases. The size never shrinks.
 */
final class LatencyTuner {
    private static final int MINIMUM_MARGIN_CALLBACKS = 4;
    private final int capacity;
    private final int step;
    private int size;
    private int lastUnderruns;
    private int grown;

    LatencyTuner(int maximum, int step, int bufferFrames, int initial) {
        this.capacity = Math.max(1, maximum);
        this.step = Math.max(64, step);
        // The start size is at least twice the step and four buffer callbacks, capped at capacity.
        // For example, step 64, 192 buffer frames and initial 0 give max(128, 768, 0) = 768.
        this.size = Math.min(this.capacity, Math.max(Math.max(this.step * 2,
                bufferFrames * MINIMUM_MARGIN_CALLBACKS), initial));
    }
    int size() { return size; }
    int grown() { return grown; }

    /** Returns true only when the cumulative underrun count increased and capacity remains. */
    boolean check(int cumulativeUnderruns) {
        boolean newUnderrun = cumulativeUnderruns > lastUnderruns;
        // Updated even at capacity, so only increases since the previous call count as new
        // underruns.
        lastUnderruns = cumulativeUnderruns;
        if (newUnderrun && size < capacity) {
            size = Math.min(capacity, size + step);
            grown++;
            return true;
        }
        return false;
    }

    /**
     * Scales {@code multiplier} by frames/rate, rounded up. Missing or invalid
     * values fall back to 256 frames at 48000 Hz.
     */
    static int burst(String rawFrames, String rawRate, int multiplier) {
        int frames = 256;
        int rate = 48000;
        try {
            if (rawFrames != null) frames = Integer.parseInt(rawFrames.trim());
            if (rawRate != null) rate = Integer.parseInt(rawRate.trim());
        } catch (NumberFormatException ignored) {
            // The value that failed to parse keeps its default.
        }
        if (frames <= 0 || rate <= 0) {
            frames = 256;
            rate = 48000;
        }
        // Ceiling division in long to avoid overflow. For example, 256 frames, 48000 Hz and
        // multiplier 1000 give 256000 / 48000 = 5.33, rounded up to 6.
        return (int) (((long) frames * multiplier + rate - 1L) / rate);
    }
}
