package com.jalnerex.re4decomp;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps controllers and touches onto the pad the game reads ({@link CoreBridge#pad}).
 *
 * <p>Each input device is kept by its id, the on-screen controls under {@link #TOUCH}, and
 * {@link #pad} merges them all into one pad. Uses no Android types.
 */
public final class CoreInput {

    /** Device id of the on-screen controls. */
    static final int TOUCH = Integer.MIN_VALUE;



    /**
     * Keyed by device id. An entry is made on a device's first input and dropped by remove,
     * touchClear or clear.
     */
    private final Map<Integer, Device> devices = new HashMap<>();
    private boolean swapFace;
    private boolean alternate;        // alternate layout: L1 is the L trigger, L2 the R trigger, R2 presses A,
                                   // and holding L1 or L2 on a controller moves its right stick onto the main stick

    /**
     * Swaps A with B and X with Y. Changing it lets go of every held input.
     */
    public void setSwapFace(boolean swap) {
        // Clearing first keeps a held button from sticking. If B is pressed unswapped, GC_B is
        // set. After the swap, releasing B clears GC_A, and GC_B would stay held.
        if (swap != swapFace) clear();
        swapFace = swap;
    }

    public boolean swapFace() { return swapFace; }

    public void setAlternate(boolean alternate) {
        if (alternate != this.alternate) clear();
        this.alternate = alternate;
    }

    public boolean alternate() { return alternate; }

    /** The GameCube bit for a key code, or 0 if the key maps to none. */
    public int gcButton(int keyCode) {
        int code = keyCode;
        // The swap is applied before the mapping, so the alternate layout sees the swapped code.
        // With both on, the X key becomes Y and then GC_Z.
        if (swapFace) {
            switch (code) {
                case KEYCODE_BUTTON_B: code = KEYCODE_BUTTON_A; break;
                case KEYCODE_BUTTON_A: code = KEYCODE_BUTTON_B; break;
                case KEYCODE_BUTTON_Y: code = KEYCODE_BUTTON_X; break;
                case KEYCODE_BUTTON_X: code = KEYCODE_BUTTON_Y; break;
            }
        }
        switch (code) {
            case KEYCODE_DPAD_LEFT:   return GC_LEFT;
            case KEYCODE_DPAD_RIGHT:  return GC_RIGHT;
            case KEYCODE_DPAD_DOWN:   return GC_DOWN;
            case KEYCODE_DPAD_UP:     return GC_UP;
            // In the default layout, L1 gives no button.
            case KEYCODE_BUTTON_L1:   return alternate ? GC_L : 0;
            case KEYCODE_BUTTON_R1:   return alternate ? GC_Y : GC_Z;
            case KEYCODE_BUTTON_L2:   return alternate ? GC_R : GC_L;
            case KEYCODE_BUTTON_R2:   return alternate ? GC_A : GC_R;
            case KEYCODE_BUTTON_START: return GC_START;
            case KEYCODE_BUTTON_A:    return GC_A;
            case KEYCODE_BUTTON_B:    return GC_B;
            case KEYCODE_BUTTON_X:    return GC_X;
            case KEYCODE_BUTTON_Y:    return alternate ? GC_Z : GC_Y;
            default:                  return 0;
        }
    }

    private Device device(int id) {
        Device device = devices.get(id);
        if (device == null) {
            device = new Device();
            devices.put(id, device);
        }
        return device;
    }

    /**
     * @param keyCode an {@code android.view.KeyEvent.KEYCODE_*} value, passed as an int so this class
     *                needs no Android types.
     * @return whether the key was taken by the pad; L1 only in the {@linkplain #alternate alternate} layout.
     */
    public boolean key(int id, int keyCode, boolean pressed) {
        Device device = device(id);
        // L1, L2 and R2 never set button bits. They are kept as key flags, and pad() turns them
        // into trigger values.
        if (keyCode == KEYCODE_BUTTON_L1) {
            device.l1Key = pressed;
            return alternate;
        }
        if (keyCode == KEYCODE_BUTTON_L2) {
            device.l2Key = pressed;
            return true;
        }
        if (keyCode == KEYCODE_BUTTON_R2) {
            device.r2Key = pressed;
            return true;
        }
        int bit = gcButton(keyCode);
        if (bit == 0) return false;
        device.buttons = pressed ? device.buttons | bit : device.buttons & ~bit;
        return true;
    }

    /**
     * @param lx left stick x. {@code +} right.
     * @param ly left stick y; {@link #pad} negates it for the game.
     * @param lt left trigger, 0..1.
     *
     * Values are clamped to their ranges; {@code NaN} or infinities become 0.
     */
    public void motion(int id, float lx, float ly, float rx, float ry, float lt, float rt,
                       float hatX, float hatY) {
        Device device = device(id);
        device.lx = clamp(lx, -1f, 1f);
        device.ly = clamp(ly, -1f, 1f);
        device.rx = clamp(rx, -1f, 1f);
        device.ry = clamp(ry, -1f, 1f);
        device.lt = clamp(lt, 0f, 1f);
        device.rt = clamp(rt, 0f, 1f);
        // An axis past ±0.5 counts as pressed, and negative y is up. The hats are stored apart
        // from buttons so that a motion event leaves key presses alone.
        device.hats = (hatX < -0.5f ? GC_LEFT : 0)
                    | (hatX >  0.5f ? GC_RIGHT : 0)
                    | (hatY < -0.5f ? GC_UP : 0)
                    | (hatY >  0.5f ? GC_DOWN : 0);
    }

    /**
     * A press or release on the on-screen controller.
     * @param bits GC bits; {@link #GC_L} and {@link #GC_R} act as fully pulled triggers.
     */
    public void touchButton(int bits, boolean pressed) {
        Device device = device(TOUCH);
        // The triggers are stored as key flags so pad() treats them as fully pulled. Only the
        // other bits go into buttons.
        if ((bits & GC_L) != 0) device.l2Key = pressed;
        if ((bits & GC_R) != 0) device.r2Key = pressed;
        int other = bits & ~(GC_L | GC_R);
        device.buttons = pressed ? device.buttons | other : device.buttons & ~other;
    }

    /** @param right {@code true} for the right stick. {@code (x,y)} in {@code [-1,1]}. */
    public void touchStick(boolean right, float x, float y) {
        Device device = device(TOUCH);
        if (right) {
            device.rx = clamp(x, -1f, 1f);
            device.ry = clamp(y, -1f, 1f);
        } else {
            device.lx = clamp(x, -1f, 1f);
            device.ly = clamp(y, -1f, 1f);
        }
    }

    /** Lets go of every on-screen input. */
    public void touchClear() {
        devices.remove(TOUCH);
    }

    public void remove(int id) {
        devices.remove(id);
    }

    /** Lets go of every input on every device. */
    public void clear() {
        devices.clear();
    }

    /** Whether, in the alternate layout, L1 or L2 is held on a controller. */
    private boolean rightStickOnMain() {
        if (!alternate) return false;
        for (Map.Entry<Integer, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            if (entry.getKey() == TOUCH) continue;
            // A held L2 key counts as full. On the analog side, 0.12 gives round(30.6) = 31, which
            // counts as held.
            if (device.l1Key || Math.round((device.l2Key ? 1f : device.lt) * 255f) >= TRIGGER_PRESSED)
                return true;
        }
        return false;
    }

    /**
     * Every device merged into the one pad the game reads: buttons, main stick x and y, C stick
     * x and y, and the L and R analog values. Of the sticks, the one pushed furthest wins.
     */
    public int[] pad() {
        int buttons = 0;
        float lx = 0f, ly = 0f, rx = 0f, ry = 0f, lt = 0f, rt = 0f;
        // Worked out once for all devices: L1 held on any controller moves the right stick onto
        // the main stick on every controller, but not on the on-screen one.
        boolean rightOnMain = rightStickOnMain();
        for (Map.Entry<Integer, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            buttons |= device.buttons | device.hats;
            float mx = device.lx, my = device.ly, sx = device.rx, sy = device.ry;
            if (rightOnMain && entry.getKey() != TOUCH) {      // the right stick drives the main stick
                mx = device.rx; my = device.ry;
                sx = 0f;      sy = 0f;
            }
            // Squared lengths are compared, so no square root is needed. On a tie the device seen
            // first keeps it, and HashMap order decides which that is.
            if (mx * mx + my * my > lx * lx + ly * ly) {
                lx = mx;
                ly = my;
            }
            if (sx * sx + sy * sy > rx * rx + ry * ry) {
                rx = sx;
                ry = sy;
            }
            // A held trigger key overrides the analog value.
            float pullLt = device.l2Key ? 1f : device.lt;
            float pullRt = device.r2Key ? 1f : device.rt;
            if (alternate && entry.getKey() != TOUCH) {
                // L1 is the L trigger, L2 the R trigger, and R2 presses A.
                lt = Math.max(lt, device.l1Key ? 1f : 0f);
                rt = Math.max(rt, pullLt);
                // In the alternate layout, the R value comes only from L2. R2 feeds only the A
                // press.
                if (pullRt >= FIRE_PRESS) buttons |= GC_A;
            } else {
                lt = Math.max(lt, pullLt);
                rt = Math.max(rt, pullRt);
            }
        }
        // 0.85 is 217 on the 0..255 scale sent to the game.
        if (lt >= TRIGGER_CLICK) buttons |= GC_L;
        if (rt >= TRIGGER_CLICK) buttons |= GC_R;
        // Full tilt is ±101 on the main stick and ±92 on the C stick. A half push gives
        // round(50.5) = 51.
        return new int[]{
                buttons,
                raw(lx, MAIN_RAW), raw(-ly, MAIN_RAW),
                raw(rx, C_RAW),    raw(-ry, C_RAW),
                Math.round(lt * 255f),        Math.round(rt * 255f),
        };
    }

    /** Scales to the wire's range with {@code Math.round} (truncating would bias every small press to 0) */
    private static int raw(float axis, float scale) {
        return Math.round(axis * scale);
    }

    private static float clamp(float value, float min, float max) {
        // Without this, a NaN would pass through Math.max and Math.min.
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0f;
        return Math.max(min, Math.min(max, value));
    }

    /** Names of the GC bits set in {@code buttons}, joined by '+', or "-" for none. */
    public static String names(int buttons) {
        StringBuilder out = new StringBuilder();
        // Index n names bit 1 << n, so A at index 8 is 256. Bit 7 has no name and is skipped, and
        // bits above START are ignored.
        String[] names = {"LEFT", "RIGHT", "DOWN", "UP", "Z", "R", "L", "", "A", "B", "X", "Y", "START"};
        for (int bit = 0; bit < names.length; bit++) {
            if ((buttons & (1 << bit)) != 0 && !names[bit].isEmpty()) {
                if (out.length() > 0) out.append('+');
                out.append(names[bit]);
            }
        }
        return out.length() == 0 ? "-" : out.toString();
    }

    // These are KeyEvent.KEYCODE_* values, kept as plain numbers so this class
    // needs no Android types.
    static final int KEYCODE_BUTTON_A = 96;
    static final int KEYCODE_BUTTON_B = 97;
    static final int KEYCODE_BUTTON_X = 99;
    static final int KEYCODE_BUTTON_Y = 100;
    static final int KEYCODE_BUTTON_L1 = 102;
    static final int KEYCODE_BUTTON_R1 = 103;
    static final int KEYCODE_BUTTON_L2 = 104;
    static final int KEYCODE_BUTTON_R2 = 105;
    static final int KEYCODE_BUTTON_THUMBL = 106;
    static final int KEYCODE_BUTTON_THUMBR = 107;
    static final int KEYCODE_BUTTON_START = 108;
    static final int KEYCODE_BUTTON_SELECT = 109;
    static final int KEYCODE_DPAD_UP = 19;
    static final int KEYCODE_DPAD_DOWN = 20;
    static final int KEYCODE_DPAD_LEFT = 21;
    static final int KEYCODE_DPAD_RIGHT = 22;

    /** What a key does to the app itself: {@link #APP_MENU}, {@link #APP_GX_DUMP} or {@link #APP_NONE}. */
    public static int appFunction(int keyCode) {
        if (keyCode == KEYCODE_BUTTON_SELECT) return APP_MENU;
        if (keyCode == KEYCODE_BUTTON_THUMBR) return APP_GX_DUMP;
        return APP_NONE;
    }

    public static final int APP_NONE = 0;
    public static final int APP_MENU = 1;

    public static final int APP_GX_DUMP = 2;

    /** Whether the key is L1 or the left stick button. */
    public static boolean unused(int keyCode) {
        return keyCode == KEYCODE_BUTTON_L1 || keyCode == KEYCODE_BUTTON_THUMBL;
    }

    /** GameCube button bits of the pad report. */
    public static final int GC_LEFT = 1;
    public static final int GC_RIGHT = 2;
    public static final int GC_DOWN = 4;
    public static final int GC_UP = 8;
    public static final int GC_Z = 16;
    public static final int GC_R = 32;
    public static final int GC_L = 64;
    public static final int GC_A = 256;
    public static final int GC_B = 512;
    public static final int GC_X = 1024;
    public static final int GC_Y = 2048;
    public static final int GC_START = 4096;

    static final float MAIN_RAW = 101f;
    static final float C_RAW = 92f;

    /** Analog L2, on the 0..255 scale, from which it counts as held in the alternate layout. */
    static final int TRIGGER_PRESSED = 31;

    /** Analog trigger level that also presses the digital L or R. */
    static final float TRIGGER_CLICK = 0.85f;

    /** R2 level that presses A in the alternate layout. */
    static final float FIRE_PRESS = 0.5f;

    /**
     * One device's held inputs.
     */
    private static final class Device {
        /**
         * buttons comes from keys and the on-screen controls, and hats only from motion(). pad()
         * ORs the two together.
         */
        int buttons, hats;

        float lx, ly, rx, ry;
        float lt, rt;
        boolean l1Key, l2Key, r2Key;
    }
}
