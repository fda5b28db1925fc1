/*
 * Pairs an id with a fixed list of controls. The list is copied and wrapped, but the controls in
 * it are shared and can still be moved.
 */
package com.jalnerex.retrotouch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named set of touch controls. */
public final class RetroTouchLayout {
    private final String id;
    private final List<RetroTouchControl> controls;

    public RetroTouchLayout(String id, List<RetroTouchControl> controls) {
        this.id = id;
        this.controls = Collections.unmodifiableList(new ArrayList<>(controls));
    }

    public List<RetroTouchControl> getControls() {
        return controls;
    }
}
