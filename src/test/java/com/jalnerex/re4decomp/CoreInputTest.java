/*
 * Drives CoreInput through its public calls and checks the seven-int pad state it reports. Index 0
 * holds the GC_ button bits, 1 and 2 the main stick, 3 and 4 the C stick, and 5 and 6 the L and R
 * trigger values. Keys, controller motion and touch controls feed that state per device id. The
 * tests check how those sources merge, how setSwapFace and setAlternate remap keys, and how clear,
 * remove and touchClear drop input, before checking the static helpers names, appFunction and
 * unused.
 */
package com.jalnerex.re4decomp;

import static com.jalnerex.re4decomp.CoreInput.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

/** Key codes are Android's own KeyEvent values, as CoreActivity hands them in. */
public class CoreInputTest {
    /**
     * Two device ids, so input from separate controllers is kept apart and then merged in pad().
     */
    private static final int PAD = 7, OTHER = 8;

    @Test public void defaultLayoutMapsKeysAndTriggerKeys() {
        CoreInput input = new CoreInput();
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_A, true));
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_R1, true));
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_DPAD_UP, true));
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_START, true));
        // key returns false for a key the layout leaves unmapped, here L1 and the volume key, and
        // such keys add no bits.
        assertFalse(input.key(PAD, KeyEvent.KEYCODE_BUTTON_L1, true));
        assertFalse(input.key(PAD, KeyEvent.KEYCODE_VOLUME_UP, true));
        assertArrayEquals(new int[] {GC_A | GC_Z | GC_UP | GC_START, 0, 0, 0, 0, 0, 0}, input.pad());
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_A, false);
        // L2 and R2 set GC_L and GC_R and also push the trigger values at indices 5 and 6 to the
        // full 255.
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_L2, true));
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_R2, true));
        assertArrayEquals(new int[] {GC_Z | GC_UP | GC_START | GC_L | GC_R, 0, 0, 0, 0, 255, 255},
                input.pad());

        // Swapping the face buttons lets go of everything held.
        input.setSwapFace(true);
        assertEquals(0, input.pad()[0]);
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_B, true);
        assertEquals(GC_A, input.pad()[0]);
        // After the swap B gives GC_A, A gives GC_B and X gives GC_Y.
        assertEquals(GC_Y, input.gcButton(KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(GC_B, input.gcButton(KeyEvent.KEYCODE_BUTTON_A));
    }

    @Test public void motionScalesClampsAndMergesDevices() {
        CoreInput input = new CoreInput();
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_B, true);
        // Traced against the expected array: 0.5 on main X gives 51; -1 on main Y gives 101, so Y
        // comes out negated; 2 on C X is held to the full 92; and NaN reads as 0. Triggers 0.9 and
        // 0.2 give 230 and 51, and 0.9 also clicks GC_L. Hat -1 and 1 give GC_LEFT and GC_DOWN.
        input.motion(PAD, 0.5f, -1f, 2f, Float.NaN, 0.9f, 0.2f, -1f, 1f);
        assertArrayEquals(new int[] {GC_B | GC_LEFT | GC_DOWN | GC_L, 51, 101, 92, 0, 230, 51}, input.pad());
        // The hat lets go without touching the held key; below 0.85 a trigger is not clicked.
        input.motion(PAD, 0.3f, 0f, 0f, 0f, 0.8f, 0f, 0f, 0f);
        // 0.3 gives 30 and 0.8 gives 204, but 204 is not enough to set GC_L.
        assertArrayEquals(new int[] {GC_B, 30, 0, 0, 0, 204, 0}, input.pad());

        // Of two controllers the stick pushed furthest wins, and triggers take the larger pull.
        input.motion(OTHER, -0.8f, 0f, 0f, 0.5f, 0.1f, 1f, 0f, 0f);
        // OTHER's -0.8 gives -81, which beats PAD's 30, and its C Y of 0.5 gives -46. L keeps
        // PAD's 204 over OTHER's 0.1, while OTHER's full R gives 255 and clicks GC_R.
        assertArrayEquals(new int[] {GC_B | GC_R, -81, 0, 0, -46, 204, 255}, input.pad());
        input.remove(OTHER);
        // Removing OTHER drops its input, so PAD's 30 is the main X again.
        assertEquals(30, input.pad()[1]);
        input.clear();
        // clear drops everything, including the key B still held on PAD.
        assertArrayEquals(new int[7], input.pad());
    }

    @Test public void alternateLayout() {
        CoreInput input = new CoreInput();
        input.setAlternate(true);
        // In the alternate layout Y gives GC_Z and R1 gives GC_Y, and the face swap still applies
        // on top of it.
        assertEquals(GC_Z, input.gcButton(KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(GC_Y, input.gcButton(KeyEvent.KEYCODE_BUTTON_R1));
        input.setSwapFace(true);
        assertEquals(GC_Z, input.gcButton(KeyEvent.KEYCODE_BUTTON_X));
        input.setSwapFace(false);

        // L1 is the L trigger, L2 the R trigger, R2 fires A.
        assertTrue(input.key(PAD, KeyEvent.KEYCODE_BUTTON_L1, true));
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_R2, true);
        // The third motion argument is the controller's right stick X, which otherwise lands on
        // the C stick.
        input.motion(PAD, 0f, 0f, 0.5f, 0f, 0f, 0f, 0f, 0f);
        input.touchStick(false, -0.2f, 0f);
        // While L1 is held, the controller's right stick drives the main stick; the on-screen
        // stick is left where it is and loses to the further push.
        assertArrayEquals(new int[] {GC_L | GC_A, 51, 0, 0, 0, 255, 0}, input.pad());
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_L1, false);
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_R2, false);
        // With L1 up the touch stick's -0.2 shows as -20 on the main stick, the right stick's 0.5
        // returns to the C stick as 46, and the trigger values fall back to 0.
        assertArrayEquals(new int[] {0, -20, 0, 46, 0, 0, 0}, input.pad());

        // An analog L2 from 0.12 also moves the right stick onto the main stick, and feeds the R value.
        input.motion(PAD, 0f, 0f, 0.5f, 0f, 0.12f, 0f, 0f, 0f);
        // 0.12 on the L2 axis gives R a value of 31, since 0.12 × 255 is about 30.6, and the right
        // stick's 51 takes the main stick.
        assertArrayEquals(new int[] {0, 51, 0, 0, 0, 0, 31}, input.pad());
        input.motion(PAD, 0f, 0f, 0.5f, 0f, 0.11f, 0f, 0f, 0f);
        // At 0.11 the sticks split again, while R still takes 28 from the axis.
        assertArrayEquals(new int[] {0, -20, 0, 46, 0, 0, 28}, input.pad());
    }

    @Test public void touchControlsAndAppKeys() {
        CoreInput input = new CoreInput();
        input.setAlternate(true);
        // In the alternate layout a touched GC_R also raises the R value to 255.
        input.touchButton(GC_R | GC_X, true);
        // touchStick(true, ...) drives the C stick, and its Y of -1 gives 92, so touch Y is
        // negated like the controller's.
        input.touchStick(true, 1f, -1f);
        assertArrayEquals(new int[] {GC_R | GC_X, 0, 0, 92, 92, 0, 255}, input.pad());
        input.touchButton(GC_X, false);
        assertEquals(GC_R, input.pad()[0]);
        input.key(PAD, KeyEvent.KEYCODE_BUTTON_A, true);
        // touchClear drops only touch input, so the key A held on PAD stays in the result.
        input.touchClear();
        assertArrayEquals(new int[] {GC_A, 0, 0, 0, 0, 0, 0}, input.pad());

        // names joins the known bits in a fixed order with "+", LEFT before A before START, and
        // bit 128, which has no name, is left out.
        assertEquals("LEFT+A+START", CoreInput.names(GC_START | GC_A | GC_LEFT | 128));
        assertEquals("-", CoreInput.names(0));
        assertEquals(APP_MENU, CoreInput.appFunction(KeyEvent.KEYCODE_BUTTON_SELECT));
        assertEquals(APP_GX_DUMP, CoreInput.appFunction(KeyEvent.KEYCODE_BUTTON_THUMBR));
        assertEquals(APP_NONE, CoreInput.appFunction(KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(CoreInput.unused(KeyEvent.KEYCODE_BUTTON_THUMBL));
        assertFalse(CoreInput.unused(KeyEvent.KEYCODE_BUTTON_B));
    }
}
