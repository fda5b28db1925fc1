/*
 * Drives StartupActivity under Robolectric the way a player would: start() presses the launcher's
 * game button, hands the started intent to StartupActivity, and waits until its art has loaded or
 * an error is set. Keys go through dispatchKeyEvent, taps through dispatchTouchEvent, and the
 * private fields error, flow and loadFlow are read by reflection to check the title state machine,
 * the card flow and the activity's error text. until() polls with real sleeps and main-looper
 * steps because the title runs on wall time. Each test must leave controller set so that close()
 * can tear it down, and launched() checks the intent that starts a room.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerex.re4decomp.stubs.ShadowNativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /**
     * Set by start() or directly by a test; close() pauses, stops and destroys whatever this holds
     * last.
     */
    private ActivityController<StartupActivity> controller;
    private StartupActivity activity;

    /**
     * Also stops the static GameAudio, so sound started by one test's title does not carry into
     * the next test.
     */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        GameAudio.stop();
    }

    /**
     * Going through the launcher makes the activity get the very intent the launcher builds,
     * extras included. The final wait ends on either loaded art or a non-empty error, so the run
     * without disc 1 returns as soon as the error is set.
     */
    private void start(boolean disc) throws IOException {
        // Stand-in disc 1, as an import leaves it.
        if (disc) ControllerActivityTest.installDisc1();
        // The launcher's game button.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CoreActivityTest.find(launcher.getWindow().getDecorView(), launcher.getString(R.string.launcher_game)).performClick();
        controller = Robolectric.buildActivity(StartupActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // The field names must match StartupActivity's fields; a rename fails here at run time,
        // not at compile time.
        until(() -> ReflectionHelpers.getField(activity, "art") != null || !error().isEmpty());
    }

    /**
     * Each round sleeps 5 ms of real time and then advances the paused main looper by 16 ms, about
     * one 60 Hz frame. That allows at most 2000 rounds: at least 10 s of real time and 32 s of
     * looper time. Running out fails the test through the final assert rather than hanging it.
     */
    private void until(BooleanSupplier done) {
        // The title runs on System.nanoTime, so real time has to pass.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits for the load screen's card animation to stop before the next key is sent.
     */
    private void settle() {
        until(() -> !cards().animating());
    }

    /**
     * Every code is sent as a down event followed by an up event. The looper is drained once after
     * the whole sequence, so work posted by the activity has run before the caller asserts.
     */
    private void keys(int... codes) {
        for (int code : codes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity's error text; the tests treat the empty string as no error.
     */
    private String error() {
        return ReflectionHelpers.getField(activity, "error");
    }

    private StartupFlow flow() {
        return ReflectionHelpers.getField(activity, "flow");
    }

    private CardFlow cards() {
        return ReflectionHelpers.getField(activity, "loadFlow");
    }

    /**
     * The first child of android.R.id.content is the activity's own layout. Only its direct
     * children are searched, and null means no movie view is attached, which the tests use to
     * check that a movie was removed.
     */
    private StartupMovieView movie() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof StartupMovieView) return (StartupMovieView) root.getChildAt(i);
        return null;
    }

    /**
     * Sends only an ACTION_UP at (10,10), with no matching down event, and then drains the looper.
     */
    private void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleRunsLogoTitleAndMenuAndNeedsDisc1() throws IOException {
        start(false);
        assertEquals("Disc 1 is missing", error());
        // The first activity is destroyed by hand before start(true) replaces controller;
        // otherwise close() would only ever tear down the second one.
        controller.pause().stop().destroy();

        start(true);
        assertEquals("", error());
        // Disc 1 is present, so the title starts in its first logo phase.
        assertEquals(StartupFlow.Phase.NINTENDO, flow().phase);
        until(() -> flow().phase == StartupFlow.Phase.TIMELINE);
        keys(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(StartupFlow.Phase.MENU, flow().phase);
        // The cursor starts at 0 and is clamped to the three items 0..2, so three down presses
        // give 1, 2 and then stay at 2.
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, flow().cursor);
        keys(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, flow().cursor);
    }

    @Test
    public void optionsAreKeptAndApplied() throws IOException {
        start(true);
        // START opens the menu, two down presses reach item 2 (options), and A enters it.
        keys(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(StartupFlow.Phase.OPTIONS, flow().phase);
        // Controller page: invert aim on, committed by confirm.
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
        // Brightness page: three steps up.
        keys(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Audio page: the second row is mode 0.
        keys(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        SharedPreferences options = activity.getSharedPreferences("game-options", 0);
        assertTrue(options.getBoolean("invertAimY", false));
        // 67 is the brightness after the three right presses. It must also reach
        // ShadowNativeBridge.displayBrightness, which shows the value is applied and not only
        // stored.
        assertEquals(67, options.getInt("brightness", 0));
        assertEquals(67, ShadowNativeBridge.displayBrightness);
        // The audio rows list the modes 1, 0 and 2, so picking the second row stores 0.
        assertEquals(0, options.getInt("soundMode", 1));
        // From the options pages, START returns straight to the menu.
        keys(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(StartupFlow.Phase.MENU, flow().phase);
    }

    @Test
    public void demoStartsWhenIdleAndOpeningPlaysBeforeANewGame() throws IOException {
        start(true);
        keys(KeyEvent.KEYCODE_BUTTON_START);
        // Stands for 20 s of idling at the menu.
        flow().idle = 599;
        // One frame short of the 600-frame idle threshold, the next title tick starts a demo.
        until(() -> flow().phase == StartupFlow.Phase.DEMO);
        assertNotNull(movie());
        // Tapping the demo ends it at once; the menu returns and the movie view is removed.
        tap(movie());
        assertEquals(StartupFlow.Phase.MENU, flow().phase);
        assertNull(movie());

        // A at menu cursor 0 is a new game. The fade and the end of the start voice must both pass
        // before the opening movie appears.
        keys(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(StartupFlow.Phase.NEW_GAME_FADE, flow().phase);
        until(() -> flow().phase == StartupFlow.Phase.OPENING && movie() != null);
        tap(movie());
        // Skipping the opening starts in r100.
        Intent launch = launched();
        // r100 together with openingCanceled true is what a skipped opening hands to the room
        // screen.
        assertEquals("r100", launch.getStringExtra("sceneRoom"));
        assertTrue(launch.getBooleanExtra("openingCanceled", false));
        assertNull(launch.getByteArrayExtra("savedGame"));
        // A new game carries no saved game and campaign difficulty 0.
        assertEquals(0, launch.getIntExtra("campaignDifficulty", -1));
    }

    /**
     * No tap is sent here, so both movies must play to their end within until()'s time limit.
     */
    @Test
    public void moviesPlayedToTheirEndReturnToTheMenuOrStartInR120() throws IOException {
        start(true);
        keys(KeyEvent.KEYCODE_BUTTON_START);
        flow().idle = 599;
        until(() -> flow().phase == StartupFlow.Phase.DEMO && movie() != null);
        until(() -> flow().phase == StartupFlow.Phase.MENU);
        assertNull(movie());

        keys(KeyEvent.KEYCODE_BUTTON_A);
        until(() -> flow().phase == StartupFlow.Phase.OPENING && movie() != null);
        // Watching the opening to its end starts in r120.
        Intent launch = launched();
        // An opening played to its end starts in r120 instead of r100, and openingCanceled is
        // false.
        assertEquals("r120", launch.getStringExtra("sceneRoom"));
        assertFalse(launch.getBooleanExtra("openingCanceled", true));
    }

    @Test
    public void loadGameListsSlotsLoadsDeletesAndReportsProblems() throws IOException {
        // Uses the same saves folder under filesDir that the activity reads, so the slots written
        // here are the ones it lists.
        GameSaveStore store = new GameSaveStore(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saves"));
        byte[] newest = ShadowNativeBridge.saveBytes(0x101, 6, 1, 5, 0, 3, 500, new int[] {0, 0, 10, 2, 5, 2026, 0, 0, 0, 0});
        store.write(0, ShadowNativeBridge.saveBytes(0x120, 0, 1, 1, 0, 1, 60, new int[] {0, 0, 10, 1, 5, 2026, 0, 0, 0, 0}));
        store.write(4, newest);
        byte[] foreign = ShadowNativeBridge.saveBytes(0x101, 0, 1, 1, 0, 1, 60, new int[] {0, 0, 9, 1, 5, 2026, 0, 0, 0, 0});
        // These two header bytes are changed so that the file still passes GameSaveStore's header
        // check but is rejected by the engine, as the steps below expect.
        foreign[0x1E] ^= 1;
        foreign[0x1F] ^= 1;
        store.write(5, foreign);
        store.write(7, ShadowNativeBridge.saveBytes(0x300, 0, 1, 9, 0, 2, 900, new int[] {0, 0, 8, 1, 5, 2026, 0, 0, 0, 0}));
        // Slot 6 is written directly as bh4_data06, full size but all zeros, which makes it the
        // corrupt slot.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saves/bh4_data06"))) {
            out.write(new byte[GameSaveStore.FILE_SIZE]);
        }
        start(true);
        // START, then down to menu item 1 (load game), then A.
        keys(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(StartupFlow.Phase.LOAD, flow().phase);
        settle();
        // Back asks to leave (YES first) and returns to the menu; the newest valid slot is chosen.
        keys(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A);
        // Leaving the load screen returns to the menu with the cursor still on load game, so the
        // next A reopens it.
        until(() -> flow().phase == StartupFlow.Phase.MENU);
        keys(KeyEvent.KEYCODE_BUTTON_A);
        settle();
        // On opening, the load cards land on slot 4, the newest valid save.
        assertEquals(4, cards().cursor);

        // Slot 5 passes the header check but not the engine's: unsupported.
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        // Each card move is animated, so the test waits for it to settle before the next key.
        settle();
        // A opens the prompt for slot 5, and LEFT then A answers it. The engine's check then
        // fails, and the prompt ends in the error phase with message 20.
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> cards().phase == CardFlow.Phase.ERROR);
        assertEquals(20, cards().message);
        // A dismisses the error; down moves on to slot 6.
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN);
        settle();
        // Slot 6 is corrupt: it can only be deleted.
        keys(KeyEvent.KEYCODE_BUTTON_A);
        // For the corrupt slot, A goes straight to message 22, which offers deletion only.
        assertEquals(22, cards().message);
        keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> cards().phase == CardFlow.Phase.DONE);
        // Confirming the delete removes the file from the store itself, not only from the list.
        assertFalse(store.exists(6));
        // Slot 7 is a room of disc 2, which is not imported: the launch fails back to the menu.
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN);
        // A closes the finished delete, and down moves to slot 7.
        settle();
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> flow().phase == StartupFlow.Phase.MENU);
        // Starting a disc 2 room without disc 2 drops the title back to the menu and sets this
        // error text.
        assertEquals("Please import Disc 2 before opening this room", error());
        keys(KeyEvent.KEYCODE_BUTTON_A);
        // Three up presses, each sent after the cards settle, bring the cursor back to slot 4 for
        // the final load.
        for (int slot = 7; slot > 4; slot--) {
            settle();
            keys(KeyEvent.KEYCODE_DPAD_UP);
        }
        settle();
        keys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A);
        Intent launch = launched();
        // The room, the save bytes and the difficulty all come from slot 4; the save must reach
        // the room screen byte for byte.
        assertEquals("r101", launch.getStringExtra("sceneRoom"));
        assertArrayEquals(newest, launch.getByteArrayExtra("savedGame"));
        assertEquals(2, launch.getIntExtra("campaignDifficulty", -1));
    }

    @Test
    public void aCardPromptRestoredWithoutItsArtTakesATap() {
        // Recreated at a card prompt, with disc 1 missing: the art never comes.
        Bundle saved = new Bundle();
        // The saved state names a card prompt; with no launch intent and no disc, the activity
        // recreates that prompt but never gets its art.
        saved.putString("phase", StartupFlow.Phase.LOAD.name());
        saved.putString("cardPhase", CardFlow.Phase.CONFIRM.name());
        controller = Robolectric.buildActivity(StartupActivity.class).setup(saved);
        activity = controller.get();
        until(() -> !error().isEmpty());
        // The first child of the activity's layout is the screen view that draws the card prompt.
        View screen = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Draws once into a 640x480 bitmap so that the screen has gone through a draw before it is
        // tapped.
        screen.draw(new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
        tap(screen);
        // The tap must be handled without art and must leave the prompt at CONFIRM.
        assertEquals(CardFlow.Phase.CONFIRM, cards().phase);
    }

    /** The room is prepared and the room screen started with the campaign extras. */
    private Intent launched() {
        // A launch either finishes the activity or falls back to the menu. Asserting that the
        // error is empty right after makes a fallback fail here.
        until(() -> activity.isFinishing() || flow().phase == StartupFlow.Phase.MENU);
        assertEquals("", error());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), intent.getComponent().getClassName());
        // The prepared room must exist as a scene file before the room screen is started.
        assertTrue(new File(intent.getStringExtra("previewScene")).isFile());
        // A title launch is a campaign run, never explore mode.
        assertTrue(intent.getBooleanExtra("campaignMode", false));
        assertFalse(intent.getBooleanExtra("exploreMode", true));
        return intent;
    }
}
