package com.jalnerex.re4decomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/** Renders the binocular scope artwork, scaled to fit the view. */
final class BinocularView extends View
{
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Offscreen 640x480 surface the artwork draws into each frame; only rows 60-420 are shown.
     */
    private final Bitmap picture =
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    private final Canvas source =
        new Canvas(picture);
    private StartupArt art;

    BinocularView(Context context)
    {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    void artwork(StartupArt value)
    {
        art = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (art == null)
            return;
        // Cleared every frame so nothing from the previous frame shows through.
        picture.eraseColor(Color.TRANSPARENT);
        art.beginFrame(picture);
        art.binocular(source, paint, NativeBridge.binocularState());
        // Fits the 640x360 band inside the view and centers it: on 1920x1080 the scale is 3 with
        // no margins.
        float scale = Math.min(getWidth() / 640f, getHeight() / 360f);
        float w = 640f * scale;
        float h = 360f * scale;
        float x = (getWidth() - w) * 0.5f;
        float y = (getHeight() - h) * 0.5f;
        canvas.drawBitmap(picture, new Rect(0, 60, 640, 420),
            new RectF(x, y, x + w, y + h), paint);
        // Keeps redrawing every animation frame while visible; hidden views stop the loop.
        if (getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }
}
