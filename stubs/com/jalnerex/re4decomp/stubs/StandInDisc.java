/*
 * Stand-in game disc: the two GameCube discs of the game cannot be had here, so this builds two
 * small images in the public GameCube disc layout (disc header with the disc number at 0x06, the
 * magic word 0xC2339F3D at 0x1C and the file system table's offset and size at 0x424/0x428; the
 * table's 12-byte entries and its name table), holding plain made-up files at the paths the app
 * reads. The same bytes come out every time. The packaged catalogs (assets references.tsv,
 * rooms.tsv, blocks.tsv) list these files' digests, because the original disc's cannot be had;
 * digests the code itself holds (Debug/roominfo.dat, the actor files) do not match, and the code
 * goes on without those files.
 *
 * Room files St<N>/r<NNN>.das are made-up packed room archives:
 *   "PKB1", u32 decoded length, then packets: a byte t < 0x80 is followed by t + 1 literal bytes,
 *   a byte t >= 0x80 by one byte repeated t - 0x7D times (3 to 130).
 * Decoded (NativeBridge.decodeRoom in ShadowNativeBridge) a room archive is:
 *   "RMAR", the room ID in 4 ASCII characters, u32 entry count, then per entry a 4-character tag,
 *   u32 offset and u32 size from the archive's start. Entry 0 is "SCN ": u16 piece count, then
 *   per piece u8 kind (0 floor, 1 wall, 2 door, 3 item), u8 0, s16 x, s16 z, u16 width,
 *   u16 depth, u16 height. Entries 1 to 5 are "MDL " (made-up bytes). Entry 6 is "TPL ": a TPL
 *   texture file of 8 solid 8x8 RGB565 images.
 * Room blocks St<N>/r<NNN>_<NN>.dat are made-up bytes that the app copies verbatim.
 * A TPL file: u32 0x0020AF30, u32 image count, u32 0x0C; per image u32 header offset, u32 0; per
 * header u16 height, u16 width, u32 format (4 = RGB565), u32 data offset, then wrap, filter and
 * level-of-detail fields (0x24 bytes in all); the data 32-byte aligned.
 * All numbers are big-endian. Every other file is a text line naming it and seeded filler.
 */
