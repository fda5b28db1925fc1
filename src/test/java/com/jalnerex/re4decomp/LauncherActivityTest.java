/*
 * Drives the launcher screen under Robolectric and finds its views by their text through
 * CoreActivityTest.find. The first test clicks the disc 1 import button and answers the document
 * picker it opens with an image written by StandInDisc. It then waits for the application's shared
 * ImportManager to finish and checks the status text and the unpacked r100 archive. The second
 * test checks that the test button starts ControllerActivity with no extras.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.jalnerex.re4decomp.stubs.StandInDisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test public void showsThePromptAndImportsTheDiscThePickerReturns() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View window = launcher.getWindow().getDecorView();
        assertTrue(CoreActivityTest.find(window, ImportManager.PROMPT) != null);
        // No import is running yet, so Cancel starts disabled.
        assertFalse(CoreActivityTest.find(window, "Cancel").isEnabled());

        CoreActivityTest.find(window, "Import disc 1").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File image = StandInDisc.write(launcher.getCacheDir(), 1);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        ImportManager imports = ((Re4Application) launcher.getApplication()).imports;
        while (imports.busy) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disc 1 verified and imported successfully.", imports.status);
        assertTrue(CoreActivityTest.find(window, "Disc 1 verified and imported successfully.") != null);
        assertTrue(new File(imports.root, "disc1/files/St1/r100.das").isFile());
    }

    @Test public void testViewOpensTheControllerWithoutExtras() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View window = launcher.getWindow().getDecorView();
        CoreActivityTest.find(window, launcher.getString(R.string.test_title)).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), started.getComponent().getClassName());
        // The extras bundle must be absent altogether, not merely empty.
        assertTrue(started.getExtras() == null);
    }
}
