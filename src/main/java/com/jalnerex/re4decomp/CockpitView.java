/*
 * Draws the cockpit each frame by clearing a 640x480 offscreen bitmap, letting StartupArt paint
 * into it with the native cockpit state, then copying rows 60 to 420 onto the view. The copy is
 * scaled uniformly and pinned to the bottom-right corner inside the padding.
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

/** Paints the native cockpit bitmap into the live 640x360 game viewport. */
final class CockpitView extends View {
    private final Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    private final Canvas source = new Canvas(picture);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private StartupArt art;

    CockpitView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    void artwork(StartupArt value) {
        art = value;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without artwork nothing is drawn and no next frame is requested; artwork() restarts the
        // loop through invalidate.
        if (art == null) return;
        // Clearing first keeps the previous frame's pixels from showing through.
        picture.eraseColor(Color.TRANSPARENT);
        art.beginFrame(picture);
        art.cockpit(source, paint, NativeBridge.cockpitState());
        // The smaller axis ratio wins: a 1280x1000 view gives min(2, 2.78) = 2, so the band is
        // drawn at 1280x720.
        float scale = Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / 640f,
            (getHeight() - getPaddingTop() - getPaddingBottom()) / 360f);
        canvas.drawBitmap(picture, new Rect(0, 60, 640, 420),
            new RectF(getWidth() - getPaddingRight() - 640f * scale,
                getHeight() - getPaddingBottom() - 360f * scale,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), paint);
        // The redraw loop keeps itself going only while the view is visible.
        if (getVisibility() == View.VISIBLE) postInvalidateOnAnimation();
    }
}