package com.jalnerex.re4decomp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class StandInDisc {
    private StandInDisc() {}

    private static final String[] DISC1_ROOMS = {"St1/r100.das", "St1/r101.das", "St1/r120.das",
            "St4/r400.das"};
    private static final String[] DISC2_ROOMS = {"St3/r300.das"};
    private static final String[] DISC1_FILES = {"etc/core.das", "etc/omake01.esl",
            "etc/emleon00.esl", "em/pl00.drs", "em/wep01.drs", "em/wep02.drs", "em/wep07.drs",
            "em/em12.drs", "em/em28.drs", "bgm/track00.bgm", "bgm/track01.bgm"};

    /** Writes disc 1 or 2 as standin-disc<N>.iso into folder and returns the file. */
    public static File write(File folder, int disc) throws IOException {
        File file = new File(folder, "standin-disc" + disc + ".iso");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No folder " + folder);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image(disc));
        }
        return file;
    }

    public static byte[] image(int disc) {
        return image(disc, files(disc));
    }

    /** The files of disc 1 or 2, by path on the disc. */
    public static Map<String, byte[]> files(int disc) {
        Map<String, byte[]> files = new TreeMap<>();
        files.put("Debug/roominfo.dat", filler("Debug/roominfo.dat", 256));
        if (disc == 1) {
            for (String room : DISC1_ROOMS) files.put(room, pack(roomArchive(roomId(room))));
            files.put("St1/r100_00.dat", filler("St1/r100_00.dat", 96));
            files.put("etc/pl010a.tpl", tpl(4, 0x10a));
            for (String name : DISC1_FILES) files.put(name, filler(name, 64 + name.length() * 8));
        } else {
            for (String room : DISC2_ROOMS) files.put(room, pack(roomArchive(roomId(room))));
        }
        return files;
    }

    private static String roomId(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    /** Builds an image of the given disc number holding the given files. */
    public static byte[] image(int disc, Map<String, byte[]> files) {
        // The folder tree: a map value is either a file's bytes or a subfolder's map.
        TreeMap<String, Object> tree = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            TreeMap<String, Object> folder = tree;
            String[] parts = file.getKey().split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                @SuppressWarnings("unchecked")
                TreeMap<String, Object> next = (TreeMap<String, Object>) folder.computeIfAbsent(
                        parts[i], k -> new TreeMap<String, Object>());
                folder = next;
            }
            folder.put(parts[parts.length - 1], file.getValue());
        }
        List<int[]> entries = new ArrayList<>();   // {flag, name offset, second, third}
        List<byte[]> contents = new ArrayList<>(); // per entry; null for folders
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        entries.add(new int[] {1, 0, 0, 0});
        contents.add(null);
        names.write(0);
        addFolder(tree, 0, entries, contents, names);
        entries.get(0)[3] = entries.size();

        // The file system table starts at 0x2440, which a real disc gives to its apploader; this
        // image has no apploader or main executable, and the executable offset at 0x420 stays
        // zero.
        int tableOffset = 0x2440;
        int tableSize = entries.size() * 12 + names.size();
        int dataStart = align(tableOffset + tableSize);
        int end = dataStart;
        for (int i = 0; i < entries.size(); i++) {
            if (contents.get(i) == null) continue;
            entries.get(i)[2] = end;
            entries.get(i)[3] = contents.get(i).length;
            end = align(end + contents.get(i).length);
        }
        ByteBuffer out = ByteBuffer.allocate(end);
        out.put("SDSE00".getBytes(StandardCharsets.US_ASCII));
        out.put(0x06, (byte) (disc - 1));
        out.putInt(0x1C, 0xC2339F3D);
        out.position(0x20);
        out.put(("Stand-in disc " + disc + " (made-up content)").getBytes(StandardCharsets.US_ASCII));
        out.putInt(0x424, tableOffset);
        out.putInt(0x428, tableSize);
        out.putInt(0x42C, tableSize);
        out.position(tableOffset);
        for (int[] entry : entries) {
            out.putInt(entry[0] << 24 | entry[1]);
            out.putInt(entry[2]);
            out.putInt(entry[3]);
        }
        out.put(names.toByteArray());
        for (int i = 0; i < entries.size(); i++) {
            if (contents.get(i) == null) continue;
            out.position(entries.get(i)[2]);
            out.put(contents.get(i));
        }
        return out.array();
    }

    private static void addFolder(TreeMap<String, Object> folder, int parent, List<int[]> entries,
            List<byte[]> contents, ByteArrayOutputStream names) {
        for (Map.Entry<String, Object> child : folder.entrySet()) {
            int nameOffset = names.size();
            byte[] name = child.getKey().getBytes(StandardCharsets.US_ASCII);
            names.write(name, 0, name.length);
            names.write(0);
            if (child.getValue() instanceof byte[]) {
                entries.add(new int[] {0, nameOffset, 0, 0});
                contents.add((byte[]) child.getValue());
            } else {
                int index = entries.size();
                int[] entry = {1, nameOffset, parent, 0};
                entries.add(entry);
                contents.add(null);
                @SuppressWarnings("unchecked")
                TreeMap<String, Object> sub = (TreeMap<String, Object>) child.getValue();
                addFolder(sub, index, entries, contents, names);
                entry[3] = entries.size();
            }
        }
    }

    private static int align(int value) {
        return (value + 31) & ~31;
    }

    /** A text line naming the file, then filler from a generator seeded by the path. */
    private static byte[] filler(String path, int size) {
        byte[] data = new byte[size];
        new Random(path.hashCode()).nextBytes(data);
        byte[] line = ("stand-in " + path + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(line, 0, data, 0, Math.min(line.length, size));
        return data;
    }

    /** The decoded room archive of a room such as "r100". */
    static byte[] roomArchive(String room) {
        int number = Integer.parseInt(room.substring(1), 16);
        Random random = new Random(number);
        List<byte[]> parts = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        tags.add("SCN ");
        parts.add(scene(random));
        for (int i = 1; i <= 5; i++) {
            // Models: runs of one byte each, so the packed file is shorter than the archive.
            byte[] model = new byte[48 + random.nextInt(64)];
            for (int at = 0; at < model.length; ) {
                int run = Math.min(model.length - at, 4 + random.nextInt(12));
                java.util.Arrays.fill(model, at, at + run, (byte) random.nextInt(256));
                at += run;
            }
            tags.add("MDL ");
            parts.add(model);
        }
        tags.add("TPL ");
        parts.add(tpl(8, number));
        int headerSize = 12 + parts.size() * 12;
        int size = headerSize;
        for (byte[] part : parts) size += part.length;
        ByteBuffer out = ByteBuffer.allocate(size);
        out.put("RMAR".getBytes(StandardCharsets.US_ASCII));
        out.put(room.getBytes(StandardCharsets.US_ASCII));
        out.putInt(parts.size());
        int at = headerSize;
        for (int i = 0; i < parts.size(); i++) {
            out.put(tags.get(i).getBytes(StandardCharsets.US_ASCII));
            out.putInt(at);
            out.putInt(parts.get(i).length);
            at += parts.get(i).length;
        }
        for (byte[] part : parts) out.put(part);
        return out.array();
    }

    /** A floor, walls round it, one or two doors and a few items. */
    private static byte[] scene(Random random) {
        int width = 40 + random.nextInt(5) * 8, depth = 40 + random.nextInt(5) * 8;
        List<short[]> pieces = new ArrayList<>();
        pieces.add(new short[] {0, 0, 0, (short) width, (short) depth, 1});
        pieces.add(new short[] {1, 0, 0, (short) width, 2, 12});
        pieces.add(new short[] {1, 0, (short) (depth - 2), (short) width, 2, 12});
        pieces.add(new short[] {1, 0, 0, 2, (short) depth, 12});
        pieces.add(new short[] {1, (short) (width - 2), 0, 2, (short) depth, 12});
        int doors = 1 + random.nextInt(2);
        for (int i = 0; i < doors; i++)
            pieces.add(new short[] {2, (short) (8 + random.nextInt(width - 20)), 0, 6, 2, 10});
        int items = 1 + random.nextInt(3);
        for (int i = 0; i < items; i++)
            pieces.add(new short[] {3, (short) (4 + random.nextInt(width - 10)),
                    (short) (4 + random.nextInt(depth - 10)), 2, 2, 2});
        ByteBuffer out = ByteBuffer.allocate(2 + pieces.size() * 12);
        out.putShort((short) pieces.size());
        for (short[] piece : pieces) {
            out.put((byte) piece[0]).put((byte) 0);
            for (int i = 1; i < piece.length; i++) out.putShort(piece[i]);
        }
        return out.array();
    }

    /** A TPL of count solid 8x8 RGB565 images, their colours spread round the hue circle. */
    static byte[] tpl(int count, int seed) {
        int headers = 0x0C + count * 8;
        int dataStart = align(headers + count * 0x24);
        int imageSize = 8 * 8 * 2;
        ByteBuffer out = ByteBuffer.allocate(dataStart + count * imageSize);
        out.putInt(0x0020AF30).putInt(count).putInt(0x0C);
        for (int i = 0; i < count; i++) out.putInt(headers + i * 0x24).putInt(0);
        for (int i = 0; i < count; i++) {
            out.position(headers + i * 0x24);
            out.putShort((short) 8).putShort((short) 8).putInt(4).putInt(dataStart + i * imageSize);
            // Wrap S and T, minification and magnification filters, LOD bias, edge LOD, min and
            // max LOD, unpacked.
            out.putInt(0).putInt(0).putInt(1).putInt(1).putFloat(0f).put(new byte[4]);
        }
        for (int i = 0; i < count; i++) {
            float hue = ((seed * 37 + i * 360 / count) % 360) / 60f;
            int sector = (int) hue;
            float f = hue - sector;
            float[][] rgb = {{1, f, 0}, {1 - f, 1, 0}, {0, 1, f}, {0, 1 - f, 1}, {f, 0, 1}, {1, 0, 1 - f}};
            float[] c = rgb[sector % 6];
            int colour = (Math.round(c[0] * 31) << 11) | (Math.round(c[1] * 63) << 5) | Math.round(c[2] * 31);
            out.position(dataStart + i * imageSize);
            // Pixels go in plain row order, not the 4x4 tiles that TPL RGB565 data uses on a real
            // disc; because each image is one colour, both orders give the same bytes.
            for (int p = 0; p < 64; p++) out.putShort((short) colour);
        }
        return out.array();
    }

    /** Packs data into the "PKB1" form decodeRoom reads. */
    static byte[] pack(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('P'); out.write('K'); out.write('B'); out.write('1');
        out.write(data.length >>> 24); out.write(data.length >>> 16);
        out.write(data.length >>> 8); out.write(data.length);
        int at = 0;
        while (at < data.length) {
            int run = 1;
            while (at + run < data.length && run < 130 && data[at + run] == data[at]) run++;
            if (run >= 3) {
                out.write(run + 0x7D);
                out.write(data[at]);
                at += run;
                continue;
            }
            // Literals up to the next run of three or the 128-byte limit.
            int start = at;
            while (at < data.length && at - start < 128
                    && !(at + 2 < data.length && data[at] == data[at + 1] && data[at] == data[at + 2])) at++;
            out.write(at - start - 1);
            out.write(data, start, at - start);
        }
        return out.toByteArray();
    }
}
