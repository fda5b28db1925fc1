/*
 * Blends textured rectangles into a 640x480 bitmap by passing pixel arrays and a packed parameter
 * array to a native routine. begin must run first to set the target and its sampled vertical band.
 * draw then maps the destination through the canvas matrix, clips it, copies framebuffer pixels
 * into a shared array, lets native code compose into it and writes the covered rectangle back.
 * Decoded texture and mask pixels are cached per bitmap object.
 */
package com.jalnerex.re4decomp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.IdentityHashMap;

/** Composites title artwork into the 640x480 title framebuffer through the native compositor. */
final class StartupCompositor {
    private static final int WIDTH = 640, HEIGHT = 480;
    /**
     * Scratch copy of the framebuffer, row-major with a 640 stride, reused by every draw.
     */
    private final int[] framePixels = new int[WIDTH * HEIGHT];
    /**
     * Keyed by identity and never cleared or refreshed, so each bitmap object's pixels are read
     * once.
     */
    private final IdentityHashMap<Bitmap, int[]> decoded = new IdentityHashMap<>();
    private Bitmap target;
    /**
     * Defaults sample the full height.
     */
    private float sampleTop, sampleBottom = HEIGHT;

    void begin(Bitmap framebuffer) {
        begin(framebuffer, 0, HEIGHT);
    }

    /** Sets the framebuffer and the vertical span of it that is sampled. */
    void begin(Bitmap framebuffer, float top, float height) {
        if (framebuffer.getWidth() != WIDTH || framebuffer.getHeight() != HEIGHT)
            throw new IllegalArgumentException("Original title framebuffer");
        target = framebuffer;
        sampleTop = top;
        sampleBottom = top + height;
    }

    private int[] pixels(Bitmap bitmap) {
        int[] cached = decoded.get(bitmap);
        if (cached != null) return cached;
        cached = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(cached, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        decoded.put(bitmap, cached);
        return cached;
    }

    /** Composites one textured rectangle into the framebuffer in native code. */
    void draw(Canvas canvas, Bitmap texture, Bitmap mask, RectF destination, float[] tint,
              int alpha, int transType, int transSub, int blend) {
        if (target == null) throw new IllegalStateException("Missing title framebuffer");
        Matrix inverse = new Matrix();
        Matrix canvasMatrix = canvas.getMatrix();
        // A canvas matrix with no inverse, such as one with zero scale, draws nothing.
        if (!canvasMatrix.invert(inverse)) return;
        float[] matrix = new float[9];
        // The inverse maps framebuffer pixels back into canvas space, and its values go to native
        // code.
        inverse.getValues(matrix);
        RectF deviceBounds = new RectF(destination);
        canvasMatrix.mapRect(deviceBounds);
        // Bounds are rounded outward and clipped; for example, left -3.2 and right 100.4 give
        // columns 0 up to 101.
        int left = Math.max(0, (int) Math.floor(deviceBounds.left));
        int top = Math.max(0, (int) Math.floor(deviceBounds.top));
        int right = Math.min(WIDTH, (int) Math.ceil(deviceBounds.right));
        int bottom = Math.min(HEIGHT, (int) Math.ceil(deviceBounds.bottom));
        if (left >= right || top >= bottom) return;
        int[] texturePixels = pixels(texture);
        int[] maskPixels = mask == null ? null : pixels(mask);
        // Parameter order: texture and mask sizes (zero without a mask), six inverse matrix
        // values, the destination in canvas space, tint, alpha, transition and blend values, the
        // clipped pixel rectangle, then 0, the sample top, the width and the sample bottom.
        float[] shader = {
            texture.getWidth(), texture.getHeight(), mask == null ? 0f : mask.getWidth(),
            mask == null ? 0f : mask.getHeight(), matrix[Matrix.MSCALE_X], matrix[Matrix.MSKEW_X],
            matrix[Matrix.MTRANS_X], matrix[Matrix.MSKEW_Y], matrix[Matrix.MSCALE_Y],
            matrix[Matrix.MTRANS_Y], destination.left, destination.top, destination.right,
            destination.bottom, tint[0], tint[1], tint[2], alpha, transType, transSub,
            blend, left, top, right, bottom, 0, sampleTop, WIDTH, sampleBottom
        };
        // A non-zero transition type reads the whole framebuffer; only the covered rectangle is written back.
        if (transType == 0) target.getPixels(framePixels, top * WIDTH + left, WIDTH,
            left, top, right - left, bottom - top);
        else target.getPixels(framePixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        NativeBridge.startupCompose(framePixels, texturePixels, maskPixels, shader);
        // Writes back only the clipped rectangle, at the same offset it was read from.
        target.setPixels(framePixels, top * WIDTH + left, WIDTH,
            left, top, right - left, bottom - top);
    }
}
