/*
 * Fits a 640-unit-wide source menu into a viewport of any aspect ratio and places menu art
 * relative to the spare room that results. The constructor fixes one uniform scale and derives the
 * layout size in source units plus the spare width and height beyond the source. The other methods
 * turn source coordinates into layout coordinates by adding all or part of that spare room. The
 * storage-case methods wrap the projections in GameMenuNavigation with a scale and offset, and
 * caseCell runs that chain backwards to hit-test a touch.
 */
package com.jalnerex.re4decomp;

public final class GameMenuLayout {
    public static final float PICKUP_TOP = 64f;
    public static final float PICKUP_HEIGHT = 352f;
    /**
     * Viewport pixels per source unit, taken from the tighter axis so the whole source area fits.
     */
    public final float scale;
    public final float top;
    public final float visibleHeight;
    /**
     * Viewport width in source units, at least 640 because scale never exceeds viewportWidth /
     * 640.
     */
    public final float width;
    /**
     * visibleHeight plus the source top counted above and below it.
     */
    public final float height;
    public final float extraX;
    public final float extraY;
    public boolean puzzleActive;

    public GameMenuLayout(float viewportWidth, float viewportHeight) {
        this(viewportWidth, viewportHeight, 480f);
    }

    public GameMenuLayout(float viewportWidth, float viewportHeight, float sourceHeight) {
        this(viewportWidth, viewportHeight, sourceHeight, 0f);
    }

    public GameMenuLayout(float viewportWidth, float viewportHeight, float sourceHeight, float sourceTop) {
        // Rejects NaN, infinite or non-positive sizes and a negative top before any division, so
        // scale and the sizes derived from it are finite and positive.
        if (!Float.isFinite(viewportWidth) ||
                !Float.isFinite(viewportHeight) ||
                viewportWidth <= 0f ||
                viewportHeight <= 0f)
            throw new IllegalArgumentException("Menu viewport");
        if (!Float.isFinite(sourceHeight) || sourceHeight <= 0f)
            throw new IllegalArgumentException("Menu source height");
        if (!Float.isFinite(sourceTop) || sourceTop < 0f)
            throw new IllegalArgumentException("Menu source top");
        // For a 1280x720 viewport and source height 480, scale = min(2, 1.5) = 1.5, visibleHeight
        // = 480, width = 853.33, extraX = 213.33 and extraY = 0.
        scale = Math.min(viewportWidth / 640f, viewportHeight / sourceHeight);
        top = sourceTop;
        visibleHeight = viewportHeight / scale;
        width = viewportWidth / scale;
        height = sourceTop * 2f + visibleHeight;
        extraX = Math.max(0f, width - 640f);
        extraY = Math.max(0f, visibleHeight - sourceHeight);
    }

    public float centerX() {
        return width * .5f;
    }

    public float right(float sourceRight) {
        return sourceRight + extraX;
    }

    public float bottom(float sourceBottom) {
        return sourceBottom + extraY;
    }

    /**
     * Builds a nine-slice frame in row-major order: entry row * 3 + col holds {sourceLeft,
     * sourceTop, sourceRight, sourceBottom, targetLeft, targetTop, targetRight, targetBottom}.
     */
    public float[][] frameSlices() {
        float[] x = {0f, 300f, 430f, 640f};
        float[] y = {60f, 100f, 384f, 420f};
        // The left column keeps its 300 units, the right column keeps its 210 units and is pinned
        // to the right edge, and the middle column stretches.
        float[] tx = {0f, 300f, width - 210f, width};
        // With a top of exactly 60 the upper rows stay put and the lower edges move down by
        // extraY; any other top spans the full height with a 110-unit upper row and a 91-unit
        // lower row.
        float[] ty = top == 60f ? new float[]{60f, 100f, 384f + extraY,
                420f + extraY} : new float[]{0f, 110f, height - 91f,
                        height};
        float[][] slices = new float[9][8];
        int n = 0;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                slices[n++] = new float[]{x[col], y[row], x[col + 1],
                        y[row + 1], tx[col], ty[row], tx[col + 1], ty[row + 1]};
        return slices;
    }

    // Tabs drift right in proportion to the extra width.
    public float tabShift(int tab) {
        // With extraX 213.33, tab 2 moves 106.67 and tab 4 or above moves the whole spare width.
        return extraX * Math.max(0, Math.min(4, tab)) / 4f;
    }

    public float captionScale() {
        // A 853.33 by 480 layout gives min(1.333, 1.333) = 1.333.
        return Math.min(width / 640f, height / 360f);
    }

    public float tabCenter(int tab) {
        int clamped = Math.max(0, Math.min(4, tab));
        return new float[]{144f, 266f, 360f, 437f, 515f}[clamped];
    }

