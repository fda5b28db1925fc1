/*
 * Shows the continue screen as a non-cancelable full-screen dialog over a captured frame. The
 * inner Screen's onDraw advances ContinueFlow at 30 ticks per second, draws the backdrop and
 * StartupArt's death layer into a 640x480 bitmap, and stretches it to the view. Key, joystick and
 * touch input go through flow.move or flow.confirm and then cue, which plays any returned sound.
 * When the flow reaches DONE, the dialog dismisses itself and reports the choice to the listener
 * once.
 */
package com.jalnerex.re4decomp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Modal continue screen shown after death. */
final class ContinueDialog extends Dialog {
    /**
     * completed receives flow.yes after the dialog has been dismissed.
     */
    interface Listener { void completed(boolean yes); }

    private final StartupArt art;
    private final ContinueFlow flow;
    private final Bitmap backdrop;
    private final Listener listener;
    private Screen screen;
    private boolean active = true;
    private boolean completed;
    /**
     * A value of 0 means there is no time baseline, so the first frame after it adds no elapsed
     * time.
     */
    private long previous;
    private double accumulator;
    /**
     * Last joystick direction (-1, 0 or 1), used so only changes of direction count as moves.
     */
    private int axis;

    ContinueDialog(Context context, StartupArt art, int[] live, ContinueFlow flow, Listener listener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.art = art; this.flow = flow; this.listener = listener;
        // live holds width, height, then row-major pixels from index 2, so it needs at least 2 +
        // width * height entries.
        backdrop = Bitmap.createBitmap(live[0], live[1], Bitmap.Config.ARGB_8888);
        backdrop.setPixels(live, 2, live[0], 0, 0, live[0], live[1]);
        // Together with the empty onBackPressed, this keeps the dialog open until the flow
        // finishes.
        setCancelable(false);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(screen = new Screen());
        screen.setFocusableInTouchMode(true);
        screen.requestFocus();
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override public void onBackPressed() {}

    /** Pauses or resumes the death scene animation and input. */
    void active(boolean value) {
        active = value;
        // Clearing the baseline keeps paused time from being counted after resuming. The
        // invalidate restarts drawing, because onDraw stops scheduling frames while inactive.
        previous = 0L;
        if (screen != null) screen.invalidate();
    }

    private void cue(int id) {
        // -1 means no cue, but the screen still redraws.
        if (id >= 0) {
            NativeBridge.continueSound(id);
            // These are the two values confirm returns when a choice is committed (8 for yes, 5
            // for no), so the native side is told only on commit.
            if (id == 5 || id == 8) NativeBridge.continueConfirmed();
        }
        if (screen != null) screen.invalidate();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean confirm = key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_DPAD_CENTER
            || key == KeyEvent.KEYCODE_ENTER;
        boolean yes = key == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean no = key == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Other keys get default handling; the handled keys are consumed even on key up, on repeat
        // or while inactive.
        if (!confirm && !yes && !no) return super.dispatchKeyEvent(event);
        if (active && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Left picks yes and right picks no.
            cue(confirm ? flow.confirm() : flow.move(yes));
        }
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            // A hat value under half deflection falls back to the X stick axis.
            if (Math.abs(x) < .5f) x = event.getAxisValue(MotionEvent.AXIS_X);
            int direction = x < -.5f ? -1 : x > .5f ? 1 : 0;
            // Holding the stick moves only once. axis is updated even while inactive, so a
            // direction held through a pause does not fire on resume.
            if (active && direction != 0 && direction != axis) cue(flow.move(direction < 0));
            axis = direction;
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    private final class Screen extends View {
        private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        private final Canvas canvas = new Canvas(picture);
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private boolean exitBackdrop;

        Screen() { super(ContinueDialog.this.getContext()); }

        @Override protected void onDraw(Canvas target) {
            long now = System.nanoTime();
            // Elapsed time is capped at 0.1 s, which is 3 ticks. A 1/60 s frame adds 0.5, so the
            // flow ticks every second frame.
            if (active && previous != 0L) accumulator += Math.min(.1, (now - previous) / 1e9) * 30.;
            previous = now;
            while (active && accumulator >= 1.) { flow.tick(); accumulator -= 1.; }
            // Once leaving, the native backdrop is requested each frame until a 640*480 + 2 array
            // arrives. It is written as 640x480, so the backdrop bitmap must be at least that
            // size.
            if (flow.leaving() && !exitBackdrop) {
                int[] exit = NativeBridge.deathBackdrop();
                if (exit != null && exit.length == 640 * 480 + 2) {
                    backdrop.setPixels(exit, 2, 640, 0, 0, 640, 480);
                    exitBackdrop = true;
                }
            }
            canvas.drawBitmap(backdrop, null, new RectF(0f, 0f, 640f, 480f), paint);
            art.beginFrame(picture);
            art.death(canvas, paint, flow);
            // The 640x480 picture is stretched to the full view without keeping its aspect ratio.
            target.drawBitmap(picture, null, new RectF(0f, 0f, getWidth(), getHeight()), paint);
            // completed ensures dismissal and the callback happen only once. Posting them runs
            // them after drawing, and no further frame is requested.
            if (active && flow.phase == ContinueFlow.Phase.DONE && !completed) {
                completed = true;
                post(() -> { dismiss(); listener.completed(flow.yes); });
            } else if (active) {
                postInvalidateOnAnimation();
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!active) return true;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // During the choice, a tap on the left half selects yes and on the right half
                // selects no, then confirms. In DEAD the confirm opens the gate instead.
                if (flow.phase == ContinueFlow.Phase.CHOICE)
                    cue(flow.move(event.getX() < getWidth() / 2f));
                cue(flow.confirm());
            }
            return true;
        }
    }
}
