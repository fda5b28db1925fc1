/*
 * Feeds OriginalFrameClock chosen nanosecond times at a 30 frames-per-second step. It checks how
 * many whole frames each advance reports and the delay in milliseconds it asks for until the next
 * frame.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriginalFrameClockTest {
    @Test
    public void countsWholeFramesAndCarriesTheRest() {
        // frame is 33,333,333 ns. Five halves of it is 83,333,332 ns, so advance reports 2 and
        // carries just under half a frame.
        long frame = 1_000_000_000L / 30, start = 5_000_000_000L;
        OriginalFrameClock clock = new OriginalFrameClock();
        clock.reset();
        // The first advance after reset only sets the starting point, so it reports no frames, and
        // a full frame of about 33.3 ms rounds up to 34.
        assertEquals(0, clock.advance(start));
        assertEquals(34, clock.delayMillis());
        assertEquals(2, clock.advance(start + frame * 5 / 2));
        // Half a frame is left over: the next frame is due in about 17 ms and comes with it.
        assertEquals(17, clock.delayMillis());
        assertEquals(0, clock.advance(start + frame * 5 / 2 + frame / 4));
        assertEquals(1, clock.advance(start + frame * 3));
        // Time running backwards counts as none; after a reset a long pause replays nothing.
        assertEquals(0, clock.advance(start));
        clock.reset();
        assertEquals(0, clock.advance(start + 60 * frame * 30));
        assertEquals(1, clock.advance(start + 60 * frame * 30 + frame));
    }
}
