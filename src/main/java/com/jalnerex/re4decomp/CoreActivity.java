package com.jalnerex.re4decomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Runs the game on the native core and handles touch, controllers, rumble, the pause menu and the memory card. */
public final class CoreActivity extends Activity implements InputManager.InputDeviceListener {

    static final String TAG = "RE4Input";

    static final String GRAPHICS_PREFS = "core_graphics";
    static final String TOUCH_MODE = "touchMode";

    /** Left and right triggers stay pressed after a tap. */
    static final String TOUCH_LATCH = "touchLatchLR";

    /** B stays pressed after a tap. */
    static final String TOUCH_LATCH_B = "touchLatchB";

    static final String GYRO_AIM = "gyroAiming";
    static final String GYRO_SENSITIVITY = "gyroSensitivity";
    /** Whether quick swipes draw the knife and slash. On by default. */
    static final String KNIFE_SWIPE = "knifeSwipe";
    static final String INPUT_PREFS = "core_input";
    static final String SWAP_FACE   = "swapFace";

    /** The older boolean form of the touch mode, still read when no touch mode is stored. */
    static final String TOUCH_ALWAYS = "touchControls";
    static final String ALT_CONTROLS = "alternateControls";

    /** R3 captures the graphics when on. */
    static final String R3_CAPTURE = "r3Capture";

    /** The longest a touch may last and still count as a tap. */
    private static final long TAP_MS = 500;
    /** The longest a touch may last and still count as a swipe. */
    private static final long SWIPE_MS = 700;
    /** SELECT held this long opens the debug menu instead of the pause menu. */
    private static final long SELECT_HOLD_MS = 1000;
    /** No game frame for this long while the game should be running counts as a hang. */
    private static final long HANG_MS = 8000;
    private static final int REQUEST_EXPORT_ALL = 2;
    private static final int REQUEST_IMPORT = 3;
    private static final int REQUEST_REPORT = 4;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so room preparation and hang reports run one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final CoreInput input = new CoreInput();
    private final CoreAudio audio = new CoreAudio(this);
    /** Devices already described in the log. */
    private final Set<Integer> seenDevices = new HashSet<>();

    private GLSurfaceView surface;
    private TouchControls touchControls;
    private boolean menuSupported;
    private String startProblem = "";
    /** The core settings passed in by the launching intent. */
    private String settings = "";
    private boolean tools;
    private GyroAim gyroAim;
    private boolean resumed;
    private volatile boolean destroyed;
    /** Whether the core's own stop has already been shown. */
    private boolean coreEndShown;
    private TextView fpsView;
    private boolean paceLogged;
    /** The language last written to the log. */
    private String shownLanguage = "";
    /** The open pause menu; null while the game is up. */
    private CoreMenu menu;
    /** Memory card files read for import, written to the card one at a time. */
    private final List<byte[]> pendingImports = new ArrayList<>();
    /** The display's pace and when the scene may be drawn. */
    private final FramePacing pacing = new FramePacing();
    private int vsyncs;
    private boolean amplitudeControl;
    private Vibrator vibrator;
    /** Whether the screen runs faster than 60 Hz, so asking for 60 Hz matters. */
    private boolean askSixty;
    /** The frame count last seen in the rumble state, and when it changed. */
    private int rumbleFrames = -1;
    private long rumbleSeen;
    private int rumbleLevel;
    private long rumbleUntil;
    private boolean vibrating;
    /** The room last handed to the core, so each room is prepared once. */
    private volatile int preparedRoom = -1;
    private boolean roomBusy;

