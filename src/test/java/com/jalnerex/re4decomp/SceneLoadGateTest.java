/*
 * Checks SceneLoadGate, which allows one scene load per context. A load may start only after that
 * context's first frame has been handed out and confirmed, and while the activity is both focused
 * and resumed. newContext issues a token that firstFrame returns once. confirmFrame and complete
 * honour only the current token, and cancel blocks every later start.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneLoadGateTest {
    @Test public void loadStartsOnceAfterAConfirmedFirstFrameWhileFocusedAndResumed() {
        SceneLoadGate gate = new SceneLoadGate();
        long context = gate.newContext();
        assertFalse(gate.start());
        long token = gate.firstFrame();
        assertEquals(context, token);
        // The token is handed out only once; later calls return 0.
        assertEquals(0, gate.firstFrame());
        assertFalse(gate.start());
        gate.confirmFrame(token);
        assertFalse(gate.start());
        gate.focus(true);
        assertFalse(gate.start());
        gate.resume(true);
        assertTrue(gate.start());
        // A second start while the load runs is refused.
        assertFalse(gate.start());
        assertTrue(gate.busy());
        assertTrue(gate.complete(token));
        assertTrue(gate.ready());
        assertFalse(gate.busy());
    }

    @Test public void aNewContextMakesOldTokensStaleAndCancelBlocksStarts() {
        SceneLoadGate gate = new SceneLoadGate();
        gate.focus(true);
        gate.resume(true);
        long old = gate.newContext();
        gate.confirmFrame(gate.firstFrame());
        assertTrue(gate.start());

        // The context is lost mid-load: focus and resume stay, the old frame and load do not count.
        long current = gate.newContext();
        // A new context drops the running load but keeps the focus and resume state.
        assertFalse(gate.busy());
        gate.confirmFrame(old);
        long token = gate.firstFrame();
        assertEquals(current, token);
        assertFalse(gate.start());
        gate.confirmFrame(token);
        assertTrue(gate.start());
        assertFalse(gate.complete(old));
        assertFalse(gate.ready());

        // Cancel during a load reports it busy; no later context may start again.
        assertFalse(gate.cancel());
        assertTrue(gate.cancelled());
        assertTrue(gate.complete(current));
        gate.newContext();
        gate.confirmFrame(gate.firstFrame());
        assertFalse(gate.start());
        assertTrue(gate.cancel());
    }
}
