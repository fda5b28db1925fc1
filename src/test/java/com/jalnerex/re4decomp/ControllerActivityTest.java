/*
 * Starts ControllerActivity on a prepared room and checks what reaches the engine kept by
 * ShadowNativeBridge. The tests cover room requests, pickups, saves, continue, cheats, pad and
 * gyroscope input, and the menu and overlay screens. fresh() replaces that engine before each
 * test; close() tears down the one activity kept in running. Time moves only through frame(),
 * which gives worker threads a real moment, advances the main looper 16 ms and draws the showing
 * dialog. until and pressUntil repeat frames until a condition holds, and fail the test otherwise.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerex.re4decomp.stubs.ShadowNativeBridge;
import com.jalnerex.re4decomp.stubs.StandInDisc;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    /** Writes stand-in disc 1 where its import puts it. */
    static void installDisc1() throws IOException {
        // Each entry maps a path under disc1/files to its bytes; missing parent folders are
        // created, and the assert fails if one cannot be made.
        File root = ((Re4Application) RuntimeEnvironment.getApplication()).imports.root;
        for (var file : StandInDisc.files(1).entrySet()) {
            File target = new File(root, "disc1/files/" + file.getKey());
            assertTrue(target.getParentFile().isDirectory() || target.getParentFile().mkdirs());
            Files.write(target.toPath(), file.getValue());
        }
    }

    /** Prepares a room of the imported disc through the packaged catalogs. */
    static File prepare(String room) throws IOException {
        var app = RuntimeEnvironment.getApplication();
        try (var rooms = new InputStreamReader(app.getAssets().open("rooms.tsv"), StandardCharsets.UTF_8);
             var blocks = new InputStreamReader(app.getAssets().open("blocks.tsv"), StandardCharsets.UTF_8)) {
            // The decoder lambda passes absolute source and output paths to
            // NativeBridge.decodeRoom. try-with-resources closes both catalog readers once prepare
            // has returned the scene file.
            return new RoomRepository(((Re4Application) app).imports.root, app.getCacheDir(), rooms, blocks,
                    (source, output) -> NativeBridge.decodeRoom(source.getAbsolutePath(), output.getAbsolutePath()))
                    .prepare(room);
        }
    }

    /** Starts the room runtime the way the title screen does after preparing the room. */
    static ActivityController<ControllerActivity> launch(String room) throws IOException {
        var app = RuntimeEnvironment.getApplication();
        // Disc 1 as its import leaves it, and the room prepared from it as the title screen does.
        installDisc1();
        File scene = prepare(room);
        // The null saved game is cast to byte[] so that putExtra resolves to one overload; a bare
        // null would be ambiguous between the array overloads.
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
        // Recorded before the wait, so that if the wait fails, close() still destroys this
        // activity.
        running = controller;
        until(() -> controller.get().sceneLoad.ready() && !controller.get().roomLoading);
        return controller;
    }

    private static ActivityController<ControllerActivity> running;

    /** A fresh engine for each test: Robolectric does not run the stand-in's resetter. */
    @Before public void fresh() {
        ShadowNativeBridge.reset();
    }

    /** Ends the activity and its workers, so nothing of one test reaches the next. */
    @After public void close() {
        // Skips activities a test already destroyed; pause, stop and destroy follow the lifecycle
        // order.
        if (running != null && !running.get().isDestroyed()) running.pause().stop().destroy();
        running = null;
    }

    /** Runs frames (16 ms each) and lets the activity's workers answer until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Runs at most 2000 frames, which is 2000 × 16 ms = 32 s of main-looper time, then
        // asserts, so a condition that never holds fails instead of hanging.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) frame();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * One display frame: 16 ms pass, workers get a moment, and the showing dialog is drawn (the
     * continue screen counts its ticks in real time, 30 a second).
     */
    static void frame() {
        // The real sleep lets the activity's worker threads run; idleFor only advances the main
        // looper's clock and runs what falls due.
        try { Thread.sleep(4); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        var dialog = ShadowDialog.getLatestDialog();
        // A dialog not yet laid out has width 0, and Bitmap.createBitmap rejects a zero size, so
        // drawing waits until the window has a width.
        View window = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
        if (window != null && window.getWidth() > 0) window.draw(new Canvas(
                Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Reads the field on every call because fresh() and the cheat test replace the engine; a
     * cached reference would point at an old one.
     */
    static ShadowNativeBridge.Engine engine() { return ShadowNativeBridge.engine; }

    @Test public void newGameBuildsTheSceneOnTheFirstFrame() throws IOException {
        var activity = launch("r100").get();
        assertEquals("r100", engine().room);
        assertEquals(activity.getIntent().getStringExtra("previewScene"), engine().scene);
        assertTrue(engine().campaign && engine().openingCanceled && !engine().explore);
        // Counting three more frames after launch shows that rendering keeps going, not just that
        // the scene was built.
        int frames = engine().frames;
        until(() -> engine().frames > frames + 3);
        assertEquals(View.VISIBLE, activity.cockpit.getVisibility());
    }

    @Test public void pickupIsAskedOncePerToken() throws IOException {
        launch("r100");
        // A full case: taking leaves the pickup pending under its token.
        while (NativeBridge.giveTestWeapon(0x23).isEmpty()) continue;
        while (NativeBridge.giveTestWeapon(0x20).isEmpty()) continue;
        // raisePickup returns the token the pending pickup is filed under; the same token must
        // appear in pendingPickup() after taking.
        long token = ShadowNativeBridge.raisePickup(3, 1, true);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        var dialog = ShadowDialog.getLatestDialog();
        press(dialog, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> !dialog.isShowing());
        // Twenty more frames with the latest dialog unchanged show that the same token does not
        // open a second screen.
        for (int i = 0; i < 20; i++) frame();
        assertTrue(NativeBridge.pendingPickup().contains("\"token\":" + token));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // A new token is asked again; leaving answers it.
        ShadowNativeBridge.raisePickup(3, 1, true);
        until(() -> ShadowDialog.getLatestDialog() != dialog);
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        // B answers the new pickup with 2, and nothing stays pending afterwards.
        until(() -> engine().pickupAnswer == 2 && NativeBridge.pendingPickup().isEmpty());
    }

    @Test public void moneyPickupShowsItsAmountInPlaceOfTheCount() throws IOException {
        launch("r100");
        ShadowNativeBridge.raisePickup(ShadowNativeBridge.MONEY, 500, true);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        // The content view's first child is the pickup screen; it is drawn only once layout gives
        // it a width.
        View screen = ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        until(() -> screen.getWidth() > 0);
        // The engine sends count 1 and money 500; the pickup screen, drawn into a canvas that
        // keeps its texts, shows the money.
        var texts = new java.util.ArrayList<String>();
        var picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The anonymous Canvas records each drawText string instead of painting, so the test can
        // read what the screen shows.
        screen.draw(new Canvas(picture) {
            @Override public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                texts.add(text);
            }
        });
        // The failure message lists every captured text, so a wrong label is visible.
        assertTrue(texts.toString(), texts.contains("× 500"));
    }

    /**
     * Sends down, then up, for each key in order, straight to the dialog with no frames between.
     * Anything the keys queue runs on later frames.
     */
    static void press(android.app.Dialog dialog, int... keys) {
        for (int key : keys) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test public void pickupThatDoesNotFitOrdersTheCaseAndComesBack() throws IOException {
        launch("r100");
        // The screen's first entry here orders the case instead of taking, so the inventory opens
        // while the pickup screen hides.
        ShadowNativeBridge.raisePickup(0x72, 1, false);
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog);
        var pickup = (PickupDialog) ShadowDialog.getLatestDialog();
        // The first entry orders the case: the inventory opens over the hidden pickup screen.
        press(pickup, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        assertFalse(pickup.isShowing());
        var inventory = (InventoryDialog) ShadowDialog.getLatestDialog();
        // The count before the discard: it drops to items − 1 after the handgun goes, and returns
        // to items once the pickup is taken.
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
        // A second pickup is raised while the inventory is open; B then closes the inventory, and
        // the first pickup screen must not come back.
        long second = ShadowNativeBridge.raisePickup(0x20, 5, true);
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        // The old screen goes; the new pickup gets a screen of its own, answered with its token.
        until(() -> ShadowDialog.getLatestDialog() instanceof PickupDialog
                && ShadowDialog.getLatestDialog() != pickup);
        assertFalse(pickup.isShowing());
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        until(() -> engine().pickupAnswer == 2);
        // Tokens grow, so the newer pickup has the larger one.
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
        // Polling twice checks that one request starts one load; the second poll finds it already
        // taken.
        activity.pollRoomRequest();
        activity.pollRoomRequest();
        assertTrue(activity.roomLoading);
        // Cancel while loading answers the request itself; the worker's late answer is dropped.
        activity.onBackPressed();
        until(activity::isFinishing);
        // Another 500 ms lets the worker's late answer arrive; there must still be one answer, in
        // the form token, empty field, reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, engine().roomAnswers.size());
        assertEquals(token + "\t\tLoading canceled", engine().roomAnswers.get(0));
        // The canceled load leaves the engine in the room it had.
        assertEquals("r100", engine().room);
    }

    /** Presses a key on the dialog now showing, then lets frames run, until the condition holds. */
    static void pressUntil(int key, BooleanSupplier condition) {
        pressUntil(new int[] {key}, condition);
    }

    static void pressUntil(int[] keys, BooleanSupplier condition) {
        // Up to 60 rounds of pressing and then ten frames, which is 600 frames at most. The
        // condition is checked before each round, so keys stop as soon as it holds.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            press(ShadowDialog.getLatestDialog(), keys);
            for (int frame = 0; frame < 10; frame++) frame();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test public void savePointWritesASlotTheLoadScreenReadsOnlyWhileTheEngineAsks() throws IOException {
        var activity = launch("r100").get();
        ShadowNativeBridge.raiseSavePoint();
        until(() -> ShadowDialog.getLatestDialog() instanceof SaveGameDialog);
        var dialog = ShadowDialog.getLatestDialog();
        // A slot, then yes (the prompt starts on no), then the write.
        pressUntil(KeyEvent.KEYCODE_BUTTON_A, () -> engine().menuSounds.contains(4));
        // UP and LEFT go together each round; either can move the prompt off no, and sound 14
        // shows it has moved.
        pressUntil(new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT},
                () -> engine().menuSounds.contains(14));
        // saveWritten stays null until the write reports, so the loop presses A until there is an
        // answer.
        pressUntil(KeyEvent.KEYCODE_BUTTON_A, () -> engine().saveWritten != null);
        assertTrue(engine().saveWritten);
        // Reads the slot back from files/saves, as the load screen would, to prove the write made
        // a valid header.
        var store = new GameSaveStore(new File(activity.getFilesDir(), "saves"));
        var header = store.headers()[engine().saveSlot];
        assertFalse(header.corrupt);
        assertEquals(0x100, header.room);
        pressUntil(KeyEvent.KEYCODE_BUTTON_B, () -> !dialog.isShowing());
        // The engine must drop its request before the second save point, or the next screen would
        // find it still asked.
        until(() -> !NativeBridge.saveRequested());
        // A save the engine no longer asks for makes no file, and the screen tells (cue 42).
        ShadowNativeBridge.raiseSavePoint();
        until(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog() instanceof SaveGameDialog);
        engine().menuSounds.clear();
        pressUntil(KeyEvent.KEYCODE_BUTTON_A, () -> engine().menuSounds.contains(4));
        pressUntil(new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT},
                () -> engine().menuSounds.contains(14));
        // finishSave withdraws the request before the final yes, so that press must only play
        // sound 42, and the slot's count stays 1.
        NativeBridge.finishSave();
        pressUntil(KeyEvent.KEYCODE_BUTTON_A, () -> engine().menuSounds.contains(42));
        assertEquals(1, store.headers()[engine().saveSlot].saveCount);
    }

    @Test public void deathOffersContinueThatReloadsTheRoomOrLeavesForTheTitle() throws IOException {
        var activity = launch("r100").get();
        ShadowNativeBridge.raiseDeath();
        until(() -> ShadowDialog.getLatestDialog() instanceof ContinueDialog);
        var dialog = ShadowDialog.getLatestDialog();
        // Yes is the first choice (cue 8); the dialog closes after its exit scene and the room
        // comes back through one room request, answered once.
        pressUntil(KeyEvent.KEYCODE_BUTTON_A, () -> engine().continueConfirmed == 1);
        until(() -> !dialog.isShowing());
        // The reload must come through exactly one room answer, with loading finished and the
        // death cleared.
        until(() -> !engine().death && engine().roomAnswers.size() == 1 && !activity.roomLoading);
        assertFalse(activity.isFinishing());
        assertEquals("r100", engine().room);
        // The next death, answered no (cue 5), goes back to the title.
        ShadowNativeBridge.raiseDeath();
        until(() -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog() instanceof ContinueDialog);
        // RIGHT moves to no before A, so the engine records choice 2 and the activity returns to
        // StartupActivity.
        pressUntil(new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A},
                () -> engine().continueConfirmed == 2);
        until(activity::isFinishing);
        assertEquals(StartupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void menuDoorTestLoadsTheNextRoomOfTheCatalog() throws IOException {
        var activity = launch("r100").get();
        openTestsMenu(activity);
        click(activity, activity.getString(R.string.door_test));
        // r101 follows r100 in the catalog; the wait ends only once the room is r101 and loading
        // has stopped.
        until(() -> "r101".equals(engine().room) && !activity.roomLoading);
        assertTrue(activity.rendering);
        // The new room's scene was prepared as a real file before the engine got it.
        assertTrue(new File(engine().scene).isFile());
    }

    @Test public void diagnosticsTellTheRunningRoomSurfaceSamplesAndFps() throws IOException {
        var activity = launch("r100").get();
        openTestsMenu(activity);
        click(activity, activity.getString(R.string.render_diagnostics));
        click(activity, activity.getString(R.string.render_continue));
        for (String room : new String[] {"r100", "r101"}) {
            // r100 is already running, so only r101 needs a request. The expected text is the
            // room, then the surface size with zero window samples, then the measured FPS.
            if (!room.equals(engine().room)) ShadowNativeBridge.requestRoom(room);
            until(() -> room.equals(engine().room) && !activity.roomLoading && activity.renderedFps > 0
                    && activity.diagnosticsText.getText().toString().equals(room + "\nSurface " + engine().width
                            + " × " + engine().height + ", window samples 0\n" + activity.renderedFps + " FPS"));
            assertEquals(View.VISIBLE, activity.diagnosticsText.getVisibility());
            // stats mirrors the diagnostics text exactly.
            assertEquals(activity.diagnosticsText.getText().toString(), activity.stats.getText().toString());
        }
    }

    /** Back opens the case; its options lead to the tests and diagnostics menu. */
    static void openTestsMenu(ControllerActivity activity) {
        activity.onBackPressed();
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        var inventory = ShadowDialog.getLatestDialog();
        // In the case, L1 twice reaches the options page; the two DOWN, A pairs then open the
        // tests and diagnostics menu.
        press(inventory, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        until(() -> !inventory.isShowing());
        for (int i = 0; i < 5; i++) frame();
        // Rendering stops while the menu covers the screen.
        assertFalse(activity.rendering);
    }

    static void click(android.app.Activity activity, String text) {
        var found = new java.util.ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches text that merely contains the search, ignoring case, so
        // only exact matches are kept, and exactly one must remain.
        found.removeIf(view -> !text.equals(((android.widget.TextView) view).getText().toString()));
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /** A game pad with two sticks, as the input manager reports it. */
    static int pad() {
        // Device 7 has joystick ranges of −1 to 1 on X and Y and is registered with the shadowed
        // input manager, so InputDevice.getDevice(7) finds it.
        var device = new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .build();
        var manager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(manager).addInputDevice(device);
        return device.getId();
    }

    static void padKey(android.app.Activity activity, int device, int key, int action) {
        // Arguments are down time 0, event time 0, action, key, repeat 0, meta 0, the device id,
        // scan code 0, flags 0 and gamepad source.
        var event = new KeyEvent(0, 0, action, key, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Robolectric's events name their device only when told.
        shadowOf(event).setDevice(InputDevice.getDevice(device));
        activity.dispatchKeyEvent(event);
    }

    @Test public void padButtonsReachTheEngineAndSelectOpensCheatsKeptForTheNextScene()
            throws IOException {
        var activity = launch("r100").get();
        int pad = pad();
        padKey(activity, pad, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
        // A sets bit 1 in the engine's buttons while held, and releasing clears it.
        assertEquals(1, engine().buttons);
        padKey(activity, pad, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP);
        assertEquals(0, engine().buttons);
        padKey(activity, pad, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        until(() -> ShadowDialog.getLatestDialog() instanceof CheatDialog);
        var cheats = ShadowDialog.getLatestDialog();
        int items = engine().caseItems();
        // Each click takes the first view whose text contains the option; the three clicks must
        // raise cheatFlags to 2, set graphics[0] to 4 and add one case item.
        for (String option : new String[] {"Infinite Ammo", "4x MSAA", "ADD"}) {
            var found = new java.util.ArrayList<View>();
            cheats.getWindow().getDecorView().findViewsWithText(found, option, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        until(() -> engine().cheatFlags == 2 && engine().graphics[0] == 4
                && engine().caseItems() == items + 1);
        cheats.dismiss();
        // close() ends this activity and reset() makes a new engine, so the flags and graphics
        // found after the next launch come from the activity, not the engine.
        close();
        // The next scene gets the flags and graphics back.
        ShadowNativeBridge.reset();
        launch("r100");
        assertEquals(2, engine().cheatFlags);
        assertEquals(4, engine().graphics[0]);
    }

    @Test public void gyroReachesTheEngineSmoothedOnlyWhileTheGameTakesInput() throws IOException {
        var sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        var controller = launch("r100");
        assertTrue(engine().gyroAvailable);
        Runnable reading = () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] {1f, 0f, 0.5f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        reading.run();
        // With values x 1, y 0, z 0.5: pitch is 0.35 × 1 = 0.35 and yaw is 0.35 × 0.5 = 0.175.
        assertEquals(0.175f, engine().gyroYaw, 1e-6f);
        assertEquals(0.35f, engine().gyroPitch, 1e-6f);
        // Without the window's focus the rates go back to rest.
        controller.windowFocusChanged(false);
        reading.run();
        assertEquals(0f, engine().gyroYaw, 0f);
        assertEquals(0f, engine().gyroPitch, 0f);
    }

    @Test public void backDuringAnEventSkipsIt() throws IOException {
        var activity = launch("r100").get();
        ShadowNativeBridge.raiseEvent(1000);
        // The event's title shows once the event is running; back then ends it instead of opening
        // the case.
        until(() -> activity.eventTitle.getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        until(() -> !NativeBridge.eventActive());
        assertTrue(activity.rendering);
        assertFalse(ShadowDialog.getLatestDialog() instanceof InventoryDialog);
    }

    @Test public void withoutExtrasTheTestViewCreatesThePreview() {
        var controller = Robolectric.buildActivity(ControllerActivity.class).setup()
                .windowFocusChanged(true);
        running = controller;
        // Without extras, the activity loads a preview model instead of a room, so only the scene
        // load is awaited.
        until(() -> controller.get().sceneLoad.ready());
        assertEquals(0, engine().previewIndex);
        assertTrue(engine().template.endsWith("disc1/files/etc/pl010a.tpl"));
        assertEquals("", engine().room);
        controller.get().onBackPressed();
        // Back here shows the menu directly; diagnostics then reports the template's file name and
        // index before the surface.
        click(controller.get(), controller.get().getString(R.string.render_diagnostics));
        until(() -> controller.get().stats.getText().toString().startsWith("pl010a.tpl, index 0\nSurface "));
    }

    @Test public void binocularsUsedFromTheCaseShowTheirOverlayAndBackLowersThem()
            throws IOException {
        var activity = launch("r100").get();
        activity.onBackPressed();
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        var inventory = ShadowDialog.getLatestDialog();
        // Key items: the binoculars, Use.
        press(inventory, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_A);
        until(() -> NativeBridge.binocularState()[0] != 0);
        press(inventory, KeyEvent.KEYCODE_BUTTON_B);
        // The overlay shows only after the case closes.
        until(() -> activity.binocular.getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        until(() -> activity.binocular.getVisibility() != View.VISIBLE);
        assertTrue(activity.rendering);
    }

    @Test public void aBinMapWithoutAPlayerArrayMarksTheWorldsPlayer() throws IOException {
        var activity = launch("r100").get();
        activity.onBackPressed();
        until(() -> ShadowDialog.getLatestDialog() instanceof InventoryDialog);
        var inventory = (InventoryDialog) ShadowDialog.getLatestDialog();
        // R1 turns the case to the map page. The snapshot has one player object but no players
        // array, and a BIN map with a camera and one path.
        press(inventory, KeyEvent.KEYCODE_BUTTON_R1);
        inventory.setWorldSnapshot("{\"player\":{\"x\":10,\"z\":20,\"yaw\":0},\"map\":{\"geometry\":\"BIN\","
                + "\"camera\":[0,0,4000,55],\"paths\":[{\"points\":[[0,0,0],[100,0,0],[0,100,0]]}]}}");
        View screen = ((ViewGroup) inventory.findViewById(android.R.id.content)).getChildAt(0);
        var canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // The map's camera is set as it is drawn, once the menu's art is ready.
        until(() -> {
            screen.draw(canvas);
            return ReflectionHelpers.<GameMapCamera>getField(inventory, "mapCamera").initialized();
        });
    }
}
