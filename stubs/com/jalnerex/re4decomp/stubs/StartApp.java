/*
 * Start harness: starts the app the way its users do, from the manifest's launcher activity, under
 * Robolectric with the stand-ins of stubs/ (native core, GL host, stand-in disc), and runs the
 * steps given in the system property start.steps (comma-separated), then prints the texts on
 * screen and writes a PNG of it. Not a test; its name keeps it out of the default test run:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.steps=shot
 * Steps:
 *   click:<text>     clicks the visible view with that text (in the showing dialogs first, the
 *                    latest first)
 *   select:<text>    selects the row with that text in a visible list or drop-down (Spinner)
 *   import:<N>       answers the open file picker with stand-in disc N's image and waits until
 *                    the import ends
 *   pick:<path>      answers the open picker with that path and waits until an import ends: a
 *                    file to open, the folder to export into (made if missing), or a new file
 *   key:<KEYCODE_X>  sends the key down and up to the current activity
 *   wait:<ms>        lets that much time pass for the main looper and for worker threads
 *   tap:<x>x<y>      touches the screen at that pixel (down and up)
 *   hold:<x>x<y>:<ms>  a finger held that long at that pixel (a long press)
 *   swipe:<x>x<y>:<x2>x<y2>  a finger moved quickly (in 100 ms) from one pixel to the other
 *   back             the system's back
 *   save:<slot>/<room>  writes the save the stand-in engine makes in that room (e.g. save:0/r101)
 *                    to the game's slot files/saves/bh4_data<slot>, dated now
 *   play:<ms>        runs frames of 16 ms that long, in real time (the app's workers and its
 *                    real-time animations keep pace), drawing the activity and the showing
 *                    dialogs as a display
 *   pad:<KEYCODE_X>  sends the key down and up from a game pad (two sticks) to the latest
 *                    showing dialog, else the current activity
 *   pickup:<id>:<count>:<fits>, savepoint, death, event:<frames>
 *                    the engine stand-in raises an item pickup, a save point, a death or an event;
 *                    pickup id 0x01 is money (count is the amount), ids 0xf0 to 0xfe are files
 *   corestop:<problem>  the core stand-in stops by itself with that problem
 *   shot             prints the activity (and the room it opened), the texts on screen and writes
 *                    target/start-<N>.png: the activity's window with the showing dialogs over it
 * When an activity starts another, the harness follows it; when one finishes, it goes back.
 * Vsyncs come as the clock runs, one each 16 ms (CoreActivity asks for the next vsync from each one,
 * which an unpaused Robolectric Choreographer would answer forever without the clock moving).
 */
