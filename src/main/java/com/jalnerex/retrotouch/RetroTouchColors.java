/*
 * Holds an immutable set of four opaque ARGB colors for a touch control: fill, pressed, border and
 * text. The one-argument factory picks pressed and text colors from the fill's relative luminance,
 * darkening light fills and lightening dark ones. The three-argument factory derives the border by
 * blending the fill 75% toward white. The constructor forces full alpha, so equality, hashing and
 * the hex string depend only on RGB.
 */
package com.jalnerex.retrotouch;

import java.util.Locale;

public final class RetroTouchColors {
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;
    private static final int DARK_TEXT = 0xff141414;
    /**
     * Relative luminance runs from 0 to 1; above this the fill counts as light.
     */
    private static final float LIGHT_LUMINANCE = 0.55f;

    private final int fillColor;
    private final int pressedColor;
    private final int borderColor;
    private final int textColor;

    public RetroTouchColors(int fillColor, int pressedColor, int borderColor, int textColor) {
        this.fillColor = opaque(fillColor);
        this.pressedColor = opaque(pressedColor);
        this.borderColor = opaque(borderColor);
        this.textColor = opaque(textColor);
    }

    public static RetroTouchColors of(int fillColor) {
        // A mid gray with channels of 0x80 linearizes to about 0.216, so it counts as dark and its
        // pressed color moves 55% toward white.
        boolean lightFill = luminance(fillColor) > LIGHT_LUMINANCE;
        int pressed = lightFill ? mix(fillColor, BLACK, 0.25f) : mix(fillColor, WHITE, 0.55f);
        int text = lightFill ? DARK_TEXT : WHITE;
        return of(fillColor, pressed, text);
    }

    public static RetroTouchColors of(int fillColor, int pressedColor, int textColor) {
        return new RetroTouchColors(fillColor, pressedColor, mix(fillColor, WHITE, 0.75f), textColor);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getPressedColor() {
        return pressedColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Keeps 30% of the fill by blending 70% toward black.
     */
    int baseColor() {
        return mix(fillColor, BLACK, 0.70f);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RetroTouchColors)) {
            return false;
        }
        RetroTouchColors other = (RetroTouchColors) obj;
        return fillColor == other.fillColor
                && pressedColor == other.pressedColor
                && borderColor == other.borderColor
                && textColor == other.textColor;
    }

    @Override
    public int hashCode() {
        int result = fillColor;
        result = 31 * result + pressedColor;
        result = 31 * result + borderColor;
        result = 31 * result + textColor;
        return result;
    }

    @Override
    public String toString() {
        // Masking drops alpha so each color prints as six hex digits.
        return String.format(Locale.US, "RetroTouchColors{fill=#%06X, pressed=#%06X, border=#%06X, text=#%06X}",
                fillColor & 0xFFFFFF, pressedColor & 0xFFFFFF, borderColor & 0xFFFFFF, textColor & 0xFFFFFF);
    }

    private static int mix(int from, int to, float fraction) {
        // The shifts leave higher bits in place; mixChannel masks them off, so alpha never enters
        // the blend.
        int red = mixChannel(from >> 16, to >> 16, fraction);
        int green = mixChannel(from >> 8, to >> 8, fraction);
        int blue = mixChannel(from, to, fraction);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static int mixChannel(int from, int to, float fraction) {
        int start = from & 0xff;
        int end = to & 0xff;
        // Blending 128 toward 255 at 0.55 gives 128 + 127 * 0.55 = 197.85, which rounds to 198.
        return Math.round(start + ((end - start) * fraction));
    }

    private static float luminance(int color) {
        return 0.2126f * linear(color >> 16) + 0.7152f * linear(color >> 8) + 0.0722f * linear(color);
    }

    private static float linear(int channel) {
        float normalized = (channel & 0xff) / 255f;
        // Applies the piecewise sRGB-to-linear curve: a straight segment near black and a 2.4
        // power above it.
        if (normalized <= 0.03928f) {
            return normalized / 12.92f;
        }
        return (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
    }

    private static int opaque(int color) {
        // Sets the alpha byte to 0xff whatever it was and leaves RGB unchanged.
        return 0xff000000 | color;
    }
}
