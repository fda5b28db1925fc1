/*
 * Checks StartupOptions as a page model: open() loads the stored values, move, adjust, confirm and
 * back drive the cursor, and message() and group() give the text ids for the current page and row.
 * Controller settings stay pending until they are confirmed, while audio picks take effect at
 * once.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnerex.re4decomp.StartupOptions.Page;

import org.junit.Test;

public class StartupOptionsTest {
    @Test public void topPageMovesWithinItsFourItemsAndLeavesByBack() {
        StartupOptions options = new StartupOptions();
        // A stored brightness of 200 opens as 114, the upper bound, and a sound mode of 5 opens as
        // 2.
        options.open(false, true, false, 200, 5);
        assertEquals(114, options.brightness);
        assertEquals(2, options.soundMode);
        // The top page cursor runs from 1 to 4 and is clamped: item 1 shows message 130 and item 4
        // shows 133.
        options.move(-1);
        assertEquals(1, options.top);
        assertEquals(130, options.message());
        assertEquals(1010, options.group());
        // The first back only moves to the last item; the second one leaves.
        assertFalse(options.back());
        assertEquals(4, options.top);
        assertEquals(133, options.message());
        assertTrue(options.back());
        // confirm returns true only when it leaves the options; item 4 is the leave item.
        assertTrue(options.confirm());
        options.move(9);
        assertEquals(4, options.top);
    }

    @Test public void controllerRowsCommitOnlyOnConfirm() {
        StartupOptions options = new StartupOptions();
        options.open(false, true, false, 64, 1);
        // Item 1 opens the controller page; confirm returns false because the options stay open.
        assertFalse(options.confirm());
        assertEquals(Page.CONTROLLER, options.page);
        assertEquals(1012, options.group());
        assertEquals(139, options.message());

        // adjust only changes the pending value; the setting itself changes only on confirm.
        options.adjust(-1);
        assertTrue(options.pendingReverse);
        assertFalse(options.reverse);
        options.confirm();
        assertTrue(options.reverse);

        options.move(1);
        assertEquals(140, options.message());
        // Vibration opens as on, so one step makes the pending value off.
        options.adjust(1);
        assertFalse(options.pendingVibration);
        // Back jumps to the back row and drops the pending change.
        options.back();
        assertEquals(3, options.row);
        assertEquals(134, options.message());
        assertTrue(options.vibration);

        // The rows are reverse (139), vibration (140), knife (146) and back (134), with back on
        // row 3.
        options.move(-1);
        assertEquals(146, options.message());
        options.adjust(1);
        options.confirm();
        assertTrue(options.knife);
        options.move(5);
        assertEquals(3, options.row);
        // Confirming the back row returns to the top page with its cursor on the controller item.
        options.confirm();
        assertEquals(Page.TOP, options.page);
        assertEquals(1, options.top);
    }

    @Test public void brightnessAndAudioPages() {
        StartupOptions options = new StartupOptions();
        options.open(false, true, false, 64, 2);
        options.move(1);
        options.confirm();
        assertEquals(Page.BRIGHTNESS, options.page);
        assertEquals(141, options.message());
        // Brightness is clamped to 34..114 whichever way it is pushed.
        options.adjust(100);
        assertEquals(114, options.brightness);
        options.adjust(-100);
        assertEquals(34, options.brightness);
        options.move(5);
        assertEquals(1, options.row);
        options.confirm();
        assertEquals(Page.TOP, options.page);

        options.move(1);
        options.confirm();
        assertEquals(Page.AUDIO, options.page);
        assertEquals(1014, options.group());
        // Rows list the modes 1, 0, 2; the saved mode 2 is the third row.
        assertEquals(2, options.row);
        assertEquals(142, options.message());
        // move(-2) from row 2 reaches row 0, which is mode 1; the next row is mode 0. Leaving by
        // back keeps the last confirmed mode.
        options.move(-2);
        options.confirm();
        assertEquals(1, options.soundMode);
        options.move(1);
        options.confirm();
        assertEquals(0, options.soundMode);
        options.back();
        options.back();
        assertEquals(Page.TOP, options.page);
        assertEquals(0, options.soundMode);
    }
}
