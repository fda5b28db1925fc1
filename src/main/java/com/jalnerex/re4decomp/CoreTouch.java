/*
 * Turns on-screen touches into GameCube pad state on CoreInput. Buttons map to pad bits, a stick
 * reports movement, and a look area adds up drag deltas into a second stick. For each touch event
 * the caller runs beginEvent, then action or move, then fingerDown, so a finger already used by a
 * control never becomes a look finger. L, R and B can switch to latched toggles, and each change
 * of a toggle is reported to Host.
 */
package com.jalnerex.re4decomp;

import java.util.HashSet;
import java.util.Set;

final class CoreTouch {
    /**
     * Receives each latch state change so the UI can show it, and receives MENU presses and
     * releases through select.
     */
    interface Host { void latched(String action, boolean active); void select(boolean active); }

    /**
     * One layout entry. kind is BUTTON, STICK, LOOK or DPAD, and action is empty for the entries
     * that are not buttons.
     */
    static final class Control {
        final int kind; final String id; final String action;
        final float x, y, width, height;
        Control(int kind, String id, String action, float x, float y, float width, float height) { this.kind = kind; this.id = id; this.action = action; this.x = x; this.y = y; this.width = width; this.height = height; }
        /**
         * A button's id is its action name, and its width and height both equal size.
         */
        static Control button(String action, float x, float y, float size) { return new Control(BUTTON, action, action, x, y, size, size); }
    }

    /**
     * The accumulated look offset is clamped to this radius, and dividing by it maps the offset
     * onto a stick range of -1 to 1.
     */
    static final float LOOK_RANGE = 0.15f;
    static final String A = "a", B = "b", X = "x", Y = "y", Z = "z", L = "l", R = "r", START = "start", MENU = "menu", LEFT = "nav_left", UP = "nav_up", DOWN = "nav_down", RIGHT = "nav_right";
    /**
     * LABELS and COLOURS are indexed in step with ACTIONS, so all three arrays must keep the same
     * order and length.
     */
    static final String[] ACTIONS = {A, B, X, Y, Z, L, R, START, MENU};
    static final String[] LABELS = {"A", "B", "X", "Y", "Z", "L", "R", "START", "MENU"};
    static final int BUTTON = 0, STICK = 1, LOOK = 2, DPAD = 3;
    static final int GC_GREEN = rgb(16,155,97), GC_RED = rgb(246,57,44), GC_PURPLE = rgb(107,92,177), GC_GREY = rgb(221,221,221);
    static final int[] COLOURS = {GC_GREEN, GC_RED, GC_GREY, GC_GREY, GC_PURPLE, GC_GREY, GC_GREY, GC_GREY, GC_GREY};
    static final Control[] LAYOUT = {
        new Control(LOOK, "look", "", 0.75f, 0.50f, 0.50f, 1.00f),
        new Control(STICK, "stick", "", 0.14f, 0.70f, 0.30f, 0.30f),
        new Control(DPAD, "dpad", "", 0.11f, 0.36f, 0.20f, 0.20f),
        Control.button(L, 0.14f, 0.12f, 0.13f),
        Control.button(R, 0.84f, 0.12f, 0.13f),
        Control.button(Z, 0.93f, 0.30f, 0.09f),
        Control.button(Y, 0.80f, 0.46f, 0.11f),
        Control.button(X, 0.955f, 0.50f, 0.11f),
        Control.button(A, 0.875f, 0.68f, 0.17f),
        Control.button(B, 0.76f, 0.86f, 0.11f),
        Control.button(MENU, 0.42f, 0.08f, 0.085f),
        Control.button(START, 0.58f, 0.08f, 0.085f)
    };

    private final CoreInput input;
    private final Host host;
    private final Set<Integer> lookFingers = new HashSet<>();
    private float lookX, lookY;
    private boolean leftLatched, rightLatched, bLatched, latch, latchB, answered;

    CoreTouch(CoreInput input, Host host) { this.input = input; this.host = host; }

    /**
     * Returns an empty string for any action outside ACTIONS, such as the d-pad directions.
     */
    static String label(String action) { for (int index = 0; index < ACTIONS.length; index++) if (ACTIONS[index].equals(action)) return LABELS[index]; return ""; }
    /**
     * Packs an opaque ARGB int; for example, rgb(16,155,97) gives 0xff109b61.
     */
    static int rgb(int r, int g, int b) { return 0xff000000 | (r << 16) | (g << 8) | b; }

