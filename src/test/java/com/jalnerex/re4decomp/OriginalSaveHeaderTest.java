/*
 * Checks OriginalSaveHeader, which parses a save buffer made by ShadowNativeBridge.saveBytes into
 * its fields and a calendarOrder for sorting, and GameSaveStore, which keeps 20 numbered save
 * slots in a directory. The store validates what it writes and reads and lists one header per
 * slot, null for empty slots and corrupt markers for bad ones. It also picks the slot to select
 * first. Bad buffers fail with IllegalArgumentException in the header and IOException in the
 * store.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalnerex.re4decomp.stubs.ShadowNativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriginalSaveHeaderTest {
    /** second, minute, hour, day, month (0-11), year, weekday, day of year, 0, 0 */
    private static byte[] save(int room, int[] time) {
        // The fixed values 6, 2, 18, 3, 42 and 3725 come back as gameMode, mode, chapter, round,
        // saveCount and seconds, so only the room and the time vary between saves.
        return ShadowNativeBridge.saveBytes(room, 6, 2, 18, 3, 42, 3725, time);
    }

    @Test
    public void readsTheFieldsAndRejectsWhatIsNoSave() {
        OriginalSaveHeader header = new OriginalSaveHeader(save(0x120, new int[] {5, 4, 3, 2, 1, 2026, 1, 32, 0, 0}));
        assertEquals(0x120, header.room);
        assertEquals(6, header.gameMode);
        assertEquals(2, header.mode);
        assertEquals(18, header.chapter);
        assertEquals(3, header.round);
        assertEquals(42, header.saveCount);
        assertEquals(3725, header.seconds);
        assertFalse(header.corrupt);

        // The calendar order follows the date across day, month and year boundaries.
        long[] orders = new long[4];
        // The times step from the last second of a year to the first second of the next, then from
        // the last second of the first month to the start of the second. Each later moment must
        // order higher.
        int[][] times = {{59, 59, 23, 31, 11, 2025, 3, 364, 0, 0}, {0, 0, 0, 1, 0, 2026, 4, 0, 0, 0},
                {59, 59, 23, 31, 0, 2026, 6, 30, 0, 0}, {0, 0, 0, 1, 1, 2026, 0, 31, 0, 0}};
        for (int i = 0; i < times.length; i++) orders[i] = new OriginalSaveHeader(save(0x100, times[i])).calendarOrder;
        for (int i = 1; i < orders.length; i++) assertTrue(orders[i] > orders[i - 1]);

        byte[] good = save(0x100, times[0]);
        assertThrows(IllegalArgumentException.class, () -> new OriginalSaveHeader(null));
        // The same bytes resized to 4096 bytes are refused, so the length has to match exactly.
        assertThrows(IllegalArgumentException.class, () -> new OriginalSaveHeader(Arrays.copyOf(good, 4096)));
        byte[] changed = good.clone();
        // Flipping a single bit at byte 3000 is enough for rejection, so the validation covers
        // that part of the body.
        changed[3000] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> new OriginalSaveHeader(changed));
        byte[] foreign = good.clone();
        foreign[0] = 'X';
        assertThrows(IllegalArgumentException.class, () -> new OriginalSaveHeader(foreign));
        // The right size alone is not enough: an all-zero buffer of FILE_SIZE bytes is refused
        // too.
        assertThrows(IllegalArgumentException.class, () -> new OriginalSaveHeader(new byte[GameSaveStore.FILE_SIZE]));

        OriginalSaveHeader broken = OriginalSaveHeader.broken();
        assertTrue(broken.corrupt);
        // broken() orders before every real save, so an ascending sort by calendarOrder puts
        // damaged slots first.
        assertTrue(broken.calendarOrder < orders[0]);
    }

    @Test
    public void storeReadsSlotsAndSelectsTheNewestValidOne() throws IOException {
        File directory = Files.createTempDirectory("saves").toFile();
        GameSaveStore store = new GameSaveStore(directory);
        byte[] older = save(0x100, new int[] {0, 0, 12, 5, 3, 2026, 0, 0, 0, 0});
        // Day 6 at hour 9 is later than day 5 at hour 12, so newer is the more recent save despite
        // its smaller hour.
        byte[] newer = save(0x300, new int[] {0, 0, 9, 6, 3, 2026, 0, 0, 0, 0});
        store.write(2, older);
        store.write(5, newer);
        store.write(9, newer);
        byte[] damaged = newer.clone();
        damaged[100] ^= 1;
        // write validates the buffer before storing it. The damaged copy is refused here, which is
        // why slots 7 and 8 below are written as raw files.
        assertThrows(IOException.class, () -> store.write(1, damaged));
        // Slot numbers map to two-digit file names, so slot 7 is bh4_data07. Slot 8 gets 1000 zero
        // bytes, too short to be a save.
        try (FileOutputStream out = new FileOutputStream(new File(directory, "bh4_data07"))) {
            out.write(damaged);
        }
        try (FileOutputStream out = new FileOutputStream(new File(directory, "bh4_data08"))) {
            out.write(new byte[1000]);
        }

        assertArrayEquals(newer, store.read(5));
        // Reading a corrupt slot fails with this fixed message instead of returning the bytes.
        IOException error = assertThrows(IOException.class, () -> store.read(7));
        assertEquals("Save file is corrupted", error.getMessage());
        OriginalSaveHeader[] headers = store.headers();
        // One entry per slot: null where no file exists and a corrupt header for slots 7 and 8.
        assertEquals(20, headers.length);
        assertEquals(0x100, headers[2].room);
        assertTrue(headers[7].corrupt && headers[8].corrupt);
        assertEquals(null, headers[1]);
        // Slots 5 and 9 tie as newest: the lower one wins; corrupt and empty slots never do.
        assertEquals(5, store.initialSelection(headers));
        assertEquals(0, new GameSaveStore(Files.createTempDirectory("empty").toFile())
                .initialSelection(new OriginalSaveHeader[20]));
        store.rememberSelection(2);
        // A remembered choice takes precedence over the newest slot.
        assertEquals(2, store.initialSelection(headers));

        store.delete(5);
        assertFalse(store.exists(5));
        assertEquals(null, store.headers()[5]);
    }
}