package com.jalnerex.re4decomp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.os.Looper;
import android.hardware.input.InputManager;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalnerex.re4decomp.CoreActivityTest;
import com.jalnerex.re4decomp.ImportManager;
import com.jalnerex.re4decomp.Re4Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * start pauses the Choreographer so that vsyncs come only when the main looper's clock is moved,
 * opens the launcher intent, then for each step calls run and afterwards follow. follow pushes a
 * controller for every activity the top one started and pops those that are finishing. The screens
 * deque holds these controllers with the one on screen at its head, and current, roots and the
 * input helpers all act on that head. Time moves only through idle, frames, frame and the wait
 * step, each of which advances the looper in FRAME_MS slices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartApp {
    /** The activities started so far; the last one is on screen. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int shots;

    @Test public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(ShadowGLSurfaceView.FRAME_MS));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("The manifest names no launcher activity");
        open(launch);
        for (String step : System.getProperty("start.steps", "shot").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            run(step);
            follow();
        }
    }

    private void run(String step) throws Exception {
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(0, colon);
        String value = colon < 0 ? "" : step.substring(colon + 1);
        switch (name) {
            case "click": click(value); break;
            case "select": select(value); break;
            case "import":
                answerPicker(StandInDisc.write(current().getCacheDir(), Integer.parseInt(value)));
                break;
            case "pick": answerPicker(new File(value).getAbsoluteFile()); break;
            case "key": {
                int code = KeyEvent.keyCodeFromString(value);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No key " + value);
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                idle();
                break;
            }
            case "wait":
                // Real time passes too, in steps of 10 ms, so worker threads get on meanwhile.
                for (long left = Long.parseLong(value); left > 0; left -= 10) {
                    Thread.sleep(Math.min(10, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
                }
                break;
            case "tap": {
                String[] at = value.split("x");
                float x = Float.parseFloat(at[0]), y = Float.parseFloat(at[1]);
                View decor = current().getWindow().getDecorView();
                decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                break;
            }
            case "save": {
                String[] parts = value.split("/");
                int slot = Integer.parseInt(parts[0]);
                java.util.Calendar now = java.util.Calendar.getInstance();
                int[] time = {now.get(java.util.Calendar.SECOND), now.get(java.util.Calendar.MINUTE),
                        now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.DAY_OF_MONTH),
                        now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.YEAR),
                        now.get(java.util.Calendar.DAY_OF_WEEK) - 1, now.get(java.util.Calendar.DAY_OF_YEAR) - 1, 0, 0};
                File saves = new File(current().getFilesDir(), "saves");
                saves.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(saves, String.format("bh4_data%02d", slot)))) {
                    out.write(ShadowNativeBridge.saveBytes(Integer.parseInt(parts[1].substring(1), 16),
                            0, 1, 1, 0, 1, 0, time));
                }
                break;
            }
            case "hold": {
                String[] parts = value.split(":");
                float[] at = pixel(parts[0]);
                finger(MotionEvent.ACTION_DOWN, at);
                frames(Long.parseLong(parts[1]));
                finger(MotionEvent.ACTION_UP, at);
                break;
            }
            case "swipe": {
                String[] parts = value.split(":");
                finger(MotionEvent.ACTION_DOWN, pixel(parts[0]));
                frames(100);
                finger(MotionEvent.ACTION_MOVE, pixel(parts[1]));
                finger(MotionEvent.ACTION_UP, pixel(parts[1]));
                break;
            }
            case "back": current().onBackPressed(); idle(); break;
            case "shot": shot(); break;
            case "play":
                for (long ms = 0; ms < Long.parseLong(value); ms += ShadowGLSurfaceView.FRAME_MS) frame();
                break;
            case "pad": {
                int code = KeyEvent.keyCodeFromString(value);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No key " + value);
                List<Dialog> dialogs = dialogs();
                InputDevice pad = pad();
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, pad.getId(), 0, 0,
                            InputDevice.SOURCE_GAMEPAD);
                    shadowOf(event).setDevice(pad);
                    if (!dialogs.isEmpty()) dialogs.get(0).dispatchKeyEvent(event);
                    else current().dispatchKeyEvent(event);
                }
                idle();
                break;
            }
            case "pickup": {
                String[] parts = value.split(":");
                ShadowNativeBridge.raisePickup(Integer.decode(parts[0]), Integer.parseInt(parts[1]),
                        Boolean.parseBoolean(parts[2]));
                break;
            }
            case "savepoint": ShadowNativeBridge.raiseSavePoint(); break;
            case "death": ShadowNativeBridge.raiseDeath(); break;
            case "event": ShadowNativeBridge.raiseEvent(Integer.parseInt(value)); break;
            case "corestop": ShadowCoreBridge.raiseProblem(value); break;
            default: throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    private Activity current() {
        return screens.peek().get();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("(" + intent.getComponent().getClassName() + " is not in the build)");
            return;
        }
        if (!screens.isEmpty()) screens.peek().pause().stop();
        // The shown window gets the focus, as on a device.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        // The first vsync attaches the window.
        frames(ShadowGLSurfaceView.FRAME_MS);
        screens.push(screen.windowFocusChanged(true));
        idle();
    }

    /** Opens what the current activity started and goes back from finished ones. */
    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(current()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) open(next);
            else System.out.println("(started " + next.getAction() + ")");
        }
        while (screens.size() > 1 && current().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
            idle();
        }
    }

    private void answerPicker(File file) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(current()).getNextStartedActivityForResult();
        String action = pick == null ? "" : pick.intent.getAction();
        Uri answer = Uri.fromFile(file);
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            // The folder is served as a documents provider serves a chosen folder.
            file.mkdirs();
            CoreActivityTest.ExportFolder.files = file;
            Robolectric.setupContentProvider(CoreActivityTest.ExportFolder.class, "export.docs");
            answer = DocumentsContract.buildTreeDocumentUri("export.docs", "root");
        } else if (!Intent.ACTION_OPEN_DOCUMENT.equals(action) && !Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            throw new IllegalStateException("No file picker is open");
        }
        shadowOf(current()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(answer));
        ImportManager imports = ((Re4Application) current().getApplication()).imports;
        long end = System.currentTimeMillis() + 120_000;
        while (imports.busy && System.currentTimeMillis() < end) Thread.sleep(10);
        idle();
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) return;
        for (File written : file.isDirectory() ? file.listFiles() : new File[] {file})
            System.out.println("(" + written + ": " + written.length() + " bytes)");
    }

    private void click(String text) {
        View view = find(roots(), text);
        if (view == null) throw new IllegalStateException("Nothing shows \"" + text + "\"");
        // A user cannot press a disabled button; performClick alone would not refuse it.
        if (!view.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
        view.performClick();
        idle();
    }

    /** The showing dialogs, latest first. */
    private static List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialogs.add(0, dialog);
        return dialogs;
    }

    /** The showing dialogs' windows, latest first, then the activity's window. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) roots.add(dialog.getWindow().getDecorView());
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private void select(String text) {
        for (View root : roots()) {
            List<AdapterView> lists = new ArrayList<>();
            views(root, AdapterView.class, lists);
            for (AdapterView list : lists)
                for (int i = 0; i < list.getCount(); i++)
                    if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                        list.setSelection(i);
                        idle();
                        return;
                    }
        }
        throw new IllegalStateException("No list shows \"" + text + "\"");
    }

    private static View find(List<View> roots, String text) {
        for (View root : roots) {
            List<TextView> views = new ArrayList<>();
            views(root, TextView.class, views);
            for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    /** The visible views of that type in the tree, in drawing order. */
    private static <T> void views(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private void shot() throws Exception {
        shots++;
        String room = current().getIntent().getStringExtra("sceneRoom");
        System.out.println("== " + current().getClass().getSimpleName() + (room == null ? "" : " " + room)
                + " (shot " + shots + ")" + (current().isFinishing() ? " finishing" : ""));
        for (View root : roots()) {
            List<TextView> views = new ArrayList<>();
            views(root, TextView.class, views);
            for (TextView view : views) {
                String text = view.getText().toString();
                if (text.isEmpty()) continue;
                boolean button = view.isClickable();
                System.out.println(button ? "[" + text + "]" + (view.isEnabled() ? "" : " (off)") : text);
            }
        }
        View decor = current().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // The activity's window first, then the dialogs, the latest on top, each placed and dimming
        // behind it as the window manager does.
        List<View> windows = roots();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, picture.getWidth(), picture.getHeight()), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", "start-" + shots + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    /** The game pad the input manager reports, added on first use. */
    private static InputDevice pad() {
        InputDevice pad = InputDevice.getDevice(7);
        if (pad != null) return pad;
        pad = new InputDevice.Builder().setId(7).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(pad);
        return pad;
    }

    /** One display frame: the activity's window and the showing dialogs are drawn. */
    private void frame() throws InterruptedException {
        Thread.sleep(ShadowGLSurfaceView.FRAME_MS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowGLSurfaceView.FRAME_MS));
        for (View window : roots())
            if (window.getWidth() > 0) window.draw(new Canvas(Bitmap.createBitmap(
                    window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs what is due, then lets one vsync come so that views are laid out and drawn. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowGLSurfaceView.FRAME_MS));
    }

    /** Lets the clock run, a vsync at a time. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += ShadowGLSurfaceView.FRAME_MS) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowGLSurfaceView.FRAME_MS));
    }

    private static float[] pixel(String value) {
        String[] at = value.split("x");
        return new float[] {Float.parseFloat(at[0]), Float.parseFloat(at[1])};
    }

    /** One finger's event on the current activity's window, at a pixel. */
    private void finger(int action, float[] at) {
        View decor = current().getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        decor.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
