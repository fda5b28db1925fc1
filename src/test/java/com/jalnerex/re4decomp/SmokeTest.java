package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void label() {
        assertEquals("RE4 Decomp", RuntimeEnvironment.getApplication().getString(R.string.app_label));
        CoreBridge.load();
    }
}
