/*
 * Drives CardFlow through whole load, delete and save sessions with open, move, confirm, back,
 * completed, unsupported and tick. Each step checks phase, cursor, choice, message and the
 * Operation that confirm returns. Every call acts on the phase the previous one left, so the order
 * of calls is the scenario. The constructor flag picks the session: false ends in LOAD, true in
 * SAVE.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnerex.re4decomp.stubs.ShadowNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardFlowTest {
    /**
     * Builds twenty slots: slot 0 holds a header built from ShadowNativeBridge.saveBytes, slot 1 a
     * broken header, and slots 2 to 19 stay null. The flow treats a null slot as empty, so
     * confirming slot 2 while loading does nothing.
     */
    private static OriginalSaveHeader[] slots() {
        OriginalSaveHeader[] headers = new OriginalSaveHeader[20];
        headers[0] = new OriginalSaveHeader(ShadowNativeBridge.saveBytes(0x120, 0, 1, 1, 0, 1, 60,
                new int[] {0, 0, 0, 1, 0, 2026, 0, 0, 0, 0}));
        headers[1] = OriginalSaveHeader.broken();
        return headers;
    }

    @Test
    public void loadConfirmsOnYesOnlyAndLeavesAfterLoading() {
        CardFlow flow = new CardFlow(false);
        // The cursor starts on empty slot 2, so the first confirm returns NONE and stays in
        // SELECT; two moves up reach slot 0.
        flow.open(slots(), 2, 0, 0);
        assertEquals(CardFlow.Operation.NONE, flow.confirm());
        assertEquals(CardFlow.Phase.SELECT, flow.phase);
        assertTrue(flow.move(-1));
        assertTrue(flow.move(-1));
        assertEquals(0, flow.cursor);
        flow.confirm();
        assertEquals(CardFlow.Phase.CONFIRM, flow.phase);
        assertEquals(18, flow.message);
        // The load prompt starts on its second choice, so confirming at once goes back to SELECT;
        // only after move(-1) does confirm return LOAD.
        assertEquals(CardFlow.Operation.NONE, flow.confirm());
        assertEquals(CardFlow.Phase.SELECT, flow.phase);
        flow.confirm();
        flow.move(-1);
        assertEquals(CardFlow.Operation.LOAD, flow.confirm());
        assertTrue(flow.busy());
        // While busy, back is ignored; only completed ends the operation, and LEAVE takes up to 10
        // ticks to become CLOSED.
        flow.back();
        assertTrue(flow.busy());
        flow.completed(true);
        assertEquals(CardFlow.Phase.LEAVE, flow.phase);
        for (int i = 0; i < 10; i++) flow.tick();
        assertEquals(CardFlow.Phase.CLOSED, flow.phase);

        // A cursor of -20 lands on slot 0, since the very next confirm opens the load prompt;
        // unsupported() then turns the running load into ERROR with message 20 and clears the
        // operation.
        flow.open(slots(), -20, 0, 0);
        flow.confirm();
        flow.move(-1);
        flow.confirm();
        flow.unsupported();
        assertEquals(CardFlow.Phase.ERROR, flow.phase);
        assertEquals(20, flow.message);
        assertEquals(CardFlow.Operation.NONE, flow.operation);
    }

    @Test
    public void corruptSlotsOfferDeleteAndSavesAskByEmptiness() {
        CardFlow flow = new CardFlow(true);
        flow.open(slots(), 1, 0, 0);
        // The broken slot offers deletion with choice 1 selected; move(1) returns false because no
        // later choice exists.
        flow.confirm();
        assertEquals(CardFlow.Phase.DELETE_CONFIRM, flow.phase);
        assertEquals(22, flow.message);
        assertEquals(1, flow.choice);
        assertFalse(flow.move(1));
        assertTrue(flow.move(-1));
        assertEquals(CardFlow.Operation.DELETE, flow.confirm());
        assertEquals(30, flow.message);
        flow.completed(true);
        assertEquals(CardFlow.Phase.DONE, flow.phase);
        assertEquals(31, flow.message);
        flow.confirm();
        assertEquals(CardFlow.Phase.SELECT, flow.phase);

        flow.move(-1);
        flow.confirm();
        assertEquals(19, flow.message);
        flow.back();
        flow.move(1);
        flow.move(1);
        flow.confirm();
        assertEquals(16, flow.message);
        flow.move(-1);
        assertEquals(CardFlow.Operation.SAVE, flow.confirm());
        flow.completed(false);
        assertEquals(CardFlow.Phase.ERROR, flow.phase);
        assertEquals(1, flow.message);

        // Back from selecting asks to leave, starting on YES.
        flow.confirm();
        flow.back();
        assertEquals(CardFlow.Phase.EXIT_CONFIRM, flow.phase);
        assertEquals(15, flow.message);
        assertEquals(CardFlow.Operation.NONE, flow.confirm());
        assertEquals(CardFlow.Phase.LEAVE, flow.phase);
    }
}
