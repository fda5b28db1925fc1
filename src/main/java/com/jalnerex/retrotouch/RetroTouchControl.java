/*
 * Holds one overlay control's kind, action, label and geometry, all in view fractions. The
 * factories fix the shape: square in fractions for all but the look zone. Afterwards only the
 * centre can change, through moveTo. The view reads the getters to draw, calls contains to
 * hit-test and calls moveTo when the editor drags a control.
 */
package com.jalnerex.retrotouch;

/**
 * One touch control. Its position is the centre and its size the extent, both as fractions of the
 * view: x and width of the view's width, y and height of its height.
 */
public final class RetroTouchControl {
    public enum Type { BUTTON, MOVE_STICK, D_PAD, LOOK_ZONE }

    private final Type type;
    private final String id;
    private final String action;
    private final String label;
    private float x, y;
    private final float width, height;

    private RetroTouchControl(Type type, String id, String action, String label,
            float x, float y, float width, float height) {
        this.type = type;
        this.id = id;
        this.action = action;
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** A D-pad whose directions report the actions nav_left, nav_up, nav_right and nav_down. */
    public static RetroTouchControl dPad(String id, float x, float y, float size) {
        // Action and label are empty here because the view reports the D-pad's directions itself
        // rather than this control's action.
        return new RetroTouchControl(Type.D_PAD, id, "", "", x, y, size, size);
    }

    public static RetroTouchControl moveStick(String id, float x, float y, float size) {
        return new RetroTouchControl(Type.MOVE_STICK, id, "", "", x, y, size, size);
    }

    public static RetroTouchControl lookZone(String id, float x, float y, float width, float height) {
        return new RetroTouchControl(Type.LOOK_ZONE, id, "", "", x, y, width, height);
    }

    public static RetroTouchControl button(String id, String action, String label,
            float x, float y, float size) {
        return new RetroTouchControl(Type.BUTTON, id, action, label, x, y, size, size);
    }

    public Type getType() {
        return type;
    }

    String getAction() {
        return action;
    }

    String getLabel() {
        return label;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Moves the centre, kept so that the whole control stays inside the view. */
    void moveTo(float x, float y) {
        // Clamps the centre between half the extent and one minus half of it, e.g. width 0.2 keeps
        // x within 0.1..0.9, so the edges never leave the view.
        this.x = Math.max(width / 2, Math.min(1 - width / 2, x));
        this.y = Math.max(height / 2, Math.min(1 - height / 2, y));
    }

    /** Whether a point, as fractions of the view, lies on the control. */
    boolean contains(float fx, float fy) {
        // Edges count as inside: with x 0.5 and width 0.2, a point at 0.6 is on the control.
        return Math.abs(fx - x) <= width / 2 && Math.abs(fy - y) <= height / 2;
    }
}
