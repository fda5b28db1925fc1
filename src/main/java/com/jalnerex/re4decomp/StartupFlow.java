/*
 * Advances the title sequence one step per tick: a 78-frame logo phase, a timeline that reaches
 * the menu at frame 585, a menu that switches to a demo after 600 idle ticks, and a 90-frame fade
 * before the opening movie. Input calls skip, move, confirm and back, and the caller reports movie
 * and voice endings. fade, titleFrame and menuEntryFade derive drawing values from the counters.
 */
package com.jalnerex.re4decomp;

/** Title-screen state transitions: logos, menu and startup movie. */
final class StartupFlow {
    enum Phase { NINTENDO, TIMELINE, MENU, NEW_GAME_FADE, OPENING, DEMO, LOAD, OPTIONS, LAUNCH }
    Phase phase = Phase.NINTENDO;
    int frame;
    /**
     * titleTicks counts only timeline, menu and fade ticks.
     */
    int cursor, idle, menuFrame, cursorFrame, menuFadeFrame, demoNumber, titleTicks;
    boolean menuFadeIn, logoSound;

    void tick() {
        if (phase == Phase.TIMELINE || phase == Phase.MENU || phase == Phase.NEW_GAME_FADE)
            ++titleTicks;
        ++frame;
        switch (phase) {
            case NINTENDO: if (frame >= 78) { phase = Phase.TIMELINE; frame = 0; } break;
            case TIMELINE:
                if (frame > 345) logoSound = true;
                // The menu keeps frame at 585, and titleFrame continues from 585 plus the menu
                // frame.
                if (frame >= 585) { phase = Phase.MENU; frame = 585; menuFrame = 0; idle = 0; }
                break;
            case MENU:
                ++menuFrame; ++cursorFrame; ++menuFadeFrame;
                // demoNumber alternates between 0 and 1 at each idle timeout.
                if (++idle >= 600) { phase = Phase.DEMO; demoNumber ^= 1; frame = 0; }
                break;
            case NEW_GAME_FADE:
                // The frame holds at 90 so the check in startGameVoiceEnded stays true.
                frame = Math.min(frame, 90);
                break;
        }
    }

    void skip() {
        if (phase == Phase.NINTENDO || phase == Phase.TIMELINE) {
            phase = Phase.MENU; frame = 585; menuFadeFrame = cursorFrame = menuFrame = idle = 0;
            menuFadeIn = true; logoSound = true;
        } else if (phase == Phase.DEMO) movieComplete();
        else if (phase == Phase.OPENING) movieComplete();
    }

    void move(int delta) {
        if (phase != Phase.MENU) return;
        // The cursor clamps to the three entries 0 to 2.
        cursor = Math.max(0, Math.min(2, cursor + delta));
        cursorFrame = idle = 0;
    }

    void confirm() {
        if (phase != Phase.MENU) return;
        phase = cursor == 0 ? Phase.NEW_GAME_FADE : cursor == 1 ? Phase.LOAD : Phase.OPTIONS;
        frame = idle = 0;
    }
    void back() {
        if (phase != Phase.LOAD && phase != Phase.OPTIONS) return;
        phase = Phase.MENU;
        // The phase is set first so titleFrame uses the menu formula.
        frame = titleFrame(); cursorFrame = idle = 0;
    }
    void startGameVoiceEnded(boolean ended) {
        // The opening starts only after the fade reaches 90 frames and the voice has ended.
        if (phase == Phase.NEW_GAME_FADE && frame >= 90 && ended) {
            phase = Phase.OPENING; frame = 0;
        }
    }
    void movieComplete() {
        if (phase == Phase.OPENING) phase = Phase.LAUNCH;
        else if (phase == Phase.DEMO) { phase = Phase.MENU; frame = titleFrame(); menuFadeFrame = idle = 0; menuFadeIn = true; }
    }
    float fade() {
        // Ramps in over the first 15 frames and out over the last 15; frame 70 gives min(4.67,
        // 0.53) = 0.53.
        if (phase == Phase.NINTENDO) return Math.max(0, Math.min(1f, Math.min(frame / 15f, (78 - frame) / 15f)));
        if (phase == Phase.NEW_GAME_FADE) return Math.max(0f, 1f - frame / 90f);
        return 1f;
    }
    /**
     * The menu frame is capped, so the result never exceeds 585 + 53415 = 54000.
     */
    int titleFrame() { return phase == Phase.TIMELINE ? Math.max(0, frame) : 585 + Math.min(menuFrame, 53415); }
    float menuEntryFade() { return phase == Phase.MENU && menuFadeIn ? Math.min(1f, menuFadeFrame / 15f) : 1f; }
}
