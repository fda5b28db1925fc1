/*
 * Runs a full-screen save-slot dialog whose state lives in a card flow. Key, joystick, touch and
 * back input become flow moves, confirms and backs, and the inner view draws each state into a
 * 640x480 bitmap that is scaled to the window. A main-looper handler runs the tick runnable, which
 * advances the flow by as many frames as the clock reports and re-posts itself until the dialog
 * closes. Save and delete requests go out through the listener, and the caller reports each result
 * back through completed. Every close path calls dismiss, which stops the ticks and notifies the
 * listener once.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;

final class SaveGameDialog extends Dialog {
    /**
     * Receives the slot chosen for a save or delete, and one notice when the dialog closes.
     */
    interface Listener {
        void save(int slot);
        void delete(int slot);
        void closed();
    }
    private final StartupArt art;
    private final GameSaveStore store;
    private final Listener listener;
    /**
     * Holds the phase, cursor, choice and operation state that input changes and drawing reads.
     */
    private final CardFlow flow = new CardFlow(true);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OriginalFrameClock clock = new OriginalFrameClock();
    /**
     * Slot headers drawn on the cards; completed replaces them after each save or delete.
     */
    private OriginalSaveHeader[] headers;
    private Screen screen;
    /**
     * Set once by dismiss; it stops the tick loop and makes late completed calls do nothing.
     */
    private boolean closed;
    /**
     * Held joystick direction (-1, 0 or 1) and how many ticks it has been held, which the tick
     * loop uses for auto-repeat.
     */
    private int stickDirection, stickTicks;
    SaveGameDialog(Activity owner, StartupArt art, GameSaveStore store, OriginalSaveHeader[] headers, Listener listener) {
        super(owner, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        this.art = art;
        this.store = store;
        this.listener = listener;
        this.headers = headers;
        // Starts the flow on the store's initial selection, with two durations from the art; the
        // second is the longer of two card durations.
        flow.open(headers, store.initialSelection(headers), art.cardDuration(10), Math.max(art.cardDuration(8), art.cardDuration(9)));
        // Not cancelable, so the back key goes through onBackPressed and the flow instead of
        // closing the dialog directly.
        setCancelable(false);
    }
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(screen = new Screen());
        screen.setFocusableInTouchMode(true);
        screen.requestFocus();
        Window w = getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // On Android 13 and later, back gestures reach onBackPressed through this dispatcher
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }
    @Override protected void onStart() {
        super.onStart();
        Window w = getWindow();
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Resets the clock before posting so time spent before start is not counted; removing
        // first keeps a restart from running two loops.
        clock.reset(); handler.removeCallbacks(tick); handler.post(tick);
    }
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // The clock returns how many frame steps are due, possibly zero, and each step
            // advances the flow once.
            int n = clock.advance(System.nanoTime());
            for (int i = 0; i < n; i++) {
                flow.tick();
                // Returns mid-batch once the flow reaches its closed phase, so no further steps or
                // re-posts follow.
                if (flow.phase == CardFlow.Phase.CLOSED) { dismiss(); return; }
                // While a save is busy or just done, plays the writing sound on the frames the art
                // marks as cues.
                if (flow.operation == CardFlow.Operation.SAVE && (flow.busy()
                    || flow.phase == CardFlow.Phase.DONE) && art.cardWritingCue(flow.operationFrame))
                    NativeBridge.menuSound(46);
                // Auto-repeat: the first repeat fires after 10 held ticks, and resetting the count
                // to 5 makes each later repeat fire every 5 ticks.
                if (stickDirection != 0 && ++stickTicks >= 10) {
                    move(stickDirection); stickTicks = 5;
                }
            }
            // Redraws only when at least one step ran.
            if (n > 0 && screen != null) screen.invalidate();
            // The clock supplies the wait until the next frame is due.
            handler.postDelayed(this, clock.delayMillis());
        }
    };
    /**
     * Plays a sound and redraws only when the flow reports that the cursor actually moved; choice
     * prompts use one sound and the slot list uses one per direction.
     */
    private void move(int direction) {
        if (flow.move(direction)) {
            NativeBridge.menuSound(flow.choices() ? 14 : direction < 0 ? 47 : 44);
            screen.invalidate();
        }
    }
    /**
     * True when a choice prompt is shown and the art lays its buttons side by side; left and right
     * keys then move instead of up and down.
     */
    private boolean horizontalChoices() {
        return flow.choices() && art.cardHorizontalChoices(flow.message);
    }
    /**
     * Compares phases before and after the flow's confirm. A returned operation is sent to the
     * listener with the cursor slot, reaching the closed phase dismisses, and any other phase
     * change plays a sound and redraws.
     */
    private void confirm() {
        CardFlow.Phase before = flow.phase;
        CardFlow.Operation operation = flow.confirm();
        if (operation != CardFlow.Operation.NONE) {
            store.rememberSelection(flow.cursor);
            NativeBridge.menuSound(4);
            if (operation == CardFlow.Operation.SAVE) NativeBridge.menuSound(45);
            screen.invalidate();
            // Any operation other than delete is sent as a save.
            if (operation == CardFlow.Operation.DELETE) listener.delete(flow.cursor);
            else listener.save(flow.cursor);
            return;
        }
        if (flow.phase == CardFlow.Phase.CLOSED) { NativeBridge.menuSound(5); dismiss(); }
        else if (flow.phase != before) {
            NativeBridge.menuSound(flow.phase == CardFlow.Phase.SELECT ? 5 : 4);
            screen.invalidate();
        }
    }
    /**
     * Called when a save or delete finishes. The refreshed headers replace both the dialog's copy
     * and the flow's, then the flow learns whether it succeeded (a null error), and failure plays
     * a different sound.
     */
    void completed(OriginalSaveHeader[] refreshed, IOException error) {
        if (closed) return;
        headers = refreshed; flow.refresh(refreshed); flow.completed(error == null);
        NativeBridge.menuSound(error == null ? 4 : 42);
        screen.invalidate();
    }
    @Override public void onBackPressed() {
        // Back is ignored while an operation is busy, so the flow cannot leave a card mid-write.
        if (flow.busy()) return;
        flow.back();
        if (flow.phase == CardFlow.Phase.CLOSED) dismiss();
        else { NativeBridge.menuSound(5); screen.invalidate(); }
    }
    /**
     * Clears the held stick as well as the tick loop; the closed flag keeps listener.closed to one
     * call even if dismiss runs again.
     */
    @Override public void dismiss() {
        handler.removeCallbacks(tick); stickDirection = 0; super.dismiss();
        if (!closed) { closed = true; listener.closed(); }
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Other keys get default handling. For the keys listed, only the down action is acted on,
        // but both down and up are consumed.
        if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN
            && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
            && key != KeyEvent.KEYCODE_BUTTON_A && key != KeyEvent.KEYCODE_BUTTON_B
            && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_DPAD_CENTER
            && key != KeyEvent.KEYCODE_BUTTON_START && key != KeyEvent.KEYCODE_BACK)
            return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // With side-by-side choices, vertical keys are consumed but ignored.
                if (horizontalChoices()) return true;
                move(-1); break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (horizontalChoices()) return true;
                move(1); break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (horizontalChoices()) move(-1); break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (horizontalChoices()) move(1); break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK: onBackPressed(); break;
            // A, Enter, centre and Start confirm on the first press only, so holding one does not
            // repeat confirm.
            default: if (event.getRepeatCount() == 0) confirm(); break;
        }
        return true;
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick-class sources are handled here.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return super.onGenericMotionEvent(event);
        boolean horizontal = horizontalChoices();
        // Reads the hat axis that matches the choice layout, falling back to the stick axis inside
        // the 0.5 dead zone; for example, hat 0 with stick -0.8 gives direction -1.
        float axis = event.getAxisValue(horizontal ? MotionEvent.AXIS_HAT_X : MotionEvent.AXIS_HAT_Y);
        if (Math.abs(axis) < 0.5f) axis = event.getAxisValue(horizontal ? MotionEvent.AXIS_X : MotionEvent.AXIS_Y);
        int direction = axis < -0.5f ? -1 : axis > 0.5f ? 1 : 0;
        // Moves once on a new direction and restarts the repeat count; returning to centre sets
        // direction 0, which stops auto-repeat.
        if (direction != stickDirection) { stickDirection = direction; stickTicks = 0; if (direction != 0) move(direction); }
        return true;
    }
    /**
     * Draws the card into a fixed 640x480 bitmap and maps touches back into that space.
     */
    private final class Screen extends View {
        final Bitmap source = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(source);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        StartupViewport viewport;
        Screen() { super(SaveGameDialog.this.getContext()); }
        @Override protected void onDraw(Canvas output) {
            // Rebuilt on every draw so it follows size changes; onTouchEvent uses the last one
            // built.
            viewport = new StartupViewport(getWidth(), getHeight(), StartupFlow.Phase.LOAD);
            source.eraseColor(Color.BLACK);
            art.beginFrame(source, viewport);
            art.animationFrame = flow.presentationFrame;
            art.card(canvas, paint, flow, headers);
            // Only the viewport's vertical band of the bitmap is stretched to fill the view.
            output.drawBitmap(source, new Rect(0, (int) viewport.top, 640, (int) (viewport.top + viewport.height)),
                new RectF(0, 0, getWidth(), getHeight()), paint);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Acts only on finger release; touches before the first draw are ignored because the
            // viewport is still null.
            if (event.getAction() != MotionEvent.ACTION_UP || viewport == null) return true;
            float y = viewport.sourceY(event.getY());
            if (flow.choices()) {
                float x = viewport.sourceX(event.getX());
                RectF[] bounds = art.cardChoiceBounds(flow.message);
                // A touch inside a choice's bounds selects that choice and confirms; a touch
                // outside every choice does nothing.
                for (int i = 0; i < bounds.length; i++) if (bounds[i].contains(x, y)) {
                    flow.choice = i; confirm(); return true;
                }
                return true;
            }
            if (flow.selecting()) {
                // In the slot list, source y above 340 goes back, below 210 moves up and above 270
                // moves down; for example, y 240 falls through to confirm.
                if (y > 340) { onBackPressed(); return true; }
                if (y < 210) { move(-1); return true; }
                if (y > 270) { move(1); return true; }
            }
            confirm();
            return true;
        }
    }
}
