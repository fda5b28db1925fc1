/*
 * Stateless math for the startup screens: Euler-angle affine matrices, their product and a
 * Y-flipped 2D screen form; a depth-first draw order over a parent-linked table; cubic Hermite
 * keyframe curves; and B-spline interpolation. coefficients solves for control points from basis
 * weights and position evaluates them, so with the same degree position(c, d, r) returns input
 * point r.
 */
package com.jalnerex.re4decomp;

import java.util.ArrayList;

final class StartupMath {
    /**
     * Builds a row-major 3x4 matrix whose rotation is Rz·Ry·Rx from angles in degrees, so for
     * column vectors X turns first; the translation is (tx, ty, 0).
     */
    static float[] idTransform(float tx, float ty, float rx, float ry, float rz) {
        double xr = Math.toRadians(rx), yr = Math.toRadians(ry), zr = Math.toRadians(rz);
        float sx = (float) Math.sin(xr), cx = (float) Math.cos(xr);
        float sy = (float) Math.sin(yr), cy = (float) Math.cos(yr);
        float sz = (float) Math.sin(zr), cz = (float) Math.cos(zr);
        return new float[] {cz * cy, cz * sx * sy - sz * cx, cz * cx * sy + sz * sx, tx,
                sz * cy, sz * sx * sy + cz * cx, sz * cx * sy - cz * sx, ty,
                -sy, sx * cy, cy * cx, 0f};
    }

    /**
     * Computes a·b with an implied bottom row 0 0 0 1, so b applies first; a's translation enters
     * only in column 3, while b's is rotated through the k loop.
     */
    static float[] concat(float[] a, float[] b) {
        float[] out = new float[12];
        for (int r = 0; r < 3; ++r)
            for (int c = 0; c < 4; ++c) {
                float sum = c == 3 ? a[r * 4 + 3] : 0f;
                for (int k = 0; k < 3; ++k) sum += a[r * 4 + k] * b[k * 4 + c];
                out[r * 4 + c] = sum;
            }
        return out;
    }

    /**
     * Drops Z and flips Y, which negates both off-diagonal terms and the Y offset and gives a
     * row-major 3x3 2D affine.
     */
    static float[] screenMatrix(float[] m) {
        return new float[] {
                m[0], -m[1], m[3],
                -m[4], m[5], -m[7],
                0f, 0f, 1f
        };
    }

