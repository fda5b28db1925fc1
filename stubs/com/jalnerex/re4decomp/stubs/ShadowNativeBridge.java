/*
 * Stand-in for the native core libre4decomp (the game engine and renderer), which cannot be had
 * here: a Robolectric shadow that gives the natives of NativeBridge plain bodies, each answer
 * computed from what the app handed in. Missing art comes back as plain placeholders.
 */
package com.jalnerex.re4decomp.stubs;

import android.graphics.Color;

import com.jalnerex.re4decomp.NativeBridge;
import com.jalnerex.re4decomp.RoomCatalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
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
            int texture = -1, textureImages = 0;
            for (int i = 0; i < archive.tags.length; i++) {
                text.append('\n').append(i).append(' ').append(archive.tags[i].trim()).append(" · ")
                        .append(archive.sizes[i]).append(" bytes");
                if (archive.tags[i].equals("SCN ")) {
                    text.append(" · ").append(RoomFiles.u16(data, archive.offsets[i])).append(" pieces");
                } else if (archive.tags[i].equals("TPL ")) {
                    int images = RoomFiles.tplImages(data, archive.offsets[i], archive.sizes[i]);
                    text.append(" · ").append(images).append(" images");
                    if (texture < 0) { texture = i; textureImages = images; }
                }
            }
            if (previewPath != null && !previewPath.isEmpty()) {
                if (previewIndex < 0 || previewIndex >= textureImages) {
                    text.append("\nPreview: no image ").append(previewIndex).append(" (")
                            .append(textureImages).append(" images)");
                } else {
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(previewPath)) {
                        out.write(data, archive.offsets[texture], archive.sizes[texture]);
                    }
                    int header = (int) RoomFiles.u32(data, archive.offsets[texture] + 12 + previewIndex * 8);
                    int at = archive.offsets[texture] + header;
                    text.append("\nPreview: image ").append(previewIndex).append(" of ").append(textureImages)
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
            int[][] pieces = RoomFiles.pieces(data, archive);
            String[] kinds = {"floor", "wall", "door", "item"};
            int[] counts = new int[kinds.length];
            int width = 0, depth = 0;
            for (int[] piece : pieces) {
                int kind = piece[0];
                if (kind >= kinds.length) throw new java.io.IOException("unknown piece kind " + kind);
                counts[kind]++;
                width = Math.max(width, piece[1] + piece[3]);
                depth = Math.max(depth, piece[2] + piece[4]);
            }
            StringBuilder text = new StringBuilder("Room " + archive.room + " · " + pieces.length + " pieces:");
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

        /** The pieces of the archive's scene entry, each {kind, x, z, width, depth}. */
        static int[][] pieces(byte[] data, Archive archive) throws java.io.IOException {
            int scene = java.util.Arrays.asList(archive.tags).indexOf("SCN ");
            if (scene < 0) throw new java.io.IOException("no scene entry");
            int at = archive.offsets[scene];
            int[][] pieces = new int[u16(data, at)][];
            if (2 + pieces.length * 12 > archive.sizes[scene]) throw new java.io.IOException("scene is cut short");
            for (int i = 0; i < pieces.length; i++) {
                int piece = at + 2 + i * 12;
                pieces[i] = new int[] {data[piece] & 0xFF, (short) u16(data, piece + 2), (short) u16(data, piece + 4),
                        u16(data, piece + 6), u16(data, piece + 8)};
            }
            return pieces;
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

    // The screens before a room: every layout is made by a rule from its id, every texture is a
    // plain placeholder (a solid pastel block whose colour comes from its id, seven-segment
    // digits, glyphs as blocks). Layout coordinates are centred on the 640x480 picture, y up.

    /** The disc folder startupConfigure was given; layouts are answered only once it is set. */
    static String startupDirectory;
    static boolean audioOn;
    public static int displayBrightness = 64;
    /** Frames the startup voice still plays; it runs down only by what renderAudio renders. */
    static int startupVoiceFrames;

    /** The font sheet layout 3000 names: 8 x 8 cells of 32 pixels. */
    static final int FONT_SHEET = 3001;
    /** Seven-segment digit strips: 263 brightness, 513 slot number, 520 save fields. */
    static final int SAVE_DIGITS = 520;
    /** Voices of group 6 last this long; other cues are short sounds and no voice. */
    static final int VOICE_FRAMES = 48000 * 3 / 4;
    /** Marks the body of a save this stand-in made, right after the 0x1E-byte header. */
    static final byte[] SAVE_TAG = "STAND-IN ENGINE SAVE 1".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    @Implementation
    protected static void startupConfigure(String directory, int disc) {
        if (directory == null || !new java.io.File(directory).isDirectory())
            throw new IllegalStateException("Disc " + disc + " is missing");
        startupDirectory = directory;
    }

    @Implementation
    protected static String startupLayout(int id) {
        if (startupDirectory == null) return null;
        if (id == 3000) {
            StringBuilder bearings = new StringBuilder();
            for (int glyph = 0; glyph < 64; glyph++) {
                int[] bearing = glyphBearing(glyph);
                bearings.append(glyph == 0 ? "" : ",").append('[').append(bearing[0]).append(',')
                        .append(bearing[1]).append(']');
            }
            return "{\"bearings\":[" + bearings + "],\"sheets\":[" + FONT_SHEET + "]}";
        }
        if (id >= 4000 && id < 6000) return "{\"glyphs\":" + glyphRows(id) + "}";
        return "{\"units\":" + StartupUnits.of(id) + "}";
    }

    /** {width, height, pixels...}: solid blocks coloured by id (darker by frame), digit strips, the font sheet. */
    @Implementation
    protected static int[] startupTexture(int id, int frame) {
        if (startupDirectory == null) return null;
        if (id == FONT_SHEET) return fontSheet();
        if (id == 263 || id == 513 || id == SAVE_DIGITS) return digit(frame, id == 513 ? 0xFFFFE080 : -1);
        return solid(16, 16, android.graphics.Color.HSVToColor(
                new float[] {id * 47 % 360, .45f, Math.max(.55f, .95f - frame * .08f)}));
    }

    /** {width, height, pixels...} of one colour. */
    private static int[] solid(int width, int height, int colour) {
        int[] texture = new int[2 + width * height];
        texture[0] = width;
        texture[1] = height;
        java.util.Arrays.fill(texture, 2, texture.length, colour);
        return texture;
    }

    /** Draws one textured rectangle into the frame: nearest texel, tint, then source-over. */
    @Implementation
    protected static void startupCompose(int[] frame, int[] texture, int[] mask, float[] shader) {
        int tw = (int) shader[0], th = (int) shader[1];
        float alpha = Math.max(0, Math.min(255, shader[17])) / 255f;
        for (int y = (int) shader[22]; y < (int) shader[24]; y++)
            for (int x = (int) shader[21]; x < (int) shader[23]; x++) {
                float px = x + .5f, py = y + .5f;
                float cx = shader[4] * px + shader[5] * py + shader[6];
                float cy = shader[7] * px + shader[8] * py + shader[9];
                if (cx < shader[10] || cx >= shader[12] || cy < shader[11] || cy >= shader[13]) continue;
                int u = (int) ((cx - shader[10]) / (shader[12] - shader[10]) * tw);
                int v = (int) ((cy - shader[11]) / (shader[13] - shader[11]) * th);
                int texel = texture[Math.min(th - 1, v) * tw + Math.min(tw - 1, u)];
                float a = (texel >>> 24) / 255f * alpha;
                int target = frame[y * 640 + x], out = 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float source = (texel >> shift & 255) * shader[16 - shift / 8] / 255f;
                    float below = target >> shift & 255;
                    out |= Math.max(0, Math.min(255, Math.round(source * a + below * (1 - a)))) << shift;
                }
                frame[y * 640 + x] = out;
            }
    }

    /** Group 6 cues are the startup voices; any other cue is a short sound. */
    @Implementation
    protected static void startupCue(int group, int cue) {
        if (group == 6) startupVoiceFrames = VOICE_FRAMES;
    }

    @Implementation
    protected static boolean startupVoiceEnded() {
        return startupVoiceFrames <= 0;
    }

    @Implementation
    protected static void audioActive(boolean active) {
        audioOn = active;
    }

    /** Silence for every frame asked for; the startup voice runs down by what was rendered. */
    @Implementation
    protected static int renderAudio(short[] pcm) {
        java.util.Arrays.fill(pcm, (short) 0);
        int frames = pcm.length / 2;
        if (audioOn) startupVoiceFrames = Math.max(0, startupVoiceFrames - frames);
        return frames;
    }

    @Implementation
    protected static void configureDisplayBrightness(int brightness) {
        displayBrightness = brightness;
    }

    /** "" for a save that saveBytes made, otherwise what is wrong with it. */
    @Implementation
    protected static String savedGameProblem(byte[] save) {
        if (save == null || save.length < SAVE_SIZE) return "Save file is too short";
        if (RoomFiles.u32(save, 0) != SAVE_MAGIC) return "Not a save file";
        if (checksum(save) != (int) RoomFiles.u32(save, 4)) return "Save file is corrupted";
        if (!java.util.Arrays.equals(SAVE_TAG, java.util.Arrays.copyOfRange(save, 0x1E, 0x1E + SAVE_TAG.length)))
            return "Save was made by another engine";
        int mode = save[0x0B] & 0xFF;
        if (mode < 1 || mode > 3) return "Unknown save mode " + mode;
        return "";
    }

    static final int SAVE_SIZE = 60156;
    static final int SAVE_MAGIC = 0x47534156;

    /**
     * A 60156-byte save in the header layout that OriginalSaveHeader documents (big-endian:
     * magic "GSAV", checksum of the bytes from 0x08, room u16, game mode, mode, chapter, round,
     * save count u16, play seconds u32, year u16, month 0-11, day, hour, minute, second, weekday,
     * day of year u16), followed by this stand-in's tag. {@code time} is saveGame's: second,
     * minute, hour, day, month, year, weekday, day of year.
     */
    public static byte[] saveBytes(int room, int gameMode, int mode, int chapter, int round,
            int saveCount, int seconds, int[] time) {
        byte[] save = new byte[SAVE_SIZE];
        writeInt(save, 0, SAVE_MAGIC);
        save[0x08] = (byte) (room >> 8);
        save[0x09] = (byte) room;
        save[0x0A] = (byte) gameMode;
        save[0x0B] = (byte) mode;
        save[0x0C] = (byte) chapter;
        save[0x0D] = (byte) round;
        save[0x0E] = (byte) (saveCount >> 8);
        save[0x0F] = (byte) saveCount;
        writeInt(save, 0x10, seconds);
        save[0x14] = (byte) (time[5] >> 8);
        save[0x15] = (byte) time[5];
        save[0x16] = (byte) time[4];
        save[0x17] = (byte) time[3];
        save[0x18] = (byte) time[2];
        save[0x19] = (byte) time[1];
        save[0x1A] = (byte) time[0];
        save[0x1B] = (byte) time[6];
        save[0x1C] = (byte) (time[7] >> 8);
        save[0x1D] = (byte) time[7];
        System.arraycopy(SAVE_TAG, 0, save, 0x1E, SAVE_TAG.length);
        writeInt(save, 4, checksum(save));
        return save;
    }

    /** The sum of the bytes from 0x08 on, kept in the header at 0x04. */
    private static int checksum(byte[] save) {
        long sum = 0;
        for (int i = 8; i < save.length; i++) sum += save[i] & 0xFF;
        return (int) sum;
    }

    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >> (24 - 8 * i));
    }

    /** Glyph 0 and 1 are the choice markers (off, on); the others are blocks of five widths. */
    static int[] glyphBearing(int glyph) {
        int width = glyph < 2 ? 20 : 10 + glyph % 5 * 3;
        return new int[] {16 - width / 2, 16 + width / 2 + 2};
    }

    /** Word blocks by a rule from the id; card prompts (CardFlow's confirm messages) add two choices. */
    static String glyphRows(int id) {
        StringBuilder rows = new StringBuilder("[");
        int words = 2 + id % 3;
        for (int word = 0; word < words; word++) {
            if (word > 0) rows.append("[0,0,0],");
            for (int letter = 0, length = 2 + (id + word * 3) % 5; letter < length; letter++)
                rows.append('[').append(2 + (id * 7 + word * 11 + letter * 5) % 62).append(",0,0],");
        }
        int card = id - 5000;
        if (card == 15 || card == 16 || card == 17 || card == 18 || card == 19 || card == 22)
            rows.append("[0,1,99],[20,1,0],[30,1,0],[40,1,0],[0,1,0],[0,1,0],[0,1,0],[0,1,99],[25,1,0],[35,1,0],");
        rows.setLength(rows.length() - 1);
        return rows.append(']').toString();
    }

    private static int[] fontSheet() {
        int[] sheet = new int[2 + 256 * 256];
        sheet[0] = sheet[1] = 256;
        for (int glyph = 0; glyph < 64; glyph++) {
            int[] bearing = glyphBearing(glyph);
            int left = glyph % 8 * 32, top = glyph / 8 * 32;
            for (int y = 6; y < 26; y++)
                for (int x = bearing[0]; x < bearing[1] - 2; x++) {
                    boolean edge = y == 6 || y == 25 || x == bearing[0] || x == bearing[1] - 3;
                    // Markers: 0 an outline, 1 filled; blocks leave out one row band by their index.
                    boolean on = glyph == 0 ? edge : glyph == 1 || (y - 6) / 5 != glyph % 4;
                    if (on) sheet[2 + (top + y) * 256 + left + x] = -1;
                }
        }
        return sheet;
    }

    /** Frames 0-9 are digits, 10 a dash, 11 a colon: 16 x 24 seven-segment shapes. */
    private static int[] digit(int frame, int colour) {
        final int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0x40, 0};
        int bits = segments[Math.floorMod(frame, segments.length)];
        int[] texture = new int[2 + 16 * 24];
        texture[0] = 16;
        texture[1] = 24;
        for (int y = 0; y < 24; y++)
            for (int x = 0; x < 16; x++) {
                boolean left = x >= 2 && x < 5, right = x >= 11 && x < 14, across = x >= 2 && x < 14;
                boolean upper = y >= 2 && y < 12, lower = y >= 11 && y < 22;
                boolean on = (bits & 1) != 0 && across && y >= 2 && y < 5
                        || (bits & 2) != 0 && right && upper || (bits & 4) != 0 && right && lower
                        || (bits & 8) != 0 && across && y >= 19 && y < 22
                        || (bits & 16) != 0 && left && lower || (bits & 32) != 0 && left && upper
                        || (bits & 64) != 0 && across && y >= 11 && y < 14
                        || frame == 11 && x >= 6 && x < 10 && (y >= 6 && y < 10 || y >= 15 && y < 19);
                if (on) texture[2 + y * 16 + x] = colour;
            }
        return texture;
    }

    /** The units of the startup layouts and subscreen views, in the JSON form StartupArt.Unit reads. */
    static final class StartupUnits {
        private final StringBuilder json = new StringBuilder("[");
        private final int layout;
        private int count;
        private String last;

        private StartupUnits(int layout) {
            this.layout = layout;
        }

        /** A unit drawn with its own placeholder texture (piece {@code piece} of the layout). */
        private StartupUnits piece(int mark, int parent, int piece, float x, float y, float w, float h) {
            return unit(mark, parent, 0, 40000 + layout * 20 + piece, 1, x, y, w, h);
        }

        private StartupUnits unit(int mark, int parent, int kind, int texture, int frames,
                float x, float y, float w, float h) {
            flush();
            last = String.format(java.util.Locale.ROOT, "{\"mark\":%d,\"unit\":%d,\"parent\":%d,"
                    + "\"kind\":%d,\"flags\":8,\"texture\":%d,\"mask\":255,\"loop\":%%LOOP%%,"
                    + "\"scaleType\":0,\"rotAxis\":2,\"anchor\":0,\"blend\":0,\"order\":1,"
                    + "\"textureFlags\":0,\"textureFrames\":%d,\"transType\":0,\"transSub\":0,"
                    + "\"x\":%.1f,\"y\":%.1f,\"width\":%.1f,\"height\":%.1f,\"rotation\":0,"
                    + "\"color\":%%COLOR%%,\"color1\":%%COLOR1%%,\"curves\":[%%C0%%,[],%%C2%%,[]],"
                    + "\"path\":%%PATH%%}", mark, count++, parent, kind, texture, frames, x, y, w, h);
            return set("LOOP", "0").set("COLOR", "[255,255,255,255]").set("COLOR1", "[0,0,0,0]")
                    .set("C0", "[]").set("C2", "[]").set("PATH", "[]");
        }

        /** A visible unit of a subscreen view, whose texture is its own unit number. */
        private StartupUnits view(int mark, float x, float y, float w, float h, int alpha) {
            return unit(mark, 255, 0, count, 1, x, y, w, h).tint(255, 255, 255, alpha);
        }

        /** A group: never drawn, moves its children (parent numbers are unit numbers). */
        private StartupUnits group(int mark, float x, float y) {
            return unit(mark, 255, 1, 255, 1, x, y, 0, 0);
        }

        private StartupUnits set(String key, String value) {
            return replace("%" + key + "%", value);
        }

        private StartupUnits tint(int r, int g, int b, int a) {
            return replace("\"color\":[255,255,255,255]", "\"color\":[" + r + "," + g + "," + b + "," + a + "]");
        }

        private StartupUnits replace(String from, String to) {
            last = last.replace(from, to);
            return this;
        }

        /** Alpha rises from 0 to 255 between the two frames (before the first it is 0). */
        private StartupUnits fadeIn(int from, int to) {
            return replace("\"curves\":[[],[],[]", "\"curves\":[[],[],[[" + from + ",0,0,0],[" + to + ",255,0,0]]");
        }

        /** Crossfades to {@code towards} and back every {@code period} frames. */
        private StartupUnits pulse(String towards, int period) {
            return replace("\"color1\":[0,0,0,0]", "\"color1\":" + towards)
                    .replace("\"loop\":0", "\"loop\":4")
                    .replace("\"curves\":[[],[],[]", "\"curves\":[[],[],[[0,0,0,0],[" + period / 2
                            + ",0.7,0,0],[" + period + ",0,0,0]]");
        }

        /** A straight path from (0,0) to (dx,dy) run over {@code frames}, with the given keys. */
        private StartupUnits path(float dx, float dy, int frames, int keys) {
            StringBuilder curve = new StringBuilder("[");
            for (int key = 0; key < keys; key++)
                curve.append(key == 0 ? "" : ",").append('[').append(frames * key / (keys - 1))
                        .append(',').append(key / (float) (keys - 1)).append(",0,0]");
            return replace("\"curves\":[[]", "\"curves\":[" + curve + "]")
                    .replace("\"path\":[]", "\"path\":[[0,0,0],[" + dx + "," + dy + ",0]]");
        }

        private void flush() {
            if (last == null) return;
            json.append(count > 1 ? "," : "").append(last);
            last = null;
        }

        /** The units as a JSON array. */
        private String finish() {
            flush();
            return json.append(']').toString();
        }

        static String of(int id) {
            StartupUnits u = new StartupUnits(id);
            switch (id) {
                case 11: // logo
                    u.piece(255, 255, 0, 0, 10, 240, 90).piece(255, 255, 1, 0, -60, 160, 12);
                    break;
                case 6: // title over the timeline, then behind the menu
                    u.piece(255, 255, 2, 0, -20, 220, 16).fadeIn(300, 420)
                            .piece(255, 255, 1, 0, 90, 360, 100).fadeIn(120, 300)
                            .piece(255, 255, 0, 0, 0, 640, 480).tint(90, 40, 40, 255).fadeIn(0, 60);
                    break;
                case 8: // menu: new game, load, options; odd marks are the cursor bars
                    for (int row = 0; row < 3; row++)
                        u.piece(2 + 2 * row, 255, row, 0, -78 - 20 * row, 180, 16).fadeIn(0, 15);
                    for (int row = 0; row < 3; row++)
                        u.piece(new int[] {1, 5, 3}[row], 255, 3, 0, -78 - 20 * row, 230, 20)
                                .tint(255, 230, 90, 255).pulse("[255,255,255,255]", 30);
                    break;
                case 13: // options background
                    u.piece(255, 255, 0, 0, 0, 640, 480).tint(60, 60, 110, 255);
                    break;
                case 1009: // options frame: title bar and help box
                    u.piece(255, 255, 0, 0, 190, 600, 40).piece(255, 255, 1, 0, -98, 600, 64)
                            .tint(120, 120, 120, 255);
                    break;
                case 1010: // options top page: heading 2, items 3-6
                    u.piece(2, 255, 0, 0, 110, 260, 22);
                    for (int item = 0; item < 4; item++) u.piece(3 + item, 255, 1 + item, 0, 50 - 30 * item, 240, 20);
                    break;
                case 1012: { // controller page: rows, values left (on) and right, state pictures
                    int[] rows = {2, 5, 17, 9}, positive = {3, 6, 18}, negative = {4, 7, 19};
                    int[][] pictures = {{10, 11}, {12, 13}, {21, 20}};
                    for (int row = 0; row < 4; row++) {
                        float y = new float[] {78, 43, 8, -32}[row];
                        u.piece(rows[row], 255, row, -150, y, 200, 18);
                        if (row == 3) break;
                        u.piece(positive[row], 255, 4, 40, y, 80, 18).piece(negative[row], 255, 5, 150, y, 80, 18);
                        u.piece(pictures[row][0], 255, 6 + row * 2, 250, y, 30, 18)
                                .piece(pictures[row][1], 255, 7 + row * 2, 250, y, 30, 18);
                    }
                    break;
                }
                case 1013: // brightness: slider 9..16 with knob 1, value digits 2-3, signs 4-5, back 6
                    u.piece(1, 255, 0, 0, 40, 16, 28).piece(255, 255, 1, 0, 40, 400, 8)
                            .piece(9, 255, 1, -200, 40, 4, 4).piece(16, 255, 1, 200, 40, 4, 4)
                            .unit(2, 255, 0, 263, 1, -10, 90, 20, 30).unit(3, 255, 0, 263, 1, 12, 90, 20, 30)
                            .piece(4, 255, 2, -40, 90, 16, 6).piece(5, 255, 3, -40, 90, 16, 16)
                            .piece(6, 255, 4, 0, -50, 160, 20);
                    for (int step = 0; step < 5; step++)
                        u.piece(255, 255, 5, -120 + 60 * step, -10, 50, 30)
                                .tint(64 * step, 64 * step, 64 * step, 255);
                    break;
                case 1014: // audio: modes 1, 0, 2 and back; pictures 10-12 of the chosen mode
                    for (int row = 0; row < 4; row++)
                        u.piece(2 + row, 255, row, -80, new float[] {80, 45, 0, -40}[row], 220, 20);
                    u.piece(10, 255, 4, 180, 20, 90, 40).piece(11, 255, 5, 180, 20, 40, 40)
                            .piece(12, 255, 6, 180, 20, 130, 40);
                    break;
                case 2005: // save strip; mark 1 moves while writing (cues at its keys from the fifth)
                    u.piece(1, 255, 0, -250, -200, 24, 24).path(500, 0, 30, 6)
                            .piece(255, 255, 1, -200, -200, 120, 20).piece(255, 255, 2, 0, -200, 600, 30);
                    break;
                case 2008: // load strip with its arrow mark 2
                    u.piece(2, 255, 0, -270, -200, 16, 16).piece(255, 255, 1, -200, -200, 120, 20)
                            .piece(255, 255, 2, 0, -200, 600, 30);
                    break;
                case 2009: // message box 0 and its frame 1
                    u.piece(0, 255, 0, 0, 0, 460, 130).tint(30, 30, 30, 230)
                            .piece(1, 255, 1, 0, 0, 470, 140).tint(200, 200, 200, 255);
                    break;
                case 2007: // card screen: rows' group 0, cursor frame 1, paths 8 (down), 9 (up), 10 (entry)
                    u.group(0, 0, 0).group(8, 0, -36).path(0, 36, 6, 2).group(9, 0, 36).path(0, -36, 6, 2)
                            .group(10, 0, -150).path(0, 150, 10, 2)
                            .piece(1, 255, 0, 0, 0, 420, 40).tint(255, 220, 80, 255)
                            .piece(255, 255, 1, 0, 200, 600, 36).piece(255, 255, 2, 0, 0, 640, 480)
                            .tint(40, 50, 70, 255);
                    break;
                case 2006: { // one slot row; group 22 holds what a save shows; the card goes last (drawn first)
                    u.unit(1, 255, 0, 513, 1, -270, -24, 12, 20).unit(2, 255, 0, 513, 1, -256, -24, 12, 20)
                            .group(22, 0, 0);
                    int group = 2;
                    int[][] labels = {{7, -210}, {6, -210}, {33, -210}, {25, -210}, {23, -110}, {24, -110}, {4, -155}};
                    for (int i = 0; i < labels.length; i++)
                        u.piece(labels[i][0], group, 1 + i, labels[i][1], -24, i == 6 ? 6 : 40, i == 6 ? 3 : 14);
                    int[] digits = {3, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
                    float[] x = {-165, -145, -60, -49, -38, 0, 11, 21, 31, 42, 52, 62, 73, 100, 111};
                    for (int i = 0; i < digits.length; i++)
                        u.unit(digits[i], group, 0, SAVE_DIGITS, 12, x[i], -24, 10, 16);
                    u.piece(32, group, 8, -60, -24, 200, 14).tint(255, 90, 90, 255)
                            .piece(255, 255, 0, -85, -24, 400, 32).tint(200, 200, 200, 255);
                    break;
                }
                case 7005: // death: the title fades in (mark 0 is hidden by the app)
                    u.piece(0, 255, 0, 0, 0, 640, 480).piece(255, 255, 1, 0, 40, 300, 50)
                            .tint(200, 30, 30, 255).fadeIn(20, 90);
                    break;
                case 7006: // continue: yes (group 64) on the left, no (group 48) on the right, cursors 0 and 1
                    u.group(64, 0, 0).piece(255, 0, 0, -120, -80, 160, 30).group(48, 0, 0)
                            .piece(255, 2, 1, 120, -80, 160, 30)
                            .piece(0, 255, 2, -120, -80, 180, 40).pulse("[255,255,255,255]", 30)
                            .piece(1, 255, 2, 120, -80, 180, 40).pulse("[255,255,255,255]", 30);
                    break;
                case 6031: { // cockpit gauge at the lower right: level colours 17/16/15, core 18,
                    // dial 254, segments 7-9, partner 1-5 and 24-30, ammo 23/10/11, no ammo 63,
                    // wing 64-66, level overlays 19-20, door origin 0 and door 48
                    u.unit(17, 255, 0, 255, 1, 0, 0, 0, 0).tint(60, 200, 60, 255)
                            .replace("\"color1\":[0,0,0,0]", "\"color1\":[160,255,160,255]")
                            .unit(16, 255, 0, 255, 1, 0, 0, 0, 0).tint(230, 200, 40, 255)
                            .replace("\"color1\":[0,0,0,0]", "\"color1\":[255,240,150,255]")
                            .unit(15, 255, 0, 255, 1, 0, 0, 0, 0).tint(220, 40, 40, 255)
                            .replace("\"color1\":[0,0,0,0]", "\"color1\":[255,150,150,255]")
                            .piece(18, 255, 0, 220, -170, 40, 40).piece(254, 255, 1, 220, -170, 4, 60);
                    for (int mark = 7; mark <= 9; mark++) u.piece(mark, 255, mark - 5, 220, -170, 70 + 12 * mark, 6);
                    u.piece(19, 255, 5, 220, -135, 50, 6).piece(20, 255, 6, 220, -135, 30, 6)
                            .piece(1, 255, 7, 150, -190, 40, 40).piece(3, 255, 8, 150, -190, 24, 24)
                            .piece(2, 255, 9, 150, -190, 4, 40).piece(4, 255, 10, 150, -190, 50, 5)
                            .piece(5, 255, 11, 150, -190, 60, 5).piece(24, 255, 12, 150, -160, 30, 5)
                            .piece(25, 255, 13, 150, -160, 20, 5);
                    for (int mark = 26; mark <= 30; mark++) u.piece(mark, 255, 14, 90 + 10 * (mark - 26), -215, 8, 8);
                    u.unit(23, 255, 0, SAVE_DIGITS, 12, 268, -210, 10, 16).unit(10, 255, 0, SAVE_DIGITS, 12, 280, -210, 10, 16)
                            .unit(11, 255, 0, SAVE_DIGITS, 12, 292, -210, 10, 16).piece(63, 255, 15, 280, -210, 36, 10);
                    for (int mark = 64; mark <= 66; mark++) u.piece(mark, 255, 16 + mark - 64, 180, -215, 16, 8);
                    u.group(0, 0, 0).group(48, 0, 0);
                    break;
                }
                case 6038: // holsters: 49, or 55 for the other weapon kind
                    u.piece(49, 255, 0, 270, -130, 30, 14).piece(55, 255, 1, 270, -130, 30, 14);
                    break;
                case 6032: // message window: text marks 1 and 240, boxes 4 and 14
                    u.piece(1, 255, 0, -250, -130, 8, 8).piece(240, 255, 0, -250, -110, 8, 8)
                            .piece(4, 255, 1, 0, -150, 560, 70).tint(40, 40, 40, 220)
                            .piece(14, 255, 2, 0, -150, 560, 70).tint(40, 40, 80, 220);
                    break;
                default:
                    break;
            }
            return u.finish();
        }
    }


    static void resetStartup() {
        startupDirectory = null;
        audioOn = false;
        displayBrightness = 64;
        startupVoiceFrames = 0;
    }

    // ---- Room runtime: scene, input, case, pickup, save, death, cheats, overlays, room requests ----

    /** Item id of the binoculars; using them from the case looks through them. */
    public static final int BINOCULARS = 0x0f;
    /** Item id of money: its pickup count is the amount, which goes to the pesetas. */
    public static final int MONEY = 0x01;
    /** Item ids from here to 0xfe are files: taken, they go to the files page (kind 10), not the case. */
    public static final int FILES = 0xf0;
    /** Weapon ids with a scope the engine shows while aiming (the scope overlay's art ids). */
    private static final int[] SCOPES = {46, 47, 107, 108, 153, 81, 53, 23, 109, 171};
    private static final String[] MENU_SETS = {"common", "case", "casechoices", "item", "file", "map"};
    /** Frames an event title shows, and frames a raised event runs unless START skips it. */
    private static final int TITLE_FRAMES = 90;

    /** One thing in the case: slot, id, count, place (x, y < 0: key item), size, rotation, kind. */
    static final class CaseItem {
        int slot, id, num, x, y, w, h, rotation, kind;
        boolean space, equipped;
    }

    /** What the room runtime handed the engine and what it answered; reset between tests. */
    public static final class Engine {
        public String scene = "", room = "", template = "";
        public boolean explore, campaign, openingCanceled, gyroAvailable;
        public int difficulty, previewIndex = -1, width, height, frames, buttons;
        public float rx, ry, lt, gyroYaw, gyroPitch;
        public int cheatFlags, continueConfirmed;
        public final ArrayList<Integer> menuSounds = new ArrayList<>();
        public int[] graphics = {0, 8, 1, 1, 0, 0};
        // Case: 10x6 board, a 6x12 temporary board, one held slot while moving.
        final ArrayList<CaseItem> items = new ArrayList<>();
        public int caseItems() { return items.size(); }
        int held = -1, nextSlot, pesetas = 2000;
        String caseMessage = "";
        // Events: frames left of a running event, a message, binoculars, death, life.
        int eventFrames, titleFrame = -1, binocularTick = -1, life = 1200, epoch = 1;
        public String message = "";
        public boolean death;
        // Pickup, save and room requests each carry a token; one counter gives them out.
        long tokens;
        long pickupToken;
        int pickupId, pickupCount, pickupChoices;
        boolean pickupFits;
        public int pickupAnswer = -1;
        public boolean saveRequested;
        long saveToken;
        public int saveSlot = -1, saves, playedSeconds;
        public Boolean saveWritten;
        long roomToken;
        String requestedRoom = "";
        /** The pending request as the engine shows it: "token<TAB>room", or empty. */
        public String roomRequest = "";
        /** Each answer to a room request: "token<TAB>path<TAB>error". */
        public final ArrayList<String> roomAnswers = new ArrayList<>();
    }

    public static Engine engine;

    static {
        resetRoom();
    }

    static void resetRoom() {
        engine = new Engine();
        caseItem(0x23, 10, 0, 0, 1, true);    // handgun, loaded
        caseItem(0x20, 50, 3, 0, 2, false);   // handgun ammo
        caseItem(0x72, 1, 5, 0, 6, false);    // green herb
        caseItem(BINOCULARS, 1, -1, -1, 0, false);
    }

    private static CaseItem caseItem(int id, int num, int x, int y, int kind, boolean equipped) {
        CaseItem item = new CaseItem();
        item.slot = engine.nextSlot++; item.id = id; item.num = num; item.x = x; item.y = y;
        item.kind = kind; item.equipped = equipped;
        int[] size = size(id, kind);
        item.w = size[0]; item.h = size[1];
        engine.items.add(item);
        return item;
    }

    /** Size of an item by rule: weapons 3x2, others 1x1 to 2x2 from their id. */
    private static int[] size(int id, int kind) {
        return kind == 1 ? new int[] {3, 2} : new int[] {1 + id % 2, 1 + id / 2 % 2};
    }

    // ---- events the engine raises itself (for tests and the start harness) ----

    /** An item lies at the player's feet: the pickup screen asks to take it. */
    public static long raisePickup(int id, int count, boolean fits) {
        engine.pickupToken = ++engine.tokens;
        engine.pickupId = id; engine.pickupCount = count; engine.pickupFits = fits;
        engine.pickupChoices = 1 << 0 | 1 << 2;
        engine.pickupAnswer = -1;
        return engine.pickupToken;
    }

    /** The player reached a typewriter. */
    public static void raiseSavePoint() { engine.saveRequested = true; }

    /** The player died. */
    public static void raiseDeath() { engine.death = true; engine.life = 0; }

    /** A scripted event starts; it ends after its frames or when START skips it. */
    public static void raiseEvent(int frames) { engine.eventFrames = frames; engine.titleFrame = 0; }

    /** A message box the player closes with the cancel button. */
    public static void raiseMessage(String text) { engine.message = text; }

    // ---- scene ----

    @Implementation protected static void configureAmbient(String mesh, String script) {}
    @Implementation protected static void environmentData(String path) {}
    @Implementation protected static void configureEnemy(String mesh, String script) {}
    @Implementation protected static void configureWeapons(String weapons, String ammo) {}
    @Implementation protected static void configureMusic(String directory) {}
    @Implementation protected static void configureSubscreen(String directory, int disc) {}
    @Implementation protected static void configurePlayMode(boolean explore, long session) {
        engine.explore = explore;
    }
    @Implementation protected static void configureCampaignMode(boolean campaign, int difficulty, long session) {
        engine.campaign = campaign; engine.difficulty = difficulty;
    }
    @Implementation protected static void configureOpeningCanceled(boolean canceled) { engine.openingCanceled = canceled; }
    /** A loaded game goes on counting its saves and its play time. */
    @Implementation protected static void configureSavedGame(byte[] save) {
        if (!savedGameProblem(save).isEmpty()) return;
        engine.saves = RoomFiles.u16(save, 0x0E);
        engine.playedSeconds = (int) RoomFiles.u32(save, 0x10);
    }
    @Implementation protected static void configureAimInversion(boolean invertY) {}
    @Implementation protected static void configureTestProfile(int profile, long session) {}

    @Implementation
    protected static void createScene(String scene, String playerMesh, String playerWeapons,
            String roomInfo, String roomId, long session) {
        engine.scene = scene; engine.room = roomId;
        engine.epoch++;
        engine.titleFrame = 0;
    }

    @Implementation protected static void create(String template, int previewIndex) {
        engine.template = template; engine.previewIndex = previewIndex;
    }

    @Implementation protected static void resize(int width, int height) { engine.width = width; engine.height = height; }

    /** One engine frame: events, titles and overlays advance. */
    @Implementation protected static void draw() {
        engine.frames++;
        if (engine.eventFrames > 0) engine.eventFrames--;
        if (engine.titleFrame >= 0 && ++engine.titleFrame >= TITLE_FRAMES) engine.titleFrame = -1;
        if (engine.binocularTick >= 0) engine.binocularTick++;
    }

    @Implementation protected static void requestDoorTest() {
        // The door leads to the next room of the catalog after the current one.
        try (Reader reader = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets()
                .open("rooms.tsv"), StandardCharsets.UTF_8)) {
            List<RoomCatalog.Entry> rooms = new RoomCatalog(reader).filter(RoomCatalog.ALL);
            int at = -1;
            for (int i = 0; i < rooms.size(); i++) if (rooms.get(i).id.equals(engine.room)) at = i;
            if (rooms.isEmpty()) return;
            String next = rooms.get((at + 1) % rooms.size()).id;
            if (next.equals(engine.room)) return;
            requestRoom(next);
        } catch (IOException exception) {
            engine.message = "No room catalog";
        }
    }

    /** The engine asks the app for a room file; the request stays until it is answered. */
    public static long requestRoom(String roomId) {
        engine.roomToken = ++engine.tokens;
        engine.requestedRoom = roomId;
        engine.roomRequest = engine.roomToken + "\t" + roomId;
        return engine.roomToken;
    }

    @Implementation protected static void requestInspector() {}

    // ---- input ----

    @Implementation
    protected static void input(int buttons, float lx, float ly, float rx, float ry, float lt, float rt) {
        int pressed = buttons & ~engine.buttons;
        engine.buttons = buttons;
        engine.rx = rx; engine.ry = ry; engine.lt = lt;
        // START skips a running event; the cancel button closes a message or the binoculars.
        if ((pressed & 0x40) != 0 && engine.eventFrames > 0) { engine.eventFrames = 0; engine.titleFrame = -1; }
        if ((pressed & 0x2) != 0) {
            if (!engine.message.isEmpty()) engine.message = "";
            else engine.binocularTick = -1;
        }
    }
    @Implementation protected static void resetInput() {
        engine.buttons = 0; engine.rx = engine.ry = engine.lt = 0;
    }
    @Implementation protected static void gyroAvailable(boolean available) { engine.gyroAvailable = available; }
    @Implementation protected static void gyroRate(float yaw, float pitch) { engine.gyroYaw = yaw; engine.gyroPitch = pitch; }

    // ---- states ----

    @Implementation protected static boolean eventActive() { return engine.eventFrames > 0; }
    @Implementation protected static boolean messageActive() { return !engine.message.isEmpty(); }
    @Implementation protected static boolean deathRequested() { return engine.death; }
    @Implementation protected static boolean roomFpsVisible() { return engine.graphics[3] != 0; }

    /** {drawing, frame, visible}: the event title runs over the first frames of a scene or event. */
    @Implementation protected static int[] eventTitleState() {
        boolean on = engine.titleFrame >= 0 && !engine.scene.isEmpty();
        return new int[] {on ? 1 : 0, Math.max(0, engine.titleFrame), on ? 1 : 0};
    }

    /** {on, field of view in thousandths of a degree, azimuth in millionths of a radian, tick}. */
    @Implementation protected static int[] binocularState() {
        if (engine.binocularTick < 0) return new int[4];
        // Right on the stick turns, up zooms in from 45 to 3 degrees.
        int fov = (int) (24_000 - 21_000 * engine.ry);
        int azimuth = (int) (4_712_389 + engine.rx * 1_000_000);
        return new int[] {1, fov, azimuth, engine.binocularTick};
    }

    /** {scope id, tick, 0, zoom in millionths} while a scoped weapon is aimed, else zeros. */
    @Implementation protected static int[] scopeState() {
        CaseItem weapon = null;
        for (CaseItem item : engine.items) if (item.equipped) weapon = item;
        boolean aiming = (engine.buttons & 0x1000) != 0 || engine.lt > .5f;
        if (weapon == null || !aiming) return new int[4];
        for (int id : SCOPES)
            if (id == weapon.id) return new int[] {id, engine.frames, 0, (int) (500_000 + 500_000 * engine.ry)};
        return new int[4];
    }

    /** Life, maximum, 5 unused, tick, epoch, partner (none), partner life and maximum, 0, wing 0. */
    @Implementation protected static int[] cockpitState() {
        return new int[] {engine.life, 1200, 0, 0, 0, 0, 0, engine.frames, engine.epoch, 0, 600, 600, 0, 0};
    }

    // ---- room requests ----

    @Implementation protected static String pendingRoomRequest() {
        return engine.roomRequest;
    }

    /** A prepared file loads the room; an empty path keeps the old room and shows the error. */
    @Implementation protected static void finishRoomRequest(long token, String path, String error) {
        engine.roomAnswers.add(token + "\t" + path + "\t" + error);
        if (token == 0 || token != engine.roomToken) return;
        engine.roomToken = 0;
        engine.roomRequest = "";
        if (path != null && !path.isEmpty() && new File(path).isFile()) {
            engine.scene = path;
            engine.room = engine.requestedRoom;
            engine.titleFrame = 0;
        } else engine.message = error == null || error.isEmpty() ? "Could not load room" : error;
    }

    // ---- pickup ----

    /** Messages: 1 an item, 2 money (its amount), 3 a file. */
    @Implementation protected static String pendingPickup() {
        if (engine.pickupToken == 0) return "";
        boolean money = engine.pickupId == MONEY;
        try {
            return new JSONObject().put("token", engine.pickupToken).put("id", engine.pickupId)
                    .put("count", money ? 1 : engine.pickupCount).put("money", money ? engine.pickupCount : 0)
                    .put("fits", engine.pickupFits).put("choices", engine.pickupChoices)
                    .put("message", money ? 2 : engine.pickupId >= FILES ? 3 : 1).toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Take (0) puts the item in the case where it fits, money to the pesetas, a file to the files;
     * leave (2) drops it.
     */
    @Implementation protected static void answerPickupChoice(long token, int choice) {
        if (token == 0 || token != engine.pickupToken || (engine.pickupChoices & 1 << choice) == 0) return;
        if (choice != 2 && engine.pickupId == MONEY) engine.pesetas += engine.pickupCount;
        else if (choice != 2 && engine.pickupId >= FILES) caseItem(engine.pickupId, 1, -1, -1, 10, false);
        else if (choice != 2) {
            int[] spot = freeSpot(engine.pickupId, 2);
            if (spot == null) return;
            caseItem(engine.pickupId, engine.pickupCount, spot[0], spot[1], 2, false);
        }
        engine.pickupAnswer = choice;
        engine.pickupToken = 0;
    }

    /** Where a new item of this id and kind would go in the case, or null. */
    private static int[] freeSpot(int id, int kind) {
        int[] size = size(id, kind);
        for (int y = 0; y + size[1] <= 6; y++)
            for (int x = 0; x + size[0] <= 10; x++)
                if (free(x, y, size[0], size[1], false, -1)) return new int[] {x, y};
        return null;
    }

    private static boolean free(int x, int y, int w, int h, boolean space, int ignore) {
        if (x < 0 || y < 0 || x + w > (space ? 6 : 10) || y + h > (space ? 12 : 6)) return false;
        for (CaseItem other : engine.items)
            if (other.slot != ignore && other.x >= 0 && other.space == space
                    && x < other.x + other.w && other.x < x + w && y < other.y + other.h && other.y < y + h)
                return false;
        return true;
    }

    private static void equip(CaseItem item) {
        for (CaseItem other : engine.items) other.equipped = other == item;
    }

    // ---- case ----

    @Implementation protected static String caseSnapshot() {
        try {
            JSONArray items = new JSONArray();
            for (CaseItem item : engine.items)
                items.put(new JSONObject().put("slot", item.slot).put("id", item.id)
                        .put("num", item.kind == 1 ? 1 : item.num).put("loaded", item.num)
                        .put("x", item.x).put("y", item.y).put("w", item.w).put("h", item.h)
                        .put("rotation", item.rotation).put("kind", item.kind)
                        .put("equipped", item.equipped).put("name", "Item " + item.id)
                        .put("space", item.space).put("held", item.slot == engine.held)
                        // Weapons: equip, examine, discard; herbs: use, examine, discard.
                        .put("commandType", item.kind == 1 ? 0 : item.kind == 6 ? 4 : 7)
                        .put("equippable", item.kind == 1).put("usable", item.kind == 6 || item.id == BINOCULARS));
            return new JSONObject().put("casePuzzleVersion", 1).put("held", engine.held)
                    .put("spaceWidth", 6).put("spaceHeight", 12).put("width", 10).put("height", 6)
                    .put("pesetas", engine.pesetas).put("message", engine.caseMessage)
                    .put("items", items).toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The files held (kind 10), each with two pages of plain text, and the map of the current
     * room from its scene: floors and walls as paths, doors and items as marks, and the player
     * just inside the first door, facing into the room. Without a readable scene there is no map.
     */
    @Implementation protected static String subscreenSnapshot() {
        JSONObject world = new JSONObject();
        try {
            JSONArray files = new JSONArray();
            for (CaseItem item : engine.items) {
                String title = "File " + (item.id - FILES + 1);
                if (item.kind == 10) files.put(new JSONObject().put("id", item.id).put("title", title)
                        .put("pages", new JSONArray().put(title + ", page 1 of 2").put(title + ", page 2 of 2")));
            }
            world.put("files", files);
            JSONArray paths = new JSONArray(), doors = new JSONArray(), marks = new JSONArray();
            byte[] data = RoomFiles.read(new File(engine.scene));
            for (int[] piece : RoomFiles.pieces(data, RoomFiles.archive(data))) {
                int kind = piece[0], x = piece[1], z = piece[2], w = piece[3], d = piece[4];
                if (kind < 2) paths.put(new JSONObject().put("kind", kind == 0 ? "floor" : "wall").put("points",
                        new JSONArray(new int[][] {{x, z}, {x + w, z}, {x + w, z + d}, {x, z + d}})));
                else (kind == 2 ? doors : marks).put(new JSONObject().put("x", x + w / 2).put("z", z + d / 2));
            }
            JSONObject entry = doors.getJSONObject(0);
            world.put("player", new JSONObject().put("x", entry.getInt("x")).put("z", entry.getInt("z") + 4)
                    .put("yaw", 0)).put("map", new JSONObject().put("paths", paths).put("doors", doors)
                    .put("items", marks).put("rooms", new JSONArray().put(new JSONObject().put("current", true)
                            .put("firstPath", 0).put("pathCount", paths.length()))));
        } catch (IOException noScene) {
            // The test view has no room scene, so no map.
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        return world.toString();
    }

    /**
     * Actions of the case screen: 1 equip, 2 use, 3 discard, 5 combine a onto slot, 6 detach,
     * 7 pick up to move, 8 drop at (a, b) with rotation c & 3 on the temporary board when c & 4,
     * 9 cancel the move, 10 discard the temporary board. A pickup that did not fit is checked
     * again after every change.
     */
    @Implementation protected static void caseAction(int action, int slot, int a, int b, int c) {
        CaseItem item = item(slot);
        engine.caseMessage = "";
        switch (action) {
            case 1 -> { if (item != null && item.kind == 1) equip(item); }
            case 2 -> {
                if (item != null && item.id == BINOCULARS) engine.binocularTick = 0;
                else if (item != null && item.kind == 6) {
                    engine.life = Math.min(1200, engine.life + 400);
                    if (--item.num <= 0) engine.items.remove(item);
                }
            }
            case 3 -> { if (item != null) engine.items.remove(item); }
            case 5 -> {
                CaseItem target = item(a);
                if (item != null && target != null && target != item && target.id == item.id) {
                    target.num += item.num;
                    engine.items.remove(item);
                } else engine.caseMessage = "These cannot be combined.";
            }
            case 7 -> { if (item != null && item.x >= 0) engine.held = slot; }
            case 8 -> {
                if (item == null || slot != engine.held) break;
                boolean turn = (c & 1) != (item.rotation & 1);
                int w = turn ? item.h : item.w, h = turn ? item.w : item.h;
                if (free(a, b, w, h, (c & 4) != 0, slot)) {
                    item.x = a; item.y = b; item.w = w; item.h = h; item.rotation = c & 3;
                    item.space = (c & 4) != 0;
                    engine.held = -1;
                } else engine.caseMessage = "It does not fit there.";
            }
            case 9 -> engine.held = -1;
            case 10 -> engine.items.removeIf(each -> each.space);
            default -> { }
        }
        if (engine.pickupToken != 0 && !engine.pickupFits) {
            engine.pickupFits = freeSpot(engine.pickupId, 2) != null;
        }
    }

    /** The case item in this slot, or null. */
    private static CaseItem item(int slot) {
        CaseItem item = null;
        for (CaseItem each : engine.items) if (each.slot == slot) item = each;
        return item;
    }

    @Implementation protected static void setSubscreenOpen(boolean open) {}
    @Implementation protected static void subscreenAudio(boolean active) {}
    @Implementation protected static void subscreenItem(int id, boolean preview) {}
    @Implementation protected static void setSubscreenModelViewport(float left, float top, float right, float bottom) {}
    @Implementation protected static void menuSound(int cue) { engine.menuSounds.add(cue); }

    /**
     * The menu sets come back as the plain placeholder quads of menuQuads. Any other view is
     * an original view of units, each with a placeholder texture of its own: the binoculars with
     * their compass strip (mark 0), bearing marks 1-3, zoom arrows 28-29, digits 32-35, gauge 53
     * and value mark 54; a scope with a see-through ring (0) and needles 1-2; any other view (the
     * event title) one banner.
     */
    @Implementation protected static String subscreenLayout(String view) {
        if (Arrays.asList(MENU_SETS).contains(view))
            return "{\"quads\":[" + String.join(",", menuQuads(view)) + "]}";
        StartupUnits units = new StartupUnits(0);
        if (view.equals("binocular")) {
            units.view(0, 0, 200, 400, 24, 255);
            for (int mark = 1; mark <= 3; mark++) units.view(mark, -400 + 200 * mark, 170, 12, 12, 255);
            units.view(28, 260, 40, 16, 16, 255);
            units.view(29, 260, -40, 16, 16, 255);
            for (int digit = 0; digit < 4; digit++) units.view(32 + digit, 240 - 20 * digit, -170, 16, 24, 255);
            units.view(53, -280, 0, 16, 200, 255);
            units.view(54, 200, -140, 10, 10, 255);
        } else if (view.startsWith("scope_")) {
            units.view(0, 0, 0, 360, 360, 72);
            units.view(1, 0, 0, 4, 120, 255);
            units.view(2, 0, 0, 120, 4, 255);
        } else units.view(0, 0, 120, 320, 60, 255);
        return "{\"units\":" + units.finish() + "}";
    }

    /**
     * Placeholder quads by a rule from the set, each one solid shape in a colour of its own. The
     * "common" set: the frame's band behind the tabs (group 12); for each tab a bar and, while it
     * is open, a line under it (group 11, the tab's parents); the money's eight digit places over
     * a box (group 7) and an item count's three (group 8), drawn from the digit texture 7; and for
     * each case command menu (group 13, on the temporary board 14) from its first mark, its rows
     * each with its highlight (the discard menu at mark 128, beside its row: yes and no). The "file"
     * set: the list's selection band (group 7, mark 1). The other sets have none.
     */
    private static List<String> menuQuads(String set) {
        List<String> quads = new ArrayList<>();
        if (set.equals("file")) menuQuad(quads, 7, 1, 255, 255, 0, 1, 0, 0, 0, 0, 0x282818);
        if (!set.equals("common")) return quads;
        menuQuad(quads, 12, 255, 255, 255, 0, 255, 0, 160, 640, 40, 0x303848);
        int[] units = {1, 0, 19, 28, 37, 14, 12, 22, 31, 40};
        float[] centres = {144, 266, 360, 437, 515};
        for (int tab = 0; tab < 5; tab++) {
            int colour = Color.HSVToColor(new float[] {tab * 72, .5f, .7f});
            menuQuad(quads, 11, 255, units[tab], 255, 1, 255, 0, 0, 0, 0, 0xffffff);
            menuQuad(quads, 11, tab, units[tab + 5], 255, 1, 255, 0, 0, 0, 0, 0xffffff);
            menuQuad(quads, 11, 255, 255, units[tab + 5], 0, 255, centres[tab] - 320, 145, 70, 4, 0xffffff);
            menuQuad(quads, 11, 255, 255, units[tab], 0, 255, centres[tab] - 320, 158, 70, 20, colour);
        }
        for (int place = 1; place <= 8; place++)
            menuQuad(quads, 7, place, 255, 255, 0, 7, 296 - 12 * place, 115, 10, 16, 0xffdc78);
        menuQuad(quads, 7, 255, 255, 255, 0, 255, 246, 115, 110, 22, 0x202020);
        for (int place = 1; place <= 3; place++)
            menuQuad(quads, 8, place, 255, 255, 0, 7, -4 - 8 * (place - 1), 0, 8, 12, 0xffffff);
        // Each command menu's first mark and rows; 128 is the discard menu.
        int[][] menus = {{0, 3}, {16, 4}, {32, 5}, {48, 3}, {64, 3}, {80, 4}, {144, 3}, {96, 2}, {160, 4},
                {176, 1}, {128, 2}};
        for (int group = 13; group <= 14; group++)
            for (int[] menu : menus) {
                int first = menu[0];
                boolean discard = first == 128;
                menuQuad(quads, group, first, 200 + first, 255, 1, 255, 0, 0, 0, 0, 0xffffff);
                for (int row = 0; row < menu[1]; row++) {
                    int mark = first + (discard ? 5 : 4) + 2 * row;
                    int colour = discard ? (row == 0 ? 0x3c8c3c : 0x8c3c3c)
                            : Color.HSVToColor(new float[] {40 + row * 80, .6f, .85f});
                    float x = discard ? 160 : 52, y = -13 - 18 * row;
                    menuQuad(quads, group, mark + 1, 255, 200 + first, 0, 255, x, y, 100, 16, colour);
                    menuQuad(quads, group, mark, 255, 200 + first, 0, 255, x, y, 106, 20, 0xf0dc64);
                }
            }
        return quads;
    }

    /** A w x h quad at (x, y), solid in its colour when texture is 255; kind 1 only moves its children. */
    private static void menuQuad(List<String> quads, int group, int mark, int unit, int parent, int kind,
            int texture, float x, float y, float w, float h, int colour) {
        quads.add(String.format(java.util.Locale.ROOT, "{\"group\":%d,\"mark\":%d,\"unit\":%d,\"parent\":%d,"
                + "\"kind\":%d,\"texture\":%d,\"mask\":255,\"blend\":0,\"x\":%.1f,\"y\":%.1f,\"rotation\":0,"
                + "\"color\":[%d,%d,%d,255],\"vertices\":[%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f]}",
                group, mark, unit, parent, kind, texture, x, y, colour >> 16 & 255, colour >> 8 & 255,
                colour & 255, -w / 2, h / 2, w / 2, h / 2, w / 2, -h / 2, -w / 2, -h / 2));
    }

    /**
     * A 16x16 square in a colour of its own for each view and texture; the common set's texture 7
     * is the seven-segment digits. Text atlases are missing, so the screens draw their names and
     * messages as text.
     */
    @Implementation protected static int[] subscreenTexture(String view, int texture, int frame) {
        if (view.equals("itemname") || view.equals("pickuptext") || view.equals("casemessage")
                || view.equals("filepage")) return null;
        if (view.equals("common") && texture == 7) return digit(frame, -1);
        return solid(16, 16,
                Color.HSVToColor(new float[] {(view.hashCode() * 37 + texture * 53 + frame * 11 & 0x7fffffff) % 360, .6f, .8f}));
    }

    // ---- save ----

    @Implementation protected static boolean saveRequested() { return engine.saveRequested; }

    @Implementation protected static byte[] saveGame(int slot, int[] time) {
        if (!engine.saveRequested || time == null || time.length != 10) return null;
        engine.saveToken = ++engine.tokens;
        engine.saveSlot = slot;
        engine.saveWritten = null;
        // The room as its number (r120 is 0x120); the harder campaign is game mode 6.
        int roomNumber = engine.room.matches("r[0-9a-f]{3}") ? Integer.parseInt(engine.room.substring(1), 16) : 0;
        return saveBytes(roomNumber, engine.difficulty == 2 ? 6 : 0, 1, 1, 1, ++engine.saves,
                engine.playedSeconds + engine.frames / 60, time);
    }

    @Implementation protected static long saveWriteId() { return engine.saveToken; }

    @Implementation protected static boolean completeSaveWrite(long token, boolean written) {
        if (token == 0 || token != engine.saveToken) return false;
        engine.saveWritten = written;
        return true;
    }

    @Implementation protected static void finishSave() {
        engine.saveRequested = false;
        engine.saveToken = 0;
    }

    // ---- death ----

    /** The last frame before death, dimmed red: 640, 480, then the pixels. */
    @Implementation protected static int[] deathBackdrop() {
        if (!engine.death) return null;
        return solid(640, 480, Color.rgb(96, 8, 8));
    }
    @Implementation protected static void continueSound(int cue) {}
    @Implementation protected static void continueConfirmed() { engine.continueConfirmed++; }

    /** Back at the checkpoint: the room is loaded again through a room request. */
    @Implementation protected static boolean continueGame() {
        if (!engine.death || engine.room.isEmpty()) return false;
        engine.death = false;
        engine.life = 1200;
        engine.epoch++;
        requestRoom(engine.room);
        return true;
    }

    // ---- cheats and graphics ----

    @Implementation protected static int cheatFlags() { return engine.cheatFlags; }
    @Implementation protected static void setCheatFlags(int flags) { engine.cheatFlags = flags; }

    @Implementation protected static String giveTestWeapon(int id) {
        int[] spot = freeSpot(id, 1);
        if (spot == null) return "There is no room in the case.";
        caseItem(id, 10, spot[0], spot[1], 1, false);
        return "";
    }

    @Implementation protected static int[] graphicsOptions() { return engine.graphics.clone(); }

    /** MSAA 0, 2, 4 or 8 and anisotropic filtering 1 to 16 in powers of two. */
    @Implementation protected static String configureGraphics(int msaa, int anisotropic,
            boolean mipmap, boolean roomFps, boolean gyro, boolean dof) {
        if (msaa != 0 && msaa != 2 && msaa != 4 && msaa != 8) return "MSAA " + msaa + " is not supported";
        if (anisotropic < 1 || anisotropic > 16 || Integer.bitCount(anisotropic) != 1)
            return "Anisotropic filtering " + anisotropic + " is not supported";
        engine.graphics = new int[] {msaa, anisotropic, mipmap ? 1 : 0, roomFps ? 1 : 0, gyro ? 1 : 0, dof ? 1 : 0};
        return "";
    }

}
