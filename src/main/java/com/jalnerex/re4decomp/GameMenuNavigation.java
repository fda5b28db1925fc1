/*
 * Projects storage-case grid coordinates onto a 640x480 screen and provides static helpers for
 * moving the cursor, clamping a scroll position and placing rectangles. The only instance state is
 * the held direction and the time of its next repeat, which sample uses to turn stick input into
 * repeating steps. reset clears that state whenever the stick is centred or reports a non-finite
 * value.
 */
package com.jalnerex.re4decomp;

public final class GameMenuNavigation {
    private int held;
    private long nextMove;

    // Projects a case grid point onto the 640x480 screen.
    public static float[] casePoint(int width, float x, float y) {
        // Cells are 100 units wide, x is centred on half the grid width, and depth is tilted by
        // -0.57 radians before the perspective divide; GameMenuLayout.caseCell inverts this exact
        // formula.
        double focal = 240.0 / Math.tan(Math.toRadians(10.0));
        double heightScale = 5000.0 / focal;
        double localY = -y * 100f;
        double lift = heightScale * 98.0 + Math.cos(-.57) * localY;
        double denominator = 5000.0 - (Math.sin(-.57) * localY - 300.0);
        return new float[]{(float) ((-95.0 * heightScale + (x - width * .5) * 100.0) * focal /
                denominator + 320.0),
                (float) (240.0 - lift * focal / denominator)};
    }

    public static float[] caseQuad(int width, int x, int y, int sizeX, int sizeY) {
        float[] quad = new float[8];
        float left = x;
        float top = y;
        float right = x + sizeX;
        float bottom = y + sizeY;
        float[][] corners = {casePoint(width, left, top), casePoint(width, right, top),
                casePoint(width, right, bottom), casePoint(width, left, bottom)};
        for (int i = 0; i < 4; i++) {
            quad[i * 2] = corners[i][0];
            quad[i * 2 + 1] = corners[i][1];
        }
        return quad;
    }

    public void reset() {
        held = 0;
        nextMove = 0L;
    }

    // Returns -1/1 for horizontal and -2/2 for vertical moves, zero for none; a held
    // direction repeats after an initial delay.
    public int sample(float x, float y, long now) {
        if (Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) ||
                Float.isInfinite(y)) {
            reset();
            return 0;
        }
        int action = 0;
        // The larger axis must reach 0.55 and a tie goes to the vertical axis; x 0.8 and y 0.2
        // give 1.
        if (Math.max(Math.abs(x), Math.abs(y)) >= .55f)
            action = Math.abs(x) > Math.abs(y) ? (x < 0f ? -1 : 1) : y < 0f ? -2 : 2;
        if (action == 0) {
            reset();
            return 0;
        }
        // A new direction fires at once and then waits 320 before repeating; after that it repeats
        // every 130.
        if (action != held) {
            held = action;
            nextMove = now + 320L;
            return action;
        }
        if (now < nextMove)
            return 0;
        nextMove = now + 130L;
        return action;
    }

    // Steps the cursor, skipping cells that share the current non-negative group;
    // the cursor stays put when it would leave the grid.
    public static int caseCursor(int[] map, int width, int depth, int cell, int dx, int dz) {
        if (dx == 0 && dz == 0)
            return cell;
        // Cells are indexed z * width + x, and map holds a group for each cell.
        int x = cell % width;
        int z = cell / width;
        int area = map[cell];
        while (true) {
            x += dx;
            z += dz;
            if (x < 0 || x >= width || z < 0 || z >= depth)
                return cell;
            int next = z * width + x;
            // With width 4, cells 5 and 6 both in group 3, and dx 1, cell 6 is skipped and 7 is
            // returned; a negative starting group moves exactly one step.
            if (area < 0 || map[next] != area)
                return next;
        }
    }

    public static int clampPosition(int current, int visible, int maximum) {
        // Maximum 10, visible 4 and current 8 give 6; when visible exceeds maximum the result is
        // 0.
        return Math.max(0, Math.min(Math.max(0, maximum - visible), current));
    }

    public static boolean fits(int mapWidth, int mapHeight, int x, int y, int width, int height) {
        return width > 0 && height > 0 && x >= 0 && y >= 0 && x <= mapWidth - width &&
                y <= mapHeight - height;
    }

    public static boolean keyOrTreasure(int x, int y, int group) {
        return x < 0 && y < 0 && (group == 0 || group == 7 || group == 5 || group == 12);
    }

    public static boolean overlaps(int x, int y, int width, int height,
                                   int left, int top, int otherWidth, int otherHeight) {
        // Rectangles that only touch don't overlap: x 0 with width 2 against left 2 gives false.
        return x < otherWidth + left && x + width > left && y < otherHeight + top &&
                y + height > top;
    }
}
