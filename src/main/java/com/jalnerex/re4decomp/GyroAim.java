package com.jalnerex.re4decomp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/**
 * Forwards gyroscope readings, adjusted for display rotation, smoothed and scaled by
 * the sensitivity, as aim deltas to {@link CoreBridge#gyro}.
 */
final class GyroAim implements SensorEventListener {
    /**
     * Sensitivity multiplier range and its step.
     */
    static final float MIN_SENSITIVITY = 0.5f;
    static final float MAX_SENSITIVITY = 3.0f;
    static final float SENSITIVITY_STEP = 0.25f;

    private final Activity activity;
    private final SensorManager sensors;
    private final Sensor gyroscope;
    private final Handler handler;
    /** Steady-hand smoothing, per sample: follow * incoming + (1 - follow) * state. */
    private static final float FOLLOW = 0.35f;
    /** Rad/s below which hand trembles produce no delta at all. */
    private static final float STILL = 0.006f;
    /** Readings older than this stop the aim instead of being applied. */
    private static final long STALE_NANOS = 150_000_000L;

    /**
     * listening mirrors whether this listener is currently registered.
     */
    private boolean enabled, resumed, listening;
    private float pitch, yaw;
    private volatile float sensitivity = 1.0f;

    GyroAim(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        gyroscope = sensors == null ? null
                : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    /** Whether this device reports a gyroscope at all. */
    static boolean available(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Activity.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /** Snap onto the 0.25 steps, or fall back to neutral when out of range. */
    static float clampSensitivity(float value) {
        // Out-of-range values reset to 1 instead of clamping to an edge. For example, 1.1 gives
        // round(4.4) = 4, so 1.0; 1.2 gives round(4.8) = 5, so 1.25.
        if (Float.isNaN(value) || value < MIN_SENSITIVITY || value > MAX_SENSITIVITY) return 1f;
        return Math.round(value / SENSITIVITY_STEP) * SENSITIVITY_STEP;
    }

    /** Any thread: onSensorChanged reads it per event. */
    void setSensitivity(float value) {
        sensitivity = clampSensitivity(value);
        Log.i("RE4Input", "gyro aiming: sensitivity " + sensitivity);
    }

    void setEnabled(boolean enabled) {
        // Without a gyroscope this stays false, so update() never registers a missing sensor.
        this.enabled = enabled && gyroscope != null;
        Log.i("RE4Input", "gyro aiming " + (this.enabled ? "on"
                : gyroscope == null ? "off (no gyroscope)" : "off"));
        update();
    }

    /** Lifecycle: the sensor is only listened to while resumed and enabled. */
    void resume() { resumed = true; update(); }

    void pause() { resumed = false; update(); }

    private void update() {
        boolean on = enabled && resumed;
        // Only a change between on and off touches the sensor manager. Turning off also zeroes the
        // aim, so no last delta keeps applying.
        if (on == listening) return;
        listening = on;
        if (on) sensors.registerListener(this, gyroscope,
                SensorManager.SENSOR_DELAY_GAME, handler);
        else {
            sensors.unregisterListener(this);
            still();
        }
    }

    /**
     * Resets the smoothing state too, so the next reading starts from rest.
     */
    private void still() {
        pitch = yaw = 0f;
        CoreBridge.gyro(0f, 0f);
    }

    private static boolean finite(float v) { return !Float.isNaN(v) && !Float.isInfinite(v); }

    @Override public void onSensorChanged(SensorEvent event) {
        // Without window focus the aim is held at zero instead of following motion.
        if (!activity.hasWindowFocus()) {
            still();
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        float gx = GyroAxes.pitch(rotation, event.values);
        float gy = GyroAxes.yaw(rotation, event.values);
        // Readings more than 150 ms behind the current clock count as stale.
        if (SystemClock.elapsedRealtimeNanos() - event.timestamp > STALE_NANOS
                || !finite(gx) || !finite(gy)) {
            still();
            return;
        }
        // Exponential smoothing. From rest, a steady 1.0 rad/s gives 0.35, then 0.5775.
        pitch += FOLLOW * (gx - pitch);
        yaw += FOLLOW * (gy - yaw);
        float mul = sensitivity;
        // Dead zone against hand tremor.
        CoreBridge.gyro(Math.abs(yaw) < STILL ? 0f : yaw * mul,
                Math.abs(pitch) < STILL ? 0f : pitch * mul);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
