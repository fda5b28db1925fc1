/*
 * Shows a full-screen menu dialog, drawn in a fixed virtual coordinate space, and turns touch, key
 * and gamepad input into callbacks that subclasses implement. On each draw, Screen builds a
 * GameMenuLayout from the view size, scales and shifts the canvas into virtual units and clears
 * the touch targets. It then lets drawScreen paint and register targets through button and
 * hotspot. A released touch is mapped back into virtual units and matched against those targets,
 * newest first. Key and motion events go to confirm, back, direction, auxiliary, turnPage and
 * rightStick. A held page trigger repeats through a posted runnable while continuousPageInput
 * allows it.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

abstract class GameScreenDialog extends Dialog {
    static final int PAPER = Color.rgb(221, 215, 194), GOLD = Color.rgb(212, 183, 121);
    static final int MUTED = Color.rgb(144, 145, 130), PANEL = Color.rgb(29, 31, 27);
    /**
     * Shared by every drawing helper, which sets its own style, color, size and typeface before
     * drawing, so callers cannot rely on earlier paint state.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt on every draw. onTouchEvent searches it from the end, so a target registered later
     * wins where targets overlap.
     */
    private final ArrayList<Hit> hits = new ArrayList<>();
    /**
     * Turns timed stick or hat samples into a direction code: plus or minus 1 is horizontal, plus
     * or minus 2 is vertical, and 0 is none, as decoded in onGenericMotionEvent.
     */
    private final GameMenuNavigation navigation = new GameMenuNavigation();
    private Screen screen;
    /** Virtual-space geometry of the screen; see {@link GameMenuLayout}. */
    GameMenuLayout layout = new GameMenuLayout(640, 480);
    /**
     * View pixels per virtual unit, copied from the layout on each draw and used by onTouchEvent
     * to invert that mapping; it stays 1 until the first draw.
     */
    private float scale = 1f;
    /**
     * -1, 0 or 1; it is nonzero while a page trigger is held and may be repeating.
     */
    private int heldPageDirection;
    /**
     * Last viewport sent to NativeBridge; modelWindow sends a new one only when a coordinate moves
     * by more than 0.00001.
     */
    private final float[] modelViewport = { -1, -1, -1, -1 };
    /**
     * Turns another page every 33 ms while a direction is held. It stops when the dialog is hidden
     * or the direction is cleared.
     */
    private final Runnable pageTick = new Runnable() {
        @Override public void run() {
            if (screen == null || !isShowing() || heldPageDirection == 0) return;
            // If the subclass has since turned continuous input off, heldPage(0) resets the
            // direction and removes pending ticks instead of just stopping.
            if (!continuousPageInput()) {
                heldPage(0);
                return;
            }
            turnPage(heldPageDirection);
            screen.postDelayed(this, 33);
        }
    };

    GameScreenDialog(Activity owner) {
        super(owner, android.R.style.Theme_Material_NoActionBar_Fullscreen);
    }

    /**
     * The Screen view must exist before setContentView, and it takes focus so key events reach
     * dispatchKeyEvent.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog never cancels itself, so closing is left to the subclass's back().
        setCancelable(false);
        screen = new Screen(getContext());
        setContentView(screen);
        screen.setFocusable(true);
        screen.setFocusableInTouchMode(true);
        screen.requestFocus();
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rectangles cleared by modelWindow show what
            // lies behind the window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // On API 33 and later the system back gesture is routed through the dispatcher to
            // back().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Stretches the window to the full display in both directions once the dialog starts.
        if (window != null) window.setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * These refresh helpers do nothing before onCreate has created the view.
     */
    final void refreshScreen() {
        if (screen != null) screen.invalidate();
    }
    final void refreshScreenOnAnimation() {
        if (screen != null) screen.postInvalidateOnAnimation();
    }
    final void refreshScreenAfter(long delayMillis) {
        if (screen != null) screen.postInvalidateDelayed(delayMillis);
    }

    @Override public void onBackPressed() { back(); }

    /**
     * Read on every draw; false keeps the Screen view on a software layer.
     */
    boolean hardwareDrawing() { return false; }
    /**
     * sourceHeight and sourceTop are passed into each new GameMenuLayout; the defaults of 480 and
     * 0 match the initial 640 by 480 layout.
     */
    float sourceHeight() { return 480f; }
    float sourceTop() { return 0; }
    abstract void back();
    /**
     * Key and stick input from this class passes one axis at a time, with the other set to 0; each
     * value is -1, 0 or 1.
     */
    abstract void direction(int x, int y);
    abstract void confirm();
    void auxiliary(int key) {}
    void turnPage(int direction) {}
    boolean continuousPageInput() { return false; }
    void touchBackground(float x, float y) {}
    /** Right-stick deflection in [-1, 1], zero inside the dead zone. */
    void rightStick(float x, float y) {}
    abstract void drawScreen(Canvas canvas);

    /**
     * Returns early when the direction is unchanged, so repeated trigger motion events do not
     * restart the repeat. Otherwise it cancels any pending tick, turns one page at once, and
     * schedules the first repeat 33 ms later.
     */
    private void heldPage(int direction) {
        if (direction == heldPageDirection) return;
        heldPageDirection = direction;
        if (screen != null) screen.removeCallbacks(pageTick);
        if (direction != 0 && continuousPageInput()) {
            turnPage(direction);
            if (screen != null) screen.postDelayed(pageTick, 33);
        }
    }

    @Override public void dismiss() {
        // Stops the page repeat so no tick stays posted after the dialog closes.
        heldPage(0);
        super.dismiss();
    }

    final void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF); paint.setTextAlign(Paint.Align.LEFT);
        // A null value is drawn as an empty string.
        canvas.drawText(value == null ? "" : value, x, y, paint);
    }
    final void rightText(Canvas canvas, String value, float rightX, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF); paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(value, rightX, y, paint);
        // The left alignment is restored because text() and paragraph() assume it.
        paint.setTextAlign(Paint.Align.LEFT);
    }
    final void centered(Canvas canvas, String value, float cx, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF); paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, cx, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
    /**
     * Draws a filled box with an outline; the active state uses a lighter fill and a 2-pixel gold
     * border. The paint is left in FILL style.
     */
    final void panel(Canvas canvas, RectF bounds, boolean active) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(active ? Color.rgb(52, 51, 39) : PANEL);
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(active ? 2 : 1);
        paint.setColor(active ? GOLD : Color.rgb(72, 77, 63));
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
    }
    final void modelWindow(Canvas canvas, RectF bounds) {
        modelWindow(canvas, bounds, true);
    }
    /**
     * Converts the virtual bounds to a normalized viewport through the layout and sends it to the
     * native side only when it changed. It then erases the rectangle to transparent and can add a
     * gold frame.
     */
    final void modelWindow(Canvas canvas, RectF bounds, boolean labelled) {
        float[] viewport = layout.normalized(new float[] {
            bounds.left, bounds.top, bounds.right, bounds.bottom });
        if (Math.abs(viewport[0] - modelViewport[0]) > .00001f
                || Math.abs(viewport[1] - modelViewport[1]) > .00001f
                || Math.abs(viewport[2] - modelViewport[2]) > .00001f
                || Math.abs(viewport[3] - modelViewport[3]) > .00001f) {
            System.arraycopy(viewport, 0, modelViewport, 0, 4);
            NativeBridge.setSubscreenModelViewport(
                    viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        // Clear only the screen-derived rectangle; the model is GL content behind this View.
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(bounds, paint);
        // Resetting the transfer mode makes later drawing composite normally instead of erasing.
        paint.setXfermode(null);
        if (labelled) {
            paint.setStyle(Paint.Style.STROKE); paint.setColor(GOLD); paint.setStrokeWidth(1);
            canvas.drawRect(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
    /**
     * A disabled button is drawn in the muted color and gets no touch target; the same holds for a
     * null action.
     */
    final void button(Canvas canvas, String label, RectF bounds, boolean active, boolean enabled,
            Runnable action) {
        panel(canvas, bounds, active);
        // A 5-unit baseline drop roughly centers 15-size text vertically in the box.
        centered(canvas, label, bounds.centerX(), bounds.centerY() + 5, 15,
                enabled ? PAPER : MUTED);
        // The bounds are copied, so the caller may reuse or change its RectF afterwards.
        if (enabled && action != null) hits.add(new Hit(new RectF(bounds), action));
    }
    final void hotspot(RectF bounds, Runnable action) {
        hits.add(new Hit(new RectF(bounds), action));
    }
    /** Register a touch target bounded by a quadrilateral. */
    final void hotspot(float[] polygon, Runnable action) {
        hits.add(new Hit(polygon, action));
    }
    /**
     * Shifts a rectangle by half the layout's extra space. For example, with extraX 80 and extraY
     * 0, the rectangle (0, 0, 100, 50) becomes (40, 0, 140, 50).
     */
    final RectF centeredBounds(float left, float top, float right, float bottom) {
        float offsetX = layout.extraX * 0.5f;
        float offsetY = layout.extraY * 0.5f;
        return new RectF(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
    }
    /**
     * Returns the string unchanged if it fits. Otherwise it drops characters from the end, one at
     * a time, until the prefix plus an ellipsis fits; this can leave only the ellipsis.
     */
    final String shorten(String value, float width, float size) {
        paint.setTextSize(size); paint.setTypeface(Typeface.SANS_SERIF);
        if (paint.measureText(value) <= width) return value;
        int count = value.length();
        while (count > 0 && paint.measureText(value.substring(0, count) + "…") > width) count--;
        return value.substring(0, count) + "…";
    }

    /**
     * Splits on newlines, keeping trailing empty pieces, and wraps each piece to the width. Lines
     * are spaced at 1.4 times the size, so size 10 gives 14. Lines are drawn only while y is at or
     * above bottom, and the method returns the baseline for the next line.
     */
    final float paragraph(Canvas canvas, String value, float x, float y, float width,
            float size, float bottom, int color) {
        paint.setTextSize(size);
        paint.setTypeface(Typeface.SANS_SERIF);
        for (String raw : value.split("\\n", -1)) {
            if (raw.isEmpty()) {
                // A blank line only advances y, even once it is past bottom.
                y += size * 1.4f;
                continue;
            }
            String line = raw;
            while (!line.isEmpty() && y <= bottom) {
                int count = paint.breakText(line, true, width, null);
                // breakText returns 0 when not even one character fits the width; breaking here
                // prevents an endless loop.
                if (count <= 0) break;
                if (count < line.length()) {
                    // Backs up to the last space before the cut so words stay whole. If no space
                    // is found, or it is at index 0, the line is cut mid-word.
                    int breakAt = line.lastIndexOf(' ', count - 1);
                    if (breakAt > 0) count = breakAt;
                }
                text(canvas, line.substring(0, count), x, y, size, color);
                // Trimming drops the space at the break, so the next line does not begin with it.
                line = line.substring(count).trim();
                y += size * 1.4f;
            }
        }
        return y;
    }

    /**
     * isPress excludes auto-repeat, so confirm, back and auxiliary fire once per press, while the
     * D-pad fires on every down event, repeats included. Returning true consumes the up events as
     * well.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean isPress = isDown && event.getRepeatCount() == 0;
        if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER) {
            if (isPress) confirm();
            return true;
        }
        if (key == KeyEvent.KEYCODE_BUTTON_B || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_BUTTON_START || key == KeyEvent.KEYCODE_ESCAPE) {
            if (isPress) back();
            return true;
        }
        if (key == KeyEvent.KEYCODE_BUTTON_L2 || key == KeyEvent.KEYCODE_BUTTON_R2) {
            int direction = key == KeyEvent.KEYCODE_BUTTON_L2 ? -1 : 1;
            // A release stops the repeat only if it matches the direction being held, so releasing
            // one trigger does not cancel the other.
            if (!isDown) {
                if (heldPageDirection == direction) heldPage(0);
            } else if (continuousPageInput()) {
                if (isPress) heldPage(direction);
            } else if (isPress) {
                turnPage(direction);
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isDown) direction(
                    key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0),
                    key == KeyEvent.KEYCODE_DPAD_UP ? -1 : (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0));
            return true;
        }
        if (key == KeyEvent.KEYCODE_BUTTON_X || key == KeyEvent.KEYCODE_BUTTON_Y
                || key == KeyEvent.KEYCODE_BUTTON_L1 || key == KeyEvent.KEYCODE_BUTTON_R1
                || key == KeyEvent.KEYCODE_BUTTON_SELECT) {
            if (isPress) auxiliary(key);
            return true;
        }
        // Any other gamepad key is swallowed instead of reaching the default handling.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick and D-pad sources are handled here; all other sources go to the default
        // handling.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                && (event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD)
            return super.onGenericMotionEvent(event);
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat is preferred; when both hat axes are within 0.25 of center, the left stick is
        // used instead.
        if (Math.abs(x) < .25f && Math.abs(y) < .25f) {
            x = event.getAxisValue(MotionEvent.AXIS_X);
            y = event.getAxisValue(MotionEvent.AXIS_Y);
        }
        int direction = navigation.sample(x, y, SystemClock.uptimeMillis());
        if (direction != 0) {
            // Vertical codes are halved, so -2 becomes direction(0, -1) and 1 becomes direction(1,
            // 0).
            direction(Math.abs(direction) == 1 ? direction : 0,
                    Math.abs(direction) == 2 ? direction / 2 : 0);
        }
        if (continuousPageInput()) {
            float left = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float right = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
            // Some controllers report the triggers as brake and gas, which are used when the
            // trigger axis reads 0.
            if (left == 0f) left = event.getAxisValue(MotionEvent.AXIS_BRAKE);
            if (right == 0f) right = event.getAxisValue(MotionEvent.AXIS_GAS);
            // The right trigger wins when both are past 0.5; releasing both sends 0, which stops
            // the repeat.
            heldPage(right > 0.5f ? 1 : (left > 0.5f ? -1 : 0));
        }
        InputDevice device = event.getDevice();
        // The second stick is read from Z and RZ when the device reports both ranges for this
        // source, and otherwise from RX and RY.
        boolean secondStick = device != null &&
                device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null &&
                device.getMotionRange(MotionEvent.AXIS_RZ, event.getSource()) != null;
        float rx = event.getAxisValue(secondStick ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
        float ry = event.getAxisValue(secondStick ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
        // A non-finite reading skips rightStick, but the event is still consumed.
        if (Float.isNaN(rx) || Float.isInfinite(rx)
                || Float.isNaN(ry) || Float.isInfinite(ry)) return true;
        rx = Math.abs(rx) < .15f ? 0 : Math.max(-1, Math.min(1, rx));
        // Applies a 0.15 dead zone and clamps to the range -1 to 1. The Y axis is negated so that
        // pushing up gives a positive value: a reading of -0.6 becomes 0.6.
        ry = Math.abs(ry) < .15f ? 0 : Math.max(-1, Math.min(1, -ry));
        rightStick(rx, ry);
        return true;
    }

    /**
     * A touch target is either a rectangle or a quadrilateral polygon, never both; the polygon is
     * cloned so the caller can reuse its array.
     */
    private static final class Hit {
        final RectF bounds; final float[] polygon; final Runnable action;
        Hit(RectF bounds, Runnable action) { this.bounds = bounds; polygon = null; this.action = action; }
        Hit(float[] polygon, Runnable action) { this.polygon = polygon.clone(); bounds = null;
                this.action = action; }
        boolean contains(float x, float y) {
            return polygon == null ? bounds.contains(x, y)
                    : GameMenuLayout.insideQuad(polygon, x, y);
        }
    }

    private final class Screen extends View {
        Screen(Context context) { super(context); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The layer type is checked on every draw, so a subclass can switch hardwareDrawing at
            // any time.
            int type = hardwareDrawing() ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE;
            if (getLayerType() != type) setLayerType(type, null);
            if (getWidth() <= 0 || getHeight() <= 0) return;
            layout = new GameMenuLayout(getWidth(), getHeight(), sourceHeight(), sourceTop());
            scale = layout.scale;
            canvas.drawColor(Color.BLACK);
            int save = canvas.save();
            canvas.scale(scale, scale);
            // The canvas is scaled first, then shifted by the layout top, so virtual y equal to
            // top lands at the view's top edge.
            canvas.translate(0, -layout.top);
            // Confine drawing to the visible part of the virtual screen.
            canvas.clipRect(0, layout.top, layout.width, layout.top + layout.visibleHeight);
            // Cleared right before drawScreen, so only the targets from the current frame can be
            // hit.
            hits.clear();
            drawScreen(canvas);
            // Touch target for returning, in the bottom-right corner of the visible area.
            float bottom = layout.top + layout.visibleHeight;
            // Added after drawScreen, so it sits last in the list and is checked first, taking
            // priority over any overlapping subclass target.
            hotspot(new RectF(layout.right(544), bottom - 23, layout.right(624),
                    bottom - 2), GameScreenDialog.this::back);
            canvas.restoreToCount(save);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Only a finger lift acts; all other touch actions are consumed without effect.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            if (scale <= 0) return true;
            // Inverts the draw transform. With scale 2 and top 20, a touch at (100, 60) maps to
            // (50, 50).
            float x = event.getX() / scale, y = event.getY() / scale + layout.top;
            for (int i = hits.size() - 1; i >= 0; i--) {
                if (hits.get(i).contains(x, y)) { hits.get(i).action.run(); return true; }
            }
            // When no target contains the point, the subclass receives it in virtual coordinates.
            touchBackground(x, y);
            return true;
        }
    }
}
