package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerex.re4decomp.stubs.StandInDisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test public void showsThePromptAndImportsTheDiscThePickerReturns() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<TextView> views = new ArrayList<>();
        collect(launcher.getWindow().getDecorView(), views);
        assertTrue(text(views, ImportManager.PROMPT) != null);
        assertFalse(text(views, "Cancel").isEnabled());

        text(views, "Import disc 1").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File image = StandInDisc.write(launcher.getCacheDir(), 1);
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        ImportManager imports = ((Re4Application) launcher.getApplication()).imports;
        while (imports.busy) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disc 1 verified and imported successfully.", imports.status);
        assertTrue(text(views, "Disc 1 verified and imported successfully.") != null);
        assertTrue(new File(imports.root, "disc1/files/St1/r100.das").isFile());
    }

    @Test public void testViewOpensTheControllerWithoutExtras() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<TextView> views = new ArrayList<>();
        collect(launcher.getWindow().getDecorView(), views);
        text(views, launcher.getString(R.string.test_title)).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getExtras() == null);
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static TextView text(List<TextView> views, String text) {
        for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        return null;
    }
}
