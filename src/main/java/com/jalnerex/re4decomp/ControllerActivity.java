/*
 * Runs a native game scene in a GLSurfaceView through NativeBridge, surrounded by overlay views, a
 * loading screen, a menu and several dialogs, and turns gamepad keys, stick axes and gyroscope
 * readings into the button mask and axis values that native input takes. onCreate builds the views
 * and a renderer whose early frames, gated by sceneLoad, check the imported disc files and
 * configure and create the native scene before normal drawing starts. After that the main-thread
 * refresh runnable, reposted every 33 ms while resumed, polls native for room loads, save
 * requests, death and item pickups, and opens the matching dialog. Work that touches native scene
 * state is queued to the render thread with queueEvent, file and artwork loading runs on
 * roomWorker, and results return to the main thread through handler. The dialog fields and the
 * openingSubscreen, preparingSave and preparingDeath flags are checked by each opener, which
 * returns early while any of the ones it checks is set.
 */
package com.jalnerex.re4decomp;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InputDeviceListener callbacks drop held input when the selected controller changes or
 * disconnects, and the SensorEventListener callbacks feed gyroscope rates to native.
 */
public final class ControllerActivity extends Activity implements InputManager.InputDeviceListener, SensorEventListener {
  /**
   * Shared by the render thread, which calls start, complete, firstFrame and generation while
   * building the scene, and the main thread, which calls ready, cancel, confirmFrame, resume and
   * focus.
   */
  final SceneLoadGate sceneLoad = new SceneLoadGate();
  private GLSurfaceView surface;
  /**
   * One thread, so surface.onResume and surface.onPause calls run in the order they were
   * submitted, off the main thread.
   */
  private final ExecutorService surfaceWorker = Executors.newSingleThreadExecutor();
  /**
   * True while the game view is shown, false while the ScrollView menu covers it; it is kept
   * across recreation through the saved instance state.
   */
  boolean rendering = true;
  final Handler handler = new Handler(Looper.getMainLooper());
  private InputManager devices;
  /**
   * Id of the controller whose input is forwarded, or -1 when none is selected; select sets it and
   * clearInput resets it.
   */
  int activeDevice = -1;
  private final ControllerPolicy policy = new ControllerPolicy();
  /**
   * D-pad bits taken from hat axes in motion events, kept apart from buttons so each motion event
   * can rebuild them without clearing buttons held through key events; send ORs the two.
   */
  private int hats;
  private int buttons;
  private float lx, ly, rx, ry, lt, rt;
  /**
   * Set once per launch and restored from the Bundle, so a recreated activity passes the same
   * value to every native configure call that takes a session.
   */
  private long sceneSession = System.nanoTime();
  private SensorManager sensors;
  private Sensor gyroscope;
  /**
   * Smoothed gyroscope rates; zeroed whenever input is cleared or gyro input is suppressed.
   */
  private float gyroPitch, gyroYaw;
  TextView hud;
  TextView diagnosticsText;
  ImageButton back;
  CockpitView cockpit;
  BinocularView binocular;
  ScopeView scope;
  EventTitleView eventTitle;
  TextView inventoryText;
  TextView stats;
  private LinearLayout debugGroup;
  boolean diagnostics;
  private InventoryDialog inventoryDialog;
  private CheatDialog cheatDialog;
  /**
   * Set while save artwork and slot headers load on roomWorker, so pollSave and showInventory do
   * not start a second save or open the case meanwhile.
   */
  private boolean preparingSave;
  /**
   * Set from the moment a subscreen is requested until its dialog is created on the main thread,
   * because the render-thread step in between leaves the dialog field still null.
   */
  private boolean openingSubscreen;
  /**
   * True while the pickup dialog is hidden so the case can be reordered; onResume uses it to bring
   * the pickup screen back.
   */
  private boolean orderingPickup;
  /**
   * Set when restorePickupScreen finished while the activity was paused, so onResume shows the
   * pickup dialog again.
   */
  private boolean restorePickupOnResume;
  private ScrollView menu;
  private LinearLayout loadingView;
  private TextView loadingText;
  private int fpsWindowFrames;
  private long fpsWindowStart;
  /**
   * Written on the render thread and read by refresh on the main thread, hence volatile.
   */
  volatile int renderedFps;
  private volatile int windowSamples;
  private String shown;
  private int safeLeft;
  private int safeTop;
  private int safeRight;
  private int safeBottom;
  private FrameLayout viewport;
  private Button continueButton;
  /**
   * Set by cancelRoomLoad; from then on, a finishing scene build or room load ends the activity
   * instead of showing the scene.
   */
  private volatile boolean exitAfterLoading;
  /**
   * Tracks whether a surface resume was queued last, so repeated resume or pause requests queue
   * only one call per change.
   */
  private boolean surfaceRunning;
  private boolean swapFace;
  private PickupDialog pickupDialog;
  private SaveGameDialog saveDialog;
  private StartupArt saveArt;
  private StartupArt cockpitArt;
  private ContinueDialog deathDialog;
  private StartupArt deathArt;
  private ContinueFlow deathFlow;
  /**
   * Token of the pickup the open dialog belongs to; pollPickup skips a pending pickup with the
   * same token, and restorePickupScreen abandons the dialog when native reports a different one.
   */
  private long pickupDialogToken;
  /**
   * Token of the room request being prepared; 0 when native has no pending request.
   */
  private long loadingToken;
  private int pickupItemId = -1;
  private boolean preparingDeath;
  private boolean retrying;
  GameMenuArt inventoryWarmup;
  private boolean activityResumed;
  private final ExecutorService roomWorker = Executors.newSingleThreadExecutor();
  private RoomRepository roomRepository;
  boolean roomScene;
  boolean roomLoading;
  /**
   * Repeats about thirty times a second while resumed; onResume posts it, onPause and onDestroy
   * remove it. pollRoomRequest runs first so a room load it starts sets roomLoading before the
   * save, death and pickup polls in the same tick check it.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      // Returning here skips the repost, so the loop stops once the activity is destroyed.
      if (surface == null || destroyed) return;
      if (rendering) updatePresentation();
      pollRoomRequest();
      pollSave();
      pollDeath();
      pollPickup();
      if (roomScene && rendering) {
        var title = NativeBridge.eventTitleState();
        // Element 2 of the native title state decides visibility and element 0 is passed as the
        // second flag.
        eventTitle.show(title[2] != 0, title[0] != 0);
        // The FPS line is shown only once the scene is ready, no room is loading and native
        // reports room FPS as visible; otherwise the empty text hides hud.
        String text =
            sceneLoad.ready() && !roomLoading && NativeBridge.roomFpsVisible()
                ? getString(R.string.fps, renderedFps)
                : "";
        hud.setText(text);
        hud.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        debugGroup.setVisibility(diagnostics ? VISIBLE : GONE);
        // Called again after the hud text is set because updatePresentation shows hud only when
        // its text is non-empty.
        updatePresentation();
      }
      if (diagnostics) {
        // The diagnostics text is built into stats for the menu and copied to the overlay shown
        // over the game.
        stats.setText(getString(R.string.diagnostics_text, shown, surface.getWidth(),
            surface.getHeight(), windowSamples, renderedFps));
        diagnosticsText.setText(stats.getText());
      }
      handler.postDelayed(this, 33);
    }
  };
  volatile boolean destroyed;
  @Override public void onSensorChanged(SensorEvent event) {
    // While loading, paused, unfocused or any dialog is open, the rates are zeroed and sent so
    // native stops turning the view instead of holding the last rate.
    if (!activityResumed || !rendering || roomLoading || openingSubscreen
        || inventoryDialog != null || cheatDialog != null || pickupDialog != null
        || saveDialog != null || deathDialog != null || !hasWindowFocus()) {
      gyroPitch = gyroYaw = 0f;
      NativeBridge.gyroRate(0f, 0f);
      return;
    }
    // Yaw always comes from the z axis; the pitch axis and sign follow display rotation, e.g. at
    // ROTATION_90 pitch is the negated y reading and at ROTATION_180 the negated x reading.
    float yaw = event.values[2];
    float pitch;
    switch (getWindowManager().getDefaultDisplay().getRotation()) {
      case Surface.ROTATION_90 -> pitch = -event.values[1];
      case Surface.ROTATION_270 -> pitch = event.values[1];
      case Surface.ROTATION_180 -> pitch = -event.values[0];
      default -> pitch = event.values[0];
    }
    // Readings more than 150 ms (150,000,000 ns) older than now on the elapsed-realtime clock, or
    // with non-finite values, are replaced by zero rates.
    if (SystemClock.elapsedRealtimeNanos() - event.timestamp > 150_000_000L
        || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
      gyroPitch = gyroYaw = 0f;
      NativeBridge.gyroRate(0f, 0f);
    } else {
      // Exponential smoothing by 0.35 per reading: from 0 a steady reading of 1.0 gives 0.35, then
      // 0.5775. Smoothed values below 0.006 in magnitude are sent as exactly zero.
      gyroYaw += (yaw - gyroYaw) * 0.35f;
      gyroPitch += (pitch - gyroPitch) * 0.35f;
      NativeBridge.gyroRate(Math.abs(gyroYaw) < 0.006f ? 0f : gyroYaw,
          Math.abs(gyroPitch) < 0.006f ? 0f : gyroPitch);
    }
  }
  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  /**
   * Reads the native case snapshot as JSON (width, height and items[].id) and has inventoryWarmup
   * prepare that layout. A missing items array gives no ids; a missing width or height, or
   * unparsable JSON, falls back to a 10 by 6 case with no items.
   */
  final void warmInventoryArt() {
    if (destroyed || inventoryWarmup == null) return;
    try {
      JSONObject value = new JSONObject(NativeBridge.caseSnapshot());
      JSONArray items = value.optJSONArray("items");
      int[] ids = new int[items == null ? 0 : items.length()];
      for (int index = 0; index < ids.length; index++) {
        ids[index] = items.getJSONObject(index).getInt("id");
      }
      inventoryWarmup.prepareInventory(value.getInt("width"), value.getInt("height"),
          ids, new JSONObject());
    } catch (JSONException ignored) {
      inventoryWarmup.prepareInventory(10, 6, new int[0], new JSONObject());
    }
  }
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Clears GameMenuArt's cache at creation; onDestroy clears it again.
    GameMenuArt.resetCache();
    sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    gyroscope = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    // Native is told whether a gyroscope exists before any scene is configured.
    NativeBridge.gyroAvailable(gyroscope != null);
    if (saved != null) {
      sceneSession = saved.getLong("sceneSession", sceneSession);
      rendering = saved.getBoolean("rendering", true);
      diagnostics = saved.getBoolean("diagnostics", false);
      // The continue-screen state is restored only when the saved Bundle holds a death phase,
      // which onSaveInstanceState writes only while a ContinueFlow exists.
      if (saved.containsKey("deathPhase")) {
        deathFlow = new ContinueFlow();
        deathFlow.phase = ContinueFlow.Phase.valueOf(saved.getString("deathPhase"));
        deathFlow.yes = saved.getBoolean("deathYes", true);
        deathFlow.deadFrame = saved.getInt("deathFrame");
        deathFlow.choiceFrame = saved.getInt("deathChoice");
        deathFlow.cursorFrame = saved.getInt("deathCursor");
        deathFlow.exitFrame = saved.getInt("deathExit");
        deathFlow.gate = saved.getInt("deathGate");
        deathFlow.remaining = saved.getInt("deathRemaining");
      }
    }
    // A previewScene extra marks a playable room scene; most overlays, polls and subscreens act
    // only when this is true.
    roomScene = getIntent().hasExtra("previewScene");
    devices = (InputManager) getSystemService(INPUT_SERVICE);
    viewport = new FrameLayout(this);
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int padding = dp(20);
    root.setPadding(padding, padding, padding, padding);
    TextView label = new TextView(this);
    // With a previewScene extra the later setText calls override this one, so the label ends as
    // runtime_title.
    label.setText(getIntent().hasExtra("previewScene")
        ? "r100".equals(getIntent().getStringExtra("sceneRoom")) ? R.string.scene_title_r100
            : R.string.scene_title
        : getIntent().hasExtra("previewTpl") ? R.string.room_preview_title : R.string.test_title);
    if (getIntent().hasExtra("previewScene") && getIntent().hasExtra("sceneRoom")) {
      label.setText(getString(R.string.scene_title_selected,
          getIntent().getStringExtra("sceneRoom")));
    }
    if (getIntent().hasExtra("previewScene")) label.setText(R.string.runtime_title);
    label.setTextSize(20);
    root.addView(label);
    continueButton = new Button(this);
    continueButton.setText(R.string.render_continue);
    continueButton.setOnClickListener(v -> showRender());
    root.addView(continueButton);
    stats = new TextView(this);
    stats.setMinLines(getIntent().hasExtra("previewScene") ? 3 : 6);
    stats.setTextIsSelectable(true);
    var swap = new CheckBox(this);
    swap.setText(R.string.swap_layout);
    if (getIntent().hasExtra("previewScene")) swap.setVisibility(GONE);
    root.addView(swap);
    // Input is cleared on swap because a held face button's bit was chosen under the old mapping,
    // and its release would otherwise clear a different bit.
    swap.setOnCheckedChangeListener((button, checked) -> {
      swapFace = checked;
      clearInput();
    });
    TextView controls = new TextView(this);
    controls.setText(getIntent().hasExtra("previewScene") ? R.string.scene_controls_short
        : R.string.controller_help);
    if (getIntent().hasExtra("previewScene")) controls.setOnClickListener(v ->
        new AlertDialog.Builder(this)
            .setTitle(R.string.controls_title)
            .setMessage(R.string.scene_controls)
            .setPositiveButton(android.R.string.ok, null)
            .show());
    root.addView(controls);
    debugGroup = new LinearLayout(this);
    debugGroup.setOrientation(LinearLayout.VERTICAL);
    debugGroup.setVisibility(roomScene ? GONE : VISIBLE);
    surface = new GLSurfaceView(this);
    // Requests an OpenGL ES 3 context, uses SingleSampleConfigChooser for the window, and asks
    // GLSurfaceView to keep the EGL context across onPause.
    surface.setEGLContextClientVersion(3);
    surface.setEGLConfigChooser(new SingleSampleConfigChooser());
    surface.setPreserveEGLContextOnPause(true);
    // May be null when nothing has been imported; every later use checks for that.
    var importedRoot = ((Re4Application) getApplication()).imports.root;
    if (getIntent().hasExtra("previewScene")) {
      // The repository reads two asset tables and decodes rooms through native. If either asset
      // fails to open, roomRepository stays null and pollRoomRequest reports the catalog as
      // missing.
      try (var catalog = new InputStreamReader(getAssets().open("rooms.tsv"), StandardCharsets.UTF_8);
           var blocks = new InputStreamReader(getAssets().open("blocks.tsv"), StandardCharsets.UTF_8)) {
        roomRepository = new RoomRepository(importedRoot, getCacheDir(), catalog, blocks,
            (source, target) -> NativeBridge.decodeRoom(
                source.getAbsolutePath(), target.getAbsolutePath()));
      } catch (IOException exception) {
        Log.w("RE4Flow", "Room catalog is unavailable", exception);
      }
      Button doorTest = new Button(this);
      doorTest.setText(R.string.door_test);
      doorTest.setOnClickListener(v -> {
        // Queued so the native request runs on the render thread.
        surface.queueEvent(NativeBridge::requestDoorTest);
        showRender();
      });
      debugGroup.addView(doorTest);
      Button openInventory = new Button(this);
      openInventory.setText(R.string.open_case);
      openInventory.setOnClickListener(v -> showInventory(false));
      root.addView(openInventory);
      Button inspector = new Button(this);
      inspector.setText(R.string.model_inspector);
      inspector.setOnClickListener(v -> {
        NativeBridge.requestInspector();
        showRender();
      });
      debugGroup.addView(inspector);
    }
    var details = new CheckBox(this);
    details.setText(R.string.render_diagnostics);
    details.setChecked(diagnostics);
    details.setOnCheckedChangeListener((button, checked) -> {
      diagnostics = checked;
      updatePresentation();
    });
    debugGroup.addView(details);
    debugGroup.addView(stats);
    Button selection = new Button(this);
    selection.setText(R.string.render_selection);
    selection.setOnClickListener(v -> finish());
    if (roomScene) {
      Button diagnosticsButton = new Button(this);
      diagnosticsButton.setText(R.string.browser_diagnostics);
      diagnosticsButton.setOnClickListener(v -> debugGroup
          .setVisibility(debugGroup.getVisibility() == VISIBLE ? GONE : VISIBLE));
      root.addView(diagnosticsButton);
    }
    root.addView(debugGroup);
    root.addView(selection);
    // Default texture preview path under the import root, or empty when nothing is imported.
    String previewTemplate = importedRoot == null ? "" : new File(importedRoot,
        "disc1/files/etc/pl010a.tpl").getAbsolutePath();
    var preview = getIntent().getStringExtra("previewTpl");
    if (preview != null) {
      // A caller-supplied path is accepted only if, after canonicalizing (which resolves ".." and
      // symbolic links), it is a regular file whose parent is the canonical cache directory;
      // anything else leaves an empty path.
      try {
        var checked = new File(preview).getCanonicalFile();
        if (!checked.getParentFile().equals(getCacheDir().getCanonicalFile())
            || !checked.isFile()) throw new IOException("Invalid preview");
        previewTemplate = checked.getAbsolutePath();
      } catch (IOException ignored) { previewTemplate = ""; }
    }
    String scene = "";
    preview = getIntent().getStringExtra("previewScene");
    if (preview != null) {
      try {
        var checked = new File(preview).getCanonicalFile();
        if (!checked.getParentFile().equals(getCacheDir().getCanonicalFile())
            || !checked.isFile()) throw new IOException("Invalid 3D preview");
        scene = checked.getAbsolutePath();
      } catch (IOException ignored) { scene = ""; }
    }
    // True whenever a previewScene extra was given, even when the path check above left scene
    // empty.
    boolean playableScene = preview != null;
    String selectedRoom = getIntent().getStringExtra("sceneRoom") == null
        ? "r300" : getIntent().getStringExtra("sceneRoom");
    // Copies into effectively final locals so the renderer's inner class can capture them.
    String startupTemplate = previewTemplate;
    String startupScene = scene;
    shown = roomScene ? selectedRoom : getString(R.string.diagnostics_texture,
        new File(startupTemplate).getName(), getIntent().getIntExtra("previewIndex", 0));
    surface.setRenderer(new GLSurfaceView.Renderer() {
      // Runs on the render thread for each new GL context. It records the window's sample count
      // for diagnostics, notifies sceneLoad of the new context, and posts to the main thread
      // either finish, when a cancel is pending, or the loading screen.
      @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        var samples = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_SAMPLES, samples, 0);
        windowSamples = samples[0];
        Log.i("RE4Graphics", "Window samples: " + samples[0]
            + "; selectable MSAA uses the scene framebuffer");
        sceneLoad.newContext();
        GLES30.glClearColor(0.035f, 0.04f, 0.045f, 1f);
        handler.post(() -> {
          if (destroyed) return;
          if (exitAfterLoading || sceneLoad.cancelled()) finish();
          else showLoading(selectedRoom);
        });
      }

