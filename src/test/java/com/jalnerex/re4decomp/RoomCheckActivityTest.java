/*
 * Runs the room check screen end to end. Discs are imported into the application's ImportManager,
 * and the screen is opened from the launcher's Room check button. Its buttons start background
 * work, and the tests read the report text and the ControllerActivity intents started by the
 * preview and Open buttons. Helpers find views by text and by position in the layout, so
 * reordering the layout breaks picker and report. Start is re-enabled when the worker finishes,
 * which is how run knows to read the report.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.jalnerex.re4decomp.stubs.StandInDisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RoomCheckActivityTest {
    /**
     * Discs imported through ImportManagerTest land under this instance's root, which the
     * corruption test edits directly.
     */
    private final ImportManager imports = ((Re4Application) RuntimeEnvironment.getApplication()).imports;
    private RoomCheckActivity check;

    private void importDisc(int disc) throws Exception {
        ImportManagerTest.importFile(StandInDisc.write(RuntimeEnvironment.getApplication().getCacheDir(), disc), disc);
    }

    /** Opens the room check from the launcher's button, the way users reach it. */
    private void openFromLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CoreActivityTest.find(launcher.getWindow().getDecorView(), "Room check").performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Building the activity from the launcher's own intent keeps whatever extras the launcher
        // puts on it.
        check = Robolectric.buildActivity(RoomCheckActivity.class, next).setup().get();
    }

    /** Clicks the button with that text and waits until the worker has answered. */
    private String run(String label) {
        CoreActivityTest.find(check.getWindow().getDecorView(), label).performClick();
        Button start = (Button) CoreActivityTest.find(check.getWindow().getDecorView(), "Start");
        // Waiting for Start to become enabled again is the signal that the worker has posted its
        // report.
        ControllerActivityTest.until(start::isEnabled);
        return report().getText().toString();
    }

    private Spinner picker() {
        ViewGroup root = (ViewGroup) CoreActivityTest.find(check.getWindow().getDecorView(), "Load").getParent();
        // The room spinner is taken as the sibling just before the Load button.
        return (Spinner) root.getChildAt(root.indexOfChild(CoreActivityTest.find(check.getWindow().getDecorView(), "Load")) - 1);
    }

    private TextView report() {
        ViewGroup root = (ViewGroup) CoreActivityTest.find(check.getWindow().getDecorView(), "Start").getParent();
        // The report is the seventh child of the Start button's parent, so this index depends on
        // the layout order.
        return (TextView) root.getChildAt(6);
    }

    private Intent click(String label) {
        View button = CoreActivityTest.find(check.getWindow().getDecorView(), label);
        // Clicking a disabled button would start nothing, so the assertion fails clearly before an
        // absent intent is read.
        assertTrue(label, button.isEnabled());
        button.performClick();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test public void startChecksBothReferenceRoomsAndOpensThePreviews() throws Exception {
        importDisc(1);
        importDisc(2);
        openFromLauncher();
        String report = run("Start");
        assertTrue(report, report.contains("Disc 1 · St1/r100.das\nPASS · r100"));
        assertTrue(report, report.contains("Disc 2 · St3/r300.das\nPASS · r300"));
        // Besides checking both reference rooms, Start prepares a texture preview whose selected
        // image, 6, is passed on in previewIndex.
        assertTrue(report, report.contains("Preview: image 6 of 8"));
        Intent preview = click("Texture preview");
        assertTrue(new File(preview.getStringExtra("previewTpl")).isFile());
        assertEquals(6, preview.getIntExtra("previewIndex", -1));
        Intent r300 = click("Scene preview (r300)");
        assertTrue(new File(r300.getStringExtra("previewScene")).isFile());
        Intent r100 = click("Scene preview (r100)");
        assertEquals("r100", r100.getStringExtra("sceneRoom"));
        assertTrue(new File(r100.getStringExtra("previewScene")).isFile());
    }

    @Test public void loadPreparesTheChosenRoomAndOpenStartsIt() throws Exception {
        importDisc(1);
        openFromLauncher();
        // With only disc 1 imported, the picker still lists five rooms, ending with disc 2's r300.
        assertEquals(5, picker().getCount());
        assertEquals("Disc 2 · St3/r300.das", picker().getItemAtPosition(4));
        String report = run("Load");
        assertTrue(report, report.startsWith("St1/r100.das\nRoom r100 · 10 pieces"));
        Intent open = click("Open");
        assertEquals("r100", open.getStringExtra("sceneRoom"));
        assertTrue(new File(open.getStringExtra("previewScene")).isFile());
    }

    @Test public void aSourceThatDiffersFromTheCatalogIsNotDecoded() throws Exception {
        importDisc(1);
        File r100 = new File(imports.root, "disc1/files/St1/r100.das");
        byte[] data = Files.readAllBytes(r100.toPath());
        // Flipping one bit of the imported archive makes its hash disagree with the catalog, so
        // the check has to stop before decoding.
        data[20] ^= 1;
        Files.write(r100.toPath(), data);
        openFromLauncher();
        String report = run("Start");
        assertTrue(report, report.contains("St1/r100.das\nERROR · Source file does not match the verified disc."));
        assertTrue(report, report.contains("St3/r300.das\nERROR · File missing. Please import this disc."));
        // Neither a pass nor a comparison of decoded output may appear, and the texture preview
        // stays disabled.
        assertFalse(report, report.contains("PASS") || report.contains("Output differs"));
        assertFalse(CoreActivityTest.find(check.getWindow().getDecorView(), "Texture preview").isEnabled());
    }

    @Test public void aFailedLoadKeepsOpenDisabled() throws Exception {
        importDisc(1);
        openFromLauncher();
        run("Load");
        assertTrue(CoreActivityTest.find(check.getWindow().getDecorView(), "Open").isEnabled());
        picker().setSelection(4);
        // Idling lets the spinner deliver its selection change before Load is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        String report = run("Load");
        assertTrue(report, report.contains("Room view not available yet: Please import Disc 2"));
        // A failed load disables Open again, even after an earlier load succeeded.
        assertFalse(CoreActivityTest.find(check.getWindow().getDecorView(), "Open").isEnabled());
    }
}
