/*
 * Four steps each report progress: readTable turns the file table into folder paths and file
 * items, extract copies each file's bytes into the staging tree, verify checks the catalog's files
 * by size and SHA-256, and place swaps the tree in by renames. Any failure unwinds through
 * install's finally, which deletes the staging folder. recover, run at the next start, clears
 * leftovers and calls finish to complete or undo a swap that was cut short, relying only on the
 * .ready, .old and disc folder names under root.
 */
package com.jalnerex.re4decomp.disc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Installs one raw GameCube disc image into {@code root/disc<N>/files/}. The image is read by its
 * public layout: the disc header (disc number at 0x06, magic word 0xC2339F3D at 0x1C, file system
 * table offset and size at 0x424 and 0x428), then the table's 12-byte entries (flag and name
 * offset, file offset or parent index, size or next index) followed by the name table. Every file
 * is extracted into a staging folder, the files the catalog lists are checked, and only then is
 * the tree moved into place, so an earlier import of the disc is replaced whole or not at all.
 */
public final class DiscInstaller {
    private DiscInstaller() {}

    /** Receives the stage and its progress; throwing stops the install. */
    @FunctionalInterface
    public interface Progress {
        /**
         * Called synchronously after each chunk; an IOException from it passes through install's
         * cleanup like any other failure.
         */
        void report(String stage, long completed, long total) throws IOException;
    }

    private static final String NOT_A_DISC = "File is not a supported raw GameCube disc";
    private static final String DAMAGED = "The disc's file table is damaged";
    private static final int MAGIC = 0xC2339F3D;
    /**
     * 0x440 bytes cover the header through the table offset and size words at 0x424 and 0x428.
     */
    private static final int HEADER_SIZE = 0x440;
    /** The largest file table accepted; real tables are well below a megabyte. */
    private static final long MAX_TABLE = 16L * 1024L * 1024L;
    /**
     * extract and verify each allocate one buffer of this size and reuse it for every file.
     */
    private static final int CHUNK = 1024 * 1024;

    /**
     * A file entry: its path inside files/, where its bytes start in the image and how many there
     * are.
     */
    private static final class Item {
        final String path;
        final long offset, size;
        Item(String path, long offset, long size) {
            this.path = path;
            this.offset = offset;
            this.size = size;
        }
    }

    public static void install(File source, File root, int disc, ReferenceCatalog catalog,
            Progress progress) throws IOException {
        // Checked first, so a bad number never names a staging folder.
        if (disc != 1 && disc != 2) throw new IOException("Unknown disc number " + disc);
        File staging = new File(root, ".staging-disc" + disc);
        // Clears leftovers of an earlier attempt, so extract's duplicate check sees only this
        // run's files.
        delete(staging);
        try {
            try (RandomAccessFile image = new RandomAccessFile(source, "r")) {
                List<String> folders = new ArrayList<>();
                List<Item> items = readTable(image, disc, folders, progress);
                File files = new File(staging, "files");
                // After the delete above the folder cannot exist yet, so false means a real
                // failure.
                if (!files.mkdirs()) throw new IOException("Could not create the import folder");
                // Folders come in table order; a folder name repeated within one parent makes the
                // second mkdirs return false and stops the install.
                for (String folder : folders) {
                    if (!new File(files, folder).mkdirs())
                        throw new IOException("Could not create the folder " + folder);
                }
                extract(image, items, files, progress);
            }
            // Runs after the image is closed and checks only the extracted files.
            verify(new File(staging, "files"), disc, catalog, progress);
            place(root, disc, staging);
        } finally {
            // What is left here is cleared by recover at the next start.
            try { delete(staging); } catch (IOException ignored) { }
        }
    }