      // Runs on the render thread from onDrawFrame. Each group of disc files is verified with
      // checkedFile; any failure logs and leaves every string of that group empty, so native
      // receives either a full verified group or empty paths. The configure calls run before
      // createScene, and saved in-game settings are restored after it.
      private void createNativeScene() {
        if (playableScene) {
          String playerMesh = "";
          String playerWeapons = "";
          try {
            if (importedRoot == null) throw new IOException("Disc 1 is missing");
            playerMesh = checkedFile(new File(importedRoot, "disc1/files/em/pl00.drs"),
                2215392L, "5ea520d7026c48e33e12256ef82173140e72cf4019758167a7d5aa5b6e356090");
            playerWeapons = checkedFile(new File(importedRoot, "disc1/files/em/wep01.drs"),
                437536L, "fb838948d4161ee04da306ff0910980ff1b9e3b5701b43983a36e1d21bca3689");
          } catch (IOException exception) {
            Log.w("RE4Player", "Leon data unavailable: " + exception.getMessage());
            playerMesh = "";
            playerWeapons = "";
          }
          String roomInfo = "";
          try {
            // Failure only logs; roomInfo stays empty.
            roomInfo = RoomRepository.checkedRoomInfo(importedRoot).getAbsolutePath();
          } catch (IOException exception) {
            Log.w("RE4Flow", "Original room starts missing: " + exception.getMessage());
          }
          String environment = "";
          try {
            if (importedRoot != null) {
              environment = checkedFile(new File(importedRoot, "disc1/files/etc/core.das"),
                  2525120L, "018c6ddd4aa65a3f6325e2fbda4fecc1afd2b7fbb2695146a828f3c641abfaad");
            }
          } catch (IOException exception) {
            Log.w("RE4Environment", "Water CORE missing: " + exception.getMessage());
          }
          String ambientMesh = "";
          String ambientScript = "";
          try {
            if (importedRoot == null) throw new IOException("Disc 1 is missing");
            ambientMesh = checkedFile(new File(importedRoot, "disc1/files/em/em28.drs"),
                228928L, "28968cfd709f670c6c17c7fdbbffc9b27240763ad0fb51fd62e28058a7594823");
            ambientScript = checkedFile(new File(importedRoot, "disc1/files/etc/omake01.esl"),
                8160L, "25b63cfffc1868afa1605bf697aef452806aaa92d6cff42e494b09371836b9ed");
          } catch (IOException exception) {
            Log.w("RE4Animals", "r400 chicken data missing: " + exception.getMessage());
            ambientMesh = "";
            ambientScript = "";
          }
          NativeBridge.configureAmbient(ambientMesh, ambientScript);
          NativeBridge.environmentData(environment);
          String enemyMesh = "";
          String enemyScript = "";
          try {
            if (importedRoot == null) throw new IOException("Disc 1 is missing");
            enemyMesh = checkedFile(new File(importedRoot, "disc1/files/em/em12.drs"),
                5664736L, "6468f2d05d496b27d193ad79b3afeb20f40edcd0f54d3c2d16da7a3c03c16e7b");
            enemyScript = checkedFile(new File(importedRoot, "disc1/files/etc/emleon00.esl"),
                8160L, "65cd90d8979caab88476677aeec3bc33138c8542f106cbdc09290dc71f045126");
          } catch (IOException exception) {
            Log.w("RE4Enemy", "Ganado data missing: " + exception.getMessage());
            enemyMesh = "";
            enemyScript = "";
          }
          NativeBridge.configureEnemy(enemyMesh, enemyScript);
          String extraWeapons = "";
          String extraAmmo = "";
          try {
            if (importedRoot == null) throw new IOException("Disc 1 is missing");
            extraWeapons = checkedFile(new File(importedRoot, "disc1/files/em/wep02.drs"),
                442880L, "86121ae13a7b82d2eb11c94a705f94a9a9d183fcd569077c68bd2c06b90955e2");
            extraAmmo = checkedFile(new File(importedRoot, "disc1/files/em/wep07.drs"),
                490848L, "1b7807e6d5839acccb17cf3e6abff70b0779f93a09265a8d16be3932570ebe2a");
          } catch (IOException exception) {
            Log.e("RE4Weapon", "Additional weapons missing: " + exception.getMessage());
            extraWeapons = "";
            extraAmmo = "";
          }
          NativeBridge.configureWeapons(extraWeapons, extraAmmo);
          // An empty path is passed when nothing is imported.
          NativeBridge.configureMusic(importedRoot == null ? ""
              : new File(importedRoot, "disc1/files/bgm").getAbsolutePath());
          NativeBridge.configureSubscreen(
              importedRoot == null ? "" : new File(importedRoot, "disc1/files").getAbsolutePath(),
              1);
          NativeBridge.configurePlayMode(
              getIntent().getBooleanExtra("exploreMode", true), sceneSession);
          NativeBridge.configureCampaignMode(
              getIntent().getBooleanExtra("campaignMode", false),
              getIntent().getIntExtra("campaignDifficulty", 0), sceneSession);
          NativeBridge.configureOpeningCanceled(
              getIntent().getBooleanExtra("openingCanceled", false));
          var save = getIntent().getByteArrayExtra("savedGame");
          if (save != null) NativeBridge.configureSavedGame(save);
          // Options come from the "game-options" preferences: aim inversion defaults to false and
          // brightness to 64.
          NativeBridge.configureAimInversion(getSharedPreferences("game-options", MODE_PRIVATE)
              .getBoolean("invertAimY", false));
          NativeBridge.configureDisplayBrightness(getSharedPreferences("game-options", MODE_PRIVATE)
              .getInt("brightness", 64));
          NativeBridge.configureTestProfile(
              getIntent().getIntExtra("testProfile", 0), sceneSession);
          NativeBridge.createScene(
              startupScene, playerMesh, playerWeapons, roomInfo, selectedRoom, sceneSession);
          IngameSettings.restore(ControllerActivity.this);
        } else {
          // Without a scene extra, only the texture preview at previewIndex is created.
          NativeBridge.create(startupTemplate, getIntent().getIntExtra("previewIndex", 0));
        }
      }