    /**
     * tab must be 0 to 4, because the centers of its neighbours are read unclamped. Each inner
     * edge lies midway between two shifted centres; with extraX 0, tab 1 spans 205 to 313.
     */
    public float[] tabBounds(int tab) {
        float[] centers = {144f, 266f, 360f, 437f, 515f};
        float left = tab == 0 ? 80f : (centers[tab - 1] + tabShift(tab - 1) + centers[tab] +
                tabShift(tab)) * .5f;
        float right = tab == 4 ? width - 83f : (centers[tab] + tabShift(tab) +
                centers[tab + 1] + tabShift(tab + 1)) * .5f;
        return new float[]{left, 57f, right, 107f};
    }

    public float keyColumnWidth() {
        return (width - 80f) * .5f;
    }

    public float keyColumnLeft(int column) {
        // column is clamped to 0 or 1; at width 640 both columns are 280 wide, start at 28 and
        // 332, and leave a 28-unit margin on the right.
        return 28f + Math.max(0, Math.min(1, column)) * (keyColumnWidth() + 24f);
    }

    public int listRows(float sourceTop, float sourceBottom, float rowHeight, int maximumRows) {
        // The result is always at least 1, even when maximumRows is below 1; 100 to 400 with
        // 40-unit rows gives floor(7.5) = 7.
        return Math.max(1, Math.min(maximumRows,
                (int) Math.floor((sourceBottom - sourceTop) / rowHeight)));
    }

    public float[] modelBounds() {
        return new float[]{100f, 110f, width - 100f, height - 110f};
    }

    // Converts source bounds to fractions of the visible menu area.
    public float[] normalized(float[] sourceBounds) {
        // Takes {left, top, right, bottom} and returns {x, y, width, height}; with width 640,
        // visibleHeight 480 and top 0, {64, 48, 320, 288} becomes {0.1, 0.1, 0.4, 0.5}.
        return new float[]{sourceBounds[0] / width, (sourceBounds[1] - top) / visibleHeight,
                (sourceBounds[2] - sourceBounds[0]) / width,
                (sourceBounds[3] - sourceBounds[1]) / visibleHeight};
    }

    // Returns {scale, offsetX, offsetY} that fits the projected case into the extra space.
    public float[] caseTransform(int width, int depth) {
        // The width parameter shadows the field, so this.width is the layout width below; the
        // whole grid is projected to get its screen bounding box.
        float[] quad = GameMenuNavigation.caseQuad(width, 0, 0, width, depth);
        float minX = quad[0];
        float maxX = quad[0];
        float minY = quad[1];
        float maxY = quad[1];
        for (int i = 2; i < quad.length; i += 2) {
            minX = Math.min(minX, quad[i]);
            maxX = Math.max(maxX, quad[i]);
            minY = Math.min(minY, quad[i + 1]);
            maxY = Math.max(maxY, quad[i + 1]);
        }
        float fit = Math.min((this.width - 240f) / (maxX - minX + 36f),
                (height - 230f) / (maxY - minY + 36f));
        // The scale is capped at 1 plus up to 0.3 for each spare axis, then limited by fit, and
        // never drops below 0.5; with extraX 213.33 and extraY 0 the cap is 1.3.
        float caseScale = Math.max(.5f, Math.min(1f + Math.min(.3f, extraX / 640f) +
                Math.min(.3f, extraY / 480f), fit));
        // With no spare room the case keeps its native size, even when fit is smaller.
        if (extraX < .01f && extraY < .01f)
            caseScale = 1f;
        float centreX = (minX + maxX) * .5f;
        float centreY = (minY + maxY) * .5f;
        // Scales about the box centre and then moves that centre by half the spare room on each
        // axis.
        return new float[]{caseScale, centreX + extraX * .5f - centreX * caseScale,
                centreY + extraY * .5f - centreY * caseScale};
    }

    public float[] casePoint(int width, int depth, float x, float y) {
        float[] projected = GameMenuNavigation.casePoint(width, x, y);
        float[] transform = caseTransform(width, depth);
        return new float[]{projected[0] * transform[0] + transform[1],
                projected[1] * transform[0] + transform[2]};
    }

    public float[] caseQuad(int width, int depth, int x, int y, int sizeX, int sizeY) {
        float[] quad = GameMenuNavigation.caseQuad(width, x, y, sizeX, sizeY);
        float[] transform = caseTransform(width, depth);
        for (int i = 0; i < quad.length; i += 2) {
            quad[i] = quad[i] * transform[0] + transform[1];
            quad[i + 1] = quad[i + 1] * transform[0] + transform[2];
        }
        return quad;
    }