    private static List<Item> readTable(RandomAccessFile image, int disc, List<String> folders,
            Progress progress) throws IOException {
        long length = image.length();
        if (length < HEADER_SIZE) throw new IOException(NOT_A_DISC);
        byte[] header = new byte[HEADER_SIZE];
        image.readFully(header);
        // The magic is compared as an unsigned long, so it is masked the same way u32 reads it.
        if (u32(header, 0x1C) != (MAGIC & 0xFFFFFFFFL)) throw new IOException(NOT_A_DISC);
        // The header counts discs from 0.
        int number = (header[0x06] & 0xFF) + 1;
        // Example: header byte 0x01 is Disc 2, so importing it as disc 1 gives "This file is Disc
        // 2, not Disc 1"; numbers other than 1 or 2 mean the file is not a disc.
        if (number != disc) {
            throw new IOException(number == 1 || number == 2
                    ? "This file is Disc " + number + ", not Disc " + disc
                    : NOT_A_DISC);
        }
        long tableOffset = u32(header, 0x424), tableSize = u32(header, 0x428);
        // Tables under one 12-byte entry, above MAX_TABLE, overlapping the header or running past
        // the file count as damaged; the cap also keeps the int cast below in range.
        if (tableSize < 12 || tableSize > MAX_TABLE || tableOffset < HEADER_SIZE
                || tableOffset + tableSize > length) throw new IOException(DAMAGED);
        byte[] table = new byte[(int) tableSize];
        image.seek(tableOffset);
        image.readFully(table);
        // The root entry is a folder whose "next" field is the number of entries.
        long count = u32(table, 8);
        // Entry 0 must be a folder, and count entries of 12 bytes must fit in the table, leaving
        // the rest for names.
        if ((table[0] & 0xFF) != 1 || count < 1 || count * 12 > tableSize) throw new IOException(DAMAGED);
        // The name table starts right after the entries; with 100 entries it starts at byte 1200.
        int names = (int) count * 12;
        List<Item> items = new ArrayList<>();
        // The open folders: a folder holds the entries up to its end index, and its path prefix
        // goes before their names.
        Deque<Long> ends = new ArrayDeque<>();
        Deque<String> prefixes = new ArrayDeque<>();
        ends.push(count);
        prefixes.push("");
        // Entry 0 is the root, whose prefix is empty, so the walk starts at 1.
        for (int i = 1; i < count; i++) {
            // Closes every folder whose end index has been reached; the root ends at count, above
            // every i, so the stacks never empty inside the loop.
            while (ends.peek() <= i) {
                ends.pop();
                prefixes.pop();
            }
            int at = i * 12;
            // The low 24 bits of the first word are the name's offset into the name table; the top
            // byte is the flag read below.
            String name = name(table, names, (int) (u32(table, at) & 0xFFFFFF));
            String path = prefixes.peek() + name;
            long second = u32(table, at + 4), third = u32(table, at + 8);
            int flag = table[at] & 0xFF;
            if (flag == 1) {
                // A folder must end after itself and within its parent.
                if (third <= i || third > ends.peek()) throw new IOException(DAMAGED);
                folders.add(path);
                ends.push(third);
                prefixes.push(path + "/");
            } else if (flag == 0) {
                // The second word is the file's offset and the third its size; both are unsigned
                // 32-bit, so their sum cannot overflow a long.
                if (second + third > length) throw new IOException(DAMAGED);
                items.add(new Item(path, second, third));
            } else throw new IOException(DAMAGED);
        }
        // Reported once, since the whole table is read in one go.
        progress.report("Reading", count, count);
        return items;
    }

    /** Reads a zero-terminated name that must be a plain file or folder name. */
    private static String name(byte[] table, int start, int offset) throws IOException {
        // Scans from the name's start to its zero byte; an offset past the table's end lands in
        // the check below, since the scan never starts.
        int end = start + offset;
        while (end < table.length && table[end] != 0) end++;
        if (end >= table.length) throw new IOException(DAMAGED);
        // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
        String name = new String(table, start + offset, end - start - offset,
                StandardCharsets.ISO_8859_1);
        // Rejecting empty, dot, dot-dot and separator names keeps every path a plain descendant of
        // files/.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0) throw new IOException(DAMAGED);
        return name;
    }

    private static void extract(RandomAccessFile image, List<Item> items, File files,
            Progress progress) throws IOException {
        long total = 0, done = 0;
        for (Item item : items) total += item.size;
        progress.report("Extracting", 0, total);
        byte[] buffer = new byte[CHUNK];
        for (Item item : items) {
            File target = new File(files, item.path);
            // Two entries of one name would leave it unclear which file is meant.
            if (target.exists()) throw new IOException(DAMAGED);
            // Each item seeks to its own offset, so file data need not be contiguous or in table
            // order.
            image.seek(item.offset);
            try (FileOutputStream out = new FileOutputStream(target)) {
                for (long left = item.size; left > 0; ) {
                    // Example: a 2.5 MiB file is copied as chunks of 1 MiB, 1 MiB and 0.5 MiB.
                    int n = (int) Math.min(left, buffer.length);
                    // readFully throws EOFException if the image ends early, though readTable
                    // already bounded offset plus size by the image length.
                    image.readFully(buffer, 0, n);
                    out.write(buffer, 0, n);
                    left -= n;
                    done += n;
                    progress.report("Extracting", done, total);
                }
                // Syncs each file to storage before the tree can be renamed into place.
                out.getFD().sync();
            }
        }
        progress.report("Extracting", total, total);
    }

