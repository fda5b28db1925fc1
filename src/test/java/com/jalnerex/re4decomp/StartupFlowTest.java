/*
 * Ticks StartupFlow by hand, one call per frame, and checks its phases, fades, cursor and counters
 * against exact frame numbers, with no Android involved. skip, move, confirm, back and
 * startGameVoiceEnded stand in for player input and audio callbacks.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnerex.re4decomp.StartupFlow.Phase;

import org.junit.Test;

public class StartupFlowTest {
    private static void tick(StartupFlow flow, int times) {
        for (int i = 0; i < times; i++) flow.tick();
    }

    @Test public void logosTimelineMenuAndDemosFollowTheClock() {
        StartupFlow flow = new StartupFlow();
        tick(flow, 5);
        // Five ticks give a fade of 1/3, so the opening fade-in lasts 15 frames.
        assertEquals(1 / 3f, flow.fade(), 1e-4f);
        // The logos last 78 ticks: after 77 the first phase still runs, and the 78th enters the
        // timeline at title frame 0.
        tick(flow, 72);
        assertEquals(Phase.NINTENDO, flow.phase);
        flow.tick();
        assertEquals(Phase.TIMELINE, flow.phase);
        assertEquals(0, flow.titleFrame());

        // The logo sound turns on at the 346th timeline tick and not before.
        tick(flow, 345);
        assertFalse(flow.logoSound);
        flow.tick();
        assertTrue(flow.logoSound);
        // The menu comes at title frame 585, and titleTicks has counted the same 585 ticks.
        tick(flow, 585 - 346);
        assertEquals(Phase.MENU, flow.phase);
        assertEquals(585, flow.titleFrame());
        assertEquals(585, flow.titleTicks);

        // An idle menu runs a demo after 600 frames, the two demos taking turns.
        tick(flow, 599);
        assertEquals(Phase.MENU, flow.phase);
        flow.tick();
        assertEquals(Phase.DEMO, flow.phase);
        assertEquals(1, flow.demoNumber);
        flow.skip();
        assertEquals(Phase.MENU, flow.phase);
        // The 600 idle frames at the menu count on the title frame, which now stands at 585 + 600.
        assertEquals(585 + 600, flow.titleFrame());
        assertEquals(0f, flow.menuEntryFade(), 0f);
        tick(flow, 15);
        assertEquals(1f, flow.menuEntryFade(), 0f);
        // After a skip the idle count restarts, and 15 + 585 ticks make the next 600; demoNumber
        // alternates, 1 first and then 0.
        tick(flow, 585);
        assertEquals(Phase.DEMO, flow.phase);
        assertEquals(0, flow.demoNumber);
    }

    @Test public void skipDuringTheLogosOpensTheMenu() {
        StartupFlow flow = new StartupFlow();
        tick(flow, 10);
        // A skip during the logos jumps to the menu and turns the logo sound on as well.
        flow.skip();
        assertEquals(Phase.MENU, flow.phase);
        assertEquals(585, flow.titleFrame());
        assertTrue(flow.logoSound);
        assertEquals(0f, flow.menuEntryFade(), 0f);
    }

    @Test public void menuChoicesLeadToLoadOptionsAndTheOpening() {
        StartupFlow flow = new StartupFlow();
        flow.skip();
        // The cursor is clamped to 0..2: 0 is a new game, 1 is load game and 2 is options.
        flow.move(-1);
        assertEquals(0, flow.cursor);
        flow.move(5);
        assertEquals(2, flow.cursor);
        flow.confirm();
        assertEquals(Phase.OPTIONS, flow.phase);
        flow.move(-1);
        assertEquals(2, flow.cursor);
        flow.back();
        assertEquals(Phase.MENU, flow.phase);
        tick(flow, 30);
        flow.move(-1);
        flow.confirm();
        assertEquals(Phase.LOAD, flow.phase);
        flow.back();
        assertEquals(Phase.MENU, flow.phase);
        // The frame counter ran through the 30 menu ticks and was not reset by the load page.
        assertEquals(585 + 30, flow.frame);

        flow.move(-1);
        flow.confirm();
        assertEquals(Phase.NEW_GAME_FADE, flow.phase);
        tick(flow, 45);
        // 45 ticks give 0.5, so the fade-out lasts 90 frames. A voice that ends early does not cut
        // it short.
        assertEquals(0.5f, flow.fade(), 1e-4f);
        flow.startGameVoiceEnded(true);
        assertEquals(Phase.NEW_GAME_FADE, flow.phase);
        tick(flow, 100);
        assertEquals(0f, flow.fade(), 0f);
        // The opening waits for the start voice to end.
        flow.startGameVoiceEnded(false);
        assertEquals(Phase.NEW_GAME_FADE, flow.phase);
        flow.startGameVoiceEnded(true);
        assertEquals(Phase.OPENING, flow.phase);
        flow.back();
        assertEquals(Phase.OPENING, flow.phase);
        flow.skip();
        assertEquals(Phase.LAUNCH, flow.phase);
    }
}
