/*
 * Moves a 3D camera position between an overview point and a focus point by interpolation. Pan and
 * zoom work only while the camera is settled on the focus. reset must run first; it starts a move
 * from the overview to the focus. advance must be called with the current time to progress any
 * move.
 */
package com.jalnerex.re4decomp;

/** Map camera that animates between a whole-map overview and a focus point. */
public final class GameMapCamera {
    private final double[] whole = new double[3], focus = new double[3], from = new double[3], to = new double[3];
    public final double[] position = new double[3];
    public boolean entire;
    private boolean animating;
    private boolean initialized; private long start; private double minimum;

    public void reset(double[] entire, double[] room, double minimumZ, long now) {
        // The check !(minimumZ > 0) also rejects NaN. minimumZ becomes the lowest z that zoom
        // allows.
        if (entire.length != 3 || room.length != 3 || !(minimumZ > 0)) throw new IllegalArgumentException("Map camera");
        for (int index = 0; index < 3; index++) {
            if (!Double.isFinite(entire[index]) || !Double.isFinite(room[index])) throw new IllegalArgumentException("Map coordinate");
            whole[index] = entire[index]; focus[index] = room[index]; position[index] = whole[index];
        }
        this.minimum = minimumZ; initialized = true; this.entire = false; begin(focus, now);
    }

    public boolean initialized() { return initialized; }

    private void begin(double[] destination, long now) {
        System.arraycopy(position, 0, from, 0, 3);
        System.arraycopy(destination, 0, to, 0, 3); start = now; animating = true;
    }

    /**
     * Advancing first makes the new move start from the current interpolated position, so toggling
     * mid-move does not jump.
     */
    public void toggle(long now) { advance(now); entire = !entire; begin(entire ? whole : focus, now); }

    public boolean advance(long now) {
        if (!animating) return false;
        // Progress is linear over ten steps at 30 steps per 1000 units of now; with now in
        // milliseconds, a move lasts about 333 ms.
        double time = Math.min(10, Math.max(0, (now - start) * 30L / 1000d)) / 10d;
        for (int index = 0; index < 3; index++) position[index] = from[index] * (1 - time) + to[index] * time;
        animating = time < 1; return animating;
    }

    public void pan(double x, double y) { if (!entire && !animating) { position[0] += x; position[1] += y; } }
    /**
     * Each step moves z by 1000, clamped between minimumZ and the overview z, so direction 1 takes
     * 5000 to 4000.
     */
    public void zoom(int direction) { if (!entire && !animating) position[2] = Math.max(minimum, Math.min(whole[2], position[2] - direction * 1000)); }
}
