/*
 * Tests RoomRepository, which looks up a room in a catalog and checks the imported source archive
 * against the catalog's source hash. It then decodes the archive through a pluggable Decoder into
 * a cache file, checks the result's size and hash, and copies the room's block files beside it.
 * Each test builds catalog rows from real SHA-256 hashes of small byte strings, so rows and files
 * under the temporary import folder match or differ exactly as needed. A counter on the decoder
 * shows whether decoding ran.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class RoomRepositoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] SOURCE = "room r100 archive as on the disc".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BLOCK = "block r100_00 record, copied as is".getBytes(StandardCharsets.US_ASCII);
    private final AtomicInteger decodes = new AtomicInteger();
    /** The test decoder's rule: the output is "decoded:" followed by the source bytes. */
    private final RoomRepository.Decoder decoder = (das, out) -> {
        decodes.incrementAndGet();
        Files.write(out.toPath(), decoded(Files.readAllBytes(das.toPath())));
    };
    private File root, cache;

    @Before public void folders() throws IOException {
        root = tmp.newFolder("import");
        // Only a path at this point; the repository creates the folder itself when it first writes
        // there.
        cache = new File(tmp.getRoot(), "cache");
    }

    private static byte[] decoded(byte[] source) {
        byte[] prefix = "decoded:".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[prefix.length + source.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(source, 0, out, prefix.length, source.length);
        return out;
    }

    private static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String row(int disc, String path, byte[] result, byte[] source) throws Exception {
        // The columns are disc, path, size of the expected result, SHA-256 of that result and
        // SHA-256 of the source. For a block row both hashes are of the same bytes, since blocks
        // are copied unchanged.
        return disc + "\t" + path + "\t" + result.length + "\t" + sha(result) + "\t" + sha(source) + "\n";
    }

    /**
     * Computed once in a static initializer, which has to wrap the checked exceptions that sha()
     * can throw.
     */
    private static final String ROOM_ROW_DISC1;
    static {
        try { ROOM_ROW_DISC1 = row(1, "St1/r100.das", decoded(SOURCE), SOURCE); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    private File put(File base, int disc, String path, byte[] data) throws IOException {
        // Imported files live under discN/files/ followed by the catalog path, matching the layout
        // the repository reads.
        File file = new File(base, "disc" + disc + "/files/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private RoomRepository repository(String rooms, String blocks, RoomRepository.Decoder decoder)
            throws IOException {
        return new RoomRepository(root, cache, new StringReader(rooms),
                blocks == null ? null : new StringReader(blocks), decoder);
    }

    private static void assertFails(String message, ThrowingRunnable call) {
        IOException failure = assertThrows(IOException.class, call);
        // Matching by substring lets each test name just the distinctive part of the error
        // message.
        assertTrue(failure.getMessage(), failure.getMessage().contains(message));
    }

    @Test public void prepareDecodesCopiesBlocksAndReusesTheCache() throws Exception {
        put(root, 1, "St1/r100.das", SOURCE);
        put(root, 1, "St1/r100_00.dat", BLOCK);
        // r101's block is listed but not on disc; preparing r100 must leave it alone.
        RoomRepository repository = repository(ROOM_ROW_DISC1,
                row(1, "St1/r100_00.dat", BLOCK, BLOCK) + row(1, "St1/r101_00.dat", SOURCE, SOURCE),
                decoder);

        File room = repository.prepare("r100");
        // Canonical files are compared, so a different spelling of the same cache path still
        // matches.
        assertEquals(new File(cache, "room-r100.dat").getCanonicalFile(), room.getCanonicalFile());
        assertArrayEquals(decoded(SOURCE), Files.readAllBytes(room.toPath()));
        assertArrayEquals(BLOCK, Files.readAllBytes(new File(cache, "room-r100_00.dat").toPath()));
        assertEquals(1, decodes.get());
        // Only the two results are left in the cache, no temp files.
        assertEquals(2, cache.list().length);

        // A verified cache entry is reused without the imported disc or the decoder.
        Files.delete(new File(root, "disc1/files/St1/r100.das").toPath());
        assertEquals(room, repository.prepare("r100"));
        assertEquals(1, decodes.get());
    }

    @Test public void prepareRefusesWrongRoomsSourcesAndResults() throws Exception {
        RoomRepository repository = repository(ROOM_ROW_DISC1, null, decoder);
        // Room ids are lower case, so R100 fails the id check before any catalog lookup.
        assertFails("Invalid room ID", () -> repository.prepare("R100"));
        assertFails("missing from verified catalog", () -> repository.prepare("r101"));
        // The checks run in order: id format, then catalog entry, then presence of the source file
        // on the disc the catalog names.
        assertFails("Please import Disc 1", () -> repository.prepare("r100"));

        File source = put(root, 1, "St1/r100.das", "room r100 archive, altered copy".getBytes(StandardCharsets.US_ASCII));
        assertFails("does not match the verified disc", () -> repository.prepare("r100"));
        // The source hash is checked before decoding, so the decoder never ran.
        assertEquals(0, decodes.get());

        Files.write(source.toPath(), SOURCE);
        RoomRepository wrongDecoder = repository(ROOM_ROW_DISC1, null,
                (das, out) -> Files.write(out.toPath(), decoded(BLOCK)));
        // The result's hash is compared with the catalog's decoded hash only after the decoder has
        // written its output.
        assertFails("Decoded room data differs", () -> wrongDecoder.prepare("r100"));
        // The failed result is not kept.
        assertEquals(0, cache.list().length);
    }

    @Test public void sourceOutsideTheImportFolderIsRefused() throws Exception {
        File outside = tmp.newFolder("elsewhere");
        put(outside, 1, "St1/r100.das", SOURCE);
        // The symlink keeps the path nominally under root while the real file lies outside, so the
        // check has to look at resolved paths.
        Files.createSymbolicLink(new File(root, "disc1").toPath(),
                new File(outside, "disc1").toPath());
        RoomRepository repository = repository(ROOM_ROW_DISC1, null, decoder);
        assertFails("escapes the import/cache directory", () -> repository.prepare("r100"));
        // The refusal comes before decoding starts.
        assertEquals(0, decodes.get());
    }

    @Test public void catalogRowsAcrossDiscsAndBlocks() throws Exception {
        // The same room on both discs: the disc that is imported serves it.
        put(root, 2, "St1/r100.das", SOURCE);
        // Both rows agree, so with only disc 2 imported the room is served from disc 2.
        String both = ROOM_ROW_DISC1 + row(2, "St1/r100.das", decoded(SOURCE), SOURCE);
        assertArrayEquals(decoded(SOURCE),
                Files.readAllBytes(repository(both, null, decoder).prepare("r100").toPath()));

        assertFails("Inconsistent room catalog",
                () -> repository(ROOM_ROW_DISC1 + row(2, "St1/r100.das", SOURCE, SOURCE), null, decoder));
        assertFails("Inconsistent room catalog",
                () -> repository(ROOM_ROW_DISC1 + ROOM_ROW_DISC1, null, decoder));
        assertFails("Room block differs",
                () -> repository(ROOM_ROW_DISC1, row(1, "St1/r100_00.dat", decoded(BLOCK), BLOCK), decoder));
        assertFails("Invalid room path",
                () -> repository(row(1, "St2/r100.das", SOURCE, SOURCE), null, decoder));
        assertFails("Room size exceeds",
                () -> repository(row(1, "St1/r100.das", new byte[8], SOURCE), null, decoder));
        // Catalog errors surface when the repository is built, not on the first prepare.
        assertFails("Empty room catalog", () -> repository("# nothing\n", null, decoder));
    }

    @Test public void checkedRoomInfoRefusesAWrongFile() throws Exception {
        put(root, 2, "Debug/roominfo.dat", new byte[10_790]);
        // The file is looked for under disc 2's Debug folder and has to match expected content,
        // which 10,790 zero bytes do not.
        assertFails("missing or modified", () -> RoomRepository.checkedRoomInfo(root));
        assertFails("Import directory is missing", () -> RoomRepository.checkedRoomInfo(null));
    }
}