    private final Runnable rumbleTick = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !resumed) return;
            // The upper bits count frames; the low four bits are the motors.
            long now = SystemClock.uptimeMillis();
            int command = CoreBridge.rumble();
            // The unsigned shift keeps the frame count non-negative even when the top bit is set.
            // Bits 4 to 7 are not read here.
            int frames = command >>> 8;
            if (frames != rumbleFrames) {
                rumbleFrames = frames;
                rumbleSeen = now;
            }
            // A command not refreshed for 200 ms is stale.
            boolean fresh = now - rumbleSeen < 200;
            // From 0 to 4 motors on. A stale command counts as none.
            int motors = fresh ? Integer.bitCount(command & 0xf) : 0;
            if (motors == 0) {
                stopVibrator();
            } else if (!vibrating || motors != rumbleLevel || now >= rumbleUntil - 40) {
                vibrate(motors);
                rumbleLevel = motors;
                rumbleUntil = now + 120;
                vibrating = true;
            }
            // Polls about once per 60 Hz frame. The loop ends at the return above and is started
            // again by onResume, by closing the menu and by leaving the touch editor.
            main.postDelayed(this, 16);
        }
    };

    private final Choreographer.FrameCallback vsyncTick = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Once paused the callback stops posting itself. onResume posts it again.
            if (!resumed) return;
            CoreBridge.vsync(frameTimeNanos);
            // Runs pace() when pacing reports a change, or once as soon as a rate is first known.
            if (pacing.vsync(frameTimeNanos) || !paceLogged && pacing.hz() > 0) pace();
            // On a screen faster than 60 Hz the picture is drawn only every few vsyncs.
            if (pacing.every() > 1 && ++vsyncs % pacing.every() == 0) surface.requestRender();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /**
     * A negative fpsFrames or lastFrames means no sample yet.
     */
    private long framesSince, fpsSince, fpsFrames = -1, lastFrames = -1, fpsPictures;
    private boolean hangReported;

    private final Runnable selectHold = () -> {
            if (this.selectDown && menu == null) {
                // Marks the hold as used, so the release that follows opens no pause menu, even
                // when the core has no debug menu.
                selectHeld = true;
                if (!menuSupported) {
                    Toast.makeText(this, R.string.ingame_no_debug_menu, Toast.LENGTH_SHORT).show();
                    return;
                }
                CoreBridge.debugMenu();
                vibrate(2);
                Log.i(TAG, "SELECT held: debug menu");
            }
        };

    private final CoreMenu.Host menuHost = new CoreMenu.Host() {
        @Override public void graphicsChanged() { applyGraphics(); }
        @Override public void exportAll() {
            startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_EXPORT_ALL);
        }
        @Override public void importFiles() {
            var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startForResult(intent, REQUEST_IMPORT);
        }
        @Override public void shareReport() { CoreActivity.this.shareReport(); }
        @Override public void saveReport() {
            var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, reportName());
            startForResult(intent, REQUEST_REPORT);
        }
        @Override public void logChanged(boolean on) { CoreLog.setEnabled(CoreActivity.this, on); }
        @Override public void toolsChanged(boolean on) {
            // The tools stay on when the core settings turn them on.
            tools = on || settings.contains("RE4_APP_TOOLS=1");
            // Only the user's choice is stored. The core settings may still keep the tools on.
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(R3_CAPTURE, on).apply();
        }
        @Override public void fpsChanged(boolean on) { showFps(on); }
        @Override public void touchModeChanged(int mode) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putInt(TOUCH_MODE, mode).apply();
            touchControls.setMode(mode);
        }
        @Override public void gyroChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(GYRO_AIM, on).apply();
            gyroAim.setEnabled(on);
        }
        @Override public void latchChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(TOUCH_LATCH, on).apply();
            touchControls.setLatch(on);
            send(); // the pad again under the new rule
            Log.i(TAG, "touch controls: L and R " + (on ? "latch on a tap" : "held while touched"));
        }
        @Override public void latchBChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(TOUCH_LATCH_B, on).apply();
            touchControls.setLatchB(on);
            send(); // the pad again under the new rule
            Log.i(TAG, "touch controls: B " + (on ? "latches on a tap" : "held while touched"));
        }
        @Override public void gyroSensitivityChanged(float sensitivity) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putFloat(GYRO_SENSITIVITY, sensitivity).apply();
            gyroAim.setSensitivity(sensitivity);
        }
        @Override public void knifeSwipeChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(KNIFE_SWIPE, on).apply();
            knifeSwipe = on;
            Log.i(TAG, "touch: swipes " + (on ? "draw the knife and slash" : "leave the knife alone"));
        }
        @Override public void alternateChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(ALT_CONTROLS, on).apply();
            input.setAlternate(on);
            send(); logLayout();
        }
        @Override public void swapFaceChanged(boolean on) {
            getSharedPreferences(INPUT_PREFS, MODE_PRIVATE).edit().putBoolean(SWAP_FACE, on).apply();
            input.setSwapFace(on);
            send(); logLayout();
        }
    };

    /** Whether the touch layout is being edited; the game stands meanwhile. */
    private boolean touchEditing;

    private final TouchControls.Host touchHost = new TouchControls.Host() {
        @Override public void select(boolean down, boolean longPress) {
            // A release that is not a long press clears selectDown before select() sees it, so it
            // only cancels the pending hold and opens no menu.
            if (!down && !longPress) { selectDown = false; main.removeCallbacks(selectHold); return; }
            CoreActivity.this.select(down);
        }
        @Override public void editing(boolean editing) { touchEditing(editing); }
        @Override public void send() { CoreActivity.this.send(); }
    };

    /** Whether quick swipes draw the knife and slash. */
    private boolean knifeSwipe = true;

    /** The pointer that may become a tap or swipe, or -1. */
    private int tapFinger = MotionEvent.INVALID_POINTER_ID;
    private float tapX, tapY;
    private long tapTime;
    private boolean tapMoved;
    private final int[] surfaceAt = new int[2];

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        ImportManager imports = ((Re4Application) getApplication()).imports;
        // Launching without settings counts as empty settings.
        settings = getIntent().getStringExtra("coreSettings");
        if (settings == null) settings = "";
        CoreLog.start(this, settings);
        shownLanguage = language();
        Log.i(TAG, "app menu: " + shownLanguage);
        // Where the core keeps its compiled shader programs.
        String coreSettings = "RE4_GX_PROGRAM_CACHE=" + new File(getCacheDir(), "gx-programs").getAbsolutePath();
        // The launch settings come first.
        if (!settings.isEmpty()) coreSettings = settings + ";" + coreSettings;
        // Makes sure the external files folder exists.
        getExternalFilesDir(null);
        // The menu's graphics settings go to the core before it starts.
        applyGraphics();
        // Without a data folder the core is never started. An empty result from the core means it
        // started.
        startProblem = imports.root == null ? "No data folder"
            : CoreBridge.start(imports.root.getAbsolutePath(), coreSettings);
        // The menu functions need a started core, and showFps, checkHang and the pause calls
        // depend on this flag.
        menuSupported = startProblem.isEmpty() && CoreBridge.hasMenu();
        var inputPrefs = getSharedPreferences(INPUT_PREFS, MODE_PRIVATE);
        input.setSwapFace(inputPrefs.getBoolean(SWAP_FACE, false));
        input.setAlternate(inputPrefs.getBoolean(ALT_CONTROLS, false));
        knifeSwipe = inputPrefs.getBoolean(KNIFE_SWIPE, true);
        tools = settings.contains("RE4_APP_TOOLS=1") || inputPrefs.getBoolean(R3_CAPTURE, false);
        logLayout();
        setUpVibrator();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The game fills the whole screen; the FPS counter and touch controls lie on top.
        FrameLayout root = new FrameLayout(this);
        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(3);
        // Keeps the GL context over onPause where the device allows it, so the core's surface need
        // not be created again after each pause.
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(new GLSurfaceView.Renderer() {
            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { CoreBridge.surfaceCreated(); }
            @Override public void onSurfaceChanged(GL10 gl, int width, int height) { CoreBridge.resize(width, height); }
            @Override public void onDrawFrame(GL10 gl) { CoreBridge.draw(); }
        });
        root.addView(surface);
        // The 60 Hz frame rate is asked for as soon as the surface exists.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { surfaceSixtyHz(holder.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        // Touches on the surface are consumed; the activity watches them itself.
        surface.setOnTouchListener((v, event) -> true);

        fpsView = new TextView(this);
        fpsView.setTypeface(Typeface.MONOSPACE);
        fpsView.setTextSize(11);
        fpsView.setTextColor(Color.WHITE);
        fpsView.setBackgroundColor(0x60000000);
        fpsView.setPadding(8, 2, 8, 2);
        // Left to right in every language, and always in the bottom-left corner.
        fpsView.setTextDirection(View.TEXT_DIRECTION_LTR);
        root.addView(fpsView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM | android.view.Gravity.LEFT));
        // Runs after menuSupported is known, because showFps reads it.
        showFps(getSharedPreferences(GRAPHICS_PREFS, MODE_PRIVATE).getBoolean("fps", false));

        touchControls = new TouchControls(this, input, touchMode(inputPrefs), touchHost);
        touchControls.setLatch(inputPrefs.getBoolean(TOUCH_LATCH, false));
        touchControls.setLatchB(inputPrefs.getBoolean(TOUCH_LATCH_B, false));
        gyroAim = new GyroAim(this, main);
        gyroAim.setSensitivity(inputPrefs.getFloat(GYRO_SENSITIVITY, 1.0f));
        gyroAim.setEnabled(inputPrefs.getBoolean(GYRO_AIM, false));
        root.addView(touchControls.view(),
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Depth of field and smooth 60 reach the core only once it has started.
        if (startProblem.isEmpty()) {
            var prefs = getSharedPreferences(GRAPHICS_PREFS, MODE_PRIVATE);
            CoreBridge.setDof(prefs.getBoolean("dof", true));
            CoreBridge.setSmooth(prefs.getBoolean("smooth60", false));
        }
        setContentView(root);
        // Sets askSixty, which the surface callback reads when the surface appears after onCreate
        // returns.
        preferSixtyHz();
        surface.setFocusable(true);
        surface.requestFocus();
        // From API 33 back goes through this callback. Older versions use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::askExit);
        }

        if (!startProblem.isEmpty()) {
            Log.e(TAG, "core not started: " + startProblem);
            // Posted so that the dialog opens after onCreate has finished.
            main.post(this::showStartProblem);
        }

        main.post(this::tick);
    }

    /** A game that did not start offers a report or quitting. */
    private void showStartProblem() {
        // Posted from onCreate, so the activity may be gone by the time it runs.
        if (destroyed) return;
        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.ingame_core_not_started, startProblem))
            .setPositiveButton(R.string.ingame_send_report, (d, w) -> shareReport())
            .setNegativeButton(R.string.ingame_quit, (d, w) -> quit())
            .setCancelable(false)
            .show();
    }

    /** Shows once the problem the core reports when it stopped by itself. */
    private void checkCoreProcess() {
        // Only once, and not when the start already failed, because showStartProblem has covered
        // that.
        if (coreEndShown || !startProblem.isEmpty()) return;
        String problem = CoreBridge.coreProblem();
        if (problem == null || problem.isEmpty()) return;
        coreEndShown = true;
        Log.e(TAG, "core process: " + problem);
        // The stopped game is silenced before the dialog opens.
        audio.stop();
        stopVibrator();
        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.ingame_core_stopped, problem))
            .setPositiveButton(R.string.ingame_send_report, (d, w) -> shareReport())
            .setNegativeButton(R.string.ingame_quit, (d, w) -> quit())
            .setCancelable(false)
            .show();
    }

    /** Hands the stored graphics settings to the core. */
    private void applyGraphics() {
        SharedPreferences prefs = getSharedPreferences(GRAPHICS_PREFS, MODE_PRIVATE);
        CoreBridge.setGraphics(prefs.getInt("scale", 0), prefs.getInt("samples", 1),
                prefs.getInt("anisotropy", 1), prefs.getInt("aspect", 0));
    }

    /** Full screen with the system bars hidden, immersive sticky. */
    private void hideSystemUi() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** The touch mode, with the older boolean preference still counting. */
    static int touchMode(SharedPreferences inputPrefs) {
        // A stored touch mode wins. Otherwise the old boolean maps true to 1 and false to 0.
        if (inputPrefs.contains(TOUCH_MODE)) return inputPrefs.getInt(TOUCH_MODE, TouchShowRule.AUTO);
        return inputPrefs.getBoolean(TOUCH_ALWAYS, false) ? TouchShowRule.FORCE : TouchShowRule.AUTO;
    }

    /** Runs twice a second. */
    private void tick() {
        if (destroyed) return;
        touchControls.update();
        updateFps();
        checkHang();
        checkCoreProcess();
        // Rooms are prepared on the worker thread, one at a time.
        int wanted = CoreBridge.wantedRoom();
        // A negative number means the core wants no room.
        if (wanted >= 0 && wanted != preparedRoom && !roomBusy) prepareRoom(wanted);
        main.postDelayed(this::tick, 500);
    }

    private void showFps(boolean shown) {
        fpsView.setVisibility(shown && menuSupported ? View.VISIBLE : View.GONE);
        fpsView.setText(getString(R.string.ingame_fps_none) + screenHz());
        fpsFrames = -1;
    }

    /** " · 90 Hz", or nothing while the rate is unknown. */
    private String screenHz() {
        // The measured pace first, else what the display reports.
        double hz = pacing.hz();
        // Written with a negation so that NaN also falls back to the display's rate.
        if (!(hz > 0)) {
            Display d = getWindowManager().getDefaultDisplay();
            hz = d != null ? d.getRefreshRate() : 0;
        }
        return hz > 0 ? String.format(Locale.ROOT, " · %d Hz", Math.round(hz)) : "";
    }

    /** Game frames and drawn pictures per second, counted only while the game runs. */
    private void updateFps() {
        if (fpsView.getVisibility() != View.VISIBLE) return;
        long now = SystemClock.uptimeMillis();
        long frames = CoreBridge.gameFrames();
        long pictures = CoreBridge.pictures();
        if (frames < 0 || !resumed || menu != null || touchEditing) {
            // A negative fpsFrames means no sample has been taken yet.
            fpsFrames = -1; // counting starts afresh once the game runs again
            return;
        }
        // The first sample only sets the starting point.
        if (fpsFrames < 0) { fpsFrames = frames; fpsPictures = pictures; fpsSince = now; return; }
        if (now - fpsSince < 1000) return;
        // Example: 75 frames in 1250 ms make 60 frames a second.
        double secs = (now - fpsSince) / 1000.0;
        long fps = Math.round((frames - fpsFrames) / secs);
        long drawn = Math.round((pictures - fpsPictures) / secs);
        boolean smooth = getSharedPreferences(GRAPHICS_PREFS, MODE_PRIVATE).getBoolean("smooth60", false);
        fpsView.setText(smooth
            ? String.format(Locale.ROOT, getString(R.string.ingame_fps_smooth), fps, drawn) + screenHz()
            : String.format(Locale.ROOT, getString(R.string.ingame_fps), fps) + screenHz());
        fpsFrames = frames;
        fpsPictures = pictures;
        fpsSince = now;
    }

    /** Reports a game that stopped making frames on its own, once until the frames move again. */
    private void checkHang() {
        if (!menuSupported) return;
        long now = SystemClock.uptimeMillis();
        long frames = CoreBridge.gameFrames();
        // A negative count means the core gives none, and nothing is checked.
        if (frames < 0) return;
        // A paused game, the open menu and the touch editor are no hang.
        if (frames != lastFrames || !resumed || menu != null || touchEditing) {
            // Moving frames re-arm the report, so a later hang is reported again.
            if (frames != lastFrames) hangReported = false;
            lastFrames = frames;
            framesSince = now;
            return;
        }
        // Reported once the frames have stood still for more than HANG_MS, and only once until
        // they move.
        if (hangReported || now - framesSince <= HANG_MS) return;
        hangReported = true;
        Log.w(TAG, "hang: no game frame for " + (now - framesSince) / 1000 + " s");
        // Runs on the single worker thread, so it waits behind any room being prepared. The
        // seconds are counted again when it runs.
        worker.execute(() -> CoreBridge.reportHang((int) ((SystemClock.uptimeMillis() - framesSince) / 1000)));
    }

    /** Prepares the room the core asks for on the worker thread and hands the result to the core. */
    private void prepareRoom(int room) {
        // Set and cleared only on the main thread. It keeps a second room from being queued while
        // one is being prepared.
        roomBusy = true;
        File imports = ((Re4Application) getApplication()).imports.root;
        File cache = getCacheDir();
        worker.execute(() -> {
            String name = "", problem = "";
            // The room number in three hex digits: room 5 → "r005", room 0x12a → "r12a".
            String id = String.format(Locale.ROOT, "r%03x", room);
            try (var rooms = new InputStreamReader(getAssets().open("rooms.tsv"), StandardCharsets.UTF_8);
                 var blocks = new InputStreamReader(getAssets().open("blocks.tsv"), StandardCharsets.UTF_8)) {
                var repository = new RoomRepository(imports, cache, rooms, blocks,
                    (source, target) -> NativeBridge.decodeRoom(source.getAbsolutePath(), target.getAbsolutePath()));
                name = repository.prepare(id).getAbsolutePath();
            } catch (Exception e) {
                // A failed room is handed over with the reason.
                problem = id + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            // The core is told in either case. On success the problem is empty, and on failure the
            // name is empty.
            CoreBridge.roomPrepared(room, name, problem);
            // Set on the worker thread, hence volatile. It is set after a failure too, so a failed
            // room is not retried while the core keeps asking for it.
            preparedRoom = room;
            // Cleared on the main thread, after the core has been told.
            main.post(() -> roomBusy = false);
        });
    }

    private void askExit() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.ingame_end_question)
            .setPositiveButton(R.string.ingame_end, (d, w) -> quit())
            .setNegativeButton(R.string.ingame_continue, null)
            .show();
    }

    /** Ends the task and, shortly after, the process. */
    private void quit() {
        CoreLog.stop();
        finishAndRemoveTask();
        // The process ends 300 ms after the task is finished. Posted on a handler of its own, so
        // onDestroy, which clears main's queue, leaves it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> System.exit(0), 300);
    }

    /** SELECT opens the pause menu; held a second, the debug menu. */
    private boolean selectDown, selectHeld;

    private void select(boolean down) {
        if (down) {
            selectDown = true;
            selectHeld = false;
            // Removed before posting, so only one hold timer is ever pending.
            main.removeCallbacks(selectHold);
            main.postDelayed(selectHold, SELECT_HOLD_MS);
        } else if (selectDown) {
            selectDown = false;
            main.removeCallbacks(selectHold);
            // A hold that already fired has used up this press.
            if (!selectHeld) openMenu();
        }
    }

    private void openMenu() {
        // Only one pause menu at a time.
        if (menu != null || destroyed) return;
        if (!menuSupported) {
            Toast.makeText(this, R.string.ingame_no_menu, Toast.LENGTH_SHORT).show();
            return;
        }
        // Lets go of every button, so none stays pressed while the game stands.
        releaseAll();
        // Whether the game really stopped in time.
        boolean paused = CoreBridge.pause(true, 800);
        audio.stop();
        stopVibrator();
        Log.i(TAG, "menu open" + (paused ? ", the game stands" : ", the game did not stop yet (loading?)")
            + " (" + language() + ")");
        menu = new CoreMenu(this, menuHost, tools, surface.getWidth(), surface.getHeight());
        menu.setOnDismissListener(d -> {
            menu = null;
            releaseAll();
            // Only resumes the game when the activity is resumed and the touch editor is closed.
            // Otherwise onResume or touchEditing(false) resumes it later.
            if (resumed && !touchEditing) {
                CoreBridge.pause(false, 0);
                audio.start();
                // Removed before posting, so only one rumble loop runs.
                main.removeCallbacks(rumbleTick);
                main.post(rumbleTick);
            }
            Log.i(TAG, "menu closed");
            // Keys go to the game screen again.
            surface.requestFocus();
        });
        menu.show();
    }

    /** Logs how the buttons are laid out. */
    private void logLayout() {
        Log.i(TAG, "layout: A B X Y by label"
            + (input.swapFace() ? ", A/B and X/Y swapped" : "")
            + (input.alternate()
                ? ", alternate controls: L1 = L, L2 = R, R1 = Y, R2 = A, Y = Z, aiming with the right stick"
                : ", R2 = R, L2 = L, R1 = Z")
            + ", SELECT menu (held: debug menu), R3 " + (tools ? "graphics capture" : "unused")
            + (menuSupported ? "" : "; this core has no menu functions"));
    }

    /** While touch controls are edited the game stands, as with the pause menu. */
    private void touchEditing(boolean editing) {
        touchEditing = editing;
        // Every button is let go before editing starts and again when it ends.
        input.clear();
        send();
        // Without menu functions the game is not paused for editing.
        if (!menuSupported) return;
        if (editing) {
            boolean paused = CoreBridge.pause(true, 800);
            audio.stop();
            stopVibrator();
            Log.i(TAG, "touch editor: "
                + (paused
                    ? "the game stands"
                    : "the game did not stop yet (loading?)"));
        } else if (resumed && menu == null) {
            CoreBridge.pause(false, 0);
            audio.start();
            main.removeCallbacks(rumbleTick);
            main.post(rumbleTick);
        }
    }

    private void startForResult(Intent intent, int code) {
        try {
            startActivityForResult(intent, code);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.ingame_no_file_picker, Toast.LENGTH_LONG).show();
        }
    }

    private void message(String text) {
        new AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker, or one that returns nothing, changes nothing.
        if (result != RESULT_OK || data == null) return;
        try {
            if (code == REQUEST_EXPORT_ALL && data.getData() != null) {
                exportAllInto(data.getData());
            } else if (code == REQUEST_IMPORT) {
                // Queued from the clip data or from the single data URI.
                pendingImports.clear();
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        readImport(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    readImport(data.getData());
                }
                // Writing to the card starts only after every chosen file is read. An exception
                // while reading ends the import before anything reaches the card.
                importNext(new StringBuilder());
            } else if (code == REQUEST_REPORT && data.getData() != null) {
                try (var out = getContentResolver().openOutputStream(data.getData())) {
                    if (out == null) throw new IOException("no stream");
                    CoreLog.writeReport(this, out, settings, reportExtras());
                }
                Toast.makeText(this, R.string.ingame_report_saved, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "menu: " + e);
            message(getString(R.string.ingame_failed, e.getMessage()));
        }
    }

    private void exportAllInto(Uri tree) throws IOException {
        String[] rows = CoreBridge.cardList();
        if (rows == null) {
            message(getString(R.string.ingame_card_unreadable));
            return;
        }
        // New files need the tree's root document as their parent.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        int saved = 0;
        StringBuilder note = new StringBuilder();
        for (String row : rows) {
            // Each row starts with the slot number before a tab: "3\t…" gives slot 3.
            int slot = Integer.parseInt(row.split("\t", 2)[0]);
            String name = CoreBridge.cardFileName(slot);
            byte[] gci = CoreBridge.cardExport(slot);
            // A file that cannot be exported adds the card's note and is skipped.
            if (gci == null || name == null) { note.append('\n').append(CoreBridge.cardNote()); continue; }
            Uri doc = DocumentsContract.createDocument(getContentResolver(), parent,
                "application/octet-stream", name);
            // A failed create stops the rest. Files already written stay.
            if (doc == null) throw new IOException(name);
            try (var out = getContentResolver().openOutputStream(doc)) {
                if (out == null) throw new IOException(name);
                out.write(gci);
            }
            saved++;
        }
        message(String.format(Locale.ROOT,
            getResources().getQuantityString(R.plurals.ingame_exported, saved), saved)
            + note);
    }

    /** Reads one chosen file into the queue; writing to the card waits until all are read. */
    private void readImport(Uri uri) throws IOException {
        try (var in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(String.valueOf(uri));
            byte[] gci = CoreLog.readAll(in);
            // Files over 4 MiB (4,194,304 bytes) are refused.
            if (gci.length > 4 * 1024 * 1024) throw new IOException("too big for a .gci");
            pendingImports.add(gci);
        }
    }

    /** The file name in a GCI header: up to 32 bytes from offset 8. */
    private static String gciName(byte[] gci) {
        // Shorter than 64 bytes gives "?". Otherwise the name bytes 8 to 39 lie inside the array.
        if (gci.length < 64) return "?";
        int len = 0;
        while (len < 32 && gci[8 + len] != 0) len++;
        // Latin-1 turns each byte into one character: the bytes "ABC" followed by a zero give
        // "ABC".
        return new String(gci, 8, len, StandardCharsets.ISO_8859_1);
    }

    private String importText(int status, String name) {
        // Status −2, the file already present, is handled by importNext before this is reached.
        return switch (status) {
            case CoreBridge.CARD_OK -> getString(R.string.ingame_imported, name);
            case CoreBridge.CARD_BUSY -> getString(R.string.ingame_import_busy, name);
            case CoreBridge.CARD_NOSPACE -> getString(R.string.ingame_import_no_space, name);
            case CoreBridge.CARD_NOCARD -> getString(R.string.ingame_import_no_card, name);
            default -> getString(R.string.ingame_import_bad, name, CoreBridge.cardNote());
        };
    }

    /** Imports the queued files one at a time, asking before a file is replaced. */
    private void importNext(StringBuilder summary) {
        if (pendingImports.isEmpty()) {
            if (summary.length() > 0) message(summary.toString().trim());
            // An open menu shows the card as it now is.
            if (menu != null) menu.refreshCard();
            return;
        }
        // Files go in the order they were chosen.
        byte[] gci = pendingImports.remove(0);
        String name = gciName(gci);
        // The first try never replaces a file.
        int status = CoreBridge.cardImport(gci, false);
        Log.i(TAG, "import " + name + ": " + status + " " + CoreBridge.cardNote());
        if (status == CoreBridge.CARD_EXISTS) { // the card already holds this file
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ingame_import_exists, name))
                .setPositiveButton(R.string.ingame_replace, (d, w) -> {
                    int replaced = CoreBridge.cardImport(gci, true);
                    Log.i(TAG, "import " + name + " (replace): " + replaced + " " + CoreBridge.cardNote());
                    summary.append(importText(replaced, name)).append('\n');
                    importNext(summary);
                })
                .setNegativeButton(R.string.ingame_skip, (d, w) -> importNext(summary))
                .setCancelable(false)
                .show();
            // The remaining files continue from the dialog's buttons, so each answer is awaited
            // before the next file.
            return;
        }
        summary.append(importText(status, name)).append('\n');
        importNext(summary);
    }

    private String reportName() {
        return "cubeevil4-report-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
            + ".zip";
    }

    /** The extra report files: the memory card listing and, when the core has one, its address map. */
    private String[][] reportExtras() {
        StringBuilder card = new StringBuilder();
        var files = CoreBridge.cardList();
        if (files == null) {
            card.append("(card: ").append(CoreBridge.cardNote()).append(")\n");
        } else {
            // The −1 limit keeps trailing empty fields.
            for (String row : files) card.append(CoreMenu.describe(row.split("\t", -1))).append('\n');
            card.append(CoreBridge.cardFreeBlocks()).append(" blocks free\n");
        }
        String map = CoreBridge.addressMap();
        return map == null || map.isEmpty()
            ? new String[][] {{ "memory-card.txt", card.toString() }}
            : new String[][] {{ "memory-card.txt", card.toString() }, { "address-map.txt", map }};
    }

    /** Writes a fresh report into the shared folder, dropping older ones, and offers it to share. */
    private void shareReport() {
        try {
            File folder = ReportProvider.folder(this);
            File[] older = folder.listFiles();
            // Only the newest report stays in the shared folder.
            if (older != null) for (var f : older) f.delete();
            File zip = new File(folder, reportName());
            try (var out = new FileOutputStream(zip)) {
                CoreLog.writeReport(this, out, settings, reportExtras());
            }
            Uri uri = ReportProvider.uri(this, zip);
            // The file goes both as the stream extra and as clip data, with read permission.
            var send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label) + ": " + zip.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant covers the intent's clip data URIs, so the receiving app can open the
            // stream.
            send.setClipData(ClipData.newRawUri(zip.getName(), uri));
            startActivity(Intent.createChooser(send, getString(R.string.ingame_report_chooser)));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "report: " + e);
            message(getString(R.string.ingame_report_failed, e.getMessage()));
        }
    }

    @SuppressWarnings("deprecation") // below API 33; API 33 registers a callback instead
    @Override public void onBackPressed() {
        askExit();
    }

    /** Whether the event comes from a gamepad, joystick or d-pad. */
    private static boolean controller(InputEvent event) {
        // Each source constant carries class bits, so the whole mask must match. A keyboard shares
        // the button class with a gamepad, but it does not match SOURCE_GAMEPAD.
        return (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    /** Hands the current pad state to the core. */
    private void send() {
        int[] p = input.pad();
        CoreBridge.pad(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
    }

    /** Describes a controller and its axes in the log, once per device. */
    private void noteDevice(InputDevice device) {
        // The log describes each device once, because Set.add is false for an id already seen.
        if (device == null || !seenDevices.add(device.getId())) return;
        StringBuilder axes = new StringBuilder();
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            axes.append(' ').append(MotionEvent.axisToString(range.getAxis()))
                .append(String.format(Locale.ROOT, "(%.2f..%.2f flat %.3f)",
                    range.getMin(), range.getMax(), range.getFlat()));
        }
        Log.i(TAG, String.format(Locale.ROOT,
            "device %d \"%s\" vendor %04x product %04x sources 0x%x%s axes:%s",
            device.getId(), device.getName(), device.getVendorId(), device.getProductId(),
            device.getSources(), device.isVirtual() ? " virtual" : "",
            axes.length() == 0 ? " none" : axes.toString()));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Only the first press, not auto-repeats.
        boolean fresh = down && event.getRepeatCount() == 0;
        int role = CoreInput.appFunction(code);
        if (role != CoreInput.APP_NONE && fresh) {
            String did = role == CoreInput.APP_MENU ? "menu" : tools ? "graphics capture" : "nothing (tools off)";
            Log.i(TAG, "key " + KeyEvent.keyCodeToString(code) + " (" + code + ") -> app " + did);
        }
        switch (role) {
            case CoreInput.APP_MENU: // SELECT: the pause menu
                if (fresh) {
                    if (controller(event)) touchControls.controllerUsed();
                    select(true);
                } else if (event.getAction() == KeyEvent.ACTION_UP) select(false);
                return true;
            case CoreInput.APP_GX_DUMP: // R3: a graphics capture, only with the tools on and only on the first press
                if (fresh && tools) {
                    var dir = getExternalFilesDir(null);
                    if (dir != null) {
                        CoreBridge.gxDump(new File(dir, "gx-dumps").getAbsolutePath());
                        Toast.makeText(this, R.string.ingame_capture_saved, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
        }
        if (controller(event) || KeyEvent.isGamepadButton(code)) {
            int action = event.getAction();
            // Other actions, such as ACTION_MULTIPLE, are consumed without effect.
            if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return true;
            // Auto-repeats are swallowed.
            if (event.getRepeatCount() > 0) return true;
            // True when the key maps to a pad button.
            if (input.key(event.getDeviceId(), code, down)) {
                if (down) {
                    touchControls.controllerUsed();
                    noteDevice(event.getDevice());
                    Log.i(TAG, "key " + KeyEvent.keyCodeToString(code) + " (" + code
                        + ", scan " + event.getScanCode() + ", device " + event.getDeviceId()
                        + ") -> GC " + CoreInput.names(input.gcButton(code)));
                }
                send();
                return true;
            }
            // Known keys with no function are consumed, so the system does not act on them either.
            if (CoreInput.unused(code)) {
                if (down) Log.i(TAG, "key " + KeyEvent.keyCodeToString(code) + " (" + code + ") -> no function");
                return true;
            }
        }
        // Keys that are not from a controller and not gamepad buttons, like volume and back, get
        // the default handling.
        return super.dispatchKeyEvent(event);
    }

    /** An axis scaled to -1..1, or to 0..1 for a trigger; 0 when the device lacks it. */
    private static float axis(MotionEvent e, InputDevice d, int axis, boolean trigger) {
        InputDevice.MotionRange range = d == null ? null : d.getMotionRange(axis, e.getSource());
        // A device without this axis, or with a zero range, gives 0. This also avoids dividing by
        // zero.
        if (range == null || range.getRange() <= 0) return 0;
        float v = e.getAxisValue(axis);
        if (Float.isNaN(v) || Float.isInfinite(v)) return 0;
        // Example: a stick reporting 0..255 gives −1 at 0 and 1 at 255, and a trigger reporting
        // 0..255 gives about 0.5 at 128.
        return trigger ? (v - range.getMin()) / range.getRange()
            : (v - range.getMin()) * 2 / range.getRange() - 1;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Only controller moves are handled here. Everything else goes to the default handling.
        if (event.getAction() != MotionEvent.ACTION_MOVE || !controller(event))
            return super.onGenericMotionEvent(event);
        InputDevice d = event.getDevice();
        noteDevice(d);
        // The right stick is Z/RZ where the device has both, else RX/RY.
        boolean right = d != null && d.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null
            && d.getMotionRange(MotionEvent.AXIS_RZ, event.getSource()) != null;
        int steerX = right ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX;
        int steerY = right ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY;
        float x = axis(event, d, MotionEvent.AXIS_X, false);
        float y = axis(event, d, MotionEvent.AXIS_Y, false);
        float cX = axis(event, d, steerX, false);
        float cY = axis(event, d, steerY, false);
        // A trigger may come as the trigger axis or as brake and gas.
        float triggerL = Math.max(axis(event, d, MotionEvent.AXIS_LTRIGGER, true),
            axis(event, d, MotionEvent.AXIS_BRAKE, true));
        float triggerR = Math.max(axis(event, d, MotionEvent.AXIS_RTRIGGER, true),
            axis(event, d, MotionEvent.AXIS_GAS, true));
        input.motion(event.getDeviceId(), x, y, cX, cY, triggerL, triggerR,
            axis(event, d, MotionEvent.AXIS_HAT_X, false), axis(event, d, MotionEvent.AXIS_HAT_Y, false));
        if (TouchShowRule.moved(x, y, cX, cY, triggerL, triggerR,
                axis(event, d, MotionEvent.AXIS_HAT_X, false), axis(event, d, MotionEvent.AXIS_HAT_Y, false)))
            touchControls.controllerUsed();
        // The whole pad goes to the core on every move.
        send();
        return true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is watched before the touch controls see it.
        watchTap(event);
        // The touch controls may not exist yet.
        if (touchControls == null) return super.dispatchTouchEvent(event);
        // The touch controls see the event before and after the views handle it.
        touchControls.before(event);
        boolean handled = super.dispatchTouchEvent(event);
        touchControls.after(event);
        return handled;
    }

    /**
     * Watches the first finger for a tap or a swipe on the game; a finger that
     * starts on a touch control, or a second finger, cancels it.
     */
    private void watchTap(MotionEvent event) {
        int acted = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger that starts on a touch control is not tracked. On ACTION_DOWN the only
                // pointer is at index 0.
                tapFinger = touchControls == null
                    || !touchControls.onControl(event.getX(), event.getY())
                    ? event.getPointerId(0) : MotionEvent.INVALID_POINTER_ID;
                tapMoved = false;
                tapX = event.getX();
                tapY = event.getY();
                tapTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_MOVE: {
                // Within twice the touch slop it is still a tap.
                int tapIndex = tapFinger >= 0 ? event.findPointerIndex(tapFinger) : -1;
                // Example: with a scaled slop of 24 px, a move of more than 48 px makes it no tap.
                float slop = ViewConfiguration.get(this).getScaledTouchSlop() * 2;
                if (tapIndex >= 0 && Math.hypot(event.getX(tapIndex) - tapX, event.getY(tapIndex) - tapY) > slop)
                    tapMoved = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                tapFinger = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP: {
                // Only the tracked finger lifting counts.
                if (tapFinger >= 0 && tapFinger == event.getPointerId(acted) && surface != null) {
                    long dt = event.getEventTime() - tapTime;
                    float movedX = event.getX(acted) - tapX;
                    float movedY = event.getY(acted) - tapY;
                    // A tap must not have moved and must last at most TAP_MS.
                    if (!tapMoved && dt <= TAP_MS) {
                        // Taps go to the core relative to the surface.
                        surface.getLocationInWindow(surfaceAt);
                        CoreBridge.tap(event.getX(acted) - surfaceAt[0], event.getY(acted) - surfaceAt[1]);
                    } else if (dt <= SWIPE_MS) {
                        // A quick sideways swipe.
                        if (Math.abs(movedX) >= surface.getWidth() / 8f && Math.abs(movedX) >= Math.abs(movedY) * 2)
                            CoreBridge.swipe(movedX < 0 ? 1 : -1);
                        // A long enough quick swipe slashes with the knife, by its vertical direction.
                        float length = (float) Math.hypot(movedX, movedY);
                        // Example: on a 2400×1080 surface the swipe must be at least 180 px long.
                        if (knifeSwipe && length >= Math.min(surface.getWidth(), surface.getHeight()) / 6f)
                            CoreBridge.slash(-movedY / length);
                    }
                }
                tapFinger = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes it no tap.
                tapFinger = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
        }
    }

    @Override public void onInputDeviceAdded(int id) { touchControls.update(); }

    @Override public void onInputDeviceChanged(int id) {
        // The device's held state is dropped, and the pad is sent without it.
        input.remove(id);
        seenDevices.remove(id); // a changed device is described afresh
        send();
        touchControls.update();
    }

    @Override public void onInputDeviceRemoved(int id) {
        input.remove(id);
        send();
        touchControls.update();
    }

    /** Lets go of every button and touch control and tells the core. */
    private void releaseAll() {
        input.clear();
        if (touchControls != null) touchControls.reset();
        send();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Keys let go while another window has the focus never arrive, so everything is released
        // now.
        if (!focused) releaseAll();
    }

    private void setUpVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        // A device without a motor counts as having no vibrator.
        if (vibrator != null && !vibrator.hasVibrator()) vibrator = null;
        amplitudeControl = vibrator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl();
        Log.i(TAG, "rumble: " + (vibrator == null ? "no vibrator"
            : "vibrator" + (amplitudeControl ? " with amplitude control" : " (on/off only)")));
    }

    /** A 120 ms buzz, stronger with more motors on where the amplitude can be set. */
    private void vibrate(int motors) {
        if (vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The strength grows with the motor count: 1 → 116, 2 → 162, 3 → 208, 4 → 255.
                // This uses integer division, and 255 is the highest amplitude allowed.
                int amplitude = amplitudeControl ? 70 + motors * 185 / 4 : VibrationEffect.DEFAULT_AMPLITUDE;
                var effect = VibrationEffect.createOneShot(120, amplitude);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and up takes vibration attributes. Below that the usage goes as audio
                    // attributes.
                    vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                        VibrationAttributes.USAGE_MEDIA));
                } else {
                    vibrator.vibrate(effect, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME).build());
                }
            } else {
                // Below API 26 the vibrator is only on or off.
                vibrator.vibrate(120);
            }
        } catch (RuntimeException e) {
            // A failing vibrator is given up for the session.
            Log.w(TAG, "rumble: " + e);
            vibrator = null;
        }
    }

    private void stopVibrator() {
        // Cancels only a buzz this activity started. The state is reset either way, so the next
        // command starts a fresh buzz.
        if (vibrating && vibrator != null) vibrator.cancel();
        vibrating = false;
        rumbleLevel = 0;
    }

    /** Once the display's pace is known: continuous drawing, or drawing every few vsyncs. */
    private void pace() {
        paceLogged = true;
        int every = pacing.every();
        // Drawing on request only works together with vsyncTick, which asks for each picture.
        surface.setRenderMode(every > 1
            ? GLSurfaceView.RENDERMODE_WHEN_DIRTY
            : GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        Log.i(TAG, String.format(Locale.ROOT,
            "display at %.1f Hz: the picture drawn %s", pacing.hz(),
            every > 1 ? "at every " + every + " vsyncs (the screen stayed faster than 60 Hz)"
                : "at each vsync"));
    }

    /** On a screen faster than 65 Hz, asks for its 60 Hz mode at the current resolution, if it has one. */
    private void preferSixtyHz() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float best = 0;
        Display.Mode sixty = null;
        StringBuilder all = new StringBuilder();
        for (Display.Mode mode : display.getSupportedModes()) {
            all.append(String.format(Locale.ROOT, " %dx%d@%.1f",
                mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate()));
            // Only modes at the current physical resolution count.
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            best = Math.max(best, mode.getRefreshRate());
            // Within 1.5 Hz of 60, so 59.94 Hz also counts. The last match wins.
            if (Math.abs(mode.getRefreshRate() - 60) < 1.5f) sixty = mode;
        }
        // A screen whose best rate is 65 Hz or less is left as it is.
        askSixty = best > 65;
        if (askSixty && sixty != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = sixty.getModeId();
            getWindow().setAttributes(lp);
        }
        Log.i(TAG, String.format(Locale.ROOT,
            "display at %.1f Hz (modes:%s)%s", current.getRefreshRate(), all,
            !askSixty ? ": left as it is"
                : sixty != null
                    ? ": asked for its 60 Hz mode" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? " and 60 pictures a second" : "")
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? ": no 60 Hz mode, asked for 60 pictures a second" : ": no 60 Hz mode"));
    }

    /** Asks for 60 pictures a second on the surface, where the screen is faster. */
    private void surfaceSixtyHz(Surface surface) {
        // Surface.setFrameRate exists from API 30 on.
        if (askSixty && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            } catch (RuntimeException e) {
                Log.w(TAG, "surface frame rate: " + e);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        hideSystemUi();
        surface.onResume();
        resumed = true;
        // The game continues only when neither the pause menu nor the touch editor is open.
        if (menuSupported && menu == null && !touchEditing) CoreBridge.pause(false, 0);
        // Removed before posting, so only one vsync loop runs.
        Choreographer.getInstance().removeFrameCallback(vsyncTick);
        Choreographer.getInstance().postFrameCallback(vsyncTick);
        if (gyroAim != null) gyroAim.resume();
        InputManager inputs = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputs != null) inputs.registerInputDeviceListener(this, main);
        // Sound and rumble return only with the game running.
        if (menu == null && !touchEditing) {
            main.removeCallbacks(rumbleTick);
            main.post(rumbleTick);
            audio.start();
        }
    }

    @Override protected void onPause() {
        // Cleared first, so the vsync, rumble and FPS code stop treating the game as running.
        resumed = false;
        if (menuSupported) CoreBridge.pause(true, 0);
        // A SELECT held while pausing is forgotten, so its hold cannot fire later.
        selectDown = false;
        main.removeCallbacks(selectHold);
        Choreographer.getInstance().removeFrameCallback(vsyncTick);
        pacing.restart();
        if (gyroAim != null) gyroAim.pause();
        audio.stop();
        main.removeCallbacks(rumbleTick);
        stopVibrator();
        InputManager inputs = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputs != null) inputs.unregisterInputDeviceListener(this);
        // Nothing stays pressed while the activity is in the background.
        releaseAll();
        surface.onPause();
        super.onPause();
    }

    /** The language and text direction, for the log. */
    private String language() {
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;
        return "language " + Locale.getDefault().toLanguageTag() + (rtl ? ", right to left" : "");
    }

    /** Configuration changes are handled here; the game keeps running. */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        String now = language();
        // Logged only when the language or the text direction changes.
        if (!now.equals(shownLanguage))
            Log.i(TAG, "configuration changed, the game keeps running: " + now);
        shownLanguage = now;
    }

    @Override protected void onDestroy() {
        // Set first, so the posted tasks still queued see it.
        destroyed = true;
        // The log stops only when the activity is really finishing.
        if (isFinishing()) CoreLog.stop();
        // Removes tick, the rumble loop, the SELECT hold and any posted dialog.
        main.removeCallbacksAndMessages(null);
        // Interrupts a room being prepared and drops the queued tasks.
        worker.shutdownNow();
        super.onDestroy();
    }
}
