/*
 * Runs the startup screens: a title flow stepped at 30 ticks per second by a main-thread tick
 * loop, an options menu, a save-card load screen and full-screen movies, then starts
 * ControllerActivity with a prepared scene file and finishes. Slow work runs on one worker thread:
 * native startup setup, art loading, copying movies from assets, reading or deleting saves, and
 * preparing a room. Each worker result comes back through a main-handler post that first checks
 * destroyed. Key, joystick and tap input all reach confirm, move, changeOption and onBackPressed,
 * which change flow, options or loadFlow and play native cues. TitleView repaints a 640x480
 * offscreen picture only when a hash of that state changes, and the state survives recreation
 * through the saved-instance bundle.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StartupActivity extends Activity {
    /**
     * A single thread, so startup preparation, save operations and room preparation run one at a
     * time in the order submitted; shutdownNow in onDestroy interrupts it, which copyMovie checks
     * between buffers.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker results and the tick loop are posted here, so the state they change is applied on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StartupFlow flow = new StartupFlow();
    /**
     * Movie name to cached file, filled when startup preparation posts back; a name that is absent
     * makes playMovie set an error instead of playing.
     */
    private final HashMap<String, File> movies = new HashMap<>();
    private FrameLayout root;
    private TitleView screen;
    private StartupArt art;
    /**
     * Empty means no problem. Any other text stops playMovie from starting a movie and is drawn on
     * the title picture.
     */
    private String error = "";
    private StartupMovieView video;
    /**
     * Empty string when no movie is showing; while it is set, confirm, back and START end the
     * movie as a skip, and the tick loop does not advance the flow.
     */
    private String currentMovie = "";
    /**
     * Set by launchCampaign and cleared only when room preparation fails; while it is set, confirm
     * is ignored, flow ticks stop and title audio stays off.
     */
    private boolean preparing;
    private boolean moviePreparing;
    private boolean destroyed;
    private boolean resumed;
    /**
     * System.nanoTime of the previous tick, or 0 to make the next tick count no elapsed time,
     * which onResume and movieFinished use so paused or movie time is not replayed as flow steps.
     */
    private long lastTime;
    /**
     * Fractional 30 Hz steps carried from one tick to the next.
     */
    private double remainder;
    /**
     * Where a movie resumes; saved on pause and in the bundle, reset to 0 by stopMovie.
     */
    private int moviePosition;
    /**
     * Set only when the "opening" movie is skipped rather than played to the end; it picks the
     * starting room for a new game and is passed to the next activity.
     */
    private boolean openingCanceled;
    /**
     * Makes the startup cue that follows flow.logoSound play once; it is saved in the bundle so
     * recreation does not replay it.
     */
    private boolean titleCue;
    private SharedPreferences settings;
    private final StartupOptions options = new StartupOptions();
    private final CardFlow loadFlow = new CardFlow(false);
    private GameSaveStore saveStore;
    /**
     * One header per save slot, replaced wholesale whenever a worker task rereads the store.
     */
    private OriginalSaveHeader[] saveHeaders = new OriginalSaveHeader[GameSaveStore.SLOTS];
    /**
     * Raw bytes of the save chosen on the load screen, or null for a new game; the menu confirm
     * clears it.
     */
    private byte[] selectedSave;
    /**
     * Set when state is restored, so the first art-ready post refreshes the restored loadFlow in
     * place instead of reopening it through openLoad.
     */
    private boolean restoreLoadFlow;
    /**
     * Joystick direction currently held on the load screen, -1, 0 or 1; loadStickTicks counts flow
     * steps toward the next repeat.
     */
    private int loadStickDirection;
    private int loadStickTicks;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Settings must be open before readOptions, which reads them and pushes volume, sound mode
        // and brightness to the audio and native layers.
        settings = getSharedPreferences("game-options", Activity.MODE_PRIVATE);
        readOptions();
        saveStore = new GameSaveStore(new File(getFilesDir(), "saves"));
        // Restores what onSaveInstanceState wrote under the same keys. Defaults cover missing
        // keys: menuFadeFrame falls back to menuFrame, and titleCue falls back to logoSound, so a
        // cue already signalled is not played again.
        if (bundle != null) {
            flow.phase = StartupFlow.Phase.valueOf(bundle.getString("phase", StartupFlow.Phase.NINTENDO.name()));
            flow.frame = bundle.getInt("frame");
            flow.cursor = bundle.getInt("cursor", 0);
            flow.idle = bundle.getInt("idle");
            flow.demoNumber = bundle.getInt("demo");
            flow.menuFrame = bundle.getInt("menuFrame");
            flow.menuFadeFrame = bundle.getInt("menuFadeFrame", flow.menuFrame);
            flow.cursorFrame = bundle.getInt("cursorFrame");
            flow.titleTicks = bundle.getInt("titleTicks");
            flow.logoSound = bundle.getBoolean("logoSound");
            flow.menuFadeIn = bundle.getBoolean("menuFadeIn");
            titleCue = bundle.getBoolean("titleCue", flow.logoSound);
            openingCanceled = bundle.getBoolean("openingCanceled");
            moviePosition = bundle.getInt("moviePosition");
            options.page = StartupOptions.Page.valueOf(bundle.getString("optionPage", StartupOptions.Page.TOP.name()));
            options.top = bundle.getInt("optionTop", 1);
            options.row = bundle.getInt("optionRow");
            // Pending option edits default to the committed values that readOptions just loaded.
            options.pendingReverse = bundle.getBoolean("pendingReverse", options.reverse);
            options.pendingVibration = bundle.getBoolean("pendingVibration", options.vibration);
            options.pendingKnife = bundle.getBoolean("pendingKnife", options.knife);
            restoreLoadFlow = true;
            loadFlow.cursor = bundle.getInt("loadCursor");
            loadFlow.choice = bundle.getInt("loadChoice", 1);
            loadFlow.phase = CardFlow.Phase.valueOf(bundle.getString("cardPhase", CardFlow.Phase.SELECT.name()));
            loadFlow.message = bundle.getInt("cardMessage");
            loadFlow.exitFrame = bundle.getInt("cardExitFrame");
            selectedSave = bundle.getByteArray("selectedSave");
            loadFlow.presentationFrame = bundle.getInt("cardPresentationFrame", 30);
            loadFlow.operationFrame = bundle.getInt("cardOperationFrame");
            // A card operation in progress has no worker task after recreation, so the screen is
            // switched to a confirmation state, message 18 with choice 1, instead of waiting for a
            // result that will not arrive.
            if (loadFlow.busy()) {
                loadFlow.phase = CardFlow.Phase.CONFIRM;
                loadFlow.message = 18;
                loadFlow.choice = 1;
            }
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        screen = new TitleView();
        root.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        screen.setFocusableInTouchMode(true);
        screen.requestFocus();
        // Keeps the display awake while title and movies run without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fullscreen();
        // On Android 13 and later the back gesture reaches onBackPressed through the dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed);
        }

        // The disc root is read here, before the task, and captured by it; if it is null the task
        // fails at once with the missing-disc message.
        File disc = ((Re4Application) getApplication()).imports.root;
        // Preparation steps run in order and stop at the first exception, whose message becomes
        // the error. Art that loaded stays usable, and movies copied before the failure are still
        // published.
        worker.execute(() -> {
            HashMap<String, File> prepared = new HashMap<>();
            StartupArt preparedArt = null;
            String problem = "";
            try {
                if (disc == null) throw new java.io.IOException("Disc 1 is missing");
                NativeBridge.startupConfigure(new File(disc, "disc1/files").getAbsolutePath(), 1);
                preparedArt = StartupArt.load();
                for (String movie : new String[] {"opening", "demo0", "demo1"}) prepared.put(movie, copyMovie(movie));
            } catch (Exception e) {
                problem = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Save headers are read even when preparation failed, so the load screen still has
            // slot data.
            OriginalSaveHeader[] headers = saveStore.headers();
            StartupArt completed = preparedArt;
            String result = problem;
            main.post(() -> {
                // onDestroy can come before this post runs; afterwards the views and player must
                // not be touched.
                if (destroyed) return;
                saveHeaders = headers;
                art = completed;
                // A restored load screen keeps its cursor and phase and only takes fresh headers
                // and durations from the art: the entry uses card animation 10 and the scroll uses
                // the longer of 8 and 9. Otherwise the load screen is opened fresh.
                if (art != null && flow.phase == StartupFlow.Phase.LOAD) {
                    if (restoreLoadFlow) {
                        loadFlow.refresh(headers);
                        loadFlow.entryDuration = art.cardDuration(10);
                        loadFlow.entryFrame = loadFlow.entryDuration;
                        loadFlow.scrollDuration = Math.max(art.cardDuration(8),
                                art.cardDuration(9));
                        restoreLoadFlow = false;
                    } else {
                        openLoad();
                    }
                }
                error = result;
                movies.putAll(prepared);
                // Title audio starts only with art loaded, the activity resumed, no movie, no
                // launch preparation and no movie phase. In LAUNCH it also needs a loaded save
                // whose startup voice is still draining; onResume and movieFinished use the same
                // test.
                if (art != null && resumed && currentMovie.isEmpty() && !preparing
                        && flow.phase != StartupFlow.Phase.OPENING && flow.phase != StartupFlow.Phase.DEMO
                        && (flow.phase != StartupFlow.Phase.LAUNCH
                        || selectedSave != null && !GameAudio.startupVoiceDrained())) titleAudio(true);
                screen.invalidate();
            });
        });
    }

    /**
     * Copies an asset movie into the cache unless a cache file of the same byte length already
     * exists. The size comparison is the only check, so a same-length file is reused as is. The
     * copy goes to a .tmp file, is synced and then renamed, so the target name is given only to a
     * file whose length matched.
     */
    private File copyMovie(String name) throws java.io.IOException {
        String assetName = "movies/" + name + ".mp4";
        File target = new File(getCacheDir(), "startup-m35-dualaudio-" + name + ".mp4");
        long size;
        // openFd gives the asset's stored length, which the copy and the cached file are compared
        // against; it throws for assets that are stored compressed.
        try (AssetFileDescriptor descriptor = getAssets().openFd(assetName)) {
            size = descriptor.getLength();
        }
        if (!target.isFile() || target.length() != size) {
            File temporary = new File(getCacheDir(), target.getName() + ".tmp");
            try (InputStream input = getAssets().open(assetName); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Lets shutdownNow in onDestroy stop a long copy between 64 KB buffers.
                    if (Thread.currentThread().isInterrupted())
                        throw new java.io.IOException("Movie preparation canceled");
                    output.write(buffer, 0, count);
                }
                output.getFD().sync();
            }
            // A short copy or a failed rename is reported and the temporary file is left in place;
            // the next call overwrites it.
            if (temporary.length() != size || !temporary.renameTo(target))
                throw new java.io.IOException("Could not prepare original movie");
        }
        return target;
    }

    /**
     * Draws edge to edge, into display cutouts, with status and navigation bars hidden in sticky
     * immersive mode; onResume calls it again because the system can clear these flags while the
     * activity is in the background.
     */
    private void fullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Switches native startup audio and GameAudio together so the two stay in step.
     */
    private void titleAudio(boolean active) {
        NativeBridge.startupAudio(active);
        GameAudio.setActive(active);
    }

    /**
     * Called on every tick while the flow is in a movie phase; the guard means only one movie
     * starts and that nothing is retried after an error or while paused.
     */
    private void playMovie(String name) {
        if (!currentMovie.isEmpty() || moviePreparing || !resumed || !error.isEmpty()) return;
        File movie = movies.get(name);
        if (movie == null) {
            error = "Original movie missing: " + name;
            return;
        }
        moviePreparing = true;
        currentMovie = name;
        titleAudio(false);
        // A one-element holder lets the listener compare video with its own player, which does not
        // exist yet when the listener is built; callbacks from a player that has since been
        // stopped or replaced are ignored.
        StartupMovieView[] prepared = new StartupMovieView[1];
        StartupMovieView player = new StartupMovieView(this, movie, moviePosition,
                options.soundMode, settings.getInt("volume", 100) / 100f,
                new StartupMovieView.Listener() {
                    @Override public void prepared() {
                        if (!destroyed && video == prepared[0]) moviePreparing = false;
                    }
                    @Override public void completed() {
                        if (video == prepared[0]) movieFinished();
                    }
                    @Override public void failed(String message) {
                        if (video != prepared[0]) return;
                        error = message;
                        stopMovie();
                        // A failed demo advances the flow as if it had finished, and title audio
                        // comes back if the activity is resumed.
                        if (flow.phase == StartupFlow.Phase.DEMO) {
                            flow.movieComplete();
                            if (resumed) titleAudio(true);
                        }
                        screen.invalidate();
                    }
                });
        prepared[0] = player;
        video = player;
        // The title view is hidden under the player, and a finger lifted on the player counts as a
        // skip.
        screen.setVisibility(View.INVISIBLE);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        player.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) movieFinished(true);
            return true;
        });
        // Playback starts at moviePosition, so a movie restored after recreation continues where
        // it left off.
        player.resumeMovie();
    }

    private void stopMovie() {
        // video is cleared before closing, so a callback arriving during or after closeMovie fails
        // the listener's identity check.
        StartupMovieView player = video;
        video = null;
        if (player != null) {
            player.closeMovie();
            root.removeView(player);
        }
        currentMovie = "";
        moviePreparing = false;
        moviePosition = 0;
        screen.setVisibility(View.VISIBLE);
        // Replaces the offscreen picture and paints and forces a full repaint when the title view
        // reappears.
        screen.resetPresentation();
    }

    private void movieFinished() {
        movieFinished(false);
    }

    /**
     * Only a skipped "opening" movie sets openingCanceled; a skipped demo behaves like a finished
     * one. Clearing lastTime and remainder keeps movie time from being counted as title steps.
     */
    private void movieFinished(boolean canceled) {
        if (canceled && "opening".equals(currentMovie)) openingCanceled = true;
        stopMovie();
        flow.movieComplete();
        lastTime = 0;
        remainder = 0;
        if (resumed && (flow.phase != StartupFlow.Phase.LAUNCH
                || selectedSave != null && !GameAudio.startupVoiceDrained()))
            titleAudio(true);
        screen.invalidate();
    }

    private void launchCampaign() {
        // The room id comes from the save header as "r" plus three lowercase hex digits; for
        // example room 288 is 0x120 and gives "r120". Without a save it is "r100" if the opening
        // was skipped and "r120" otherwise.
        String room = selectedSave != null
                ? String.format(Locale.ROOT, "r%03x", new OriginalSaveHeader(selectedSave).room)
                : openingCanceled ? "r100" : "r120";
        preparing = true;
        titleAudio(false);
        File disc = ((Re4Application) getApplication()).imports.root;
        // The room tables are read from assets, and the repository prepares the scene with the
        // native room decoder; any exception's message becomes the failure text.
        worker.execute(() -> {
            File scene = null;
            String result = "";
            try (java.io.Reader rooms = new java.io.InputStreamReader(getAssets().open("rooms.tsv"),
                    java.nio.charset.StandardCharsets.UTF_8);
                 java.io.Reader blocks = new java.io.InputStreamReader(getAssets().open("blocks.tsv"),
                         java.nio.charset.StandardCharsets.UTF_8)) {
                scene = new RoomRepository(disc, getCacheDir(), rooms, blocks,
                        (source, output) -> NativeBridge.decodeRoom(source.getAbsolutePath(),
                                output.getAbsolutePath())).prepare(room);
            } catch (Exception e) {
                result = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            File prepared = scene;
            String problem = result;
            main.post(() -> {
                if (destroyed) return;
                // On failure the error is shown and the flow returns to MENU with preparing
                // cleared. On success preparing stays set until finish, so the title view stays
                // black.
                if (prepared == null || !problem.isEmpty()) {
                    error = problem;
                    preparing = false;
                    flow.phase = StartupFlow.Phase.MENU;
                    if (resumed) titleAudio(true);
                    return;
                }
                // The scene path, room, skip flag and save bytes go to the next activity.
                // Difficulty is 2 only for a loaded save whose header gameMode is 6, and 0
                // otherwise.
                startActivity(new Intent(this, ControllerActivity.class)
                        .putExtra("previewScene", prepared.getAbsolutePath())
                        .putExtra("sceneRoom", room)
                        .putExtra("openingCanceled", openingCanceled)
                        .putExtra("savedGame", selectedSave)
                        .putExtra("exploreMode", false)
                        .putExtra("testProfile", 0)
                        .putExtra("campaignMode", true)
                        .putExtra("campaignDifficulty",
                                selectedSave == null ? 0
                                        : new OriginalSaveHeader(selectedSave).gameMode == 6 ? 2 : 0));
                // No transition animation is played between the two activities.
                overridePendingTransition(0, 0);
                finish();
            });
        });
    }

    /**
     * Defaults when nothing is stored: aim not inverted, vibration on, knife mode off, brightness
     * 64, sound mode 1.
     */
    private void readOptions() {
        options.open(settings.getBoolean("invertAimY", false), settings.getBoolean("vibration", true),
                settings.getBoolean("knifeMode", false), settings.getInt("brightness", 64),
                settings.getInt("soundMode", 1));
        applyAudioOptions();
    }

    /**
     * Volume is stored as a percentage, so 100 becomes a gain of 1.0 and 50 becomes 0.5.
     */
    private void applyAudioOptions() {
        GameAudio.setVolume(settings.getInt("volume", 100) / 100f);
        GameAudio.setOutputMode(options.soundMode);
        NativeBridge.configureDisplayBrightness(options.brightness);
    }

    /**
     * Writes the committed option values, not the pending ones, and apply() stores them in the
     * background; the new audio and brightness settings take effect at once.
     */
    private void saveOptions() {
        settings.edit().putBoolean("invertAimY", options.reverse)
                .putBoolean("vibration", options.vibration)
                .putBoolean("knifeMode", options.knife)
                .putInt("brightness", options.brightness)
                .putInt("soundMode", options.soundMode).apply();
        applyAudioOptions();
    }

    /**
     * Shared by A, Enter, D-pad centre, START in some phases and taps. It does nothing until the
     * art has loaded or while a launch is being prepared.
     */
    private void confirm() {
        if (art == null || preparing) return;
        if (!currentMovie.isEmpty()) {
            movieFinished(true);
            return;
        }
        if (flow.phase == StartupFlow.Phase.OPTIONS) {
            // The page is captured before options.confirm moves it. The cue is 57 when leaving
            // options; otherwise it is 54 when leaving the top page, 57 when returning to it, and
            // 58 for other page changes.
            StartupOptions.Page oldPage = options.page;
            boolean exits = options.confirm();
            saveOptions();
            int cue = 57;
            if (!exits)
                cue = oldPage == StartupOptions.Page.TOP ? 54
                        : options.page == StartupOptions.Page.TOP ? 57
                        : 58;
            NativeBridge.startupCue(0, cue);
            if (exits) flow.back();
            return;
        }
        if (flow.phase == StartupFlow.Phase.LOAD) {
            confirmLoad();
            return;
        }
        if (flow.phase == StartupFlow.Phase.MENU) {
            // The cursor is captured before flow.confirm, which may change the phase. Row 0 starts
            // a new game with cue (6, 2) and waits for the startup voice, row 1 opens the load
            // screen, and row 2 reloads options from settings.
            int cursor = flow.cursor;
            error = "";
            flow.confirm();
            if (cursor == 2) readOptions();
            if (cursor == 1) openLoad();
            // Each menu choice starts without a selected save, so a new game never carries bytes
            // from an earlier visit to the load screen.
            selectedSave = null;
            NativeBridge.startupCue(cursor == 0 ? 6 : 0,
                    cursor == 0 ? 2 : cursor == 2
                            ? 51 : 4);
            if (cursor == 0) GameAudio.awaitStartupVoice();
        } else {
            flow.skip();
        }
    }

    /**
     * Needs art to be loaded; both callers check this. It resets the stick repeat state and clears
     * any earlier error.
     */
    private void openLoad() {
        loadFlow.open(saveHeaders, saveStore.initialSelection(saveHeaders),
                art.cardDuration(10),
                Math.max(art.cardDuration(8),
                        art.cardDuration(9)));
        loadStickTicks = 0;
        loadStickDirection = 0;
        error = "";
    }

    /**
     * The phase is captured before loadFlow.confirm so that a change can be detected. A closed
     * card returns to the menu with cue 57. A step with no operation plays cue 5 on returning to
     * slot selection or 4 otherwise, and only when the phase changed.
     */
    private void confirmLoad() {
        if (preparing) return;
        CardFlow.Phase phase = loadFlow.phase;
        CardFlow.Operation operation = loadFlow.confirm();
        if (loadFlow.phase == CardFlow.Phase.CLOSED) {
            flow.back();
            NativeBridge.startupCue(0, 57);
            screen.invalidate();
            return;
        }
        if (operation == CardFlow.Operation.NONE) {
            if (phase != loadFlow.phase)
                NativeBridge.startupCue(0,
                        loadFlow.selecting() ? 5 : 4);
            screen.invalidate();
            return;
        }
        // The slot is captured now because the worker runs later, while the cursor may still move.
        int selectedSlot = loadFlow.cursor;
        saveStore.rememberSelection(selectedSlot);
        NativeBridge.startupCue(0,
                operation == CardFlow.Operation.LOAD ? 56 : 4);
        if (operation == CardFlow.Operation.LOAD) GameAudio.awaitStartupVoice();
        worker.execute(() -> {
            String result = "";
            byte[] bytes = null;
            boolean incompatible = false;
            try {
                // DELETE removes the slot; any other operation reads it and asks the native layer
                // to verify it. A null answer or a non-empty one marks the save incompatible, and
                // only an empty string passes.
                if (operation == CardFlow.Operation.DELETE) saveStore.delete(selectedSlot);
                else {
                    bytes = saveStore.read(selectedSlot);
                    String problem = NativeBridge.savedGameProblem(bytes);
                    if (problem == null || !problem.isEmpty()) {
                        incompatible = true;
                        result = problem == null ? "Save verification failed" : problem;
                    }
                }
            } catch (java.io.IOException e) {
                result = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Headers are reread after any operation, including a failed one, so the card shows
            // the store's current state.
            OriginalSaveHeader[] headers = saveStore.headers();
            boolean unsupported = incompatible;
            String problem = result;
            byte[] loaded = bytes;
            main.post(() -> {
                if (destroyed) return;
                saveHeaders = headers;
                loadFlow.refresh(headers);
                if (unsupported) loadFlow.unsupported();
                else loadFlow.completed(problem.isEmpty());
                // Any failure is logged and plays cue 42. A successful load only records the
                // bytes; the tick loop moves to LAUNCH once the card closes with a save selected.
                // A successful delete plays cue 4.
                if (!problem.isEmpty()) {
                    android.util.Log.e("RE4Load", problem);
                    NativeBridge.startupCue(0, 42);
                } else if (operation == CardFlow.Operation.LOAD) {
                    selectedSave = loaded;
                } else {
                    NativeBridge.startupCue(0, 4);
                }
                screen.invalidate();
            });
        });
        screen.invalidate();
    }

    /**
     * On the load screen, joystick events are consumed and turned into -1, 0 or 1 with a threshold
     * of 0.5 on the axis that matches the choice layout. Only a change of direction moves at once;
     * the tick loop repeats a held direction.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (flow.phase == StartupFlow.Phase.LOAD
                && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            boolean horizontal = loadHorizontalChoices();
            float value = event.getAxisValue(horizontal ? MotionEvent.AXIS_HAT_X : MotionEvent.AXIS_HAT_Y);
            // Fall back to the analog stick when the hat is centred.
            if (Math.abs(value) < .5f) value = event.getAxisValue(horizontal ? MotionEvent.AXIS_X : MotionEvent.AXIS_Y);
            int direction = value < -.5f ? -1 : value > .5f ? 1 : 0;
            if (direction != loadStickDirection) {
                loadStickDirection = direction;
                loadStickTicks = 0;
                if (direction != 0) move(direction);
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * False before the art loads, so arrow keys stay vertical until the layout is known.
     */
    private boolean loadHorizontalChoices() {
        return flow.phase == StartupFlow.Phase.LOAD && loadFlow.choices() && art != null
                && art.cardHorizontalChoices(loadFlow.message);
    }

    /**
     * A cue plays only when something actually moved. On options the top-page index or the row is
     * compared; on the load screen loadFlow.move reports movement, with cue 14 among choices, 47
     * moving up and 44 moving down.
     */
    private void move(int delta) {
        if (flow.phase == StartupFlow.Phase.OPTIONS) {
            int old = options.page == StartupOptions.Page.TOP ? options.top : options.row;
            options.move(delta);
            if (old != (options.page == StartupOptions.Page.TOP ? options.top : options.row))
                NativeBridge.startupCue(0, 52);
        } else if (flow.phase == StartupFlow.Phase.LOAD) {
            if (loadFlow.move(delta))
                NativeBridge.startupCue(0,
                        loadFlow.choices() ? 14 : delta < 0 ? 47 : 44);
        } else {
            int old = flow.cursor;
            flow.move(delta);
            if (old != flow.cursor)
                NativeBridge.startupCue(0, 10);
        }
        screen.invalidate();
    }

    /**
     * Each step is saved immediately, so a brightness or sound change persists without leaving the
     * page; the brightness page uses cue 59 and the other pages use 53.
     */
    private void changeOption(int delta) {
        options.adjust(delta);
        saveOptions();
        NativeBridge.startupCue(0,
                options.page == StartupOptions.Page.BRIGHTNESS ? 59
                        : 53);
        screen.invalidate();
    }

    /**
     * Closes a movie as a skip, steps back through options or the load card, and otherwise
     * finishes the activity. Options play cue 57 whether or not they close, and the load card
     * plays cue 5.
     */
    @Override public void onBackPressed() {
        if (!currentMovie.isEmpty()) movieFinished(true);
        else if (flow.phase == StartupFlow.Phase.OPTIONS) {
            if (options.back()) flow.back();
            NativeBridge.startupCue(0, 57);
            screen.invalidate();
        } else if (flow.phase == StartupFlow.Phase.LOAD) {
            loadFlow.back();
            if (loadFlow.phase == CardFlow.Phase.CLOSED) flow.back();
            NativeBridge.startupCue(0, 5);
            screen.invalidate();
        } else finish();
    }

    /**
     * All handled keys are consumed on both down and up, but they act only on down. The D-pad acts
     * on repeats; START and confirm keys act only on the first press.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean opening = flow.phase == StartupFlow.Phase.NINTENDO
                || flow.phase == StartupFlow.Phase.TIMELINE;
        boolean navigation = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        // X is consumed only during the two opening phases, where it skips like A; elsewhere it
        // goes to the default handling.
        boolean blocking = opening && code == KeyEvent.KEYCODE_BUTTON_X;
        boolean handled = code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_DPAD_CENTER || blocking || navigation
                || code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_BUTTON_START
                || code == KeyEvent.KEYCODE_BUTTON_SELECT;
        // In the two opening phases any confirm-like key skips once per press, and its events
        // never reach the menu logic below.
        if (opening && (code == KeyEvent.KEYCODE_BUTTON_START
                || code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_BUTTON_X
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                flow.skip();
                screen.invalidate();
            }
            return true;
        }
        if (!handled) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // SELECT finishes the activity from any phase.
            if (code == KeyEvent.KEYCODE_BUTTON_SELECT) finish();
            else if (code == KeyEvent.KEYCODE_BUTTON_B) {
                // B acts only where there is somewhere to go back to; on the title and menu it is
                // consumed and does nothing.
                if (flow.phase == StartupFlow.Phase.OPTIONS || flow.phase == StartupFlow.Phase.LOAD
                        || !currentMovie.isEmpty()) onBackPressed();
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and down do nothing while the load choices are laid out horizontally.
                if (loadHorizontalChoices()) return true; move(-1);
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (loadHorizontalChoices()) return true; move(1);
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left and right adjust the current option on options pages; on the load screen
                // they move only between horizontal choices and are otherwise ignored.
                if (flow.phase == StartupFlow.Phase.OPTIONS) { changeOption(-1); return true; }
                if (!loadHorizontalChoices()) return true; move(-1);
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (flow.phase == StartupFlow.Phase.OPTIONS) { changeOption(1); return true; }
                if (!loadHorizontalChoices()) return true; move(1);
            } else if (event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_BUTTON_START) {
                    // On the load screen START only dismisses an error or a finished result; in
                    // options it leaves without the confirm cue.
                    if (flow.phase == StartupFlow.Phase.LOAD) {
                        if (loadFlow.phase == CardFlow.Phase.ERROR || loadFlow.phase == CardFlow.Phase.DONE)
                            confirmLoad();
                    } else if (flow.phase == StartupFlow.Phase.OPTIONS) flow.back();
                    else if (!currentMovie.isEmpty()) movieFinished(true);
                    else flow.skip();
                } else if (flow.phase != StartupFlow.Phase.NINTENDO
                        && flow.phase != StartupFlow.Phase.TIMELINE) confirm();
            }
        }
        return true;
    }

    /**
     * lastTime is cleared so the time spent paused adds no flow steps. onPause removed the tick
     * loop, so posting it here leaves exactly one loop running.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        lastTime = 0;
        fullscreen();
        if (video != null) video.resumeMovie();
        else if (art != null && !preparing && flow.phase != StartupFlow.Phase.OPENING
                && flow.phase != StartupFlow.Phase.DEMO
                && (flow.phase != StartupFlow.Phase.LAUNCH
                || selectedSave != null && !GameAudio.startupVoiceDrained()))
            titleAudio(true);
        main.post(tick);
    }

    /**
     * The tick loop stops and the movie position is stored before pausing, so onResume and the
     * saved state both resume at the same place.
     */
    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(tick);
        titleAudio(false);
        if (video != null) {
            moviePosition = video.position();
            video.pauseMovie();
        }
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("phase", flow.phase.name());
        out.putInt("frame", flow.frame);
        out.putInt("cursor", flow.cursor);
        out.putInt("idle", flow.idle);
        out.putInt("demo", flow.demoNumber);
        out.putInt("menuFrame", flow.menuFrame);
        out.putInt("menuFadeFrame", flow.menuFadeFrame);
        out.putInt("cursorFrame", flow.cursorFrame);
        out.putInt("titleTicks", flow.titleTicks);
        out.putBoolean("logoSound", flow.logoSound);
        out.putBoolean("menuFadeIn", flow.menuFadeIn);
        out.putBoolean("titleCue", titleCue);
        out.putBoolean("openingCanceled", openingCanceled);
        // A playing movie reports its live position, because moviePosition is updated only on
        // pause.
        out.putInt("moviePosition", video == null ? moviePosition : video.position());
        out.putString("optionPage", options.page.name());
        out.putInt("optionTop", options.top);
        out.putInt("optionRow", options.row);
        out.putBoolean("pendingReverse", options.pendingReverse);
        out.putBoolean("pendingVibration", options.pendingVibration);
        out.putBoolean("pendingKnife", options.pendingKnife);
        out.putInt("loadCursor", loadFlow.cursor);
        out.putInt("loadChoice", loadFlow.choice);
        out.putString("cardPhase", loadFlow.phase.name());
        out.putInt("cardMessage", loadFlow.message);
        out.putInt("cardExitFrame", loadFlow.exitFrame);
        out.putByteArray("selectedSave", selectedSave);
        out.putInt("cardPresentationFrame", loadFlow.presentationFrame);
        out.putInt("cardOperationFrame", loadFlow.operationFrame);
        super.onSaveInstanceState(out);
    }

    /**
     * destroyed is set first so that worker posts and player callbacks arriving later return
     * early; shutdownNow interrupts any running copy.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        stopMovie();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Runs about every 16 ms while resumed and stops itself once paused or destroyed. Elapsed time
     * is capped at 0.25 s, which gives at most 7 steps after a stall, with the rest carried in
     * remainder. At 16 ms per call the steps add 0.48, 0.96 and 1.44, so the third call runs one
     * step and keeps 0.44.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed || destroyed) return;
            long now = System.nanoTime();
            double elapsed = lastTime == 0 ? 0 : Math.min(.25, (now - lastTime) / 1_000_000_000.0);
            lastTime = now;
            boolean changed = false;
            if (art != null && currentMovie.isEmpty() && !preparing) {
                // Advance the title flow at a fixed 30 steps per second.
                remainder += elapsed * 30;
                while (remainder >= 1) {
                    remainder -= 1;
                    flow.tick();
                    changed = true;
                    if (flow.phase == StartupFlow.Phase.LOAD) {
                        loadFlow.tick();
                        // A held stick repeats its move after 10 steps, about a third of a second,
                        // and then every 5 steps, because the counter restarts at 5.
                        if (loadStickDirection != 0 && ++loadStickTicks >= 10) {
                            move(loadStickDirection);
                            loadStickTicks = 5;
                        }
                    }
                }
            }
            if (art != null && flow.logoSound && !titleCue) {
                titleCue = true;
                NativeBridge.startupCue(6, 4);
            }
            // The new-game fade ends only after the native voice has ended and GameAudio has
            // drained it.
            if (art != null && flow.phase == StartupFlow.Phase.NEW_GAME_FADE)
                flow.startGameVoiceEnded(NativeBridge.startupVoiceEnded()
                        && GameAudio.startupVoiceDrained());
            // A closed card launches a loaded save, or otherwise returns to the menu.
            if (flow.phase == StartupFlow.Phase.LOAD
                    && loadFlow.phase == CardFlow.Phase.CLOSED) {
                if (selectedSave != null) flow.phase = StartupFlow.Phase.LAUNCH;
                else flow.back();
            }
            // These run on every tick; playMovie and the preparing flag keep each movie and the
            // launch from starting more than once. A loaded save launches only after its startup
            // voice has drained.
            if (art != null && flow.phase == StartupFlow.Phase.OPENING) playMovie("opening");
            else if (art != null && flow.phase == StartupFlow.Phase.DEMO) playMovie(flow.demoNumber == 1 ? "demo0" : "demo1");
            else if (art != null && flow.phase == StartupFlow.Phase.LAUNCH && !preparing
                    && (selectedSave == null || GameAudio.startupVoiceDrained())) launchCampaign();
            // Only flow steps invalidate here; the other paths invalidate when they change state.
            if (changed) screen.invalidate();
            main.postDelayed(this, 16);
        }
    };

    /**
     * Paints the title, menu, options and load card into a fixed 640x480 picture and scales it to
     * the view; touches are mapped back into picture coordinates.
     */
    final class TitleView extends View {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        StartupViewport viewport;
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas pictureCanvas = new Canvas(picture);
        Paint displayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Hash of the state last painted. Objects.hash returns an int, so Long.MIN_VALUE never
         * equals a real key and always forces a repaint.
         */
        long rendered = Long.MIN_VALUE;

        TitleView() {
            super(StartupActivity.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setDefaultFocusHighlightEnabled(false);
        }

        /**
         * Called when a movie ends; it starts from a fresh black picture and clean paints, and
         * forces the next onDraw to repaint.
         */
        void resetPresentation() {
            paint.reset();
            paint.setAntiAlias(true);
            displayPaint.reset();
            displayPaint.setFilterBitmap(true);
            picture = Bitmap.createBitmap(640, 480,
                    Bitmap.Config.ARGB_8888);
            pictureCanvas = new Canvas(picture);
            picture.eraseColor(Color.BLACK);
            rendered = Long.MIN_VALUE;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
            // The viewport is rebuilt on every draw and kept, because onTouchEvent needs it to map
            // touches.
            viewport = new StartupViewport(getWidth(), getHeight(), flow.phase);
            // During launch, and while a loaded save is being prepared, only black is shown.
            if (flow.phase == StartupFlow.Phase.LAUNCH ||
                    preparing && selectedSave != null) return;
            // Redraw the 640x480 picture only when something it shows has changed.
            long key = java.util.Objects.hash(flow.phase, flow.frame, flow.cursor,
                    flow.menuFrame, flow.cursorFrame, flow.titleTicks, flow.fade(),
                    options.page, options.top, options.row, options.reverse,
                    options.vibration, options.knife, options.pendingReverse,
                    options.pendingVibration, options.pendingKnife, options.brightness,
                    options.soundMode, loadFlow.cursor, loadFlow.phase, loadFlow.message,
                    loadFlow.choice, loadFlow.entryFrame, loadFlow.scrollFrame,
                    loadFlow.scrollDirection, loadFlow.operationFrame, loadFlow.exitFrame,
                    preparing, error, art, saveHeaders);
            // The paints are reset before each repaint so that filters or alpha left by art calls
            // do not carry into the next frame.
            if (key != rendered) {
                rendered = key;
                picture.eraseColor(Color.BLACK);
                paint.reset();
                paint.setAntiAlias(true);
                displayPaint.reset();
                displayPaint.setFilterBitmap(true);
                Canvas buffer = pictureCanvas;
            // Until the art loads, the centre of the picture shows a loading line or the
            // preparation error.
            if (art == null) text(buffer, error.isEmpty() ? "Loading original data …" : error,
                    320f, 240f, 17);
            else {
                art.beginFrame(picture, new StartupViewport(640f,
                        480f, flow.phase));
                art.animationFrame = flow.titleTicks;
                if (flow.phase == StartupFlow.Phase.LOAD) {
                    // The load card is animated by its own presentation frame instead of the title
                    // tick count.
                    art.animationFrame = loadFlow.presentationFrame;
                    art.card(buffer, paint, loadFlow, saveHeaders);
                } else if (flow.phase == StartupFlow.Phase.OPTIONS) {
                    art.draw(buffer, paint, 13, 0f, 0, 1f);
                    art.draw(buffer, paint, 1009,
                            90f, 0, 1f);
                    art.draw(buffer, paint, options.group(), flow.frame, 0, 1f, options);
                    art.help(buffer, paint, options.message());
                } else if (flow.phase == StartupFlow.Phase.NINTENDO) {
                    art.draw(buffer, paint, 11,
                            flow.frame, 0, flow.fade());
                } else {
                    art.draw(buffer, paint, 6,
                            flow.titleFrame(), 0, flow.fade());
                    if (flow.phase == StartupFlow.Phase.MENU) art.menu(buffer, paint,
                            flow.menuFrame, flow.cursorFrame, flow.cursor);
                }
                    // A black overlay fades the menu in; for example, a fade of 0.25 gives alpha
                    // round(0.75 × 255) = 191.
                    if (flow.menuEntryFade() < 1) {
                    paint.setColorFilter(null);
                    paint.setXfermode(null);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(Math.round((1 - flow.menuEntryFade()) * 255));
                    buffer.drawRect(0, 0, 640f, 480f, paint);
                    paint.setAlpha(255);
                }
                if (!error.isEmpty()) text(buffer, error, 320f, 400f, 13);
            }
            }
            // Brightness is applied only when the picture is shown, scaling red, green and blue by
            // brightness/64 and leaving alpha unchanged; for example, 96 gives 1.5 and 32 gives
            // 0.5.
            displayPaint.reset();
            displayPaint.setFilterBitmap(true);
            if (options.brightness != 64) {
                float scale = options.brightness / 64f;
                displayPaint.setColorFilter(new android.graphics.ColorMatrixColorFilter(new float[] {
                        scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0, scale, 0, 0,
                        0, 0, 0, 1, 0 }));
            }
            // The picture is scaled by the viewport, shifted up by viewport.top and clipped to
            // viewport.height rows, so only that band of the 640x480 picture reaches the screen.
            int canvasState = canvas.save();
            canvas.scale(viewport.scaleX, viewport.scaleY);
            canvas.translate(0, -viewport.top);
            canvas.clipRect(0, viewport.top, 640f,
                    viewport.top + viewport.height);
            canvas.drawBitmap(picture, 0, 0, displayPaint);
            canvas.restoreToCount(canvasState);
        }

        /**
         * Draws white text centred on x with its baseline at y, using the shared paint.
         */
        private void text(Canvas canvas, String value, float x, float y, int size) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, x, y, paint);
        }

        /**
         * Acts only when the finger lifts, and ignores touches made before the first draw has
         * created the viewport. Positions are converted to 640x480 picture coordinates first.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP || viewport == null) return true;
            float x = viewport.sourceX(event.getX());
            float y = viewport.sourceY(event.getY());
            if (flow.phase == StartupFlow.Phase.MENU
                    && y >= 310 && y <= 365) {
                // Menu rows are 20 units apart, starting at 318; for example, y = 340 gives
                // round(1.1) = 1, and the result is clamped to 0–2.
                flow.cursor = Math.max(0, Math.min(2, Math.round((y - 318) / 20f)));
                confirm();
                return true;
            }
            if (flow.phase == StartupFlow.Phase.OPTIONS) {
                if (options.page == StartupOptions.Page.TOP && y >= 145 && y <= 295) {
                    // Top-page entries are 30 units apart, starting at 160; for example, y = 220
                    // gives round(2.0) = 2, and the result is clamped to 1–4.
                    options.top = Math.max(1, Math.min(4, Math.round((y - 160) / 30f)));
                    confirm();
                } else if (options.page == StartupOptions.Page.CONTROLLER && y >= 145 && y <= 295) {
                    // Rows follow fixed height bands. The first three are also adjusted: left of x
                    // 410 decreases and right of it increases, before confirm.
                    options.row = y > 250 ? 3 : y > 214 ? 2 : y > 180 ? 1 : 0;
                    if (options.row < 3) changeOption(x < 410 ? -1 : 1);
                    confirm();
                } else if (options.page == StartupOptions.Page.BRIGHTNESS) {
                    // Below y 260 the touch selects row 1 and confirms; above it, it adjusts row 0
                    // by picture half, left or right of x 320.
                    if (y > 260) {
                        options.row = 1;
                        confirm();
                    } else {
                        options.row = 0;
                        changeOption(x < 320 ? -1 : 1);
                    }
                } else if (options.page == StartupOptions.Page.AUDIO && y >= 145 && y <= 295) {
                    options.row = y > 265 ? 3 : y > 215 ? 2 : y > 175 ? 1 : 0;
                    confirm();
                }
            } else if (flow.phase == StartupFlow.Phase.LOAD) {
                // When choices are shown, only a tap inside one of their boxes picks and confirms
                // it; a tap elsewhere is ignored.
                if (loadFlow.choices()) {
                    // Until the art is ready, as confirm() does, the choices take no tap.
                    RectF[] choices = art == null ? new RectF[0] : art.cardChoiceBounds(loadFlow.message);
                    for (int i = 0; i < choices.length; i++) {
                        if (choices[i].contains(x, y)) {
                            loadFlow.choice = i;
                            confirm();
                            break;
                        }
                    }
                    return true;
                }
                if (loadFlow.selecting()) {
                    // During slot selection, a tap near the bottom goes back, a tap in the central
                    // band from 215 to 265 confirms, and a tap above or below that band moves the
                    // cursor up or down.
                    if (y > 340) {
                        onBackPressed();
                        return true;
                    }
                    if (y >= 215 && y <= 265) {
                        confirm();
                        return true;
                    }
                    move(y < 240 ? -1 : 1);
                    return true;
                }
                // In other card phases, and in all other flow phases, any tap acts as confirm.
                confirm();
            } else confirm();
            return true;
        }
    }

}
