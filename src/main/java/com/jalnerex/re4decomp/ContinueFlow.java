/*
 * Tracks the continue screen as a tick-driven state machine. DEAD opens after 270 ticks or a
 * confirm, GATE becomes CHOICE after 15 ticks, and a confirm in CHOICE starts an EXIT countdown of
 * 177 ticks for yes or 150 for no, ending in DONE. confirm and move return sound cue ids.
 */
package com.jalnerex.re4decomp;

final class ContinueFlow {
    enum Phase { DEAD, GATE, CHOICE, EXIT, DONE }

    Phase phase = Phase.DEAD;
    int deadFrame;
    int choiceFrame;
    int gate;
    int cursorFrame;
    int exitFrame;
    int remaining;
    boolean yes = true;

    void tick() {
        deadFrame++;
        if (phase != Phase.DEAD) choiceFrame++;
        cursorFrame++;
        switch (phase) {
            case DEAD -> { if (deadFrame >= 270) open(); }
            // gate counts 1 to 15, so CHOICE begins on the fifteenth tick after opening.
            case GATE -> { if (++gate >= 15) phase = Phase.CHOICE; }
            case CHOICE -> {}
            case EXIT -> { exitFrame++; if (--remaining <= 0) phase = Phase.DONE; }
            case DONE -> {}
        }
    }

    /**
     * Zeroing the counters restarts the choice animations from their first frame.
     */
    private void open() { phase = Phase.GATE; cursorFrame = choiceFrame = gate = 0; }

    /** Returns the sound cue to play, or -1 for none. */
    int confirm() {
        if (phase == Phase.DEAD) { open(); return -1; }
        if (phase != Phase.CHOICE) return -1;
        phase = Phase.EXIT; exitFrame = 0; remaining = yes ? 177 : 150;
        return yes ? 8 : 5;
    }

    int move(boolean value) {
        // Choosing the side already selected returns no cue; a real change restarts the cursor
        // animation.
        if (phase != Phase.CHOICE || yes == value) return -1;
        yes = value; cursorFrame = 0; return 6;
    }

    boolean choicesVisible() { return phase != Phase.DEAD; }
    boolean leaving() { return phase == Phase.EXIT || phase == Phase.DONE; }
}