    // GameCube pad button bits
    static int gcButton(String action) { switch (action) {
        case A: return CoreInput.GC_A; case B: return CoreInput.GC_B; case X: return CoreInput.GC_X; case Y: return CoreInput.GC_Y; case Z: return CoreInput.GC_Z;
        case L: return CoreInput.GC_L; case R: return CoreInput.GC_R; case START: return CoreInput.GC_START;
        case LEFT: return CoreInput.GC_LEFT; case RIGHT: return CoreInput.GC_RIGHT; case UP: return CoreInput.GC_UP; case DOWN: return CoreInput.GC_DOWN;
        // MENU and unknown actions yield 0, which action treats as having no pad bit.
        default: return 0;
    } }

    void action(String action, boolean down) {
        // Any press marks the current event as answered, which stops fingerDown from turning that
        // finger into a look finger.
        if (down) answered = true;
        if (MENU.equals(action)) { host.select(down); return; }
        if (latch && (L.equals(action) || R.equals(action))) {
            // In latch mode only the press toggles L or R and forwards the new state. The release
            // is swallowed, so the button stays held.
            if (down) { boolean active = L.equals(action) ? !leftLatched : !rightLatched; if (L.equals(action)) leftLatched = active; else rightLatched = active; input.touchButton(gcButton(action), active); host.latched(action, active); }
            return;
        }
        if (latchB && B.equals(action)) {
            // When B latching is on, B toggles on each press in the same way.
            if (down) { bLatched = !bLatched; input.touchButton(gcButton(B), bLatched); host.latched(B, bLatched); }
            return;
        }
        int button = gcButton(action);
        if (button != 0) input.touchButton(button, down);
    }

    void move(float x, float y) { answered = true; input.touchStick(false, x, y); }

    void look(float dx, float dy) {
        // Drags steer the view only while at least one look finger is down.
        if (lookFingers.isEmpty()) return;
        lookX += dx; lookY += dy;
        float length = (float) Math.sqrt(lookX * lookX + lookY * lookY);
        // Scales both components by the same factor, which keeps the direction. An offset of (0.3,
        // 0) has length 0.3, becomes (0.15, 0) and reports a stick of (1, 0).
        if (length > LOOK_RANGE) { lookX *= LOOK_RANGE / length; lookY *= LOOK_RANGE / length; }
        input.touchStick(true, lookX / LOOK_RANGE, lookY / LOOK_RANGE);
    }

    void beginEvent() { answered = false; }
    void fingerDown(int pointer, boolean looking) { if (looking && !answered) lookFingers.add(pointer); }
    /**
     * The view recentres only when the last look finger lifts.
     */
    void fingerUp(int pointer) { if (lookFingers.remove(pointer) && lookFingers.isEmpty()) centreLook(); }
    void cancel() { lookFingers.clear(); centreLook(); }
    boolean looking() { return !lookFingers.isEmpty(); }
    boolean latched(String action) { return L.equals(action) ? leftLatched : R.equals(action) ? rightLatched : B.equals(action) && bLatched; }
    /**
     * Switching latch mode either way releases L and R, so neither is left held in the pad state.
     */
    void setLatch(boolean latch) { if (latch == this.latch) return; this.latch = latch; releaseLR(); }
    boolean latch() { return latch; }
    void setLatchB(boolean latchB) { if (latchB == this.latchB) return; this.latchB = latchB; releaseB(); }
    boolean latchB() { return latchB; }
    private void releaseB() { if (bLatched) host.latched(B, false); bLatched = false; input.touchButton(CoreInput.GC_B, false); }
    /**
     * Host hears only about buttons that were latched, but both pad bits are cleared in every
     * case.
     */
    private void releaseLR() { if (leftLatched) host.latched(L, false); if (rightLatched) host.latched(R, false); leftLatched = rightLatched = false; input.touchButton(CoreInput.GC_L, false); input.touchButton(CoreInput.GC_R, false); }
    private void centreLook() { lookX = lookY = 0f; input.touchStick(true, 0f, 0f); }

    void reset() {
        lookFingers.clear(); lookX = lookY = 0f;
        if (leftLatched) host.latched(L, false); if (rightLatched) host.latched(R, false); if (bLatched) host.latched(B, false);
        leftLatched = rightLatched = bLatched = false;
        // Unlike cancel, this sends no centred look stick. It hands the rest of the clearing to
        // input.touchClear.
        input.touchClear();
    }
}