    /**
     * Each entry is {id, parent id, expand flag}, and parent 255 marks a root; roots and children
     * are both scanned last to first, and each node comes before its subtree, so
     * {{5,255,1},{7,5,0}} yields indices {0,1}.
     */
    static int[] drawOrder(int[][] children) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = children.length - 1; i >= 0; --i)
            if (children[i][1] == 255) appendDrawOrder(children, i, result, 0);
        int[] out = new int[result.size()];
        for (int i = 0; i < out.length; ++i) out[i] = result.get(i);
        return out;
    }

    private static void appendDrawOrder(int[][] children, int owner,
                                        ArrayList<Integer> result, int depth) {
        // Depth past 32 is treated as a parent cycle instead of recursing forever.
        if (depth > 32) throw new IllegalArgumentException("Original title parent cycle");
        result.add(owner);
        if (children[owner][2] == 1)
            for (int i = children.length - 1; i >= 0; --i)
                if (children[i][1] == children[owner][0])
                    appendDrawOrder(children, i, result, depth + 1);
    }

    /**
     * Keys are {time, value, out tangent, in tangent}, with tangents per unit time. Time clamps to
     * the last key, or wraps with repeat, so a last key at 2 turns time 5 into 1; earlier times or
     * a single key return 0. Keys {0,0,0,0},{2,10,0,0} at time 1 give 5.
     */
    static float curve(float[][] keys, float time, float fallback, boolean repeat) {
        if (keys.length == 0) return fallback;
        float last = keys[keys.length - 1][0];
        float clamped = repeat && last > 0f && time >= last
                ? time % last : Math.min(time, last);
        for (int i = 0; i + 1 < keys.length; ++i) {
            float[] left = keys[i];
            float[] right = keys[i + 1];
            if (clamped < left[0] || clamped > right[0]) continue;
            float duration = right[0] - left[0];
            // Keys sharing a time step straight to the later value.
            if (duration <= 0f) return right[1];
            float t = (clamped - left[0]) / duration;
            float t2 = t * t, t3 = t2 * t;
            float h1 = 1f - (-2f * t3 + 3f * t2);
            float h2 = -2f * t3 + 3f * t2;
            float h3 = (t3 - t2) - t2 + t;
            float h4 = t3 - t2;
            return h1 * left[1] + h2 * right[1]
                    + duration * (h3 * left[2] + h4 * right[3]);
        }
        return 0f;
    }

    /**
     * Cox-de Boor weights of every basis function at u, with degree capped at count-1; count 5,
     * degree 2 gives knots 0,0,0,1.5,2.5,4,4,4. Count 2, degree 1, at u 0.25 gives {0.75, 0.25}.
     */
    static float[] basis(int count, int requestedDegree, float u) {
        int degree = Math.min(requestedDegree, count - 1);
        int knots = count + degree + 1;
        float[] knot = new float[knots];
        float[][] table = new float[knots][degree + 1];
        for (int i = degree + 1; i < count; ++i)
            knot[i] = i - (degree + 1) + (degree + 1) * 0.5f;
        for (int i = count; i < knots; ++i) knot[i] = count - 1;
        for (int i = 0; i < count; ++i)
            if (knot[i] <= u && u < knot[i + 1]) table[i][0] = 1f;
        // Spans are half-open, so this lets u at the end knot weight the last point fully.
        if (knot[knots - 2] <= u && u <= knot[knots - 1] + 0.00001f)
            table[count - 1][0] = 1f;
        for (int order = 1; order <= degree; ++order)
            for (int i = 0; i < count; ++i) {
                // Zero-length knot ranges are skipped, which takes 0/0 as 0.
                if (knot[i + 1] != knot[i + order + 1])
                    table[i][order] += (knot[i + order + 1] - u)
                            * table[i + 1][order - 1] / (knot[i + order + 1] - knot[i + 1]);
                if (knot[i] != knot[i + order])
                    table[i][order] += (u - knot[i])
                            * table[i][order - 1] / (knot[i + order] - knot[i]);
            }
        float[] out = new float[count];
        for (int i = 0; i < count; ++i) out[i] = table[i][degree];
        return out;
    }

    // Solves the interpolation system with Gauss-Jordan elimination and partial pivoting.
    static float[][] coefficients(float[][] points, int degree) {
        int n = points.length;
        // Fewer than two points come back as the same array, unsolved.
        if (n < 2) return points;
        float[][] matrix = new float[n][n + 3];
        for (int row = 0; row < n; ++row) {
            // Row r requires the curve at u = r to hit point r, so each point needs at least three
            // values.
            System.arraycopy(basis(n, degree, row), 0, matrix[row], 0, n);
            System.arraycopy(points[row], 0, matrix[row], n, 3);
        }
        for (int col = 0; col < n; ++col) {
            int pivot = col;
            for (int row = col + 1; row < n; ++row)
                if (Math.abs(matrix[row][col]) > Math.abs(matrix[pivot][col])) pivot = row;
            float[] swap = matrix[col];
            matrix[col] = matrix[pivot];
            matrix[pivot] = swap;
            float divisor = matrix[col][col];
            if (Math.abs(divisor) < 0.00000001f)
                throw new IllegalArgumentException("Original title spline is singular");
            for (int column = col; column < n + 3; ++column) matrix[col][column] /= divisor;
            // Clearing rows above the pivot as well leaves the identity on the left, so the last
            // three columns become the control points.
            for (int row = 0; row < n; ++row) {
                if (row == col) continue;
                float factor = matrix[row][col];
                for (int column = col; column < n + 3; ++column)
                    matrix[row][column] -= factor * matrix[col][column];
            }
        }
        float[][] out = new float[n][3];
        for (int row = 0; row < n; ++row)
            System.arraycopy(matrix[row], n, out[row], 0, 3);
        return out;
    }

    static float[] position(float[][] controls, int degree, float u) {
        int count = controls.length;
        float[] result = new float[3];
        if (count == 0) return result;
        // Clamped to [0, count-1], the range that basis covers.
        float[] weights = basis(count, degree, Math.max(0f, Math.min(count - 1, u)));
        for (int point = 0; point < count; ++point)
            for (int axis = 0; axis < 3; ++axis)
                result[axis] += weights[point] * controls[point][axis];
        return result;
    }

    static boolean menuVisible(int filter, int selection) {
        // Filters 0, 255 and any even value always show. Other odd filters must equal 1, 5 or 3
        // for selection 0, 1 or anything else.
        return filter == 0 || filter == 255 || (filter & 1) == 0
                || filter == (selection == 0 ? 1 : selection == 1 ? 5 : 3);
    }
}
