/*
 * Stand-in for the GL host: under Robolectric a GLSurfaceView never calls its Renderer. This
 * shadow drives the Renderer it is given the way a device does, with the main looper as the
 * render thread: once the view is attached and has a size, onSurfaceCreated and
 * onSurfaceChanged (again whenever the size changes), then onDrawFrame every 16 ms while resumed
 * in RENDERMODE_CONTINUOUSLY, or once after each requestRender in RENDERMODE_WHEN_DIRTY.
 * queueEvent runnables run on the same thread, in order, before the next frame (also while
 * paused, as on a device). onPause stops frames, onResume restarts them. No GL thread is started;
 * the renderer gets null for GL10 and EGLConfig (the app's renderers ignore both). Tests drive
 * frames with ShadowLooper idle / idleFor; onResume and onPause may come from any thread.
 */
package com.jalnerex.re4decomp.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /** Time between two frames in RENDERMODE_CONTINUOUSLY. */
    public static final long FRAME_MS = 16;

    @RealObject private GLSurfaceView view;
    private final Handler thread = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private final Runnable tick = this::tick;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean paused;
    private boolean dirty;
    private boolean created;
    private int width;
    private int height;
    private boolean posted;
    private boolean preserve;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        synchronized (this) {
            if (this.renderer != null)
                throw new IllegalStateException("setRenderer has already been called for this instance.");
            this.renderer = renderer;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { schedule(0); }
            @Override public void onViewDetachedFromWindow(View v) {
                // The GL thread ends with the window: the context is lost.
                synchronized (ShadowGLSurfaceView.this) { created = false; }
            }
        });
        schedule(0);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // GLSurfaceView throws IllegalArgumentException for a mode other than
        // RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY. This stub stores any value, and any
        // mode but RENDERMODE_CONTINUOUSLY then draws only when dirty or resized.
        synchronized (this) { this.renderMode = renderMode; }
        schedule(0);
    }

    @Implementation
    protected synchronized int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        synchronized (this) { dirty = true; }
        schedule(0);
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        if (event == null) throw new IllegalArgumentException("r must not be null");
        synchronized (this) { events.add(event); }
        schedule(0);
    }

    @Implementation
    protected void onPause() {
        synchronized (this) {
            paused = true;
            if (!preserve) created = false;
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (this) {
            paused = false;
            dirty = true;
        }
        schedule(0);
    }

    @Implementation
    protected synchronized void setPreserveEGLContextOnPause(boolean preserve) {
        this.preserve = preserve;
    }

    @Implementation
    protected synchronized boolean getPreserveEGLContextOnPause() {
        return preserve;
    }

    // The surface callbacks would reach the GL thread that this stand-in never starts.
    @Implementation protected void surfaceCreated(SurfaceHolder holder) {}
    @Implementation protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Implementation protected void surfaceDestroyed(SurfaceHolder holder) {}
    @Implementation protected void surfaceRedrawNeeded(SurfaceHolder holder) {}
    @Implementation protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable done) {
        // On a device, done runs only after the GL thread has drawn a frame. This stub runs it at
        // once, without drawing.
        done.run();
    }

    private synchronized void schedule(long delay) {
        if (posted) return;
        posted = true;
        thread.postDelayed(tick, delay);
    }

    private void tick() {
        synchronized (this) { posted = false; }
        while (true) {
            Runnable event;
            synchronized (this) { event = events.poll(); }
            if (event == null) break;
            event.run();
        }
        boolean draw;
        boolean create;
        boolean resize;
        int w = view.getWidth();
        int h = view.getHeight();
        synchronized (this) {
            // A detached view starts again from its attach listener.
            if (renderer == null || paused || !view.isAttachedToWindow()) return;
            if (w <= 0 || h <= 0) {
                // A resumed view waits for its size.
                schedule(FRAME_MS);
                return;
            }
            create = !created;
            resize = create || w != width || h != height;
            created = true;
            width = w;
            height = h;
            draw = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty || resize;
            dirty = false;
        }
        // A device passes the live GL10 and the chosen EGLConfig here. This stub passes null for
        // both, and null for GL10 in the two calls below.
        if (create) renderer.onSurfaceCreated(null, null);
        if (resize) renderer.onSurfaceChanged(null, w, h);
        if (draw) renderer.onDrawFrame(null);
        synchronized (this) {
            if (!paused && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty))
                schedule(FRAME_MS);
        }
    }
}
