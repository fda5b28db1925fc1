/*
 * Starts CoreActivity through the launcher's core button and checks start problems, reports,
 * quitting, audio restarts, frames and room loading, touch and pad input, the pause menu's card
 * import and export, gyro aim, and ReportProvider. frames() resets ShadowCoreBridge and pauses the
 * Choreographer with a 16 ms frame delay, so vsyncs arrive only while run() advances the main
 * looper. The helpers find views by text or class, answer dialogs by their button labels, and send
 * keys and multi-finger touches at fractions of the RetroTouchView. Tests that need disc 1 write
 * it through ControllerActivityTest.installDisc1 before launching.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerex.re4decomp.stubs.ShadowCoreBridge;
import com.jalnerex.retrotouch.RetroTouchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {
    /**
     * Used for preferences, the content resolver, the cache folder and the report folder.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void frames() {
        ShadowCoreBridge.reset();
        // CoreActivity asks for the next vsync from each one: vsyncs come as the clock runs.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** CoreActivity as the launcher's core button starts it. */
    private CoreActivity launch() {
        // Clicking Core game only records the intent the launcher started; CoreActivity is then
        // built from that intent and given 100 ms, which is seven vsyncs.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        find(launcher.getWindow().getDecorView(), "Core game").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(CoreActivity.class, started).setup();
        run(100);
        return controller.get();
    }

    /**
     * Kept so that tests can drive the lifecycle and window focus after launch.
     */
    private ActivityController<CoreActivity> controller;

    /** Lets the clock run, a vsync at a time. */
    private static void run(long ms) {
        // Steps 16 ms at a time so each vsync is handled in turn. For example, run(50) steps at t
        // = 0, 16, 32 and 48: four vsyncs, 64 ms.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Searches depth first and returns the first TextView whose whole text matches, or null if
     * none does.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first view of the type in depth-first order, the root included, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the message of an AlertDialog through its standard message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(String button) {
        // Clicks the latest dialog's button by its label, then gives the activity 50 ms to react.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
        run(50);
    }

    /** The report the share sheet got: each entry's name and text, in order. */
    private Map<String, String> entries(Uri report) throws Exception {
        // A LinkedHashMap keeps the zip's entry order, which the tests compare.
        Map<String, String> entries = new java.util.LinkedHashMap<>();
        try (InputStream in = app.getContentResolver().openInputStream(report);
             ZipInputStream zip = new ZipInputStream(in)) {
            // A ZipInputStream reports end of stream at the end of each entry, so reading it
            // through yields one entry's bytes.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                entries.put(entry.getName(), new String(CoreLog.readAll(zip), StandardCharsets.UTF_8));
        }
        return entries;
    }

    private Uri sendReport(CoreActivity core) {
        answer("Send report");
        // The report goes through a chooser: the started intent carries the ACTION_SEND in
        // EXTRA_INTENT, and its EXTRA_STREAM is the report's address.
        Intent send = shadowOf(core).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test public void withoutDisc1TheStartProblemOffersAReport() throws Exception {
        CoreActivity core = launch();
        AlertDialog problem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(problem), message(problem).startsWith("The core did not start: Disc 1 is not imported"));
        assertEquals("Quit", problem.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        Uri report = sendReport(core);
        assertEquals("com.jalnerex.re4decomp.reports", report.getAuthority());
        // The chosen app reads it through the provider: its name, size and the zip itself.
        try (var row = app.getContentResolver().query(report, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).matches("cubeevil4-report-\\d{8}-\\d{6}\\.zip"));
            assertEquals(new File(ReportProvider.folder(app), row.getString(0)).length(), row.getLong(1));
        }
        assertEquals("application/zip", app.getContentResolver().getType(report));
        Map<String, String> zip = entries(report);
        // A core that never started gives five entries, with no crash.txt or address-map.txt.
        assertEquals(List.of("core.log", "status.txt", "process.txt", "settings.txt",
                "memory-card.txt"), new ArrayList<>(zip.keySet()));
        String status = zip.get("status.txt");
        assertTrue(status, status.startsWith("not started"));
    }

    @Test public void quitEndsTheProcessOnceTheActivityIsDestroyed() {
        launch();
        answer("Quit");
        // Finishing brings on onDestroy before the exit is due; the exit stays queued.
        controller.pause().stop().destroy();
        // Walks the main looper's private queue by reflection, following each message's next, to
        // find a callback whose class name starts with CoreActivity's, which includes its nested
        // and lambda classes.
        Message exit = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        while (exit != null && (exit.getCallback() == null
                || !exit.getCallback().getClass().getName().startsWith(CoreActivity.class.getName())))
            exit = ReflectionHelpers.getField(exit, "next");
        assertNotNull(exit);
        // The exit is still due in the future, so destroying the activity did not run it early.
        assertTrue(exit.getWhen() > SystemClock.uptimeMillis());
        // Not run here: it would end the tests' process.
        exit.getTarget().removeCallbacksAndMessages(null);
    }

    @Test public void soundRestartedWhileTheOldWorkerIsBusyPlaysOnOneThread() throws Exception {
        CoreAudio audio = new CoreAudio(app);
        Thread old;
        // The core keeps the worker waiting past stop's 300 ms, as after a quick pause and resume.
        synchronized (ShadowCoreBridge.class) {
            audio.start();
            // The first worker is taken by reflection before stop replaces it.
            old = ReflectionHelpers.getField(audio, "worker");
            audio.stop();
            audio.start();
        }
        // Once the lock is released, the old worker must end within 3 s, leaving only the new one
        // playing.
        old.join(3000);
        assertFalse(old.isAlive());
        audio.stop();
    }

    @Test public void theCoreRunsFramesPreparesTheRoomItAsksForAndBackAsks() throws Exception {
        ControllerActivityTest.installDisc1();
        // fps is set before launch, so the counter shows from the start.
        app.getSharedPreferences(CoreActivity.GRAPHICS_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("fps", true).commit();
        CoreActivity core = launch();
        long first = CoreBridge.gameFrames();
        run(3000);
        // 3000 ms is 188 vsyncs; more than 100 new game frames shows the core keeps running.
        assertTrue(CoreBridge.gameFrames() > first + 100);
        TextView fps = (TextView) find(core.getWindow().getDecorView(), TextView.class);
        assertEquals(View.VISIBLE, fps.getVisibility());
        assertTrue(fps.getText().toString(), fps.getText().toString().matches("FPS: \\d+ · \\d+ Hz"));
        // The stand-in core asked for r100, the first catalog room of disc 1, and got it decoded
        // on the activity's worker thread.
        String loaded = "room r100 loaded from " + new File(core.getCacheDir(), "room-r100.dat");
        // The room is decoded on a worker thread in real time, so this loop waits up to 10 s of
        // wall clock while vsyncs run.
        for (long end = System.currentTimeMillis() + 10000; !ShadowCoreBridge.events().contains(loaded)
                && System.currentTimeMillis() < end; ) run(16);
        assertTrue(CoreBridge.status(), ShadowCoreBridge.events().contains(loaded));
        // The status goes into the failure message; an empty problem means the core found nothing
        // wrong.
        assertEquals("", CoreBridge.coreProblem());

        core.onBackPressed();
        run(50);
        assertEquals("End the game?", message(ShadowDialog.getLatestDialog()));
        // Continue closes the question and leaves the activity running.
        answer("Continue");
        assertFalse(core.isFinishing());
    }

    @Test public void aCoreProblemOffersAReportWithTheLogAndTheCrash() throws Exception {
        ControllerActivityTest.installDisc1();
        // Logging is turned on before launch, so core.log holds the start line.
        CoreLog.setEnabled(app, true);
        CoreActivity core = launch();
        ShadowCoreBridge.raiseProblem("stand-in stop");
        // 600 ms gives the activity time to notice the problem and show it.
        run(600);
        assertEquals("The core stopped: stand-in stop", message(ShadowDialog.getLatestDialog()));
        Map<String, String> zip = entries(sendReport(core));
        // A stopped core adds crash.txt and address-map.txt to the five entries of a core that
        // never started.
        assertEquals(List.of("core.log", "crash.txt", "status.txt", "process.txt", "settings.txt",
                "memory-card.txt", "address-map.txt"), new ArrayList<>(zip.keySet()));
        assertTrue(zip.get("core.log"), zip.get("core.log").contains("started on "));
        assertEquals("core stopped: stand-in stop\n", zip.get("crash.txt"));
        // The launcher gives no core settings.
        assertEquals("", zip.get("settings.txt"));
    }

    /** Finger events on the activity, at fractions of the touch view. */
    private static void touch(Activity activity, int action, float... xy) {
        // Each finger's position is its fraction of the touch view's size plus the view's place in
        // the window. On a view 800 wide at x 0, A's 0.875 becomes x 700.
        RetroTouchView view = find(activity.getWindow().getDecorView(), RetroTouchView.class);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // xy holds an x, y pair per finger, and every event carries all the fingers, with ids 0 to
        // count − 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] where = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            where[i] = new MotionEvent.PointerCoords();
            where[i].x = at[0] + xy[2 * i] * view.getWidth();
            where[i].y = at[1] + xy[2 * i + 1] * view.getHeight();
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates are meta 0, buttons 0, precision 1 and 1, device 0, edge
        // flags 0, touchscreen source and flags 0; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, where, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Spots on the touch view as fractions of its width and height; FREE is used as a spot where a
     * long press meets no control.
     */
    private static final float[] A = {0.875f, 0.68f}, L = {0.14f, 0.12f}, B = {0.76f, 0.86f},
            STICK = {0.14f, 0.70f}, FREE = {0.40f, 0.55f};

    private static void tap(Activity activity, float[] at) {
        touch(activity, MotionEvent.ACTION_DOWN, at);
        touch(activity, MotionEvent.ACTION_UP, at);
    }

    @Test public void controllerAndTouchControlsReachThePadAndTheEditorStopsTheGame() throws Exception {
        ControllerActivityTest.installDisc1();
        CoreActivity core = launch();
        CoreMenu menu = openMenu(core);
        // Swap is turned on in the menu, and B closes it before any input is sent.
        find(menu.getWindow().getDecorView(), "Swap A/B and X/Y").performClick();
        key(menu, KeyEvent.KEYCODE_BUTTON_B);
        // With swap face a controller's A is the pad's B; the touch controls' A stays A.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Device 5 with gamepad source counts as a controller, so swap applies to it.
            core.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0,
                    android.view.InputDevice.SOURCE_GAMEPAD));
            assertEquals(action == KeyEvent.ACTION_DOWN ? CoreInput.GC_B : 0, ShadowCoreBridge.lastPad()[0]);
        }
        touch(core, MotionEvent.ACTION_DOWN, A);
        assertEquals(CoreInput.GC_A, ShadowCoreBridge.lastPad()[0]);
        touch(core, MotionEvent.ACTION_UP, A);
        assertEquals(0, ShadowCoreBridge.lastPad()[0]);

        // A long press on free space opens the editor: the game stands, the controls do nothing.
        touch(core, MotionEvent.ACTION_DOWN, FREE);
        run(1000);
        touch(core, MotionEvent.ACTION_UP, FREE);
        assertTrue(ShadowCoreBridge.events().contains("paused"));
        long frames = CoreBridge.gameFrames();
        touch(core, MotionEvent.ACTION_DOWN, A);
        run(500);
        assertEquals(0, ShadowCoreBridge.lastPad()[0]);
        assertEquals(frames, CoreBridge.gameFrames());
        touch(core, MotionEvent.ACTION_UP, A);
        // A second long press leaves the editor and unpauses.
        touch(core, MotionEvent.ACTION_DOWN, FREE);
        run(1000);
        touch(core, MotionEvent.ACTION_UP, FREE);
        assertTrue(ShadowCoreBridge.events().contains("unpaused"));

        // A quick swipe draws the knife: upwards slashes up.
        touch(core, MotionEvent.ACTION_DOWN, 0.40f, 0.70f);
        run(100);
        touch(core, MotionEvent.ACTION_MOVE, 0.40f, 0.30f);
        touch(core, MotionEvent.ACTION_UP, 0.40f, 0.30f);
        assertTrue(ShadowCoreBridge.events().toString(), ShadowCoreBridge.events().contains("knife slash 1.00"));
    }

    @Test public void touchMappingAndLatches() throws Exception {
        ControllerActivityTest.installDisc1();
        // Both latches are stored before launch, so L and B stay held after a tap.
        app.getSharedPreferences(CoreActivity.INPUT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(CoreActivity.TOUCH_LATCH, true).putBoolean(CoreActivity.TOUCH_LATCH_B, true).commit();
        CoreActivity core = launch();
        // The stick: right and up on the screen is right and up on the pad, full tilt 101.
        touch(core, MotionEvent.ACTION_DOWN, STICK);
        // Moving 0.3 right and 0.3 up must give both stick axes over 50; release returns all seven
        // pad values to zero.
        touch(core, MotionEvent.ACTION_MOVE, STICK[0] + 0.3f, STICK[1] - 0.3f);
        int[] pad = ShadowCoreBridge.lastPad();
        assertTrue(pad[1] > 50 && pad[2] > 50);
        touch(core, MotionEvent.ACTION_UP, STICK[0] + 0.3f, STICK[1] - 0.3f);
        assertArrayEquals(new int[7], ShadowCoreBridge.lastPad());

        // Latched L stays pulled after its tap, with A held meanwhile by a second finger.
        tap(core, L);
        assertEquals(CoreInput.GC_L, ShadowCoreBridge.lastPad()[0]);
        // Pad value 5 is the analog L, which goes to 255 while L is latched.
        assertEquals(255, ShadowCoreBridge.lastPad()[5]);
        touch(core, MotionEvent.ACTION_DOWN, A);
        // Finger 0 holds A; finger 1, as pointer index 1, goes down and up on B. B's latch keeps
        // it held after that finger leaves.
        touch(core, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                A[0], A[1], B[0], B[1]);
        touch(core, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                A[0], A[1], B[0], B[1]);
        assertEquals(CoreInput.GC_L | CoreInput.GC_A | CoreInput.GC_B, ShadowCoreBridge.lastPad()[0]);
        touch(core, MotionEvent.ACTION_UP, A);
        // Lifting A leaves only the latched L and B.
        assertEquals(CoreInput.GC_L | CoreInput.GC_B, ShadowCoreBridge.lastPad()[0]);
        // The second taps let go; the latches off in the menu let B go at once.
        tap(core, L);
        // A second tap on L releases it and its analog value; a tap on B then clears the pad.
        assertEquals(CoreInput.GC_B, ShadowCoreBridge.lastPad()[0]);
        assertEquals(0, ShadowCoreBridge.lastPad()[5]);
        tap(core, B);
        assertEquals(0, ShadowCoreBridge.lastPad()[0]);
    }

    // ---- pause menu -----------------------------------------------------------------------

    /** A key pressed and let go on the activity or dialog that has the focus. */
    private static void key(android.view.Window.Callback focused, int code) {
        // Down, then up, then 50 ms so the focused window can react.
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(50);
    }

    private CoreMenu openMenu(CoreActivity core) {
        // SELECT on the activity must open CoreMenu and show it.
        key(core, KeyEvent.KEYCODE_BUTTON_SELECT);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof CoreMenu && menu.isShowing());
        return (CoreMenu) menu;
    }

    /** A .gci of one block whose header names the file. */
    private File gci(String name, int fill) throws Exception {
        // 64 header bytes plus one 8192-byte block, 8256 in all. Byte 0x39 is set to 1, and the
        // block is filled with fill, so byte 100 of an export shows which copy is on the card.
        byte[] gci = new byte[64 + 8192];
        System.arraycopy("GB4E08".getBytes(StandardCharsets.US_ASCII), 0, gci, 0, 6);
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, gci, 8, name.length());
        gci[0x39] = 1;
        java.util.Arrays.fill(gci, 64, gci.length, (byte) fill);
        // The fill is part of the file name, so two versions of one card file can exist side by
        // side.
        File file = new File(app.getCacheDir(), name + "-" + fill + ".gci");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(gci); }
        return file;
    }

    private void importFiles(CoreActivity core, CoreMenu menu, File... files) {
        find(menu.getWindow().getDecorView(), "Import").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The first file makes the ClipData and the rest are added as items, as a multiple choice
        // comes back from the picker.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) chosen.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(chosen);
        // receiveResult delivers the pick to the activity's result handler.
        shadowOf(core).receiveResult(pick.intent, Activity.RESULT_OK, result);
        run(50);
    }

    @Test public void theMenuKeepsGraphicsImportsCardFilesWithReplaceOrSkipAndExportsThemAll() throws Exception {
        ControllerActivityTest.installDisc1();
        CoreActivity core = launch();
        run(500);
        CoreMenu menu = openMenu(core);
        assertTrue(ShadowCoreBridge.events().contains("paused"));
        // Choosing 2× is stored as scale 2 and applied to the running core.
        find(menu.getWindow().getDecorView(), "2×").performClick();
        assertEquals(2, app.getSharedPreferences(CoreActivity.GRAPHICS_PREFS, Context.MODE_PRIVATE).getInt("scale", 0));
        assertTrue(CoreBridge.status(), CoreBridge.status().contains("graphics scale 2 "));
        key(menu, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(menu.isShowing());
        assertTrue(ShadowCoreBridge.events().contains("unpaused"));

        // The menu stays open while card files are imported.
        menu = openMenu(core);
        importFiles(core, menu, gci("bh4_data00", 1));
        assertEquals("bh4_data00 imported.", message(ShadowDialog.getLatestDialog()));
        answer("OK");
        // The same file again and a new one: skipping keeps the card's copy, the new one goes in.
        importFiles(core, menu, gci("bh4_data00", 2), gci("bh4_system", 3));
        assertEquals("bh4_data00 is already on the memory card. Replace it?", message(ShadowDialog.getLatestDialog()));
        answer("Skip");
        assertEquals("bh4_system imported.", message(ShadowDialog.getLatestDialog()));
        answer("OK");
        assertEquals(1, CoreBridge.cardExport(0)[100]);
        assertEquals(2, CoreBridge.cardList().length);
        // Replace writes the new copy, and byte 100 becomes 2.
        importFiles(core, menu, gci("bh4_data00", 2));
        answer("Replace");
        assertEquals("bh4_data00 imported.", message(ShadowDialog.getLatestDialog()));
        assertEquals(2, CoreBridge.cardExport(0)[100]);

        // Export all writes every card file into the chosen folder.
        ExportFolder.files = new File(app.getCacheDir(), "export");
        ExportFolder.files.mkdirs();
        Robolectric.setupContentProvider(ExportFolder.class, "export.docs");
        find(menu.getWindow().getDecorView(), "Export all").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(core).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("export.docs", "root")));
        run(50);
        assertEquals("2 files exported.", message(ShadowDialog.getLatestDialog()));
        assertArrayEquals(CoreBridge.cardExport(0),
                java.nio.file.Files.readAllBytes(new File(ExportFolder.files, CoreBridge.cardFileName(0)).toPath()));
        assertTrue(new File(ExportFolder.files, CoreBridge.cardFileName(1)).isFile());
    }

    /** A chosen folder as a documents provider answers: created documents are files in it. */
    public static final class ExportFolder extends FileProvider {
        /**
         * Static because the provider instance is made by Robolectric; the test sets it before
         * use.
         */
        public static File files;

        @Override public Bundle call(String method, String arg, Bundle extras) {
            assertEquals("android:createDocument", method);
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    DocumentsContract.buildTreeDocumentUri("export.docs", "root"), name));
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(files, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

    }

    @Test public void gyroAimTurnsTheGyroscopeIntoSmoothedScaledAimWhileFocused() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        app.getSharedPreferences(CoreActivity.INPUT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(CoreActivity.GYRO_AIM, true).putFloat(CoreActivity.GYRO_SENSITIVITY, 2f).commit();
        ControllerActivityTest.installDisc1();
        // The window is attached by the first vsync; then it gets the focus the aim needs.
        launch();
        // Focus is given after launch; without it, readings send no aim.
        controller.windowFocusChanged(true);
        long now = SystemClock.elapsedRealtimeNanos();
        // Readings are x and y with z 0. Yaw follows the second value, and pitch the first.
        for (float[] reading : new float[][] {{1f, 0.5f}, {1f, 0.5f}, {0.001f, 0.001f}, {1f, 0.5f}}) {
            // The third reading is a tremor inside the dead zone, given 200 ms late: it stops the aim.
            boolean late = reading[0] < 0.01f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {reading[0], reading[1], 0f})
                    .setTimestamp(late ? now - 200_000_000L : now).build());
        }
        List<String> aim = new ArrayList<>();
        // Only gyro events are kept, in order. The late third reading sends none, and the next
        // reading starts from rest.
        for (String event : ShadowCoreBridge.events()) if (event.startsWith("gyro")) aim.add(event);
        // Yaw, pitch: 0.35 of the reading, then 0.5775, times the sensitivity 2; from rest again.
        assertEquals(List.of("gyro 0.350,0.700", "gyro 0.577,1.155", "gyro 0.350,0.700"), aim);
    }

    @Test public void theProviderRefusesAnythingButAReport() throws Exception {
        File folder = ReportProvider.folder(app);
        // One report in the report folder and one file outside it, each a single byte, so a read
        // can tell them apart.
        File report = new File(folder, "r.zip");
        try (FileOutputStream out = new FileOutputStream(report)) { out.write(1); }
        File other = new File(app.getCacheDir(), "secret.txt");
        try (FileOutputStream out = new FileOutputStream(other)) { out.write(2); }
        Uri base = ReportProvider.uri(app, report);
        try (InputStream in = app.getContentResolver().openInputStream(base)) { assertEquals(1, in.read()); }
        // Four addresses that must not resolve: a file outside the folder, an encoded parent path,
        // a path below a report, and a missing report.
        for (String path : new String[] {"secret.txt", "..%2Fsecret.txt", "r.zip/x", "missing.zip"}) {
            Uri wrong = Uri.parse("content://" + base.getAuthority() + "/" + path);
            assertEquals(null, app.getContentResolver().getType(wrong));
            assertEquals(null, app.getContentResolver().query(wrong, null, null, null, null));
            try (InputStream in = app.getContentResolver().openInputStream(wrong)) {
                // Reaching this line means the open succeeded, which fails the test.
                throw new AssertionError("opened " + wrong);
            } catch (java.io.FileNotFoundException refused) {
                // refused
            }
        }
        try {
            // Reports open only for reading; writing throws SecurityException.
            app.getContentResolver().openOutputStream(base);
            throw new AssertionError("opened for writing");
        } catch (SecurityException refused) {
            // read-only
        }
        try {
            // uri() gives addresses only to files in the report folder; other files throw
            // IllegalArgumentException.
            ReportProvider.uri(app, other);
            throw new AssertionError("not a report");
        } catch (IllegalArgumentException refused) {
            // only reports have an address
        }
    }
}
