package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.jalnerex.re4decomp.stubs.ShadowNativeBridge;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    /** Starts the room runtime the way the title screen does after preparing the room. */
    static ActivityController<ControllerActivity> launch(String room) throws IOException {
        var app = RuntimeEnvironment.getApplication();
        File scene = new File(app.getCacheDir(), room + ".scene");
        assertTrue(scene.isFile() || scene.createNewFile());
        var intent = new Intent(app, ControllerActivity.class)
                .putExtra("previewScene", scene.getAbsolutePath())
                .putExtra("sceneRoom", room)
                .putExtra("openingCanceled", true)
                .putExtra("savedGame", (byte[]) null)
                .putExtra("exploreMode", false)
                .putExtra("testProfile", 0)
                .putExtra("campaignMode", true)
                .putExtra("campaignDifficulty", 0);
        // The device hands the window its focus once it shows.
        var controller = Robolectric.buildActivity(ControllerActivity.class, intent).setup()
                .windowFocusChanged(true);
        until(() -> controller.get().sceneLoad.ready() && !controller.get().roomLoading);
        return controller;
    }

    /** Runs frames (16 ms each) and lets the activity's workers answer until the condition holds. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    static ShadowNativeBridge.Engine engine() { return ShadowNativeBridge.engine; }

    @Test public void newGameBuildsTheSceneOnTheFirstFrame() throws IOException {
        var activity = launch("r100").get();
        assertEquals("r100", engine().room);
        assertTrue(engine().scene.endsWith("r100.scene"));
        assertTrue(engine().campaign && engine().openingCanceled && !engine().explore);
        int frames = engine().frames;
        until(() -> engine().frames > frames + 3);
        assertEquals(View.VISIBLE, activity.cockpit.getVisibility());
    }

    @Test public void pickupIsAnsweredOnce() throws IOException {
        var activity = launch("r100").get();
        long token = ShadowNativeBridge.raisePickup(0x72, 3, true);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        var dialog = (PickupDialog) ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        until(() -> engine().pickupAnswer == 0);
        assertFalse(dialog.isShowing());
        assertEquals("", NativeBridge.pendingPickup());
    }

    static void press(android.app.Dialog dialog, int... keys) {
        for (int key : keys) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test public void pickupThatDoesNotFitOrdersTheCaseAndComesBack() throws IOException {
        launch("r100");
        ShadowNativeBridge.raisePickup(0x72, 1, false);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        var pickup = (PickupDialog) ShadowDialog.getLatestDialog();
        // The first entry orders the case: the inventory opens over the hidden pickup screen.
        press(pickup, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        assertFalse(pickup.isShowing());
        var inventory = (InventoryDialog) ShadowDialog.getLatestDialog();
        int items = engine().caseItems();
        // Handgun: Equip, Examine, Discard; yes.
        press(inventory, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_BUTTON_A);
        until(() -> engine().caseItems() == items - 1);
        press(inventory, KeyEvent.KEYCODE_BUTTON_B);
        until(pickup::isShowing);
        // Now it fits: take is the first entry.
        press(pickup, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> engine().pickupAnswer == 0);
        assertEquals(items, engine().caseItems());
    }

    @Test public void pickupReplacedWhileOrderingIsAbandoned() throws IOException {
        launch("r100");
        long first = ShadowNativeBridge.raisePickup(0x72, 1, false);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        var pickup = (PickupDialog) ShadowDialog.getLatestDialog();
        press(pickup, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        long second = ShadowNativeBridge.raisePickup(0x20, 5, true);
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        // The old screen goes; the new pickup gets a screen of its own, answered with its token.
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog
                && ShadowDialog.getLatestDialog() != pickup);
        assertFalse(pickup.isShowing());
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        until(() -> engine().pickupAnswer == 2);
        assertTrue(second > first);
    }

    @Test public void roomRequestIsParsedAndAnsweredOnce() throws IOException {
        var controller = launch("r100");
        var activity = controller.get();
        // Malformed requests are not acted on.
        for (String request : new String[] {"7\tr120\tx", "x\tr120", "0\tr120", "7"}) {
            engine().roomRequest = request;
            activity.pollRoomRequest();
            assertFalse(activity.roomLoading);
        }
        long token = ShadowNativeBridge.requestRoom("r120");
        activity.pollRoomRequest();
        activity.pollRoomRequest();
        assertTrue(activity.roomLoading);
        // Cancel while loading answers the request itself; the worker's late answer is dropped.
        activity.onBackPressed();
        until(activity::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, engine().roomAnswers.size());
        assertEquals(token + "\t\tLoading canceled", engine().roomAnswers.get(0));
        assertEquals("r100", engine().room);
    }
}
