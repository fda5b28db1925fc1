/*
 * Maps slot numbers 0 to 19 to files in one directory, where slots are read, listed, written and
 * deleted, and remembers a chosen slot for each directory. Building an OriginalSaveHeader is the
 * validity check: read retries when it throws IllegalArgumentException, write refuses data it
 * rejects, and headers turns failed reads into broken entries. The remembered slot is keyed by
 * absolute path and guarded by synchronizing on its map.
 */
package com.jalnerex.re4decomp;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Stores save slots as bh4_dataNN files in one directory.
final class GameSaveStore {
    static final int SLOTS = 20;
    static final int FILE_SIZE = 60156;
    static final int LEGACY_FILE_SIZE = 65536;

    // Last chosen slot per save directory, shared by all instances.
    private static final Map<String, Integer> lastSelections = new HashMap<>();

    private final File directory;

    GameSaveStore(File directory) {
        this.directory = directory;
    }

    private File file(int slot) {
        // Every slot is range-checked before a path is built; slot 7 becomes bh4_data07.
        if (slot < 0 || slot >= SLOTS)
            throw new IllegalArgumentException("Save slot");
        return new File(directory, String.format(Locale.ROOT, "bh4_data%02d", slot));
    }

    // Reads a whole slot, retrying a few times while its contents fail validation.
    byte[] read(int slot) throws IOException {
        File file = file(slot);
        long length = file.length();
        // The length is checked once against the two accepted sizes before any attempt.
        if (length != FILE_SIZE && length != LEGACY_FILE_SIZE)
            throw new IOException("Save file is corrupted");
        for (int attempt = 0; attempt < 4; attempt++) {
            byte[] data = new byte[(int) length];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
                // A byte past the expected length throws at once, without a retry.
                if (in.read() != -1)
                    throw new IOException("Save file size changed");
            }
            try {
                new OriginalSaveHeader(data);
                return data;
            } catch (IllegalArgumentException e) {
                // After the fourth failed validation, the header's message is rethrown as an
                // IOException.
                if (attempt == 3)
                    throw new IOException(e.getMessage(), e);
            }
        }
        throw new IOException("Save file is corrupted");
    }

    // Missing slots stay null; unreadable ones become broken headers.
    OriginalSaveHeader[] headers() {
        OriginalSaveHeader[] headers = new OriginalSaveHeader[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            if (!file(i).isFile())
                continue;
            try {
                headers[i] = new OriginalSaveHeader(read(i));
            } catch (IOException e) {
                headers[i] = OriginalSaveHeader.broken();
            }
        }
        return headers;
    }

    boolean exists(int slot) {
        return file(slot).isFile();
    }

    // A remembered slot wins; otherwise the newest valid save, or slot 0.
    int initialSelection(OriginalSaveHeader[] headers) {
        synchronized (lastSelections) {
            Integer previous = lastSelections.get(directory.getAbsolutePath());
            // A remembered slot is returned without being checked against headers.
            if (previous != null)
                return previous;
        }

        int best = 0;
        long newest = -1L;
        for (int slot = 0; slot < SLOTS; slot++) {
            // Only a strictly newer order wins, so equal orders keep the lower slot; starting at
            // -1 lets an order of 0 count.
            if (headers[slot] != null && !headers[slot].corrupt
                    && headers[slot].calendarOrder > newest) {
                newest = headers[slot].calendarOrder;
                best = slot;
            }
        }
        return best;
    }

    void rememberSelection(int slot) {
        // Called only for its range check, so an invalid slot throws before anything is stored.
        file(slot);
        synchronized (lastSelections) {
            lastSelections.put(directory.getAbsolutePath(), slot);
        }
    }

    void delete(int slot) throws IOException {
        File file = file(slot);
        // A slot without a file counts as already deleted.
        if (file.exists() && !file.delete())
            throw new IOException("Could not delete save file");
    }

    // Writes through a temporary file that then replaces the slot.
    void write(int slot, byte[] data) throws IOException {
        try {
            // Validation comes first, so rejected data never reaches the disk.
            new OriginalSaveHeader(data);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }

        File target = file(slot);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Could not create save directory");

        File temporary = new File(directory, target.getName() + ".pending");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(data);
                // Syncing forces the bytes to storage before the rename gives them the slot's
                // name.
                out.getFD().sync();
            }
            if (!temporary.renameTo(target))
                throw new IOException("Could not replace save file");
        } finally {
            // Removes the pending file when writing or renaming failed; after a successful rename
            // it no longer exists.
            if (temporary.exists())
                temporary.delete();
        }
    }
}
