/*
 * Loads a room catalog and an optional block catalog, each keyed by room id or block key and
 * holding one or two per-disc copies that must agree. prepare validates a room id and produces a
 * cache file for the room and for each of its blocks. Each cache file is reused if its size and
 * decoded SHA-256 already match. Otherwise the first imported disc file whose SHA-256 matches is
 * decoded (rooms) or copied verbatim (blocks) into a temp file, verified, synced and renamed into
 * place. Every path is built through checkedChild so it stays inside the import or cache
 * directory. Thread interruption is polled throughout and turned into an IOException.
 */
package com.jalnerex.re4decomp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Validates, caches, and prepares original room archives from imported discs. */
public final class RoomRepository {
    /**
     * Counts only non-blank, non-comment rows.
     */
    private static final int MAX_ROWS = 4096;
    private static final int MAX_LINE = 512;
    /** Upper bound on the characters read from one catalog. */
    private static final int MAX_CATALOG_CHARS = 524288;
    /**
     * 64 MiB, the largest catalog size and the largest file that digest will hash.
     */
    private static final long MAX_BYTES = 64L * 1024L * 1024L;
    /** Size and digest of the original Debug/roominfo.dat. */
    private static final long ROOM_INFO_SIZE = 10_790L;
    private static final String ROOM_INFO_SHA256 =
            "ee61ecc29ab8c21e1089774f65cc69db074d1cb02bd7937d5adf1f92b555f0b2";
    private static final Pattern ROOM = Pattern.compile("r[0-9a-f]{3}");
    /**
     * Group 1 is the directory digit, group 2 the room id used as the map key, and group 3 the
     * id's stage digit; readCatalog requires groups 1 and 3 to be equal.
     */
    private static final Pattern PATH = Pattern.compile(
            "St([0-9a-f])/(r([0-9a-f])[0-9a-f]{2})\\.das");
    /**
     * Same groups as PATH, but the key carries a two-hex suffix, for example "r10a_03".
     */
    private static final Pattern BLOCK_PATH = Pattern.compile(
            "St([0-9a-f])/(r([0-9a-f])[0-9a-f]{2}_[0-9a-f]{2})\\.dat");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    @FunctionalInterface
    public interface Decoder { void decode(File dasFile, File output) throws IOException; }

    private final File root, cache;
    private final Map<String, List<Entry>> rooms = new HashMap<>();
    /**
     * A TreeMap, so prepare visits a room's blocks in key order.
     */
    private final Map<String, List<Entry>> blocks = new TreeMap<>();
    private final Decoder decoder;

    public RoomRepository(File importDir, File cacheDir, Reader catalog, Decoder decoder)
            throws IOException {
        this(importDir, cacheDir, catalog, null, decoder);
    }

    public RoomRepository(File importDir, File cacheDir, Reader catalog,
            Reader blockCatalog, Decoder decoder) throws IOException {
        if (importDir == null || cacheDir == null || catalog == null || decoder == null) {
            throw new IOException("Room data: Missing configuration");
        }
        // Canonical forms are stored because checkedChild later requires each directory to still
        // equal its canonical path.
        root = importDir.getCanonicalFile();
        cache = cacheDir.getCanonicalFile();
        this.decoder = decoder;
        // Fails if the cache is not a directory and cannot be created, or if it is still not a
        // directory afterwards.
        if (!cache.isDirectory() && !cache.mkdirs() || !cache.isDirectory()) {
            throw new IOException("Room cache is unavailable");
        }
        readCatalog(catalog, rooms, PATH);
        if (blockCatalog != null) readCatalog(blockCatalog, blocks, BLOCK_PATH);
    }

