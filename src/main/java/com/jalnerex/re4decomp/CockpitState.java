/*
 * Smooths the integer cockpit array into float life values and four-component colors, then answers
 * drawing questions from the smoothed values. update either resets, when the epoch in cockpit[8]
 * changes or the tick in cockpit[7] goes backwards, or blends once for each tick that has passed.
 * The visibility and rotation methods read the smoothed life, while the static helpers work on raw
 * values passed in.
 */
package com.jalnerex.re4decomp;

import java.util.Arrays;

final class CockpitState {
    final float[] color0 = new float[4];
    final float[] color1 = new float[4];
    final float[] partnerColor0 = new float[4];
    final float[] partnerColor1 = new float[4];
    float life;
    float partnerLife;
    int level;
    /**
     * Starting tick at -1 fails the tick >= 0 test, so the first update always takes the reset
     * branch.
     */
    int tick = -1;
    int epoch = -1;

    /** Keeps 90 percent of the previous values and blends in the new ones once per elapsed tick. */
    void update(int[] cockpit, float[] col0, float[] col1) {
        // The partner colors blend toward the same arrays as the main colors.
        update(cockpit, col0, col1, col0, col1);
    }

    void update(int[] cockpit, float[] curve0, float[] curve1, float[] partner0, float[] partner1) {
        // Arrays shorter than 9 are ignored and leave every field unchanged.
        if (cockpit == null || cockpit.length < 9) return;
        // cockpit[10] is read only when the array has at least 14 entries; shorter arrays use 600.
        int partner = cockpit.length >= 14 ? cockpit[10] : 600;
        int steps = 1;
        // steps is the number of elapsed ticks, for example tick 10 then cockpit[7] of 13 gives 3
        // blends. A repeated tick gives 0 blends and only refreshes tick and level.
        if (epoch == cockpit[8] && tick >= 0 && cockpit[7] >= tick) steps = cockpit[7] - tick;
        else {
            // On reset, life jumps to the raw value and colors restart at zero; steps stays 1, so
            // one blend then moves each color 10% toward its target.
            epoch = cockpit[8];
            life = cockpit[0];
            partnerLife = partner;
            Arrays.fill(color0, 0f); Arrays.fill(color1, 0f);
            Arrays.fill(partnerColor0, 0f); Arrays.fill(partnerColor1, 0f);
        }
        tick = cockpit[7];
        // level comes from the raw life, not the smoothed one.
        level = lifeLevel(cockpit[0]);
        for (int step = 0; step < steps; step++) {
            // Example: smoothed 1000 with raw 500 becomes 950 after one step.
            life = life * .9f + cockpit[0] * .1f;
            partnerLife = partnerLife * .9f + partner * .1f;
            for (int i = 0; i < 4; i++) {
                color0[i] = color0[i] * .9f + curve0[i] * .1f;
                color1[i] = color1[i] * .9f + curve1[i] * .1f;
            }
            for (int i = 0; i < 4; i++) {
                partnerColor0[i] = partnerColor0[i] * .9f + partner0[i] * .1f;
                partnerColor1[i] = partnerColor1[i] * .9f + partner1[i] * .1f;
            }
        }
    }

    boolean segmentVisible(int segment) {
        // Segment 7 shows at life 0 and above, 8 above 800, and any other segment above 1600.
        if (segment == 7) return life >= 0f;
        if (segment == 8) return life > 800f;
        return life > 1600f;
    }

    boolean partnerSegmentVisible(int segment) {
        if (segment == 4) return partnerLife >= 0f;
        return partnerLife > 600f;
    }

    float partnerRotation(int segment) {
        // For segment 4, partnerLife 400 gives ratio 2 and 148 degrees, and anything above 600
        // clamps to 180. For other segments, 800 gives (4 - 3) * 30 - 180 = -150.
        float ratio = partnerLife / 200f;
        if (segment == 4) {
            if (ratio > 3f) return 180f;
            return ratio * 30f + 88f;
        }
        return (ratio - 3f) * 30f - 180f;
    }

    static boolean ashleyPresent(int[] cockpit) { return cockpit != null && cockpit.length >= 14 && cockpit[9] == 3; }
    /**
     * Above 800 gives 0, 401 to 800 gives 1, and 400 or less gives 2.
     */
    static int lifeLevel(int life) { return life > 800 ? 0 : life > 400 ? 1 : 2; }
    static float maximumRotation(int maximum) {
        // Adding .5 before the cast rounds non-negative values to the nearest twentieth step. For
        // example, 2400 gives 20 and -180 degrees, and 1200 gives 0 and -45.
        int rounded = (int) ((maximum - 1200) * 20f / 1200f + .5f);
        return rounded * -135f / 20f - 45f;
    }
    static float partnerMaximumRotation(int maximum) {
        // For example, 1200 rounds to 5 and gives 90 degrees, and 600 gives 0.
        int rounded = (int) ((maximum - 600) * 5f / 600f + .5f);
        return rounded * 90f / 5f;
    }
    static int partnerLevel(int life, int ashleyMaximum) {
        // Integer division sets the thresholds: with 1000, life above 750 gives 0, above 250 gives
        // 1, else 2.
        return life > ashleyMaximum * 3 / 4 ? 0 : life > ashleyMaximum / 4 ? 1 : 2;
    }
    static boolean partnerIconVisible(int icon, int status) {
        // Status bit 8 overrides the rest and shows only icon 28. Icons 30 and 26 exclude each
        // other through bit 1, and icon 27 shows if bit 0x20 or 0x04 is set.
        if ((status & 8) != 0) return icon == 28;
        if (icon == 30) return (status & 1) != 0;
        if (icon == 26) return (status & 1) == 0 && (status & 2) != 0;
        if (icon == 29) return (status & 0x10) != 0;
        if (icon == 27) return (status & 0x24) != 0;
        return false;
    }
    float rotation(int segment) {
        // Example: life 400 gives segment 7 at 135 degrees, life 1200 gives segment 8 at 45, and
        // life 2000 gives other segments -45.
        float ratio = life / 400f;
        if (segment == 7) return ratio > 2f ? 90f : 180f - ratio * 45f;
        if (segment == 8) return ratio > 4f ? 0f : 90f - (ratio - 2f) * 45f;
        return -(ratio - 4f) * 45f;
    }
}
