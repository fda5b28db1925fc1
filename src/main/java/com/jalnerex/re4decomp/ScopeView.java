/*
 * Draws a scope overlay. On each frame it reads the native scope state, picks the artwork keyed by
 * the state's first value, renders into a 640x480 bitmap and shows rows 60 to 420 centered at
 * 16:9, then schedules the next frame while visible.
 */
package com.jalnerex.re4decomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;

/** Draws the scope overlay described by the native scope state. */
final class ScopeView extends View {
    /**
     * Drawing surface reused for each frame; only its 640x360 middle band is shown.
     */
    private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    private final Canvas source = new Canvas(picture);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Map<Integer, StartupArt> artwork;

    ScopeView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Replaces the artwork map, keyed by the first state value, and redraws.
     */
    void artwork(Map<Integer, StartupArt> value) {
        artwork = value;
        invalidate();
    }

    @Override protected void onDraw(Canvas output) {
        super.onDraw(output);
        int[] state = NativeBridge.scopeState();
        // No map, a zero first value or no matching entry means nothing is drawn this frame.
        StartupArt art = artwork == null || state[0] == 0 ? null : artwork.get(state[0]);
        if (art != null) {
            picture.eraseColor(Color.TRANSPARENT);
            art.beginFrame(picture);
            art.scope(source, paint, state);
            // Fits the 640x360 band in the view without distortion; a 1920x1200 view gives scale 3
            // and a 1920x1080 image with 60 pixels above and below.
            float scale = Math.min(getWidth() / 640f, getHeight() / 360f);
            float width = 640f * scale, height = 360f * scale;
            float left = (getWidth() - width) * .5f, top = (getHeight() - height) * .5f;
            output.drawBitmap(picture, new Rect(0, 60, 640, 420),
                new RectF(left, top, left + width, top + height), paint);
        }
        // Redraw every display refresh while visible.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
