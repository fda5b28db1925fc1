/*
 * Draws startup artwork while native code reports an active event title. The artwork is rendered
 * into a 640x480 offscreen bitmap, and the view redraws on every animation frame while it is
 * visible.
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

final class EventTitleView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    private final Canvas source = new Canvas(picture);
    private StartupArt artwork;

    EventTitleView(Context context) { super(context); setClickable(false); setFocusable(false); }
    void artwork(StartupArt value) { artwork = value; invalidate(); }
    void show(boolean visible, boolean drawing) { setVisibility(visible ? VISIBLE : GONE); if (drawing) invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] state = NativeBridge.eventTitleState();
        if (artwork != null && state[0] != 0) {
            picture.eraseColor(Color.TRANSPARENT);
            artwork.beginFrame(picture);
            artwork.draw(source, paint, 8000, state[1], 0, 1f);
            // Fits the 640x360 band (source rows 60 to 420) inside the view and centres it. A
            // 1920x1200 view gives scale 3, a 1920x1080 image and a top offset of 60.
            float scale = Math.min(getWidth() / 640f, getHeight() / 360f);
            float width = 640f * scale, height = 360f * scale;
            float left = (getWidth() - width) * 0.5f, top = (getHeight() - height) * 0.5f;
            canvas.drawBitmap(picture, new Rect(0, 60, 640, 420), new RectF(left, top, left + width, top + height), paint);
        }
        // Keeps animating only while visible; calling show with visible false stops the loop.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
