package com.jalnerex.re4decomp;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.jalnerex.retrotouch.RetroTouchAdapter;
import com.jalnerex.retrotouch.RetroTouchColors;
import com.jalnerex.retrotouch.RetroTouchControl;
import com.jalnerex.retrotouch.RetroTouchLayout;
import com.jalnerex.retrotouch.RetroTouchMode;
import com.jalnerex.retrotouch.RetroTouchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The RetroTouch overlay for the game. Whether it is shown is decided
// here by TouchShowRule, from the connected controllers and from touches,
// and switched through the view's mode.
final class TouchControls implements CoreTouch.Host {

    static final String LAYOUT_ID = "cubeevil4";

    private final RetroTouchView view;
    private final CoreTouch touch;
    private final Host host;
    /**
     * Shared buffer for getLocationInWindow, overwritten by both onControl and inLookZone.
     */
    private final int[] where = new int[2];

    private final TouchShowRule rule = new TouchShowRule();
    private boolean shown;
    /**
     * Forces the first update() to apply the view mode and log, even though shown already starts
     * false.
     */
    private boolean first = true;

    // True while the layout editor is open
    private boolean editing;

    // True while the view is being changed on our behalf: selections
    // reported meanwhile are not to be persisted
    private boolean quiet;

    // The controller inventory the last decision was made on
    private String devices = "";

    interface Host {
        void select(boolean active, boolean persist);

        void editing(boolean open);

        void send();
    }

    TouchControls(Context context, CoreInput input, int touches, Host host) {
        this.host = host;
        rule.setMode(touches);
        touch = new CoreTouch(input, this);
        view = new RetroTouchView(context);
        view.setFocusable(false);
        // The appearance is decided in update(), not by RetroTouch
        // hiding the overlay after a physical press.
        view.setAutoHideOnController(false);

        for (int i = 0; i < CoreTouch.ACTIONS.length; i++) {
            // A colour of 0 registers the action without a colour.
            if (CoreTouch.COLOURS[i] == 0)
                view.registerAction(CoreTouch.ACTIONS[i], CoreTouch.LABELS[i]);
            else
                view.registerAction(CoreTouch.ACTIONS[i], CoreTouch.LABELS[i],
                        RetroTouchColors.of(CoreTouch.COLOURS[i]));
        }
        view.setGameplayLayout(layout());
        // Starts hidden; the update() at the end of the constructor decides the real mode.
        view.setMode(RetroTouchMode.OFF);

        view.setListener(new RetroTouchAdapter() {
            @Override
            public void onAction(String id, boolean pressed) {
                touch.action(id, pressed);
                host.send();
            }

            @Override
            public void onMove(float x, float y) {
                touch.move(x, y);
                host.send();
            }

            @Override
            public void onLook(float x, float y) {
                touch.look(x, y);
                host.send();
            }

            @Override
            public void onEditorStateChanged(boolean open) {
                // Set before notifying the host, so onControl and inLookZone already see the
                // editor state.
                TouchControls.this.editing = open;
                // Whatever the touch controls were holding is let go
                touch.reset();
                Log.i("RE4Input", "touch controls: editor "
                        + (open ? "open, the game stands" : "closed"));
                TouchControls.this.host.editing(open);
                TouchControls.this.host.send();
            }
        });
        // Runs last, once the layout and listener are in place.
        update();
    }

    private static RetroTouchLayout layout() {
        List<RetroTouchControl> controls = new ArrayList<>();
        for (CoreTouch.Control control : CoreTouch.LAYOUT) {
            // Kind 3 is a D-pad, 1 a movement stick, 2 a look zone; any other kind is a button
            // bound to control.action.
            switch (control.kind) {
                case CoreTouch.DPAD: // D-pad
                    controls.add(RetroTouchControl.dPad(control.id,
                            control.x, control.y, control.width));
                    break;
                case CoreTouch.STICK: // movement stick
                    controls.add(RetroTouchControl.moveStick(control.id,
                            control.x, control.y, control.width));
                    break;
                case CoreTouch.LOOK: // look zone
                    controls.add(RetroTouchControl.lookZone(control.id,
                            control.x, control.y, control.width, control.height));
                    break;
                default:
                    controls.add(RetroTouchControl.button(control.id, control.action,
                            CoreTouch.label(control.action),
                            control.x, control.y, control.width));
                    break;
            }
        }
        return new RetroTouchLayout(LAYOUT_ID, controls);
    }

    View view() {
        return view;
    }

    boolean shown() {
        return shown;
    }

