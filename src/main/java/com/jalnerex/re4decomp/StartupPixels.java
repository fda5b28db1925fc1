package com.jalnerex.re4decomp;

// The startup screen's pixel work: colour tint, blend units, the
// negative pass, bilinear sampling and the shimmer math. Kept apart
// from the startup screen's state so it runs under plain JVM tests.
final class StartupPixels {

    private StartupPixels() { }

    // Bilinear sample at fractional src coordinates, clamp-to-edge,
    // per-channel (alpha included) rounding.
    static int sample(int[] src, int w, int h, float fx, float fy) {
        // Clamping first keeps x and y in 0..w-1 and 0..h-1, so the int cast acts as floor. For
        // example, w=4 and fx=5.3 gives x=3, x0=x1=3 and tx=0.
        float x = Math.max(0f, Math.min(w - 1, fx));
        float y = Math.max(0f, Math.min(h - 1, fy));
        int x0 = (int) x, y0 = (int) y;
        // On the last column or row, the neighbour is the same texel, so edge pixels are repeated
        // rather than read out of bounds.
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float tx = x - x0, ty = y - y0;
        int topLeft = src[y0 * w + x0];
        int topRight = src[y0 * w + x1];
        int bottomLeft = src[y1 * w + x0];
        int bottomRight = src[y1 * w + x1];
        int out = 0;
        // Shifts 0, 8, 16 and 24 walk blue, green, red and alpha. The 0xFF mask drops the sign
        // bits that >> copies down from alpha.
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((topLeft >> shift) & 0xFF) * (1f - tx) + ((topRight >> shift) & 0xFF) * tx;
            float bottom = ((bottomLeft >> shift) & 0xFF) * (1f - tx) + ((bottomRight >> shift) & 0xFF) * tx;
            out |= StartupPixels.clamp(top * (1f - ty) + bottom * ty) << shift;
        }
        return out;
    }

    // RGB blend units. Mode 1 adds dst scaled by k/255 to src, mode 2
    // is additive with unit gains, mode 3 multiply (dst*src/255 + src),
    // mode 4 a plain multiply (dst*src/255), any other mode a crossfade
    // weighted by k/255; k <= 1 passes src through.
    static int blend(int dst, int src, int k, int mode) {
        // This is the only path that keeps src's own alpha. Every other mode returns an opaque
        // pixel.
        if (k <= 1)
            return src;
        int r = StartupPixels.channel((dst >> 16) & 0xFF, (src >> 16) & 0xFF, k, mode);
        int g = StartupPixels.channel((dst >> 8) & 0xFF, (src >> 8) & 0xFF, k, mode);
        int b = StartupPixels.channel(dst & 0xFF, src & 0xFF, k, mode);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int channel(int dst, int src, int k, int mode) {
        // Modes 2, 3 and 4 ignore k. Modes 3 and 4 use the src channel itself as the weight on
        // dst.
        float v = switch (mode) {
            case 1 -> dst * (k / 255f) + src;
            case 2 -> dst + src;
            case 3 -> dst * (src / 255f) + src;
            case 4 -> dst * (src / 255f);
            default -> dst * (k / 255f) + src * (1f - k / 255f);
        };
        return StartupPixels.clamp(v);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    // Multiplies each RGB channel by the tint (white keeps the texture
    // value); the result is opaque.
    static int tintRgb(int argb, float[] tint) {
        int r = StartupPixels.clamp(((argb >> 16) & 255) * tint[0] / 255f);
        int g = StartupPixels.clamp(((argb >> 8) & 255) * tint[1] / 255f);
        int b = StartupPixels.clamp((argb & 255) * tint[2] / 255f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    static float[] tint(float[] multiply, float[] region, float[][] curve,
                        float t, boolean repeat) {
        // Works on a copy, so the caller's multiply array is never changed. An empty curve returns
        // that copy untouched.
        float[] out = multiply.clone();
        if (curve.length == 0)
            return out;
        float a = StartupMath.curve(curve, t, 0f, repeat);
        if (region[0] + region[1] + region[2] + region[3] == 0f) {
            // No region: only the alpha takes the curve's value, the
            // RGB untouched
            out[3] = a;
            return out;
        }
        // Crossfades from multiply to region by a. For example, multiply 255, region 0 and a=0.25
        // give 191.25.
        for (int i = 0; i < 4; i++)
            out[i] = Math.max(0f, Math.min(255f,
                    multiply[i] * (1f - a) + region[i] * a));
        return out;
    }

    // The negative pass: each RGB channel scaled by a power-of-two gain
    // (1, 2 or 4, from the exponent clamped to 0..2), saturated at 255
    // and inverted.
    static int negative(int argb, int gain) {
        // Gain 5 clamps to 2, so scale is 4. A channel of 100 becomes 400, saturates to 255 and
        // inverts to 0.
        int scale = 1 << Math.min(2, Math.max(0, gain));
        int r = 255 - Math.min(255, ((argb >> 16) & 255) * scale);
        int g = 255 - Math.min(255, ((argb >> 8) & 255) * scale);
        int b = 255 - Math.min(255, (argb & 255) * scale);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // Stipple coefficient: a 0.04 factor times the shimmer slider,
    // raised by the phase.
    static int shimmerCoefficient(int shimmer, int phase) {
        // For shimmer 255 and phase 0: 1024 × 0.04 × 1000/1500 ≈ 27.3, giving 27. Phase 32 doubles
        // that to 54.
        return (int) (1024f * (shimmer / 255f) * 0.04f * 1000f / 1500f
                * (1f + phase / 32f));
    }

    // The shimmer driver: (component * (phase - bias)) >> 2, the bias
    // being 128 on the z axis.
    static float shimmerOffset(int component, int phase, boolean zAxis) {
        // The shift works on the int product, so it floors toward negative infinity. For example,
        // component 10, phase 0 on z gives -1280 >> 2 = -320, and -320/128 = -2.5.
        return (component * (phase - (zAxis ? 128 : 0)) >> 2) / 128f;
    }

}
