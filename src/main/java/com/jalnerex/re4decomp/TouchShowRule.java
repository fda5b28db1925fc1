package com.jalnerex.re4decomp;

// Decides whether the touch overlay is shown, from the mode setting,
// whether a controller is connected, whether the screen was touched
// and whether a controller has been used.
final class TouchShowRule {

    static final int AUTO = 0;
    static final int FORCE = 1;
    static final int SUPPRESS = 2;

    // How far an axis must move before it counts as used
    static final float MOVED = 0.5f;

    private int mode = AUTO;

    // The screen was touched since a controller was last used
    private boolean touched;

    // A controller has been used at some point
    private boolean used;

    void setMode(int mode) {
        // Any value other than FORCE or SUPPRESS falls back to AUTO.
        this.mode = mode == FORCE || mode == SUPPRESS ? mode : AUTO;
    }

    int mode() {
        return mode;
    }

    boolean shown(boolean connected) {
        if (mode == FORCE)
            return true;

        // Without a controller the overlay is always shown
        if (!connected)
            return true;

        // With a controller connected, the overlay shows only after a touch, and in SUPPRESS only
        // until a controller is first used.
        return touched && (mode == AUTO || !used);
    }

    // The screen was touched; returns whether that is new. Ignored in
    // SUPPRESS mode once a controller has been used.
    boolean touch() {
        if (mode == SUPPRESS && used)
            return false;
        boolean changed = !touched;
        touched = true;
        return changed;
    }

    // A controller was used; returns whether that cleared a touch.
    boolean controller() {
        boolean wasTouched = touched;
        touched = false;
        // used is never cleared, so SUPPRESS ignores touches for the rest of the session.
        used = true;
        return wasTouched;
    }

    boolean touched() {
        return touched;
    }

    static String name(int mode) {
        return mode == FORCE ? "force" : mode == SUPPRESS ? "suppress" : "auto";
    }

    // Whether any axis moved beyond MOVED in either direction.
    static boolean moved(float... axes) {
        for (float axis : axes) {
            // Strictly greater, so an axis at exactly 0.5 does not count.
            if (Math.abs(axis) > MOVED)
                return true;
        }
        return false;
    }
}
