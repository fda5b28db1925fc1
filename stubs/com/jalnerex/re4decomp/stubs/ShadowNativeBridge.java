/*
 * Stand-in for the native core libre4decomp (the game engine and renderer), which cannot be had
 * here: a Robolectric shadow that gives the natives of NativeBridge plain bodies, each answer
 * computed from what the app handed in. Missing art comes back as plain placeholders.
 */
package com.jalnerex.re4decomp.stubs;

import com.jalnerex.re4decomp.NativeBridge;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {
    @Resetter
    public static void reset() {
        resetRoomFiles();
        resetStartup();
        resetRoom();
    }

    // ---- Room files: decodeRoom, inspectArchive, inspectScene ----

    // The room file formats are those StandInDisc describes at its top: a packed "PKB1" room
    // file decodes to an "RMAR" room archive with a "SCN " scene and a "TPL " texture entry.

    @org.robolectric.annotation.Implementation
    protected static String decodeRoom(String sourcePath, String outputPath) {
        java.io.File source = new java.io.File(sourcePath);
        try {
            byte[] packed = RoomFiles.read(source);
            byte[] room = RoomFiles.unpack(packed);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(outputPath)) {
                out.write(room);
            }
            RoomFiles.Archive archive = RoomFiles.archive(room);
            return archive.room + " · " + packed.length + " packed bytes → " + room.length
                    + " bytes · " + archive.tags.length + " entries";
        } catch (java.io.IOException error) {
            return "Not decoded: " + source.getName() + ": " + error.getMessage();
        }
    }

    @org.robolectric.annotation.Implementation
    protected static String inspectArchive(String archivePath, String previewPath, int previewIndex) {
        try {
            byte[] data = RoomFiles.read(new java.io.File(archivePath));
            RoomFiles.Archive archive = RoomFiles.archive(data);
            StringBuilder text = new StringBuilder("Room archive " + archive.room + " · "
                    + archive.tags.length + " entries · " + data.length + " bytes");
            int texture = -1;
            for (int i = 0; i < archive.tags.length; i++) {
                text.append('\n').append(i).append(' ').append(archive.tags[i].trim()).append(" · ")
                        .append(archive.sizes[i]).append(" bytes");
                if (archive.tags[i].equals("SCN ")) {
                    text.append(" · ").append(RoomFiles.u16(data, archive.offsets[i])).append(" pieces");
                } else if (archive.tags[i].equals("TPL ")) {
                    int images = RoomFiles.tplImages(data, archive.offsets[i], archive.sizes[i]);
                    text.append(" · ").append(images).append(" images");
                    if (texture < 0) texture = i;
                }
            }
            if (previewPath != null && !previewPath.isEmpty()) {
                int images = texture < 0 ? 0
                        : RoomFiles.tplImages(data, archive.offsets[texture], archive.sizes[texture]);
                if (previewIndex < 0 || previewIndex >= images) {
                    text.append("\nPreview: no image ").append(previewIndex).append(" (")
                            .append(images).append(" images)");
                } else {
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(previewPath)) {
                        out.write(data, archive.offsets[texture], archive.sizes[texture]);
                    }
                    int header = (int) RoomFiles.u32(data, archive.offsets[texture] + 12 + previewIndex * 8);
                    int at = archive.offsets[texture] + header;
                    text.append("\nPreview: image ").append(previewIndex).append(" of ").append(images)
                            .append(", ").append(RoomFiles.u16(data, at + 2)).append('×')
                            .append(RoomFiles.u16(data, at)).append(", format ")
                            .append(RoomFiles.u32(data, at + 4));
                }
            }
            return text.toString();
        } catch (java.io.IOException error) {
            return "Not a room archive: " + error.getMessage();
        }
    }

    @org.robolectric.annotation.Implementation
    protected static String inspectScene(String scenePath) {
        try {
            byte[] data = RoomFiles.read(new java.io.File(scenePath));
            RoomFiles.Archive archive = RoomFiles.archive(data);
            int scene = java.util.Arrays.asList(archive.tags).indexOf("SCN ");
            if (scene < 0) throw new java.io.IOException("no scene entry");
            int at = archive.offsets[scene];
            int count = RoomFiles.u16(data, at);
            if (2 + count * 12 > archive.sizes[scene]) throw new java.io.IOException("scene is cut short");
            String[] kinds = {"floor", "wall", "door", "item"};
            int[] counts = new int[kinds.length];
            int width = 0, depth = 0;
            for (int i = 0; i < count; i++) {
                int piece = at + 2 + i * 12;
                int kind = data[piece] & 0xFF;
                if (kind >= kinds.length) throw new java.io.IOException("unknown piece kind " + kind);
                counts[kind]++;
                width = Math.max(width, (short) RoomFiles.u16(data, piece + 2) + RoomFiles.u16(data, piece + 6));
                depth = Math.max(depth, (short) RoomFiles.u16(data, piece + 4) + RoomFiles.u16(data, piece + 8));
            }
            StringBuilder text = new StringBuilder("Room " + archive.room + " · " + count + " pieces:");
            for (int k = 0; k < kinds.length; k++) {
                text.append(k == 0 ? " " : ", ").append(counts[k]).append(' ').append(kinds[k])
                        .append(counts[k] == 1 ? "" : "s");
            }
            return text.append(" · ").append(width).append('×').append(depth).append(" units\n")
                    .append(archive.tags.length).append(" archive entries, ").append(data.length)
                    .append(" bytes").toString();
        } catch (java.io.IOException error) {
            return "Not a room scene: " + error.getMessage();
        }
    }

    /** Reading the stand-in room formats. */
    static final class RoomFiles {
        static final class Archive {
            String room;
            String[] tags;
            int[] offsets, sizes;
        }

        static byte[] read(java.io.File file) throws java.io.IOException {
            if (!file.isFile()) throw new java.io.IOException("file missing");
            if (file.length() > 64L * 1024L * 1024L) throw new java.io.IOException("file too large");
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                return in.readAllBytes();
            }
        }

        /** Expands a "PKB1" file; its declared length must come out exactly. */
        static byte[] unpack(byte[] packed) throws java.io.IOException {
            if (packed.length < 8 || packed[0] != 'P' || packed[1] != 'K' || packed[2] != 'B'
                    || packed[3] != '1') throw new java.io.IOException("not a packed room file");
            long length = u32(packed, 4);
            if (length > 64L * 1024L * 1024L) throw new java.io.IOException("declared size too large");
            byte[] out = new byte[(int) length];
            int at = 8, written = 0;
            while (at < packed.length) {
                int t = packed[at++] & 0xFF;
                int count = t < 0x80 ? t + 1 : t - 0x7D;
                if (t < 0x80 ? at + count > packed.length : at >= packed.length)
                    throw new java.io.IOException("packed data cut short");
                if (written + count > out.length) throw new java.io.IOException("packed data too long");
                if (t < 0x80) {
                    System.arraycopy(packed, at, out, written, count);
                    at += count;
                } else {
                    java.util.Arrays.fill(out, written, written + count, packed[at++]);
                }
                written += count;
            }
            if (written != out.length) throw new java.io.IOException("packed data too short");
            return out;
        }

        static Archive archive(byte[] data) throws java.io.IOException {
            if (data.length < 12 || data[0] != 'R' || data[1] != 'M' || data[2] != 'A' || data[3] != 'R')
                throw new java.io.IOException("not a room archive");
            long count = u32(data, 8);
            if (count > (data.length - 12) / 12) throw new java.io.IOException("entry table cut short");
            Archive archive = new Archive();
            archive.room = new String(data, 4, 4, java.nio.charset.StandardCharsets.US_ASCII);
            archive.tags = new String[(int) count];
            archive.offsets = new int[(int) count];
            archive.sizes = new int[(int) count];
            for (int i = 0; i < count; i++) {
                int at = 12 + i * 12;
                archive.tags[i] = new String(data, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
                long offset = u32(data, at + 4), size = u32(data, at + 8);
                if (offset + size > data.length) throw new java.io.IOException("entry " + i + " out of bounds");
                archive.offsets[i] = (int) offset;
                archive.sizes[i] = (int) size;
            }
            return archive;
        }

        /** The image count of a TPL inside data, or 0 when it is no TPL. */
        static int tplImages(byte[] data, int at, int size) {
            if (size < 12 || u32(data, at) != 0x0020AF30L) return 0;
            long images = u32(data, at + 4);
            return images > (size - 12) / 8 ? 0 : (int) images;
        }

        static int u16(byte[] data, int at) {
            return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
        }

        static long u32(byte[] data, int at) {
            return (data[at] & 0xFFL) << 24 | (data[at + 1] & 0xFFL) << 16
                    | (data[at + 2] & 0xFFL) << 8 | (data[at + 3] & 0xFFL);
        }
    }

    static void resetRoomFiles() {
        // The room-file natives keep no state between calls.
    }

    // ---- Title, options and memory card screens, startup audio, saves ----

    static void resetStartup() {
    }

    // ---- Room runtime: scene, input, case, pickup, save, death, cheats, overlays, room requests ----

    static void resetRoom() {
    }
}