    private static void verify(File files, int disc, ReferenceCatalog catalog, Progress progress)
            throws IOException {
        // Only catalog files are checked; other extracted files stay unchecked.
        List<ReferenceCatalog.Entry> listed = catalog.files(disc);
        long total = 0, done = 0;
        for (ReferenceCatalog.Entry entry : listed) total += entry.size;
        progress.report("Verifying", 0, total);
        byte[] buffer = new byte[CHUNK];
        for (ReferenceCatalog.Entry entry : listed) {
            File file = new File(files, entry.path);
            if (!file.isFile()) {
                throw new IOException("Disc " + disc + " is not the supported build: "
                        + entry.path + " is missing");
            }
            if (file.length() != entry.size) {
                throw new IOException("Disc " + disc + " is not the supported build: "
                        + entry.path + " has the wrong size");
            }
            // A new digest for each file, so no state carries over between entries.
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IOException("SHA-256 is unavailable", error);
            }
            try (InputStream in = new FileInputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                    done += n;
                    progress.report("Verifying", done, total);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            // Lower-case hex, two digits per byte, so entry.sha256 must be lower case for equals
            // to match.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xFF));
            if (!hex.toString().equals(entry.sha256)) {
                throw new IOException("Disc " + disc + " is not the supported build: "
                        + entry.path + " differs from the reference");
            }
        }
        progress.report("Verifying", total, total);
    }

    /**
     * Moves the checked staging tree into place: staging becomes .ready-disc<N>, the old
     * disc<N> becomes .old-disc<N>, .ready-disc<N> becomes disc<N>, and the old tree is deleted.
     * recover finishes this sequence when it was cut short.
     */
    private static void place(File root, int disc, File staging) throws IOException {
        File ready = new File(root, ".ready-disc" + disc);
        // Clears a ready tree left from before, so the rename into it does not collide.
        delete(ready);
        if (!staging.renameTo(ready)) throw new IOException("Could not move the imported files into place");
        finish(root, disc);
    }

    /** Completes a move whose .ready-disc<N> tree exists, then drops the old tree. */
    private static void finish(File root, int disc) throws IOException {
        File ready = new File(root, ".ready-disc" + disc);
        File target = new File(root, "disc" + disc);
        File old = new File(root, ".old-disc" + disc);
        // With no ready tree there is nothing new to move, only a possible old tree to settle
        // below.
        if (ready.isDirectory()) {
            // A leftover old tree would block renaming the current one to that name.
            delete(old);
            if (target.exists() && !target.renameTo(old))
                throw new IOException("Could not replace the earlier import of Disc " + disc);
            if (!ready.renameTo(target)) {
                // Puts the earlier import back so the disc is not left missing.
                if (old.exists()) old.renameTo(target);
                throw new IOException("Could not move the imported files into place");
            }
        }
        // An old tree without a current one is what a cut-short move left: it is put back.
        if (old.exists() && !target.exists() && !old.renameTo(target))
            throw new IOException("Could not restore the earlier import of Disc " + disc);
        // At this point either the old tree is gone or the current one exists, so deleting the old
        // one loses no import.
        delete(old);
    }

    /** Finishes or removes what an interrupted install left under root. */
    public static void recover(File root) throws IOException {
        // A missing root means nothing was installed yet.
        if (root == null || !root.isDirectory()) return;
        delete(new File(root, ".incoming"));
        for (int disc = 1; disc <= 2; disc++) {
            // A staging tree was not yet checked, so it is dropped; a ready one was.
            delete(new File(root, ".staging-disc" + disc));
            // Runs for both discs every time; with no ready or old tree it changes nothing.
            finish(root, disc);
        }
    }

    /** Deletes a file or a whole tree; a missing one is no error. Links are not followed. */
    public static void delete(File file) throws IOException {
        // A dangling link reports exists as false but is still removed, hence the second test.
        if (!file.exists() && !isLink(file)) return;
        // A link to a folder is deleted as a link and never emptied, so files outside the tree are
        // left alone.
        if (file.isDirectory() && !isLink(file)) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or missing permission, which stops the
            // delete.
            if (children == null) throw new IOException("Could not read " + file.getName());
            for (File child : children) delete(child);
        }
        if (!file.delete()) throw new IOException("Could not delete " + file.getName());
    }

    private static boolean isLink(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) return false;
        // Canonicalizing the parent first means only the last name can differ from its canonical
        // form, which it does when that name is a link.
        File plain = new File(parent.getCanonicalFile(), file.getName());
        return !plain.getCanonicalFile().equals(plain.getAbsoluteFile());
    }

    private static long u32(byte[] data, int at) {
        // Big-endian unsigned read: bytes 00 00 04 40 give 1088.
        return ((data[at] & 0xFFL) << 24) | ((data[at + 1] & 0xFFL) << 16)
                | ((data[at + 2] & 0xFFL) << 8) | (data[at + 3] & 0xFFL);
    }
}
