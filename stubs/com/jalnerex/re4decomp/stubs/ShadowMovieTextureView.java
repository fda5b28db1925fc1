/*
 * Stand-in for the device's video output, the view's side: under Robolectric a TextureView is never
 * drawn by a hardware renderer, so it never makes its SurfaceTexture. This shadow makes it as a
 * device does in the first draw after the view is attached and laid out: the view's own texture
 * (getSurfaceTexture), sized to the view, then onSurfaceTextureAvailable; each frame a producer
 * posts to it reaches onSurfaceTextureUpdated on the main thread. Detaching the view ends the
 * texture through TextureView's own code (onSurfaceTextureDestroyed, then release if asked).
 */
package com.jalnerex.re4decomp.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowMovieTextureView extends ShadowTextureView {
    /** The textures made so far, for the player that renders into a Surface made from one. */
    private static final Map<SurfaceTexture, Boolean> made = new WeakHashMap<>();

    @RealObject private TextureView view;

    static List<SurfaceTexture> textures() {
        synchronized (made) { return new ArrayList<>(made.keySet()); }
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                TextureViewReflector real = reflector(TextureViewReflector.class, view);
                if (view.getWidth() <= 0 || view.getHeight() <= 0) return true;
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!view.isAttachedToWindow() || real.getSurface() != null) return true;
                SurfaceTexture texture = new SurfaceTexture(false);
                texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
                texture.setOnFrameAvailableListener(frame -> {
                    // TextureView calls onSurfaceTextureUpdated during the next draw, after it has
                    // latched the new frame. This stub calls it straight from the frame-available
                    // callback, with no draw and no updateTexImage.
                    if (view.getSurfaceTextureListener() != null && real.getSurface() == frame)
                        view.getSurfaceTextureListener().onSurfaceTextureUpdated(frame);
                }, new Handler(Looper.getMainLooper()));
                real.setSurface(texture);
                synchronized (made) { made.put(texture, true); }
                if (view.getSurfaceTextureListener() != null)
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                return true;
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct void onAttachedToWindow();
        @Accessor("mSurface") SurfaceTexture getSurface();
        @Accessor("mSurface") void setSurface(SurfaceTexture texture);
    }
}