    private void readCatalog(Reader catalog, Map<String, List<Entry>> destination,
            Pattern pathPattern) throws IOException {
        // This one-element array lets boundedLine add to a running count across lines. It is
        // created per call, so the limit applies to each catalog separately.
        int[] consumedCatalogChars = new int[1];
        // The try-with-resources closes the caller's Reader.
        try (BufferedReader reader = new BufferedReader(catalog)) {
            String row;
            int count = 0;
            while ((row = boundedLine(reader, consumedCatalogChars)) != null) {
                cancellationCheck();
                if (row.isEmpty() || row.startsWith("#")) continue;
                if (++count > MAX_ROWS) {
                    throw new IOException("Room catalog exceeds the limit");
                }
                String[] f = row.split("\\t", -1);
                // At most nine size digits, so parseLong cannot overflow.
                if (f.length != 5 || (!f[0].equals("1") && !f[0].equals("2"))
                        || !SHA256.matcher(f[3]).matches()
                        || !SHA256.matcher(f[4]).matches()
                        || !f[2].matches("[1-9][0-9]{0,8}")) {
                    throw new IOException("Invalid room catalog");
                }
                Matcher path = pathPattern.matcher(f[1]);
                if (!path.matches() || !path.group(1).equals(path.group(3))) {
                    throw new IOException("Invalid room path in catalog");
                }
                final long size;
                try {
                    size = Long.parseLong(f[2]);
                } catch (NumberFormatException ex) {
                    throw new IOException("Invalid room size", ex);
                }
                // Sizes run from 16 bytes up to MAX_BYTES.
                if (size < 16L || size > MAX_BYTES) {
                    throw new IOException("Room size exceeds the limit");
                }
                // The fourth field is the decoded hash and the fifth is the source hash.
                Entry entry = new Entry(Integer.parseInt(f[0]), f[1], size, f[3], f[4]);
                if (pathPattern == BLOCK_PATH && !entry.decodedHash.equals(entry.sourceHash)) {
                    /* Block records are copied verbatim, so their decoded and source data
                       must be identical. */
                    throw new IOException("Room block differs from the original");
                }
                String key = path.group(2);
                List<Entry> entries = destination.get(key);
                if (entries == null) {
                    entries = new ArrayList<Entry>();
                    destination.put(key, entries);
                }
                // Since disc is only 1 or 2, a third row for a key always matches one earlier
                // row's disc and throws, so each key holds at most two entries.
                for (Entry found : entries) {
                    /* Copies of one room must come from different discs and carry
                       identical data. */
                    if (found.disc != entry.disc && found.sameData(entry)) continue;
                    throw new IOException("Inconsistent room catalog: " + key);
                }
                entries.add(entry);
            }
        }
        // A block catalog, if one is given, must therefore contain at least one row.
        if (destination.isEmpty()) throw new IOException("Empty room catalog");
    }

