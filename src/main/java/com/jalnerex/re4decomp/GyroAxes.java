package com.jalnerex.re4decomp;

import android.view.Surface;

/**
 * Rotation-aware axis selection for the gyroscope stream: maps the sensor's own
 * axes onto yaw and pitch for the current display rotation.
 */
final class GyroAxes {
    private GyroAxes() { }

    /** Yaw rate for the given display rotation. */
    static float yaw(int rotation, float[] v) {
        // Only the two low bits are kept, so values 0–3 select the rotation. Each quarter turn
        // swaps the sensor's x and y axes, and the sign flips as needed.
        switch (rotation & 3) {
            case Surface.ROTATION_90: return v[0];
            case Surface.ROTATION_180: return -v[1];
            case Surface.ROTATION_270: return -v[0];
            default: return v[1];
        }
    }

    /** Pitch rate for the given display rotation. */
    static float pitch(int rotation, float[] v) {
        // Uses the same rotation mapping as yaw, with the other axis of each pair.
        switch (rotation & 3) {
            case Surface.ROTATION_90: return -v[1];
            case Surface.ROTATION_180: return -v[0];
            case Surface.ROTATION_270: return v[1];
            default: return v[0];
        }
    }
}
