/*
 * Tests ImportManager end to end on disc images that StandInDisc writes. Each import runs off the
 * main thread: importFile polls the manager's busy flag and then idles the main looper, so that
 * status updates posted there run before the assertions. The tests cover a successful import,
 * refused images that must leave an earlier import untouched, a cancel made while the source is
 * still opening, and the cleanup that a new ImportManager does on start over leftover staging,
 * incoming and ready folders.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.jalnerex.re4decomp.stubs.StandInDisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ImportManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's own manager, whose root and status the tests read.
     */
    private final ImportManager imports = ((Re4Application) app).imports;

    /** Imports the file as the disc and waits until the import has ended. */
    static void importFile(File file, int disc) throws Exception {
        ImportManager imports = ((Re4Application) RuntimeEnvironment.getApplication()).imports;
        imports.start(Uri.fromFile(file), disc);
        while (imports.busy) Thread.sleep(10);
        // Idling the main looper runs the callbacks that set status after busy has cleared.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File r120() {
        return new File(imports.root, "disc1/files/St1/r120.das");
    }

    @Test public void importsStandInDisc1AndItsRoomsDecode() throws Exception {
        importFile(StandInDisc.write(app.getCacheDir(), 1), 1);
        assertEquals("Disc 1 verified and imported successfully.", imports.status);
        for (Map.Entry<String, byte[]> file : StandInDisc.files(1).entrySet())
            assertArrayEquals(file.getKey(), file.getValue(),
                    Files.readAllBytes(new File(imports.root, "disc1/files/" + file.getKey()).toPath()));
        // Only disc1 remains under root, so no staging or incoming folder is left behind.
        assertEquals("[disc1]", java.util.Arrays.toString(imports.root.list()));
        // The packaged room catalogs list the stand-in disc's rooms and blocks.
        assertTrue(ControllerActivityTest.prepare("r100").isFile());
        assertTrue(new File(app.getCacheDir(), "room-r100_00.dat").isFile());
    }

    @Test public void refusedFilesLeaveTheEarlierImportUntouched() throws Exception {
        importFile(StandInDisc.write(app.getCacheDir(), 1), 1);
        byte[] before = Files.readAllBytes(r120().toPath());

        File junk = new File(app.getCacheDir(), "junk.iso");
        try (FileOutputStream out = new FileOutputStream(junk)) { out.write(new byte[4096]); }
        importFile(junk, 1);
        // A file of 4096 zero bytes is refused as not a supported raw GameCube disc.
        assertEquals("File is not a supported raw GameCube disc", imports.status);

        Map<String, byte[]> files = StandInDisc.files(1);
        // Flipping one bit at byte 20 of St1/r120.das makes verification name that file as
        // differing from the reference.
        files.get("St1/r120.das")[20] ^= 1;
        File changed = new File(app.getCacheDir(), "changed.iso");
        try (FileOutputStream out = new FileOutputStream(changed)) { out.write(StandInDisc.image(1, files)); }
        importFile(changed, 1);
        assertEquals("Disc 1 is not the supported build: St1/r120.das differs from the reference",
                imports.status);

        // A disc 2 image offered as disc 1 is refused by its disc number.
        importFile(StandInDisc.write(app.getCacheDir(), 2), 1);
        assertEquals("This file is Disc 2, not Disc 1", imports.status);

        assertArrayEquals(before, Files.readAllBytes(r120().toPath()));
        assertEquals("[disc1]", java.util.Arrays.toString(imports.root.list()));
    }

    /** Serves stand-in disc 1 once the test lets it go. */
    public static final class HeldDisc extends FileProvider {
        /**
         * Counted down once, so the import's openFile stays blocked until the test lets it go.
         */
        static final CountDownLatch release = new CountDownLatch(1);
        /**
         * Counted down when the import reaches openFile, telling the test that the import has
         * started reading its source.
         */
        static final CountDownLatch opened = new CountDownLatch(1);

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                opened.countDown();
                release.await();
                File image = StandInDisc.write(getContext().getCacheDir(), 1);
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // openFile declares no checked exceptions, so interruption or write failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test public void cancelKeepsTheDataAlreadyThere() throws Exception {
        importFile(StandInDisc.write(app.getCacheDir(), 1), 1);
        byte[] before = Files.readAllBytes(r120().toPath());
        Robolectric.setupContentProvider(HeldDisc.class, "standin.disc");
        imports.start(Uri.parse("content://standin.disc/disc1.iso"), 1);
        HeldDisc.opened.await();
        // The cancel comes after the source has opened but before any data is served, so the
        // import must notice it once release lets reading go on.
        imports.cancel();
        HeldDisc.release.countDown();
        while (imports.busy) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Import canceled; existing data has been preserved.", imports.status);
        assertArrayEquals(before, Files.readAllBytes(r120().toPath()));
        assertEquals("[disc1]", java.util.Arrays.toString(imports.root.list()));
    }

    @Test public void startFinishesOrClearsWhatAnInterruptedImportLeft() throws Exception {
        File staging = new File(imports.root, ".staging-disc1/files/St1");
        File incoming = new File(imports.root, ".incoming");
        File earlier = new File(imports.root, "disc2/files/St3");
        assertTrue(staging.mkdirs() && incoming.mkdirs() && earlier.mkdirs());
        assertTrue(new File(staging, "r100.das").createNewFile());
        assertTrue(new File(incoming, "source.gcm").createNewFile());
        assertTrue(new File(earlier, "r300.das").createNewFile());
        // A checked tree whose move into place was cut short is moved in.
        File ready = new File(imports.root, ".ready-disc1/files/St1");
        assertTrue(ready.mkdirs() && new File(ready, "r120.das").createNewFile());
        // Building a new ImportManager over the same root does the startup cleanup. .ready-disc1
        // is moved into disc1, .staging-disc1 and .incoming are removed, and disc2 is left as it
        // was.
        new ImportManager(app);
        assertTrue(r120().isFile());
        assertFalse(new File(imports.root, ".staging-disc1").exists());
        assertFalse(incoming.exists());
        assertTrue(new File(earlier, "r300.das").isFile());
    }
}
