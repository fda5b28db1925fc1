/*
 * Checks how GameAudio tracks the startup voice request across setActive, start, awaitStartupVoice
 * and stop, all static calls on shared state.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
    /**
     * GameAudio keeps its state in static fields, so each test stops it to keep that state from
     * reaching the next test.
     */
    @After public void stop() {
        GameAudio.stop();
    }

    @Test public void startupVoiceIsPendingFromItsRequestUntilDrained() {
        // Without audio there is nothing to wait for, and turning audio off makes none.
        GameAudio.setActive(false);
        assertFalse(GameAudio.startupVoiceDrained());
        GameAudio.awaitStartupVoice();
        GameAudio.start();
        assertTrue(GameAudio.startupVoiceDrained());
        // The output is inactive, so nothing can play the voice out: the request stays pending.
        GameAudio.awaitStartupVoice();
        // Once audio is active again the pending request counts as drained, even though stop ran
        // while it was still pending.
        assertFalse(GameAudio.startupVoiceDrained());
        GameAudio.stop();
        assertFalse(GameAudio.startupVoiceDrained());
        GameAudio.setActive(true);
        assertTrue(GameAudio.startupVoiceDrained());
    }
}