      // Resizing restarts the FPS window so the next drawn frame opens a fresh one.
      @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        NativeBridge.resize(width, height);
        fpsWindowStart = 0;
        renderedFps = fpsWindowFrames = 0;
      }
      @Override public void onDrawFrame(GL10 gl) {
        // Until the gate reports ready, frames only clear the screen. The first frame time, when
        // set, is confirmed on the main thread, and a successful start builds the native scene
        // inside this frame.
        if (!sceneLoad.ready()) {
          GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
          long firstFrame = sceneLoad.firstFrame();
          if (firstFrame != 0) handler.post(() -> sceneLoad.confirmFrame(firstFrame));
          if (sceneLoad.start()) {
            long generation = sceneLoad.generation();
            try {
              createNativeScene();
            } catch (RuntimeException exception) {
              Log.e("RE4Scene", "Initialization canceled", exception);
            } finally {
              // complete runs in finally, so the gate is released even when createNativeScene
              // throws a RuntimeException. The posted step checks that the generation is unchanged
              // so a completion from an older context is ignored.
              if (sceneLoad.complete(generation)) handler.post(() -> {
                if (!destroyed && sceneLoad.ready()
                    && sceneLoad.generation() == generation) {
                  if (exitAfterLoading || sceneLoad.cancelled()) finish();
                  else {
                    hideLoading();
                    // A load that ends while the menu is shown pauses the surface unless an
                    // inventory or pickup dialog still needs the render thread.
                    if (!rendering && inventoryDialog == null && pickupDialog == null)
                      pauseSurface();
                    GameAudio.setActive(activityResumed && rendering && roomScene);
                  }
                }
              });
            }
          }
          return;
        }
        // After a cancel the scene is never drawn; frames only clear.
        if (sceneLoad.cancelled()) {
          GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
          return;
        }
        NativeBridge.draw();
        long now = System.nanoTime();
        // The first frame, or one after a gap over 2 s such as a pause, restarts the window
        // without being counted. Once at least 0.5 s has passed the rate is computed, e.g. 31
        // frames in 0.52 s gives 31e9 / 520e6 = 59.6, rounded to 60.
        if (fpsWindowStart == 0 || now - fpsWindowStart > 2_000_000_000L) {
          fpsWindowStart = now;
          renderedFps = fpsWindowFrames = 0;
          return;
        }
        fpsWindowFrames++;
        long elapsed = now - fpsWindowStart;
        if (elapsed >= 500_000_000L) {
          renderedFps = (int) Math.round(fpsWindowFrames * 1_000_000_000d / elapsed);
          fpsWindowStart = now;
          fpsWindowFrames = 0;
        }
      }
    });
    // Views added later draw above earlier ones: the surface, then the HUD overlays, hud,
    // diagnostics, the back button, the menu and finally the loading screen on top.
    viewport.addView(surface, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    cockpit = new CockpitView(this);
    viewport.addView(cockpit, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    cockpit.setVisibility(GONE);
    binocular = new BinocularView(this);
    viewport.addView(binocular, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    binocular.setVisibility(GONE);
    scope = new ScopeView(this);
    viewport.addView(scope, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    scope.setVisibility(GONE);
    eventTitle = new EventTitleView(this);
    viewport.addView(eventTitle, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    eventTitle.setVisibility(GONE);
    // In room scenes, HUD artwork loads on roomWorker. startupConfigure precedes the cockpit and
    // death art and configureSubscreen precedes the rest. Each result is handed over on the main
    // thread unless destroyed. Any exception stops the remaining loads, while art already posted
    // is kept.
    if (roomScene) roomWorker.execute(() -> {
      try {
        var subscreenRoot = ((Re4Application) getApplication()).imports.root;
        if (subscreenRoot == null) throw new IOException("Disc 1 is missing");
        NativeBridge.startupConfigure(
            new File(subscreenRoot, "disc1/files").getAbsolutePath(), 1);
        var cockpitResult = StartupArt.loadCockpit();
        var deathResult = StartupArt.loadDeath();
        handler.post(() -> { if (!destroyed) deathArt = deathResult; });
        handler.post(() -> {
          if (destroyed) return;
          cockpitArt = cockpitResult;
          cockpit.artwork(cockpitResult);
          // An inventory dialog opened before the artwork arrived receives it here; later dialogs
          // get it in createInventoryDialog.
          if (inventoryDialog != null) inventoryDialog.setCockpitArt(cockpitResult);
        });
        NativeBridge.configureSubscreen(
            new File(subscreenRoot, "disc1/files").getAbsolutePath(), 1);
        var binocularResult = StartupArt.loadBinocular();
        handler.post(() -> { if (!destroyed) binocular.artwork(binocularResult); });
        var scopes = new HashMap<Integer, StartupArt>();
        // One scope view image is loaded per listed id, keyed by that id.
        for (int id : new int[] { 46, 47, 107, 108, 153, 81, 53, 23, 109, 171 }) {
          scopes.put(id, StartupArt.loadOriginalView("scope_" + id));
        }
        handler.post(() -> { if (!destroyed) scope.artwork(scopes); });
        var title = StartupArt.loadOriginalView("village_title");
        handler.post(() -> { if (!destroyed) eventTitle.artwork(title); });
      } catch (Exception exception) {
        Log.e("RE4Cockpit", "Could not load original HUD", exception);
      }
    });
    hud = new TextView(this);
    hud.setTextColor(Color.WHITE);
    hud.setTextSize(10);
    hud.setMaxLines(4);
    hud.setPadding(dp(6), dp(3), dp(6), dp(3));
    hud.setBackgroundColor(Color.argb(150, 0, 0, 0));
    viewport.addView(hud, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.START));
    diagnosticsText = new TextView(this);
    diagnosticsText.setTextColor(Color.WHITE);
    diagnosticsText.setTextSize(11);
    diagnosticsText.setMaxLines(8);
    diagnosticsText.setPadding(dp(8), dp(6), dp(8), dp(6));
    diagnosticsText.setBackgroundColor(Color.argb(185, 0, 0, 0));
    viewport.addView(diagnosticsText, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.START));
    back = new ImageButton(this);
    back.setImageResource(R.drawable.ic_arrow_back);
    back.setContentDescription(getString(R.string.render_back));
    back.setPadding(dp(12), dp(12), dp(12), dp(12));
    // Not focusable, so controller navigation in the menu never lands on it.
    back.setFocusable(false);
    var roundBackground = new GradientDrawable();
    roundBackground.setShape(GradientDrawable.OVAL);
    roundBackground.setColor(Color.argb(150, 0, 0, 0));
    back.setBackground(roundBackground);
    back.setOnClickListener(v -> showMenu());
    viewport.addView(back, new FrameLayout.LayoutParams(
        dp(48), dp(48), Gravity.TOP | Gravity.START));
    menu = new ScrollView(this);
    menu.setFillViewport(true);
    menu.setBackgroundColor(Color.rgb(24, 26, 28));
    menu.addView(root);
    viewport.addView(menu, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    loadingView = new LinearLayout(this);
    loadingView.setOrientation(LinearLayout.VERTICAL);
    loadingView.setGravity(Gravity.CENTER);
    loadingView.setBackgroundColor(Color.rgb(9, 10, 11));
    // Focusable so showLoading can move focus onto it, away from views underneath.
    loadingView.setFocusableInTouchMode(true);
    loadingView.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(56), dp(56)));
    loadingText = new TextView(this);
    loadingText.setTextColor(Color.WHITE);
    loadingText.setTextSize(18);
    loadingText.setPadding(dp(20), dp(20), dp(20), dp(20));
    loadingView.addView(loadingText);
    var cancelLoading = new Button(this);
    cancelLoading.setText(android.R.string.cancel);
    cancelLoading.setOnClickListener(v -> cancelRoomLoad());
    loadingView.addView(cancelLoading);
    viewport.addView(loadingView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    showLoading(selectedRoom);
    setContentView(viewport);
    // Each safe inset is the larger of the system window inset and, on Android P and later, the
    // display cutout's safe inset; applyInsets then moves the overlays.
    viewport.setOnApplyWindowInsetsListener((v, insets) -> {
      safeLeft = insets.getSystemWindowInsetLeft();
      safeTop = insets.getSystemWindowInsetTop();
      safeRight = insets.getSystemWindowInsetRight();
      safeBottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          && insets.getDisplayCutout() != null) {
        var cutout = insets.getDisplayCutout();
        safeLeft = Math.max(safeLeft, cutout.getSafeInsetLeft());
        safeTop = Math.max(safeTop, cutout.getSafeInsetTop());
        safeRight = Math.max(safeRight, cutout.getSafeInsetRight());
        safeBottom = Math.max(safeBottom, cutout.getSafeInsetBottom());
      }
      applyInsets();
      return insets;
    });
    updatePresentation();
    if (!rendering) continueButton.requestFocus();
    // On Android 13 and later, back gestures reach onBackPressed through the dispatcher callback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  private void showLoading(String room) {
    if (loadingView == null) return;
    // In campaign mode the loading screen is plain black: the spinner, text and cancel button are
    // all hidden.
    boolean campaign = getIntent().getBooleanExtra("campaignMode", false);
    loadingView.setBackgroundColor(campaign ? Color.BLACK : Color.rgb(9, 10, 11));
    for (int index = 0; index < loadingView.getChildCount(); index++)
      loadingView.getChildAt(index).setVisibility(campaign ? GONE : VISIBLE);
    loadingText.setText(getString(R.string.browser_loading, room));
    loadingView.setVisibility(VISIBLE);
    loadingView.requestFocus();
    hud.setVisibility(GONE);
    back.setVisibility(GONE);
  }
  private void hideLoading() {
    if (loadingView != null) loadingView.setVisibility(GONE);
    updatePresentation();
    if (!rendering) continueButton.requestFocus();
  }
  /**
   * Only the first call acts, since exitAfterLoading stays set. Before the scene is ready, the
   * activity finishes now if cancel succeeds, or later when the build completes. During a room
   * load, native gets an empty path with a cancel message and pollRoomRequest finishes once the
   * request clears. Otherwise it finishes at once.
   */
  private void cancelRoomLoad() {
    if (destroyed || exitAfterLoading) return;
    exitAfterLoading = true;
    clearInput();
    loadingText.setText("Finishing loading …");
    if (!sceneLoad.ready()) {
      if (sceneLoad.cancel()) finish();
    } else if (roomLoading && loadingToken > 0) {
      NativeBridge.finishRoomRequest(loadingToken, "", "Loading canceled");
    } else finish();
  }
  /**
   * Rounds to whole pixels, e.g. 20 dp at density 2.75 gives 55 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  private void applyInsets() {
    menu.setPadding(safeLeft, safeTop, safeRight, safeBottom);
    var buttonMargins = (FrameLayout.LayoutParams) back.getLayoutParams();
    buttonMargins.leftMargin = safeLeft + dp(8);
    buttonMargins.topMargin = safeTop + dp(8);
    back.setLayoutParams(buttonMargins);
    var textMargins = (FrameLayout.LayoutParams) diagnosticsText.getLayoutParams();
    textMargins.leftMargin = safeLeft + dp(8);
    textMargins.rightMargin = safeRight + dp(8);
    textMargins.topMargin = safeTop + dp(64);
    diagnosticsText.setLayoutParams(textMargins);
    var hudMargins = (FrameLayout.LayoutParams) hud.getLayoutParams();
    hudMargins.leftMargin = safeLeft + dp(12);
    hudMargins.rightMargin = safeRight + dp(12);
    hudMargins.bottomMargin = safeBottom + dp(12);
    hud.setLayoutParams(hudMargins);
    cockpit.setPadding(safeLeft, safeTop, safeRight, safeBottom);
  }
  private void updatePresentation() {
    if (menu == null) return;
    menu.setVisibility(rendering ? GONE : VISIBLE);
    // Loading covers both the first scene build and later room loads; native event and death state
    // is queried only in room scenes.
    boolean loading = !sceneLoad.ready() || roomLoading;
    boolean eventActive = roomScene
        && (NativeBridge.eventActive() || NativeBridge.deathRequested());
    back.setVisibility(rendering && !loading && !eventActive ? VISIBLE : GONE);
    stats.setVisibility(diagnostics ? VISIBLE : GONE);
    diagnosticsText.setVisibility(rendering && diagnostics ? VISIBLE : GONE);
    getIntent().getBooleanExtra("campaignMode", false);
    cockpit.setVisibility(rendering && !loading && !eventActive && roomScene
        ? VISIBLE : GONE);
    binocular.setVisibility(rendering && !loading && roomScene
        && NativeBridge.binocularState()[0] != 0 ? VISIBLE : GONE);
    scope.setVisibility(rendering && !loading && roomScene
        && NativeBridge.scopeState()[0] != 0 ? VISIBLE : GONE);
    eventTitle.setVisibility(rendering && !loading && roomScene
        && NativeBridge.eventTitleState()[2] != 0 ? VISIBLE : GONE);
    hud.setVisibility(rendering && !loading && !eventActive && roomScene
        && NativeBridge.roomFpsVisible() && hud.length() != 0 ? VISIBLE : GONE);
    // Immersive full-screen flags apply only while the game view shows; the menu keeps only a
    // stable layout.
    getWindow().getDecorView().setSystemUiVisibility(rendering
        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    // Insets are requested again after the flags change so applyInsets sees the new values.
    viewport.requestApplyInsets();
  }
  private void showRender() {
    clearInput();
    rendering = true;
    updatePresentation();
    // When paused, the surface is resumed later by onResume, which checks rendering.
    if (activityResumed) resumeSurface();
  }
  private void showMenu() {
    // During a cutscene, the back button skips it instead of opening a menu.
    if (skipEvent()) return;
    if (roomScene) showInventory(true, InventoryDialog.CASE);
    else showDiagnosticsMenu();
  }

  private void showDiagnosticsMenu() {
    clearInput();
    rendering = false;
    pauseSurface();
    if (roomScene && debugGroup != null) debugGroup.setVisibility(VISIBLE);
    updatePresentation();
    continueButton.requestFocus();
  }

  /**
   * Returns early while loading, while a subscreen is opening or open, or during an event or
   * death. Event and death state is checked again on the render thread because they may begin
   * after the queueEvent call. The subscreen is marked open there before graphics options are
   * read.
   */
  private void showCheats() {
    if (!roomScene || destroyed || !sceneLoad.ready() || roomLoading || openingSubscreen
        || cheatDialog != null || inventoryDialog != null || pickupDialog != null
        || saveDialog != null || NativeBridge.eventActive() || NativeBridge.deathRequested()) return;
    openingSubscreen = true;
    clearInput();
    surface.queueEvent(() -> {
      if (NativeBridge.eventActive() || NativeBridge.deathRequested()) {
        handler.post(() -> openingSubscreen = false);
        return;
      }
      NativeBridge.setSubscreenOpen(true);
      int[] graphics = NativeBridge.graphicsOptions();
      handler.post(() -> {
        openingSubscreen = false;
        // If the activity died while the request was queued, the subscreen opened on the render
        // thread is closed again.
        if (destroyed) {
          surface.queueEvent(() -> NativeBridge.setSubscreenOpen(false));
          return;
        }
        NativeBridge.subscreenAudio(true);
        cheatDialog = new CheatDialog(this, NativeBridge.cheatFlags(),
            graphics, new CheatDialog.Listener() {
              @Override public void flags(int value) {
                // Each dialog callback queues native work on the render thread and posts results
                // back, checking that the dialog still exists.
                surface.queueEvent(() -> {
                  NativeBridge.setCheatFlags(value);
                  IngameSettings.cheats(ControllerActivity.this, value);
                });
              }

              @Override public void weapon(int id) {
                surface.queueEvent(() -> {
                  String error = NativeBridge.giveTestWeapon(id);
                  handler.post(() -> {
                    if (cheatDialog != null) cheatDialog.result(error);
                  });
                });
              }
            }, (msaa, anisotropic, mipmap, roomFps, dof, gyro) ->
            surface.queueEvent(() -> {
              String error = NativeBridge.configureGraphics(msaa, anisotropic,
                  mipmap, roomFps, gyro, dof);
              IngameSettings.graphics(ControllerActivity.this, msaa,
                  anisotropic, mipmap, roomFps, gyro, dof);
              int[] result = NativeBridge.graphicsOptions();
              handler.post(() -> {
                if (cheatDialog != null) cheatDialog.graphicsResult(result, error);
              });
            }));
        // Closing the dialog undoes the opening steps: clears the dialog field and input, closes
        // the subscreen on the render thread and ends subscreen audio.
        cheatDialog.setOnDismissListener(dialog -> {
          cheatDialog = null;
          clearInput();
          surface.queueEvent(() -> NativeBridge.setSubscreenOpen(false));
          NativeBridge.subscreenAudio(false);
        });
        cheatDialog.show();
      });
    });
  }
  private void showInventory(boolean resumeAfter) {
    showInventory(resumeAfter, InventoryDialog.CASE);
  }

  /**
   * Shares the early-return checks of showCheats and also waits for save preparation. Snapshots
   * are taken on the render thread after marking the subscreen open; an empty case snapshot closes
   * it again and logs a warning.
   */
  private void showInventory(boolean resumeAfter, int startPage) {
    if (!roomScene || destroyed || !sceneLoad.ready() || roomLoading || openingSubscreen
        || cheatDialog != null || inventoryDialog != null || pickupDialog != null
        || saveDialog != null || preparingSave
        || NativeBridge.eventActive() || NativeBridge.deathRequested()) return;
    openingSubscreen = true;
    clearInput();
    // The snapshot is taken on the render thread, so the surface has to be running.
    if (activityResumed && !surfaceRunning) resumeSurface();
    surface.queueEvent(() -> {
      if (NativeBridge.eventActive()) {
        handler.post(() -> openingSubscreen = false);
        return;
      }
      NativeBridge.setSubscreenOpen(true);
      String snapshot = NativeBridge.caseSnapshot();
      String world = NativeBridge.subscreenSnapshot();
      handler.post(() -> {
        openingSubscreen = false;
        if (destroyed || !activityResumed || snapshot.isEmpty()) {
          surface.queueEvent(() -> NativeBridge.setSubscreenOpen(false));
          if (!destroyed && snapshot.isEmpty()) Log.w("RE4Menu",
              "Inventory is not available yet");
          return;
        }
        NativeBridge.subscreenAudio(true);
        GameAudio.setActive(activityResumed && roomScene);
        NativeBridge.menuSound(2);
        inventoryDialog = createInventoryDialog(snapshot, world, startPage);
        // On close, the highlighted item is cleared and the subscreen closed on the render thread.
        // With resumeAfter the game view returns; otherwise a surface left running only for the
        // snapshot is paused when the menu is shown.
        inventoryDialog.setOnDismissListener(dialog -> {
          inventoryDialog = null;
          clearInput();
          NativeBridge.menuSound(3);
          surface.queueEvent(() -> {
            NativeBridge.subscreenItem(-1, false);
            NativeBridge.setSubscreenOpen(false);
          });
          NativeBridge.subscreenAudio(false);
          if (!destroyed && resumeAfter) showRender();
          else if (!destroyed && !rendering) pauseSurface();
          GameAudio.setActive(!destroyed && activityResumed && rendering && roomScene);
        });
        inventoryDialog.show();
      });
    });
  }

  /**
   * Each case action runs on the render thread, then both snapshots are retaken and handed to the
   * open dialog. Choice 1 opens the diagnostics menu and choice 2 finishes; an item selection
   * resets input and shows that item through subscreenItem.
   */
  private InventoryDialog createInventoryDialog(String snapshot, String world, int startPage) {
    var dialog = new InventoryDialog(this, snapshot, world,
        startPage, (action, slot, a, b, c) -> surface.queueEvent(
            () -> {
              NativeBridge.caseAction(action, slot, a, b, c);
              String next = NativeBridge.caseSnapshot();
              String nextWorld = NativeBridge.subscreenSnapshot();
              handler.post(() -> {
                if (!destroyed && inventoryDialog != null) {
                  inventoryDialog.setSnapshot(next);
                  inventoryDialog.setWorldSnapshot(nextWorld);
                }
              });
            }),
        choice -> {
          // The dialog's dismiss listener (which resumes the game) runs after this, so the menu
          // is shown after it.
          if (choice == 1) handler.post(this::showDiagnosticsMenu);
          else if (choice == 2) finish();
        }, id -> {
          NativeBridge.resetInput();
          surface.queueEvent(() -> NativeBridge.subscreenItem(id, true));
        });
    dialog.setCockpitArt(cockpitArt);
    return dialog;
  }

  /**
   * Lets the player reorder the case from a pickup prompt. pickupDialog stays set while hidden so
   * restorePickupScreen can show it again, and when the case cannot open, because the activity is
   * paused or the snapshot is empty, the pickup screen is restored.
   */
  private void orderPickupCase() {
    if (destroyed || pickupDialog == null || inventoryDialog != null || openingSubscreen) return;
    openingSubscreen = true;
    orderingPickup = true;
    pickupDialog.hide();
    clearInput();
    surface.queueEvent(() -> {
      NativeBridge.subscreenItem(-1, false);
      String snapshot = NativeBridge.caseSnapshot();
      String world = NativeBridge.subscreenSnapshot();
      handler.post(() -> {
        openingSubscreen = false;
        if (destroyed || pickupDialog == null) return;
        if (!activityResumed || snapshot.isEmpty()) {
          restorePickupScreen();
          return;
        }
        inventoryDialog = createInventoryDialog(snapshot, world, InventoryDialog.CASE);
        inventoryDialog.setPickupOrdering();
        inventoryDialog.setOnDismissListener(dialog -> {
          inventoryDialog = null;
          clearInput();
          NativeBridge.menuSound(5);
          if (!destroyed) restorePickupScreen();
        });
        inventoryDialog.show();
      });
    });
  }

  /**
   * Shows the pickup item again and rereads the pending pickup, since reordering may change
   * whether the item fits. A different token, or text that is not JSON such as an empty string,
   * means the pickup is gone and the dialog is abandoned.
   */
  private void restorePickupScreen() {
    orderingPickup = false;
    clearInput();
    if (destroyed || pickupDialog == null) return;
    surface.queueEvent(() -> {
      NativeBridge.subscreenItem(pickupItemId, false);
      String pending = NativeBridge.pendingPickup();
      handler.post(() -> {
        if (destroyed || pickupDialog == null) return;
        try {
          JSONObject value = new JSONObject(pending);
          if (value.getLong("token") != pickupDialogToken) {
            pickupDialog.abandon();
            return;
          }
          pickupDialog.setFits(value.getBoolean("fits"));
        } catch (JSONException ignored) {
          pickupDialog.abandon();
          return;
        }
        // When paused, showing is deferred to onResume through restorePickupOnResume.
        if (activityResumed) {
          restorePickupOnResume = false;
          pickupDialog.show();
        } else restorePickupOnResume = true;
      });
    });
  }

  /**
   * Opens only when native asks for a save and nothing else is open. Save artwork loads once on
   * roomWorker and is cached in saveArt; slot headers are read there too. Without artwork, the
   * save is finished at once and the error is shown as a toast.
   */
  final void pollSave() {
    if (!roomScene || !rendering || !activityResumed || destroyed || !sceneLoad.ready()
        || roomLoading || openingSubscreen || pickupDialog != null || inventoryDialog != null
        || saveDialog != null || preparingSave || !NativeBridge.saveRequested()) return;
    preparingSave = true;
    clearInput();
    NativeBridge.subscreenAudio(true);
    var store = new GameSaveStore(new File(getFilesDir(), "saves"));
    roomWorker.execute(() -> {
      var art = saveArt;
      String error = "";
      try {
        if (art == null) {
          var root = ((Re4Application) getApplication()).imports.root;
          if (root == null) throw new IOException("Disc 1 is missing");
          NativeBridge.startupConfigure(
              new File(root, "disc1/files").getAbsolutePath(), 1);
          art = StartupArt.load();
        }
      } catch (Exception exception) { error = exception.getMessage(); }
      var headers = store.headers();
      var loadedArt = art;
      var message = error;
      handler.post(() -> {
        preparingSave = false;
        if (destroyed) return;
        if (loadedArt == null) {
          surface.queueEvent(NativeBridge::finishSave);
          NativeBridge.subscreenAudio(false);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }
        saveArt = loadedArt;
        saveDialog = new SaveGameDialog(this, loadedArt, store, headers,
            new SaveGameDialog.Listener() {
              // Packs the local time into ten ints: second, minute, hour, day of month, month
              // (Calendar counts January as 0), year, weekday with Sunday as 0, day of year
              // starting at 0, and two zeros. On 1 January time[4] and time[7] are both 0.
              @Override public void save(int slot) {
                var time = new int[10];
                var now = Calendar.getInstance();
                time[0] = now.get(Calendar.SECOND);
                time[1] = now.get(Calendar.MINUTE);
                time[2] = now.get(Calendar.HOUR_OF_DAY);
                time[3] = now.get(Calendar.DAY_OF_MONTH);
                time[4] = now.get(Calendar.MONTH);
                time[5] = now.get(Calendar.YEAR);
                time[6] = now.get(Calendar.DAY_OF_WEEK) - 1;
                time[7] = now.get(Calendar.DAY_OF_YEAR) - 1;
                time[8] = 0;
                time[9] = 0;
                surface.queueEvent(() -> {
                  // Serializing runs on the render thread, the disk write on roomWorker, and the
                  // acknowledgement back on the render thread. A write that succeeded is still
                  // reported as failed when native says the save is no longer active.
                  var save = NativeBridge.saveGame(slot, time);
                  long token = NativeBridge.saveWriteId();
                  roomWorker.execute(() -> {
                    IOException writeError = null;
                    try {
                      if (save == null || token == 0) throw new IOException(
                          "Could not create save file");
                      store.write(slot, save);
                    } catch (IOException exception) { writeError = exception; }
                    var refreshed = store.headers();
                    var error = writeError;
                    surface.queueEvent(() -> {
                      IOException result = error;
                      if (!NativeBridge.completeSaveWrite(token, result == null)
                          && result == null) result = new IOException(
                              "Save operation is no longer active");
                      var reported = result;
                      handler.post(() -> {
                        if (!destroyed && saveDialog != null)
                          saveDialog.completed(refreshed, reported);
                      });
                    });
                  });
                });
              }

              // Deletion and the header reread run on roomWorker; the dialog receives the new
              // headers and any error.
              @Override public void delete(int slot) {
                roomWorker.execute(() -> {
                  IOException error = null;
                  try { store.delete(slot); }
                  catch (IOException exception) { error = exception; }
                  var headers = store.headers();
                  var failure = error;
                  handler.post(() -> {
                    if (!destroyed && saveDialog != null)
                      saveDialog.completed(headers, failure);
                  });
                });
              }

              @Override public void closed() {
                saveDialog = null;
                clearInput();
                surface.queueEvent(NativeBridge::finishSave);
                NativeBridge.subscreenAudio(false);
              }
            });
        saveDialog.show();
      });
    });
  }

  /**
   * Once native stops requesting death, retrying and deathFlow are cleared so the next death
   * starts a fresh flow. The backdrop must hold exactly 640 * 480 + 2 = 307202 entries, otherwise
   * the next tick tries again.
   */
  final void pollDeath() {
    if (!roomScene || destroyed || !sceneLoad.ready()) return;
    if (!NativeBridge.deathRequested()) {
      retrying = false;
      deathFlow = null;
      return;
    }
    if (retrying || !rendering || !activityResumed || roomLoading || preparingDeath
        || deathDialog != null || pickupDialog != null || inventoryDialog != null
        || saveDialog != null) return;
    var backdrop = NativeBridge.deathBackdrop();
    if (backdrop == null || backdrop.length != 640 * 480 + 2) return;
    clearInput();
    // Without death artwork, it loads on roomWorker and the dialog opens on a later tick; a failed
    // load clears preparingDeath so later ticks try again.
    if (deathArt == null) {
      preparingDeath = true;
      roomWorker.execute(() -> {
        try {
          var art = StartupArt.loadDeath();
          handler.post(() -> {
            preparingDeath = false;
            if (!destroyed) deathArt = art;
          });
        } catch (Exception exception) {
          handler.post(() -> preparingDeath = false);
          Log.e("RE4Continue", "Original artwork is missing", exception);
        }
      });
      return;
    }
    // An existing flow, such as one restored from the Bundle, is reused so the continue screen
    // resumes where it was.
    if (deathFlow == null) deathFlow = new ContinueFlow();
    deathDialog = new ContinueDialog(this, deathArt, backdrop, deathFlow,
        retry -> {
      if (destroyed) return;
      deathDialog = null;
      clearInput();
      if (!retry) {
        startActivity(new Intent(this, StartupActivity.class));
        finish();
        return;
      }
      // retrying keeps this poll from reopening the dialog while native still reports death during
      // the checkpoint load. A failed continue clears the flags and hides the loading screen.
      retrying = true;
      rendering = true;
      sceneLoad.focus(true);
      showLoading("Checkpoint");
      updatePresentation();
      if (activityResumed) resumeSurface();
      surface.queueEvent(() -> {
        boolean continued = NativeBridge.continueGame();
        handler.post(() -> {
          if (!continued) {
            retrying = false;
            deathFlow = null;
            hideLoading();
            Log.e("RE4Continue", "Could not load checkpoint");
          }
        });
      });
    });
    deathDialog.show();
    sceneLoad.focus(true);
    updatePresentation();
  }

  /**
   * A pending pickup opens at most one dialog per token; an empty reply resets the token. With
   * money above 0 the count shown is the money, e.g. money 500 shows 500, while money 0 with count
   * 3 shows 3. A missing id becomes -1.
   */
  final void pollPickup() {
    if (!roomScene || !rendering || !activityResumed || destroyed || !sceneLoad.ready()
        || roomLoading || openingSubscreen || pickupDialog != null
        || inventoryDialog != null || saveDialog != null || preparingSave) return;
    String pending = NativeBridge.pendingPickup();
    if (pending.isEmpty()) {
      pickupDialogToken = 0;
      return;
    }
    try {
      var value = new JSONObject(pending);
      long token = value.getLong("token");
      if (token <= 0 || token == pickupDialogToken) return;
      pickupDialogToken = token;
      long money = value.getLong("money");
      long count = money > 0 ? money : value.getInt("count");
      int item = value.optInt("id", -1);
      pickupItemId = item;
      clearInput();
      surface.queueEvent(() -> {
        NativeBridge.setSubscreenOpen(true);
        NativeBridge.subscreenItem(item, false);
      });
      NativeBridge.subscreenAudio(true);
      GameAudio.setActive(activityResumed && roomScene);
      pickupDialog = new PickupDialog(this, item, count, value.getBoolean("fits"),
          value.getInt("message"), value.getInt("choices"), choice -> {
            // Menu sound 5 plays for LEAVE and 4 for any other choice; the answer carries the
            // token so native can match it to its pickup.
            NativeBridge.menuSound(choice == PickupDialog.LEAVE ? 5 : 4);
            surface.queueEvent(() -> NativeBridge.answerPickupChoice(token, choice));
          }, this::orderPickupCase);
      pickupDialog.setOnDismissListener(dialog -> {
        pickupDialog = null;
        restorePickupOnResume = false;
        orderingPickup = false;
        pickupItemId = -1;
        clearInput();
        surface.queueEvent(() -> {
          NativeBridge.subscreenItem(-1, false);
          NativeBridge.setSubscreenOpen(false);
        });
        NativeBridge.subscreenAudio(false);
        GameAudio.setActive(!destroyed && activityResumed && rendering && roomScene);
      });
      pickupDialog.show();
    } catch (JSONException exception) {
      Log.e("RE4Items", "Could not read pickup dialog", exception);
    }
  }

  /**
   * Volume preference 0 to 100 maps to 0 to 1, e.g. 80 becomes 0.8; sound mode defaults to 1.
   * Audio stays off until a room scene is ready and not loading.
   */
  private void resumeSurface() {
    var gameSettings = getSharedPreferences("game-options", MODE_PRIVATE);
    GameAudio.setVolume(gameSettings.getInt("volume", 100) / 100f);
    GameAudio.setOutputMode(gameSettings.getInt("soundMode", 1));
    if (!surfaceRunning) {
      surfaceRunning = true;
      surfaceWorker.execute(surface::onResume);
    }
    GameAudio.setActive(roomScene && sceneLoad.ready() && !roomLoading);
  }
  private void pauseSurface() {
    // Audio is silenced before the surface pause is queued.
    GameAudio.setActive(false);
    if (surfaceRunning) {
      surfaceRunning = false;
      surfaceWorker.execute(surface::onPause);
    }
  }
  /**
   * During loading, back cancels. In a room with a message or binoculars showing, a press and
   * release of bit 0x2 go to native on the render thread; while rendering otherwise, the menu
   * opens; from the menu, the activity finishes.
   */
  @Override public void onBackPressed() {
    if (!sceneLoad.ready() || roomLoading) {
      cancelRoomLoad();
    } else if (rendering && roomScene
        && (NativeBridge.messageActive() || NativeBridge.binocularState()[0] != 0)) {
      surface.queueEvent(() -> {
        NativeBridge.input(0x2, 0, 0, 0, 0, 0, 0);
        NativeBridge.input(0, 0, 0, 0, 0, 0, 0);
      });
    } else if (rendering) {
      showMenu();
    } else finish();
  }

  /**
   * During a native event, sends a press and release of 0x40, the Start bit, on the render thread;
   * the event is checked again there because it may have ended meanwhile.
   */
  private boolean skipEvent() {
    if (!rendering || !roomScene || !NativeBridge.eventActive()) return false;
    clearInput();
    surface.queueEvent(() -> {
      if (!NativeBridge.eventActive()) return;
      NativeBridge.input(0x40, 0, 0, 0, 0, 0, 0);
      NativeBridge.input(0, 0, 0, 0, 0, 0, 0);
    });
    return true;
  }
  /**
   * Native reports a pending room as "token<TAB>room", e.g. "17<TAB>r100". An empty reply ends a
   * running load. A repeated token is ignored so the room is prepared once across ticks, and split
   * with -1 keeps an empty room name as a second part.
   */
  final void pollRoomRequest() {
    if (destroyed || surface == null) return;
    String value = NativeBridge.pendingRoomRequest();
    if (value.isEmpty()) {
      loadingToken = 0;
      if (!roomLoading) return;
      roomLoading = false;
      if (exitAfterLoading) {
        finish();
        return;
      }
      hideLoading();
      if (retrying && NativeBridge.deathRequested()) {
        retrying = false;
        deathFlow = null;
      }
      GameAudio.setActive(activityResumed && roomScene && rendering);
      return;
    }
    final String[] parts = value.split("\t", -1);
    if (parts.length != 2) return;
    final long token;
    try {
      token = Long.parseLong(parts[0]);
    } catch (NumberFormatException ignored) {
      return;
    }
    if (token <= 0 || loadingToken == token) return;
    loadingToken = token;
    roomLoading = true;
    GameAudio.setActive(false);
    clearInput();
    showLoading(parts[1]);
    shown = parts[1];
    roomWorker.execute(() -> {
      String file = "";
      String error = "";
      try {
        if (roomRepository == null)
          throw new IOException("Verified room catalog is missing");
        file = roomRepository.prepare(parts[1]).getAbsolutePath();
      } catch (IOException | RuntimeException exception) {
        error = exception.getMessage() == null
            ? "Could not load room" : exception.getMessage();
        Log.w("RE4Flow", "Loading " + parts[1] + " canceled", exception);
      }
      final String path = file;
      final String message = error;
      // Not sent after a cancel, since cancelRoomLoad already answered the request.
      handler.post(() -> {
        if (!destroyed && !exitAfterLoading)
          NativeBridge.finishRoomRequest(token, path, message);
      });
    });
  }

  @Override protected void onDestroy() {
    // Set first so callbacks still queued on handler see it and return.
    destroyed = true;
    if (inventoryWarmup != null) inventoryWarmup.close();
    GameMenuArt.resetCache();
    sceneLoad.resume(false);
    sceneLoad.focus(false);
    GameAudio.stop();
    if (inventoryDialog != null) inventoryDialog.abandon();
    if (cheatDialog != null) cheatDialog.dismiss();
    if (pickupDialog != null) pickupDialog.abandon();
    if (saveDialog != null) saveDialog.dismiss();
    if (deathDialog != null) deathDialog.dismiss();
    handler.removeCallbacks(refresh);
    // shutdownNow interrupts roomWorker's current load, while shutdown lets a queued surface pause
    // still run.
    roomWorker.shutdownNow();
    surfaceWorker.shutdown();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putLong("sceneSession", sceneSession);
    outState.putBoolean("rendering", rendering);
    outState.putBoolean("diagnostics", diagnostics);
    if (deathFlow != null) {
      outState.putString("deathPhase", deathFlow.phase.name());
      outState.putBoolean("deathYes", deathFlow.yes);
      outState.putInt("deathFrame", deathFlow.deadFrame);
      outState.putInt("deathChoice", deathFlow.choiceFrame);
      outState.putInt("deathCursor", deathFlow.cursorFrame);
      outState.putInt("deathExit", deathFlow.exitFrame);
      outState.putInt("deathGate", deathFlow.gate);
      outState.putInt("deathRemaining", deathFlow.remaining);
    }
    super.onSaveInstanceState(outState);
  }
  /**
   * Compares the length first, then streams the file through SHA-256 in 16 KiB chunks and compares
   * lowercase hex. Masking with 255 avoids sign extension, so byte -1 becomes "ff". Returns the
   * canonical path.
   */
  private static String checkedFile(
      File file, long bytes, String sha256) throws IOException {
    if (file.length() != bytes)
      throw new IOException(file.getName() + ": Size mismatch");
    try {
      var digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[16 * 1024];
      try (var input = new FileInputStream(file)) {
        for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
      }
      var actual = new StringBuilder();
      for (byte value : digest.digest())
        actual.append(String.format(Locale.ROOT, "%02x", value & 255));
      if (!actual.toString().equals(sha256))
        throw new IOException(file.getName() + ": SHA-256 mismatch");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException("SHA-256 is missing", exception);
    }
    return file.getCanonicalPath();
  }

  @Override protected void onResume() {
    super.onResume();
    activityResumed = true;
    // Passing handler delivers sensor callbacks on the main thread.
    if (gyroscope != null)
      sensors.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME, handler);
    if (deathDialog != null) deathDialog.active(true);
    sceneLoad.resume(true);
    // A dialog's window takes focus from the activity, so focus is reported to sceneLoad as held
    // while one is open.
    if (inventoryDialog != null || pickupDialog != null || saveDialog != null
        || deathDialog != null || cheatDialog != null) sceneLoad.focus(true);
    clearInput();
    // The surface also resumes while the scene is loading, and for open dialogs or a subscreen
    // still opening, since they need render-thread work.
    if (!sceneLoad.ready() || rendering || inventoryDialog != null || pickupDialog != null
        || saveDialog != null || openingSubscreen) resumeSurface();
    if (pickupDialog != null && inventoryDialog == null && !openingSubscreen
        && (orderingPickup || restorePickupOnResume)) restorePickupScreen();
    devices.registerInputDeviceListener(this, handler);
    handler.post(refresh);
  }
  @Override protected void onPause() {
    activityResumed = false;
    if (sensors != null) sensors.unregisterListener(this);
    if (deathDialog != null) deathDialog.active(false);
    sceneLoad.resume(false);
    handler.removeCallbacks(refresh);
    devices.unregisterInputDeviceListener(this);
    clearInput();
    pauseSurface();
    super.onPause();
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Focus counts as held when the window has it, or when the activity is resumed and one of its
    // own dialogs holds it.
    sceneLoad.focus(focused || activityResumed && (inventoryDialog != null
        || pickupDialog != null || saveDialog != null || deathDialog != null
        || cheatDialog != null));
    if (!focused) clearInput();
    else updatePresentation();
  }
  private void clearInput() {
    // Zeroes every axis and bit, forgets the active device, resets the selection policy, and tells
    // native to drop its input and gyro rate.
    hats = buttons = 0; lt = rt = ry = rx = ly = lx = 0; activeDevice = -1; policy.reset();
    gyroPitch = gyroYaw = 0;
    NativeBridge.gyroRate(0, 0);
    NativeBridge.resetInput();
  }

  @Override public void onInputDeviceAdded(int id) {}
  @Override public void onInputDeviceChanged(int id) {
    if (id == activeDevice) clearInput();
  }
  @Override public void onInputDeviceRemoved(int id) {
    if (id == activeDevice) clearInput();
  }
  /**
   * True when the source bits fully include the gamepad class or the joystick class.
   */
  private static boolean controller(InputEvent event) {
    return (event.getSource() & InputDevice.SOURCE_GAMEPAD)
        == InputDevice.SOURCE_GAMEPAD
        || (event.getSource() & InputDevice.SOURCE_JOYSTICK)
        == InputDevice.SOURCE_JOYSTICK;
  }
  /**
   * A device counts as having sticks when it reports both X and Y motion ranges.
   */
  private static boolean sticks(InputDevice device) {
    return device != null && device.getMotionRange(MotionEvent.AXIS_X) != null
        && device.getMotionRange(MotionEvent.AXIS_Y) != null;
  }
  private boolean physicalSticksAvailable() {
    for (int id : InputDevice.getDeviceIds()) {
      var device = InputDevice.getDevice(id);
      if (device != null && !device.isVirtual() && sticks(device)
          && (device.getSources() & InputDevice.SOURCE_JOYSTICK)
          == InputDevice.SOURCE_JOYSTICK) return true;
    }
    return false;
  }
  /**
   * ControllerPolicy decides which device may drive input, ranked by virtual or physical and
   * whether it has sticks. On a switch, held state is dropped so the old device's buttons do not
   * stay pressed.
   */
  private boolean select(InputEvent event) {
    var device = event.getDevice();
    if (!controller(event) || device == null) return false;
    if (!policy.accept(event.getDeviceId(),
        ControllerPolicy.rank(device.isVirtual(), sticks(device)),
        physicalSticksAvailable())) return false;
    if (activeDevice != policy.active()) {
      hats = buttons = 0; lt = rt = ry = rx = ly = lx = 0;
      NativeBridge.resetInput();
      activeDevice = policy.active();
    }
    return true;
  }
  /**
   * Maps keys to native bits. Normally A is 1, B 2, X 4 and Y 8; with swapFace A is 2, B 1, X 8
   * and Y 4. Keys not listed map to 0.
   */
  private int bit(int key) {
    return switch (key) {
      case KeyEvent.KEYCODE_BUTTON_A -> 1 << (swapFace ? 1 : 0);
      case KeyEvent.KEYCODE_BUTTON_B -> 1 << (swapFace ? 0 : 1);
      case KeyEvent.KEYCODE_BUTTON_X -> 1 << (swapFace ? 3 : 2);
      case KeyEvent.KEYCODE_BUTTON_Y -> 1 << (swapFace ? 2 : 3);
      case KeyEvent.KEYCODE_BUTTON_L1 -> 0x10;
      case KeyEvent.KEYCODE_BUTTON_R1 -> 0x20;
      case KeyEvent.KEYCODE_BUTTON_L2 -> 0x1000;
      case KeyEvent.KEYCODE_BUTTON_R2 -> 0x2000;
      case KeyEvent.KEYCODE_BUTTON_START -> 0x40;
      case KeyEvent.KEYCODE_BUTTON_SELECT -> 0x80;
      case KeyEvent.KEYCODE_DPAD_UP -> 0x100;
      case KeyEvent.KEYCODE_DPAD_DOWN -> 0x200;
      case KeyEvent.KEYCODE_DPAD_LEFT -> 0x400;
      case KeyEvent.KEYCODE_DPAD_RIGHT -> 0x800;
      default -> 0;
    };
  }
  private void send() { NativeBridge.input(buttons | hats, lx, ly, rx, ry, lt, rt); }
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // While loading, controller keys never reach the game; only the first press of B or Back
    // cancels the load.
    if (!sceneLoad.ready() || roomLoading) {
      if (controller(event)) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
            && (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK)) cancelRoomLoad();
        return true;
      }
      return super.dispatchKeyEvent(event);
    }
    if (openingSubscreen && controller(event)) return true;
    // In the menu, B or Start returns to the game, and A is resent as a D-pad center press so the
    // focused button is clicked.
    if (!rendering && controller(event)
        && (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
            || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START)) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        showRender();
      return true;
    }
    if (!rendering && controller(event)
        && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) return super.dispatchKeyEvent(
            new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(),
                event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                event.getFlags(), InputDevice.SOURCE_DPAD));
    var button = bit(event.getKeyCode());
    if (!rendering || button == 0 || !controller(event)) return super.dispatchKeyEvent(event);
    if (!select(event)) return true;
    // Start goes to native during an event, or when its bit is already held so the release gets
    // through; otherwise its first press opens the case.
    if (roomScene && button == 0x40) {
      if (NativeBridge.eventActive() || (buttons & button) != 0) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) buttons |= button;
        else if (event.getAction() == KeyEvent.ACTION_UP) buttons &= ~button;
        send();
        return true;
      }
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        showInventory(true, InventoryDialog.CASE);
      return true;
    }
    // Button 8 is bit 3: Y normally, or X when swapFace is on. In a room scene it opens the inventory
    // instead of reaching native.
    if (roomScene && button == 8) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        showInventory(true);
      return true;
    }
    // Select opens the cheat dialog instead of reaching native.
    if (roomScene && button == 0x80) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        showCheats();
      return true;
    }
    if (event.getAction() == KeyEvent.ACTION_DOWN) buttons |= button;
    else if (event.getAction() == KeyEvent.ACTION_UP) buttons &= ~button;
    send();
    return true;
  }
  /**
   * Normalizes one axis using the device's motion range: triggers to 0 to 1, sticks to -1 to 1. On
   * a -1 to 1 stick, 0.5 gives (1.5 * 2 / 2) - 1 = 0.5. A negative sample reads the current value,
   * otherwise that historical sample.
   */
  private float axis(MotionEvent event, int code, int sample, boolean trigger) {
    var device = event.getDevice();
    if (device == null) return 0;
    InputDevice.MotionRange range = device.getMotionRange(code, event.getSource());
    if (range == null || range.getRange() <= 0) return 0;
    float value = sample < 0 ? event.getAxisValue(code)
        : event.getHistoricalAxisValue(code, sample);
    if (Float.isNaN(value) || Float.isInfinite(value)) return 0;
    return trigger
        ? Math.max(0, Math.min(1, (value - range.getMin()) / range.getRange()))
        : Math.max(-1, Math.min(1, (value - range.getMin()) * 2
            / range.getRange() - 1));
  }
  private void motion(MotionEvent event, int sample) {
    var device = event.getDevice();
    lx = axis(event, MotionEvent.AXIS_X, sample, false);
    // Y axes are negated so pushing up gives a positive value.
    ly = -axis(event, MotionEvent.AXIS_Y, sample, false);
    // The right stick uses Z and RZ when the device has both, otherwise RX and RY.
    var right = device != null && device.getMotionRange(MotionEvent.AXIS_Z, event.getSource()) != null
        && device.getMotionRange(MotionEvent.AXIS_RZ, event.getSource()) != null;
    rx = axis(event, right ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX, sample, false);
    ry = -axis(event, right ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY, sample, false);
    // Each trigger takes the larger of its trigger axis and the brake or gas axis.
    lt = Math.max(axis(event, MotionEvent.AXIS_LTRIGGER, sample, true),
        axis(event, MotionEvent.AXIS_BRAKE, sample, true));
    rt = Math.max(axis(event, MotionEvent.AXIS_RTRIGGER, sample, true),
        axis(event, MotionEvent.AXIS_GAS, sample, true));
    // Hat axes always read the current value, and hats is rebuilt each event with a 0.5 threshold
    // per direction.
    float pan = event.getAxisValue(MotionEvent.AXIS_HAT_X);
    float tilt = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    hats = 0;
    if (tilt < -0.5f) hats |= 0x100;
    if (tilt > 0.5f) hats |= 0x200;
    if (pan < -0.5f) hats |= 0x400;
    if (pan > 0.5f) hats |= 0x800;
    send();
  }
  @Override public boolean onGenericMotionEvent(MotionEvent event) {
    // Controller motion is swallowed during loading and while a subscreen opens.
    if ((!sceneLoad.ready() || roomLoading) && controller(event)) return true;
    if (openingSubscreen && controller(event)) return true;
    if (!rendering || event.getAction() != MotionEvent.ACTION_MOVE || !controller(event))
      return super.onGenericMotionEvent(event);
    if (!select(event)) return true;
    // Only the current sample is forwarded; historical samples in the event are not replayed.
    motion(event, -1);
    return true;
  }
}
