/*
 * Gates one movie session with a generation token: attach returns a fresh one, while detach and
 * close bump the generation so holders of older tokens fail current(). prepared and presented
 * record progress only for the current token, presented only after prepared, and canPlay also
 * needs foreground.
 */
package com.jalnerex.re4decomp;

final class StartupMovieState {
    private long generation;
    private boolean surface;
    private boolean prepared;
    private boolean presented;
    private boolean foreground;
    private boolean closed;

    long attach() {
        // After close, current() rejects every token, so this -1 never passes.
        if (closed) return -1;
        surface = true;
        presented = false;
        prepared = false;
        return ++generation;
    }

    void detach() {
        ++generation;
        presented = false;
        prepared = false;
        surface = false;
    }

    boolean prepared(long token) {
        if (!current(token)) return false;
        prepared = true;
        return true;
    }

    boolean presented(long token) {
        if (!current(token) || !prepared) return false;
        presented = true;
        return true;
    }

    void foreground(boolean value) {
        foreground = value;
    }

    boolean current(long token) {
        return !closed && surface && token == generation;
    }

    boolean canPlay() {
        return !closed && surface && foreground && prepared;
    }

    boolean hasPresented() {
        return presented;
    }

    void close() {
        detach();
        closed = true;
        foreground = false;
    }
}
