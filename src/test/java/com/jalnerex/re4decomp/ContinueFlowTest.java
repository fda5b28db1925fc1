/*
 * Ticks ContinueFlow and checks its phase order DEAD, GATE, CHOICE, EXIT, DONE, together with the
 * values that move and confirm return. A return of -1 means the input had no effect.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnerex.re4decomp.ContinueFlow.Phase;

import org.junit.Test;

public class ContinueFlowTest {
    private static void tick(ContinueFlow flow, int times) {
        for (int i = 0; i < times; i++) flow.tick();
    }

    @Test public void deathScreenOpensTheChoiceAndNoLeavesAfterItsExit() {
        ContinueFlow flow = new ContinueFlow();
        // DEAD lasts 270 ticks: it still holds after 269, the 270th opens GATE, and GATE lasts 15
        // more ticks before CHOICE.
        tick(flow, 269);
        assertEquals(Phase.DEAD, flow.phase);
        assertFalse(flow.choicesVisible());
        flow.tick();
        assertEquals(Phase.GATE, flow.phase);
        assertTrue(flow.choicesVisible());
        // Nothing is chosen while the gate opens.
        assertEquals(-1, flow.confirm());
        assertEquals(-1, flow.move(false));
        tick(flow, 14);
        assertEquals(Phase.GATE, flow.phase);
        flow.tick();
        assertEquals(Phase.CHOICE, flow.phase);

        // The choice starts on yes. Moving toward yes returns -1, moving away returns 6, and
        // confirming no returns 5. After that, input is ignored and the exit takes 150 ticks.
        assertEquals(-1, flow.move(true));
        assertEquals(6, flow.move(false));
        assertEquals(5, flow.confirm());
        assertTrue(flow.leaving());
        assertEquals(-1, flow.move(true));
        assertFalse(flow.yes);
        tick(flow, 149);
        assertEquals(Phase.EXIT, flow.phase);
        flow.tick();
        assertEquals(Phase.DONE, flow.phase);
    }

    @Test public void confirmSkipsTheDeathScreenAndYesHasTheLongerExit() {
        ContinueFlow flow = new ContinueFlow();
        // Confirm during DEAD skips straight to GATE; after yes, the exit takes 177 ticks before
        // DONE.
        tick(flow, 10);
        assertEquals(-1, flow.confirm());
        assertEquals(Phase.GATE, flow.phase);
        tick(flow, 15);
        assertEquals(8, flow.confirm());
        tick(flow, 176);
        assertEquals(Phase.EXIT, flow.phase);
        flow.tick();
        assertEquals(Phase.DONE, flow.phase);
        assertTrue(flow.yes);
    }
}