    /** Reads one line, enforcing the per-line and per-catalog character limits. */
    private static String boundedLine(BufferedReader reader, int[] consumedCatalogChars)
            throws IOException {
        // Reads one character at a time, so the counters stop an oversized catalog or line before
        // it is buffered.
        StringBuilder line = new StringBuilder();
        int character;
        while ((character = reader.read()) != -1) {
            if (++consumedCatalogChars[0] > MAX_CATALOG_CHARS) {
                throw new IOException("Room catalog exceeds the limit");
            }
            if (character == '\n') break;
            // The 512-character limit is checked before "\r" is stripped, so a trailing "\r"
            // counts toward it.
            if (line.length() >= MAX_LINE) {
                throw new IOException("Room catalog row exceeds the limit");
            }
            line.append((char) character);
        }
        // Returns null only at end of input with nothing read. A final line without a newline is
        // still returned, and an empty line returns "".
        if (character == -1 && line.length() == 0) return null;
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
            line.setLength(line.length() - 1);
        }
        return line.toString();
    }

    /**
     * Synchronized, so concurrent calls do not interleave work on the same cache files.
     */
    public synchronized File prepare(String roomId) throws IOException {
        cancellationCheck();
        if (roomId == null || !ROOM.matcher(roomId).matches()) throw new IOException("Invalid room ID");
        List<Entry> sources = rooms.get(roomId);
        if (sources == null) throw new IOException("Room missing from verified catalog: " + roomId);
        File decoded = prepareChecked(roomId, sources);
        /* Also prepare every block record belonging to this room. */
        for (Map.Entry<String, List<Entry>> block : blocks.entrySet()) {
            // Example: "r10a_" matches "r10a_00" but not a key beginning "r10ab". A failing block
            // throws even though the room file is already cached.
            if (block.getKey().startsWith(roomId + "_")) {
                prepareChecked(block.getKey(), block.getValue());
            }
        }
        return decoded;
    }

    private File prepareChecked(String key, List<Entry> sources) throws IOException {
        // sameData guarantees every copy of a key agrees on size and hashes, so the first copy
        // stands for all of them.
        Entry expected = sources.get(0);
        File output = cacheFile("room-" + key + ".dat");
        if (valid(output, expected.size, expected.decodedHash)) return output;
        File source = checkedSource(sources);

        // The temp file is created inside the cache directory so renameTo moves it within one
        // directory.
        File temp = File.createTempFile("room-" + key + "-", ".tmp", cache);
        try {
            checkedChild(cache, temp.getName());
            /* Block records are copied verbatim; rooms go through the decoder. */
            if (key.indexOf('_') >= 0) {
                copyBlock(source, temp, expected.size);
            } else decoder.decode(source, temp);
            cancellationCheck();
            // Rejects a temp path that now resolves elsewhere, or output whose size or hash
            // differs from the catalog.
            if (!temp.getCanonicalFile().equals(temp.getAbsoluteFile())
                    || !valid(temp, expected.size, expected.decodedHash)) {
                throw new IOException("Decoded room data differs from the original");
            }
            // Append mode opens the file without truncating it so its contents can be synced to
            // disk.
            try (FileOutputStream stream = new FileOutputStream(temp, true)) {
                stream.getFD().sync();
            }
            cancellationCheck();
            // Re-checks the output path just before the rename; the returned File is not needed.
            cacheFile(output.getName());
            if (!temp.renameTo(output)) throw new IOException("Could not save room cache");
        } finally {
            // After a successful rename the temp file no longer exists. On failure it is deleted,
            // or scheduled for deletion if deletion fails.
            if (temp.exists() && !temp.delete()) temp.deleteOnExit();
        }
        return output;
    }

    private static void copyBlock(File source, File target, long expectedSize) throws IOException {
        byte[] buffer = new byte[65536];
        long copied = 0;
        try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                cancellationCheck();
                copied += n;
                // Stops as soon as more bytes than the catalog size arrive. Fewer bytes are caught
                // after the loop.
                if (copied > expectedSize) throw new IOException("Room block changed while loading");
                out.write(buffer, 0, n);
            }
        }
        if (copied != expectedSize) throw new IOException("Room block is truncated");
    }

    /**
     * Tries copies in catalog order and returns the first whose file exists and hashes to its
     * source hash. If none works, it rethrows the last failure; for example, a missing disc 1 file
     * with a matching disc 2 file returns the disc 2 file.
     */
    private File checkedSource(List<Entry> sources) throws IOException {
        IOException failure = null;
        for (Entry entry : sources) {
            try {
                // For example, "disc1/files/St1/r10a.das" under the import root.
                File source = checkedChild(root, "disc" + entry.disc + "/files/" + entry.path);
                if (!source.isFile()) {
                    throw new IOException("Please import Disc " + entry.disc + " before opening this room");
                }
                long size = source.length();
                // The file's own length is hashed, because the catalog size describes the decoded
                // output.
                if (size <= 0 || size > MAX_BYTES || !digest(source, size).equals(entry.sourceHash)) {
                    throw new IOException("Room source does not match the verified disc");
                }
                return source;
            } catch (IOException ex) {
                failure = ex;
                // Checked here so a cancellation is not hidden behind a per-source failure.
                cancellationCheck();
            }
        }
        throw failure == null ? new IOException("Room source is missing") : failure;
    }

    /** Returns the verified Debug/roominfo.dat, trying Disc 2 before Disc 1. */
    public static File checkedRoomInfo(File importDir) throws IOException {
        if (importDir == null) throw new IOException("Room start data: Import directory is missing");
        File root = importDir.getCanonicalFile();
        IOException failure = null;
        for (int disc : new int[] {2, 1}) {
            try {
                File file = checkedChild(root, "disc" + disc + "/files/Debug/roominfo.dat");
                if (!valid(file, ROOM_INFO_SIZE, ROOM_INFO_SHA256)) {
                    throw new IOException("Original room start data is missing or modified");
                }
                return file;
            } catch (IOException ex) {
                failure = ex;
                cancellationCheck();
            }
        }
        // The loop always runs twice and each pass either returns or sets failure, so failure is
        // non-null here.
        throw failure;
    }

    private File cacheFile(String name) throws IOException {
        File child = checkedChild(cache, name);
        // Rejects a name that resolves elsewhere once links are followed.
        if (!child.getCanonicalFile().equals(child.getAbsoluteFile())) {
            throw new IOException("Invalid room cache path");
        }
        return child;
    }

    private static File checkedChild(File directory, String name) throws IOException {
        // The directory itself must still be canonical, so a directory swapped for a link fails.
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            throw new IOException("Room data directory changed while loading");
        }
        File child = new File(directory, name).getAbsoluteFile();
        // Appending the separator means the directory itself, or a sibling such as "cache2", does
        // not pass the prefix test.
        String parent = directory.getAbsolutePath() + File.separator;
        if (!child.getCanonicalPath().startsWith(parent)) {
            throw new IOException("Room data path escapes the import/cache directory");
        }
        return child;
    }

    private static boolean valid(File file, long expectedSize, String expectedSha256)
            throws IOException {
        cancellationCheck();
        // The file's length is checked before hashing, so wrong-sized files are never read.
        return file.isFile() && file.length() == expectedSize
                && digest(file, expectedSize).equals(expectedSha256);
    }

    private static String digest(File file, long expectedSize) throws IOException {
        if (expectedSize < 0L || expectedSize > MAX_BYTES) {
            throw new IOException("Room data exceeds the limit");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA-256 is unavailable", ex);
        }
        byte[] buffer = new byte[65536];
        long read = 0;
        // Streams the file in 64 KiB chunks and fails if it yields more or fewer bytes than
        // expected.
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                cancellationCheck();
                read += n;
                if (read > expectedSize) throw new IOException("Room data changed during verification");
                digest.update(buffer, 0, n);
            }
        }
        if (read != expectedSize) throw new IOException("Room data changed during verification");
        StringBuilder text = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // Writes lowercase hex, high nibble first; byte 0x3c becomes "3c", which matches the
            // catalog's lowercase format.
            text.append("0123456789abcdef".charAt((b & 0xff) >>> 4))
                    .append("0123456789abcdef".charAt(b & 0x0f));
        }
        return text.toString();
    }

    private static void cancellationCheck() throws IOException {
        // Reads the interrupt flag without clearing it, so later checks also see it.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Room loading canceled");
    }

    /**
     * size and decodedHash describe the prepared cache file, and sourceHash describes the file on
     * the imported disc.
     */
    private static final class Entry {
        final int disc;
        final String path, decodedHash, sourceHash;
        final long size;
        Entry(int disc, String path, long size, String decodedHash, String sourceHash) {
            this.disc = disc;
            this.path = path;
            this.size = size;
            this.decodedHash = decodedHash;
            this.sourceHash = sourceHash;
        }
        boolean sameData(Entry other) {
            // Every field except disc is compared, so copies from different discs must describe
            // the same path and data.
            return path.equals(other.path) && size == other.size
                    && decodedHash.equals(other.decodedHash)
                    && sourceHash.equals(other.sourceHash);
        }
    }
}
