package com.jalnerex.re4decomp;

/** Tracks when a scene load may start and whether it completed for the current context. */
final class SceneLoadGate {
    private long generation;
    private boolean ready, started, firstFrame, confirmedFrame;
    private boolean focused, resumed, cancelled;

    /**
     * Clears the per-context flags but keeps focus, resume and cancel. The new generation makes
     * tokens from older contexts stale.
     */
    synchronized long newContext() {
        ready = started = firstFrame = confirmedFrame = false;
        return ++generation;
    }

    /** Returns a non-zero token for only the first frame of a context. */
    synchronized long firstFrame() {
        // Later calls in the same context return 0.
        if (firstFrame) return 0;
        firstFrame = true;
        return generation;
    }

    synchronized void confirmFrame(long token) {
        if (token == generation && firstFrame) confirmedFrame = true;
    }

    synchronized void focus(boolean value) { focused = value; }

    synchronized void resume(boolean value) { resumed = value; }

    /**
     * Succeeds at most once per context, and only after the first frame is confirmed while focused
     * and resumed.
     */
    synchronized boolean start() {
        if (cancelled || started || !confirmedFrame || !focused || !resumed)
            return false;
        return started = true;
    }

    synchronized boolean complete(long token) {
        // A stale token from an older context cannot mark the current load ready.
        if (token != generation || !started) return false;
        ready = true;
        return true;
    }

    synchronized boolean ready() { return ready; }

    /** True while a started load has not completed. */
    synchronized boolean busy() { return started && !ready; }

    synchronized long generation() { return generation; }

    /** Blocks new starts and reports whether no load is in progress. */
    synchronized boolean cancel() {
        // Nothing in this class clears cancelled, so it lasts for the gate's lifetime.
        cancelled = true;
        return !busy();
    }

    synchronized boolean cancelled() { return cancelled; }
}