    // Inverts the case projection to find the grid cell under a touch.
    public int[] caseCell(int width, int depth, float touchX, float touchY) {
        if (!Float.isFinite(touchX) || !Float.isFinite(touchY))
            return null;
        float[] transform = caseTransform(width, depth);
        // Undoes the scale and offset, which is always at least 0.5, before inverting the
        // projection.
        double modelX = (touchX - transform[1]) / transform[0];
        double modelY = (touchY - transform[2]) / transform[0];
        double focal = 240.0 / Math.tan(Math.toRadians(10.0));
        double heightScale = 5000.0 / focal;
        // fromCentre equals lift * focal / denominator in GameMenuNavigation.casePoint; solving
        // that for the tilted depth gives z, which is -100 times the grid y.
        double fromCentre = 240.0 - modelY;
        double sine = Math.sin(-.57);
        double z = (fromCentre * 5300.0 - 98.0 * focal * heightScale) /
                (fromCentre * sine + Math.cos(-.57) * focal);
        double x = modelX - 320.0;
        // pivot is casePoint's denominator for this z, so the across offset can be scaled back to
        // table units and recentred by half the grid width.
        double pivot = 5300.0 - sine * z;
        double tableX = (x * pivot / focal + heightScale * 95.0) / 100.0;
        double cellX = tableX + .5 * width;
        double cellY = -z / 100.0;
        // Returns null when the touch misses the grid or the inversion is not finite. cellX is the
        // across index and cellY the depth index.
        if (!Double.isFinite(cellX) || !Double.isFinite(cellY) || cellX < 0 || cellY < 0 ||
                cellX >= width || cellY >= depth)
            return null;
        return new int[]{(int) Math.floor(cellX), (int) Math.floor(cellY)};
    }

    // Screen quad of a cell range on the projected storage grid.
    public float[] spaceQuad(int width, int depth, int x, int y, int sizeX, int sizeY) {
        // Uses its own projection instead of casePoint: across positions are not centred on the
        // width, depth row 2 sits at z = 0, and only the scale and Y offset come from
        // caseTransform.
        float[] transform = caseTransform(width, depth);
        float[] quad = new float[8];
        double focal = 240.0 / Math.tan(Math.toRadians(10.0));
        double heightScale = 5000.0 / focal;
        // Corners follow caseQuad order: across from x to x + sizeX, depth from y to y + sizeY.
        int[] cornerAcross = {x, x + sizeX, x + sizeX, x};
        int[] cornerDepth = {y, y, y + sizeY, y + sizeY};
        // This offset keeps source x = 640 at 640 + extraX after scaling, which anchors the grid
        // to the right edge.
        float offset = extraX - transform[0] * 640f + 640f;
        for (int i = 0; i < 4; i++) {
            double z = (2 - cornerDepth[i]) * 100;
            double pivot = 5300.0 - Math.sin(-.57) * z;
            quad[i * 2] = (float) ((140.0 * heightScale + cornerAcross[i] * 100) * focal /
                    pivot + 320.0) * transform[0] + offset;
            quad[i * 2 + 1] = (float) (240.0 - (98.0 * heightScale + Math.cos(-.57) * z) *
                    focal / pivot) * transform[0] + transform[2];
        }
        return quad;
    }

    public int[] spaceCell(int width, int depth, float touchX, float touchY) {
        // Scans a fixed 12 by 6 range, whatever width and depth are, one y after another. The
        // first hit wins.
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 6; x++)
                if (insideQuad(spaceQuad(width, depth, x, y, 1, 1), touchX, touchY))
                    return new int[]{x, y};
        return null;
    }

    // A point is inside when it lies on the same side of every edge.
    public static boolean insideQuad(float[] quad, float x, float y) {
        if (quad == null || quad.length != 8 || !Float.isFinite(x) || !Float.isFinite(y))
            return false;
        boolean hasPositive = false;
        boolean hasNegative = false;
        for (int edge = 0; edge < 4; edge++) {
            float x1 = quad[edge * 2];
            float y1 = quad[edge * 2 + 1];
            int next = ((edge + 1) % 4) * 2;
            float x2 = quad[next];
            float y2 = quad[next + 1];
            float cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
            // Cross products within 0.001 of zero put the point on that edge and cast no vote, so
            // edge points count as inside; either winding works.
            if (cross > .001f)
                hasPositive = true;
            else if (cross < -.001f)
                hasNegative = true;
            if (hasPositive && hasNegative)
                return false;
        }
        // A quad whose cross products are all near zero, such as one collapsed to a point, reports
        // false.
        return hasPositive || hasNegative;
    }

    /**
     * Mode 0 shows the caption unless alternate is set, mode 1 shows it only when alternate is
     * set, mode 2 never shows it, and any other mode always does.
     */
    public static boolean mapCaptionVisible(int mode, boolean alternate) {
        if (mode == 0)
            return !alternate;
        if (mode == 1)
            return alternate;
        return mode != 2;
    }

    public static boolean tabParentVisible(int tab, int selected) {
        // A tab outside 0..4 is always visible; a tab inside that range is visible only while
        // selected.
        return tab < 0 || tab > 4 || tab == selected;
    }
}
