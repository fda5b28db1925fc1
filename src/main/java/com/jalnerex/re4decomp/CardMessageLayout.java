package com.jalnerex.re4decomp;

import java.util.ArrayList;

/**
 * Lays out a card message: box size, position and the touch rectangles of
 * its choices.  Rows marked 99 are choices and center the box on the
 * 512x384 screen.
 */
final class CardMessageLayout
{
    final float x, y, width, height;
    final float[][] choices;

    /**
     * Each row is {source index, line, marker}; line must be non-negative. Rows are expected
     * grouped by line, since the x cursor resets when the line changes.
     */
    CardMessageLayout(int[][] rows, int[][] sourceSizes, float defaultX, float defaultY)
    {
        boolean dialog = false;
        int lastLine = 0;
        for (int[] row : rows)
        {
            lastLine = Math.max(lastLine, row[1]);
            if (row[2] == 99) dialog = true;
        }
        int[] lineWidths = new int[lastLine + 1];
        for (int[] row : rows) lineWidths[row[1]] += advance(row, sourceSizes);
        int textWidth = 0;
        for (int value : lineWidths) textWidth = Math.max(textWidth, value);
        width = textWidth;
        height = lastLine * 20 + 25;
        x = dialog ? (512f - width) * 0.5f : defaultX;
        y = dialog ? (384f - height) * 0.5f : defaultY;

        ArrayList<float[]> buttons = new ArrayList<>();
        int line = 0;
        float cursorX = x;
        for (int[] row : rows)
        {
            if (line != row[1])
            {
                line = row[1];
                cursorX = x;
            }
            // A choice box is {left, top, right, bottom}; right starts equal to left and grows
            // below.
            if (row[2] == 99)
                buttons.add(new float[]{
                    cursorX, y + line * 20,
                    cursorX, y + line * 20 + 25});
            cursorX += advance(row, sourceSizes);
            // The newest choice's right edge keeps growing through every later entry on its line.
            // It stops at the next choice or the line end.
            if (!buttons.isEmpty())
            {
                float[] last = buttons.get(buttons.size() - 1);
                if (last[1] == y + line * 20) last[2] = cursorX;
            }
        }
        choices = buttons.toArray(new float[0][]);
        /* Clip each choice's bottom to the top of the next lower choice. */
        for (int row = 0; row + 1 < choices.length; ++row)
        {
            float nextTop = choices[row+1][1];
            float top = choices[row][1];
            if (nextTop > top)
                choices[row][3] = Math.min(choices[row][3], nextTop);
        }
    }

    /** True when the first two choices share a row. */
    boolean horizontalChoices()
    {
        // Compares the tops of the first two choices.
        return choices.length > 1 && choices[0][1] == choices[1][1];
    }

    static int advance(int[] row, int[][] sourceSizes)
    {
        // A non-choice entry with source 0 is a fixed 5-wide space; every choice uses the size of
        // source 1.
        if (row[0] == 0 && row[2] != 99) return 5;
        int index = row[2] == 99 ? 1 : row[0];
        // Sources past the table take no width.
        if (index >= sourceSizes.length) return 0;
        /* Source width scaled by 21/32, truncated. */
        return (int)((sourceSizes[index][1] - sourceSizes[index][0]) * 21f / 32f);
    }
}
