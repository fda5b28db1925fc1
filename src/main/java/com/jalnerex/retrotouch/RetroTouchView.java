/*
 * Turns touches into control events. onTouchEvent sends each pointer to down, move and up, which
 * keep a Finger per pointer id with the control hit and the actions held, and report to the
 * listener. onDraw reads the same finger state to show presses live. releaseAll drops every finger
 * with release reports; it runs on cancel, on mode and layout changes, on the editor toggle and
 * when a controller hides the overlay. A delayed runnable, posted for a finger on free space,
 * toggles the editor unless that finger moves past the slop or lifts first.
 */
package com.jalnerex.retrotouch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws the gameplay layout's controls and tracks every finger on them: buttons report
 * {@code onAction}, the stick {@code onMove}, the D-pad its directions as actions and the look zone
 * {@code onLook}. A long press on free space opens the layout editor, where dragging moves a
 * control; another long press on free space closes it.
 */
public class RetroTouchView extends View {
    /**
     * The D-pad reports these ids from steer, and drawDPad lights each arm through pressed.
     */
    static final String LEFT = "nav_left", UP = "nav_up", RIGHT = "nav_right", DOWN = "nav_down";
    /** Below this part of its radius the D-pad presses no direction. */
    private static final float DPAD_DEAD = 0.3f;
    /**
     * Used for any action registered without colours of its own, and for the stick, the D-pad and
     * the look outline.
     */
    private static final RetroTouchColors PLAIN = RetroTouchColors.of(0xff3c3c3c);
    /**
     * Used when no layout is set and as the reported layout in OFF, so gameplay is never null.
     */
    private static final RetroTouchLayout NONE =
            new RetroTouchLayout("none", Collections.<RetroTouchControl>emptyList());

    /** One finger: the control it holds, or none (free space). */
    private static final class Finger {
        RetroTouchControl control;
        /**
         * The last raw pixel position, so move can turn each event into a delta; stickX and stickY
         * keep the last capped offset for drawing the knob.
         */
        float lastX, lastY;
        float stickX, stickY;
        /**
         * The actions this finger holds: a button's action or the D-pad's directions, each
         * reported released once.
         */
        final Set<String> held = new HashSet<>();
    }

    /**
     * Label overrides by action id, preferred by drawButton over the control's own label.
     */
    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, RetroTouchColors> colours = new HashMap<>();
    /**
     * Latched actions only change how buttons are drawn; they send no events.
     */
    private final Set<String> latched = new HashSet<>();
    /**
     * Keyed by pointer id, which stays the same for a finger through a gesture while its index in
     * the event can change.
     */
    private final SparseArray<Finger> fingers = new SparseArray<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixels a free-space finger may drift from its down point before its long press is dropped.
     */
    private final int slop;
    private RetroTouchLayout gameplay = NONE;
    private RetroTouchMode mode = RetroTouchMode.GAMEPLAY;
    /**
     * Never null: setListener replaces null with a do-nothing adapter.
     */
    private RetroTouchAdapter listener = new RetroTouchAdapter();
    private boolean autoHide = true;
    /** Hidden after a controller press while auto hiding; a touch shows it again. */
    private boolean controllerHidden;
    private boolean editing;
    /** The finger that may become a long press on free space, or -1. */
    private int pressFinger = -1;
    private float pressX, pressY;

    /**
     * Releasing everything first means no action stays held across the switch between playing and
     * editing.
     */
    private final Runnable longPress = () -> {
        pressFinger = -1;
        releaseAll();
        editing = !editing;
        invalidate();
        listener.onEditorStateChanged(editing);
    };