    // The connected gamepads and joysticks, described for the log. From
    // API 29 on, external devices are told from built-in ones.
    static String controllerDevices() {
        StringBuilder found = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // An id can vanish between getDeviceIds and getDevice.
            if (device == null)
                continue;
            int sources = device.getSources();
            // Compares against the full mask because these source constants share class bits with
            // other device types. A single-bit test would also count keyboards and the like.
            boolean joystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            boolean gamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            if (!joystick && !gamepad)
                continue;
            if (found.length() > 0)
                found.append(", ");
            found.append(String.format(Locale.ROOT, "device %d \"%s\" vendor %04x product %04x sources 0x%x%s%s",
                    id, device.getName(), device.getVendorId(), device.getProductId(),
                    sources, device.isVirtual() ? " virtual" : "",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? (device.isExternal() ? " external" : " built-in") : ""));
        }
        return found.toString();
    }

    void setMode(int mode) {
        rule.setMode(mode);
        Log.i("RE4Input", "touch controls: setting " + TouchShowRule.name(rule.mode()));
        update();
    }

    void setLatch(boolean latched) {
        touch.setLatch(latched);
    }

    void setLatchB(boolean latched) {
        touch.setLatchB(latched);
    }

    // Re-decides whether the overlay is shown; logs whenever the
    // decision or the controller inventory changed.
    void update() {
        String devices = controllerDevices();
        // Any gamepad or joystick counts, virtual or built-in included.
        boolean connected = !devices.isEmpty();
        boolean want = rule.shown(connected);
        boolean changed = want != shown || first;
        // If neither the decision nor the inventory changed, there is nothing to apply or log.
        if (!changed && devices.equals(this.devices))
            return;

        first = false;
        this.devices = devices;
        if (changed) {
            shown = want;
            // Selections the view reports while switching mode are not persisted. The touch state
            // is dropped so nothing stays held across the switch.
            quietly(() -> view.setMode(want ? RetroTouchMode.GAMEPLAY : RetroTouchMode.OFF));
            touch.reset();
        }

        String because = TouchShowRule.name(rule.mode()) + ", "
                + (connected
                    ? "a controller is connected"
                        + (rule.touched() && want ? ", the screen was touched" : "")
                        + ": " + devices
                    : "no controller");
        Log.i("RE4Input", "touch controls " + (want ? "shown" : "hidden")
                + " (" + because + ")");
        // The host is told only when visibility changed; an inventory-only change is just logged.
        if (changed)
            host.send();
    }

    // A controller was used; re-decide only if that cleared an earlier
    // touch.
    void controllerUsed() {
        // controller() clears a touch and returns whether one was set; only then can the decision
        // flip.
        if (rule.controller())
            update();
    }

    void reset() {
        touch.reset();
        // RetroTouch's own held controls are released too
        quietly(view::resetInputState);
    }

    // Runs an action with the selections it causes marked as not to be
    // persisted.
    private void quietly(Runnable action) {
        // The finally block clears quiet even if the action throws, so later selections persist
        // again.
        this.quiet = true;
        try {
            action.run();
        } finally {
            this.quiet = false;
        }
    }

    @Override
    public void select(boolean active) {
        // Persist only selections made outside quietly().
        host.select(active, !quiet);
    }

    @Override
    public void latched(String id, boolean active) {
        view.setActionLatched(id, active);
    }

    void before(MotionEvent event) {
        // While hidden, touches feed only the show rule in after().
        if (!shown)
            return;
        touch.beginEvent();
    }

    void after(MotionEvent event) {
        if (!shown) {
            // With the overlay hidden, a lifted finger only tells that
            // the screen has been touched.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && rule.touch())
                update();
            return;
        }
        // The action index picks the pointer that went down or up for the pointer actions.
        int pointer = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touch.fingerDown(event.getPointerId(pointer),
                        inLookZone(event.getX(pointer), event.getY(pointer)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Read before fingerUp, so the look state as the finger lifted decides whether to
                // send.
                boolean looking = touch.looking();
                touch.fingerUp(event.getPointerId(pointer));
                if (looking)
                    host.send();
                break;
            case MotionEvent.ACTION_CANCEL:
                touch.cancel();
                host.send();
                break;
            default:
                break;
        }
    }

    // Whether a window point lies on a shown control other than the look
    // zone. While the editor is open, or before the view is laid out,
    // every point counts as on a control.
    boolean onControl(float x, float y) {
        if (!shown)
            return false;
        // Treating every point as a control while editing or unlaid keeps touches away from the
        // game.
        if (editing || view.getWidth() <= 0)
            return true;
        view.getLocationInWindow(where);
        // Window coordinates made relative to the view.
        x -= where[0];
        y -= where[1];

        int width = view.getWidth(), height = view.getHeight();
        for (RetroTouchControl control : view.getCurrentLayout().getControls()) {
            if (control.getType() == RetroTouchControl.Type.LOOK_ZONE)
                continue;
            // Control positions and sizes are fractions of the view, centred on x,y. For example,
            // x 0.5 and width 0.2 on a 1000-pixel view span 400..600.
            float left = control.getX() * width - control.getWidth() * width * 0.5f;
            float right = control.getX() * width + control.getWidth() * width * 0.5f;
            float top = control.getY() * height - control.getHeight() * height * 0.5f;
            float bottom = control.getY() * height + control.getHeight() * height * 0.5f;
            if (x >= left && x <= right && y >= top && y <= bottom) {
                return true;
            }
        }
        return false;
    }

    // Whether a window point lies in a look zone; never while the editor
    // is open or before the view is laid out.
    private boolean inLookZone(float x, float y) {
        // Unlike onControl, this does not check shown; callers only reach it while shown.
        if (editing || view.getWidth() <= 0)
            return false;
        view.getLocationInWindow(where);
        x -= where[0];
        y -= where[1];

        int width = view.getWidth(), height = view.getHeight();
        for (RetroTouchControl control : view.getCurrentLayout().getControls()) {
            if (control.getType() != RetroTouchControl.Type.LOOK_ZONE)
                continue;
            float left = control.getX() * width - control.getWidth() * width * 0.5f;
            float right = control.getX() * width + control.getWidth() * width * 0.5f;
            float top = control.getY() * height - control.getHeight() * height * 0.5f;
            float bottom = control.getY() * height + control.getHeight() * height * 0.5f;
            if (x >= left && x <= right && y >= top && y <= bottom)
                return true;
        }
        return false;
    }
}
