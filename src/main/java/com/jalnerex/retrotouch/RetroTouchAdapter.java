package com.jalnerex.retrotouch;

/** Receives what the touch overlay reports; every method does nothing until overridden. */
public class RetroTouchAdapter {
    /** A button, or a D-pad direction, was pressed or let go. */
    public void onAction(String id, boolean pressed) {
    }

    /** The movement stick, each axis -1..1, y down. */
    public void onMove(float x, float y) {
    }

    /** A look finger moved by this much, as fractions of the view's width and height. */
    public void onLook(float x, float y) {
    }

    /** The layout editor opened or closed. */
    public void onEditorStateChanged(boolean open) {
    }
}