    public RetroTouchView(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Whether a controller's button or stick hides the overlay until the screen is touched. */
    public void setAutoHideOnController(boolean hide) {
        autoHide = hide;
        // Turning auto hide off while hidden shows the overlay at once instead of waiting for a
        // touch.
        if (!hide && controllerHidden) {
            controllerHidden = false;
            invalidate();
        }
    }

    public void registerAction(String id, String label) {
        labels.put(id, label);
        // Drops earlier colours, so a re-registered action falls back to PLAIN.
        colours.remove(id);
        invalidate();
    }

    public void registerAction(String id, String label, RetroTouchColors colors) {
        labels.put(id, label);
        colours.put(id, colors);
        invalidate();
    }

    public void setGameplayLayout(RetroTouchLayout layout) {
        // Fingers point at controls of the old layout, so they are let go before the swap.
        releaseAll();
        gameplay = layout == null ? NONE : layout;
        invalidate();
    }

    /** OFF hides the overlay and lets touches through; what was held is let go and the editor closed. */
    public void setMode(RetroTouchMode mode) {
        if (mode == this.mode) return;
        releaseAll();
        this.mode = mode;
        // Only OFF closes the editor, and only an open editor is reported closed.
        if (mode == RetroTouchMode.OFF && editing) {
            editing = false;
            listener.onEditorStateChanged(false);
        }
        invalidate();
    }

    public void setListener(RetroTouchAdapter listener) {
        this.listener = listener == null ? new RetroTouchAdapter() : listener;
    }

    /** Lets go of every held control, reporting each release. */
    public void resetInputState() {
        releaseAll();
        invalidate();
    }

    /** Shows an action as latched (held without a finger) or not. */
    public void setActionLatched(String id, boolean on) {
        // Redraws only when the set changed; latching an action that is already latched does
        // nothing.
        if (on ? latched.add(id) : latched.remove(id)) invalidate();
    }

    public RetroTouchLayout getCurrentLayout() {
        // In OFF the gameplay layout is kept, ready for when the mode returns.
        return mode == RetroTouchMode.GAMEPLAY ? gameplay : NONE;
    }

    private boolean shown() {
        // Drawing needs both GAMEPLAY and no controller hiding; touch handling checks only the
        // mode, so a hidden overlay still takes the touch that brings it back.
        return mode == RetroTouchMode.GAMEPLAY && !controllerHidden;
    }

    // ---- controllers -------------------------------------------------------

    private void controller(int source) {
        if (!autoHide || controllerHidden) return;
        // Full masks are compared because SOURCE_KEYBOARD shares the button class bit with
        // SOURCE_GAMEPAD.
        if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            // Held actions are let go before hiding, so nothing stays pressed while the overlay is
            // invisible.
            releaseAll();
            controllerHidden = true;
            invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        controller(event.getSource());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        controller(event.getSource());
        return super.onGenericMotionEvent(event);
    }

    // ---- touches -----------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // False in OFF lets touches reach the views below; a zero size would make the fraction
        // maths meaningless.
        if (mode == RetroTouchMode.OFF || getWidth() <= 0 || getHeight() <= 0) return false;
        // The touch that brings back a hidden overlay is then handled like any other.
        if (controllerHidden) {
            controllerHidden = false;
            invalidate();
        }
        // The action index names the pointer that went down or up; ACTION_MOVE carries every
        // pointer, so all of them are walked.
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down(event.getPointerId(index), event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    move(event.getPointerId(i), event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(event.getPointerId(index));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel brings no up events, so every finger is released here.
                releaseAll();
                break;
            default:
                break;
        }
        invalidate();
        // Every touch in GAMEPLAY is consumed, even on free space, so nothing under the overlay
        // receives it.
        return true;
    }

    /** The control under a point: any but the look zone first, then the look zone. */
    private RetroTouchControl hit(float x, float y) {
        // Converts pixels to fractions, e.g. x 540 on a 1080-wide view gives 0.5. A non-look
        // control returns as soon as it is met in list order, so it wins over any look zone it
        // overlaps.
        float fx = x / getWidth(), fy = y / getHeight();
        RetroTouchControl look = null;
        for (RetroTouchControl control : gameplay.getControls()) {
            if (!control.contains(fx, fy)) continue;
            if (control.getType() != RetroTouchControl.Type.LOOK_ZONE) return control;
            if (look == null) look = control;
        }
        return look;
    }

    private void down(int pointer, float x, float y) {
        Finger finger = new Finger();
        // The control is fixed at touch-down; sliding off it doesn't change which control the
        // finger drives.
        finger.control = hit(x, y);
        finger.lastX = x;
        finger.lastY = y;
        fingers.put(pointer, finger);
        if (finger.control == null) {
            // Free space: may become the long press that opens or closes the editor.
            removeCallbacks(longPress);
            pressFinger = pointer;
            pressX = x;
            pressY = y;
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            return;
        }
        // In the editor fingers only drag, so nothing is pressed or steered.
        if (editing) return;
        switch (finger.control.getType()) {
            case BUTTON:
                finger.held.add(finger.control.getAction());
                listener.onAction(finger.control.getAction(), true);
                break;
            case MOVE_STICK:
            case D_PAD:
                steer(finger, x, y);
                break;
            default:
                break;
        }
    }

    private void move(int pointer, float x, float y) {
        Finger finger = fingers.get(pointer);
        if (finger == null) return;
        // Slop is measured from the down point, not the last event, so slow drift also cancels the
        // press, e.g. 20 px in total against a 16 px slop.
        if (pointer == pressFinger && Math.hypot(x - pressX, y - pressY) > slop) {
            removeCallbacks(longPress);
            pressFinger = -1;
        }
        RetroTouchControl control = finger.control;
        if (control == null) return;
        if (editing) {
            // The pixel delta becomes a fraction, e.g. 54 px on a 1080-wide view moves x by 0.05;
            // moveTo then clamps it.
            control.moveTo(control.getX() + (x - finger.lastX) / getWidth(),
                    control.getY() + (y - finger.lastY) / getHeight());
        } else if (control.getType() == RetroTouchControl.Type.LOOK_ZONE) {
            // An event where only another pointer moved gives this finger no change and sends no
            // look.
            if (x != finger.lastX || y != finger.lastY)
                listener.onLook((x - finger.lastX) / getWidth(), (y - finger.lastY) / getHeight());
        } else if (control.getType() != RetroTouchControl.Type.BUTTON) {
            // The stick and D-pad keep following a finger even outside their circle; steer caps
            // the offset at length 1.
            steer(finger, x, y);
        }
        // Updated on every path, so the next drag or look delta starts from here.
        finger.lastX = x;
        finger.lastY = y;
    }

    private void up(int pointer) {
        // Lifting the free-space finger before the timeout cancels the editor toggle.
        if (pointer == pressFinger) {
            removeCallbacks(longPress);
            pressFinger = -1;
        }
        Finger finger = fingers.get(pointer);
        if (finger == null) return;
        fingers.remove(pointer);
        // Removed before release, so it no longer counts in pressed or holder on the next draw.
        release(finger);
    }

    /** The stick or D-pad under a finger: the offset from the control's centre over its radius. */
    private void steer(Finger finger, float x, float y) {
        RetroTouchControl control = finger.control;
        float radius = radius(control);
        // Offset in radii from the centre, e.g. a centre at 300 px, radius 100 and finger at 380
        // give dx 0.8.
        float dx = (x - control.getX() * getWidth()) / radius;
        float dy = (y - control.getY() * getHeight()) / radius;
        float length = (float) Math.hypot(dx, dy);
        // Caps at length 1 and keeps the direction: dx 3, dy 4 becomes 0.6, 0.8.
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        finger.stickX = dx;
        finger.stickY = dy;
        if (control.getType() == RetroTouchControl.Type.MOVE_STICK) {
            listener.onMove(dx, dy);
            return;
        }
        // Eight ways: a direction counts once its axis passes the dead zone and half the other.
        Set<String> now = new HashSet<>();
        // For example, dx 0.8 and dy 0.3 pass the dead zone and give only RIGHT, since 0.3 is
        // below 0.4; dx 0.6 and dy -0.5 give RIGHT and UP.
        if (length >= DPAD_DEAD) {
            if (Math.abs(dx) >= Math.abs(dy) / 2) now.add(dx < 0 ? LEFT : RIGHT);
            if (Math.abs(dy) >= Math.abs(dx) / 2) now.add(dy < 0 ? UP : DOWN);
        }
        // Iterates over a copy because entries are removed; releases go out before presses, so
        // moving from LEFT to UP reports LEFT up and then UP down.
        for (String id : new HashSet<>(finger.held)) {
            if (!now.contains(id)) {
                finger.held.remove(id);
                listener.onAction(id, false);
            }
        }
        for (String id : now) {
            // add fails for a direction already held, so a steady finger reports nothing new.
            if (finger.held.add(id)) listener.onAction(id, true);
        }
    }

    private void release(Finger finger) {
        for (String id : finger.held) listener.onAction(id, false);
        finger.held.clear();
        // The stick is recentred only outside the editor, where it was steered.
        if (!editing && finger.control != null
                && finger.control.getType() == RetroTouchControl.Type.MOVE_STICK)
            listener.onMove(0f, 0f);
    }

    private void releaseAll() {
        // A pending long press is dropped too, so a toggle can't fire after the fingers are gone.
        removeCallbacks(longPress);
        pressFinger = -1;
        for (int i = 0; i < fingers.size(); i++) release(fingers.valueAt(i));
        fingers.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(longPress);
        super.onDetachedFromWindow();
    }

    // ---- drawing -----------------------------------------------------------

    private float radius(RetroTouchControl control) {
        // Half the smaller pixel side: size 0.1 on a 1920x1080 view is 192 by 108 px, giving
        // radius 54, so the control draws as a circle inside its box.
        return Math.min(control.getWidth() * getWidth(), control.getHeight() * getHeight()) / 2;
    }

    private boolean pressed(String id) {
        for (int i = 0; i < fingers.size(); i++) {
            if (fingers.valueAt(i).held.contains(id)) return true;
        }
        return false;
    }

    /**
     * The first finger found on the control; only that finger's offset moves the knob.
     */
    private Finger holder(RetroTouchControl control) {
        for (int i = 0; i < fingers.size(); i++) {
            if (fingers.valueAt(i).control == control) return fingers.valueAt(i);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A hidden overlay draws nothing, but the fingers and the editor keep their state.
        if (!shown()) return;
        int width = getWidth(), height = getHeight();
        if (editing) canvas.drawColor(0x80000000);
        for (RetroTouchControl control : gameplay.getControls()) {
            float cx = control.getX() * width, cy = control.getY() * height;
            float r = radius(control);
            switch (control.getType()) {
                case LOOK_ZONE:
                    // The look zone is invisible in play and outlined only in the editor.
                    if (!editing) break;
                    rect.set(cx - control.getWidth() * width / 2, cy - control.getHeight() * height / 2,
                            cx + control.getWidth() * width / 2, cy + control.getHeight() * height / 2);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(PLAIN.getBorderColor());
                    canvas.drawRect(rect, paint);
                    label(canvas, "LOOK", cx, rect.bottom - r / 3, r / 3, r, PLAIN.getBorderColor());
                    break;
                case BUTTON:
                    drawButton(canvas, control, cx, cy, r);
                    break;
                case MOVE_STICK:
                    drawStick(canvas, control, cx, cy, r);
                    break;
                case D_PAD:
                    drawDPad(canvas, cx, cy, r);
                    break;
            }
        }
        if (editing) {
            // Text is at least 12 px, or a thirtieth of the height, fitted to 90% of the width.
            label(canvas, "Drag a control to move it \u00b7 long-press free space to finish",
                    width / 2f, height * 0.22f, Math.max(12, height / 30f), width * 0.9f, 0xffffffff);
        }
    }

    private RetroTouchColors colours(String action) {
        RetroTouchColors colors = colours.get(action);
        return colors == null ? PLAIN : colors;
    }

    private void drawButton(Canvas canvas, RetroTouchControl control, float cx, float cy, float r) {
        String action = control.getAction();
        RetroTouchColors colors = colours(action);
        // A finger or a latch shows the pressed colour, but only a finger lowers the face onto the
        // base and raises its alpha.
        boolean down = pressed(action), held = latched.contains(action);
        paint.setStyle(Paint.Style.FILL);
        // The base sits a little below the face, so the button reads raised.
        paint.setColor(colors.baseColor());
        paint.setAlpha(190);
        canvas.drawCircle(cx, cy + r * 0.08f, r, paint);
        paint.setColor(down || held ? colors.getPressedColor() : colors.getFillColor());
        paint.setAlpha(down ? 240 : 190);
        canvas.drawCircle(cx, cy - (down ? 0 : r * 0.06f), r * 0.92f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colors.getBorderColor());
        paint.setAlpha(230);
        // A latched button gets a ring in its text colour.
        paint.setStrokeWidth(held ? Math.max(3, r * 0.14f) : Math.max(1, r * 0.05f));
        if (held) paint.setColor(colors.getTextColor());
        canvas.drawCircle(cx, cy - (down ? 0 : r * 0.06f), r * 0.92f, paint);
        // A registered label wins even when null or empty, and then label draws no text.
        String text = labels.containsKey(action) ? labels.get(action) : control.getLabel();
        label(canvas, text, cx, cy - (down ? 0 : r * 0.06f), r * 0.6f, r * 1.6f, colors.getTextColor());
    }

    private void drawStick(Canvas canvas, RetroTouchControl control, float cx, float cy, float r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PLAIN.baseColor());
        paint.setAlpha(150);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, r * 0.03f));
        paint.setColor(PLAIN.getBorderColor());
        paint.setAlpha(200);
        canvas.drawCircle(cx, cy, r, paint);
        // No knob travel while editing; otherwise the knob moves up to 0.6 of the radius, so with
        // radius 0.4 its edge reaches the rim.
        Finger finger = editing ? null : holder(control);
        float kx = finger == null ? 0 : finger.stickX, ky = finger == null ? 0 : finger.stickY;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(finger == null ? PLAIN.getFillColor() : PLAIN.getPressedColor());
        paint.setAlpha(210);
        canvas.drawCircle(cx + kx * r * 0.6f, cy + ky * r * 0.6f, r * 0.4f, paint);
    }

    private void drawDPad(Canvas canvas, float cx, float cy, float r) {
        // Each arm is two thirds of the radius wide, drawn first as two crossing bars.
        float arm = r / 3;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PLAIN.baseColor());
        paint.setAlpha(190);
        rect.set(cx - r, cy - arm, cx + r, cy + arm);
        canvas.drawRect(rect, paint);
        rect.set(cx - arm, cy - r, cx + arm, cy + r);
        canvas.drawRect(rect, paint);
        String[] ids = {LEFT, UP, RIGHT, DOWN};
        // Left, top, right and bottom offsets in the order of ids; every arm stops at the centre
        // square.
        float[][] arms = {{-r, -arm, -arm, arm}, {-arm, -r, arm, -arm}, {arm, -arm, r, arm}, {-arm, arm, arm, r}};
        for (int i = 0; i < ids.length; i++) {
            paint.setColor(pressed(ids[i]) ? PLAIN.getPressedColor() : PLAIN.getFillColor());
            paint.setAlpha(210);
            rect.set(cx + arms[i][0], cy + arms[i][1], cx + arms[i][2], cy + arms[i][3]);
            rect.inset(arm * 0.12f, arm * 0.12f);
            canvas.drawRect(rect, paint);
        }
    }

    /** Text centred on a point, shrunk where it would be wider than room. */
    private void label(Canvas canvas, String text, float cx, float cy, float size, float room, int color) {
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        float wide = paint.measureText(text);
        // Scales by the ratio, e.g. size 30 with 200 px of text in 160 px of room becomes 24.
        if (wide > room) paint.setTextSize(size * room / wide);
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs on cy
        // instead of sitting them on it.
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
