/*
 * Stand-in for the native core libre4decomp (the game engine and renderer), which cannot be had
 * here: a Robolectric shadow that gives the natives of NativeBridge plain bodies, each answer
 * computed from what the app handed in. Missing art comes back as plain placeholders.
 */
package com.jalnerex.re4decomp.stubs;

import com.jalnerex.re4decomp.NativeBridge;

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

    // The screens before a room: every layout is made by a rule from its id, every texture is a
    // plain placeholder (a solid pastel block whose colour comes from its id, seven-segment
    // digits, glyphs as blocks). Layout coordinates are centred on the 640x480 picture, y up.

    /** The disc folder startupConfigure was given; layouts are answered only once it is set. */
    static String startupDirectory;
    static int startupDisc;
    static boolean startupAudioOn, audioOn;
    public static int displayBrightness = 64;
    /** Frames the startup voice still plays; it runs down only by what renderAudio renders. */
    static int startupVoiceFrames;
    static int lastStartupGroup = -1, lastStartupCue = -1;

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
        startupDisc = disc;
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
        int width = 16, height = 16;
        int[] texture = new int[2 + width * height];
        texture[0] = width;
        texture[1] = height;
        int fill = android.graphics.Color.HSVToColor(
                new float[] {id * 47 % 360, .45f, Math.max(.55f, .95f - frame * .08f)});
        java.util.Arrays.fill(texture, 2, texture.length, fill);
        return texture;
    }

    /** Draws one textured rectangle into the frame: nearest texel, tint, then source-over. */
    @Implementation
    protected static void startupCompose(int[] frame, int[] text, int[] white, float[] shader) {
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
                int texel = text[Math.min(th - 1, v) * tw + Math.min(tw - 1, u)];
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
        lastStartupGroup = group;
        lastStartupCue = cue;
        if (group == 6) startupVoiceFrames = VOICE_FRAMES;
    }

    @Implementation
    protected static void startupAudio(boolean active) {
        startupAudioOn = active;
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
        if (readInt(save, 0) != SAVE_MAGIC) return "Not a save file";
        long sum = 0;
        for (int i = 8; i < save.length; i++) sum += save[i] & 0xFF;
        if ((int) sum != readInt(save, 4)) return "Save file is corrupted";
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
        long sum = 0;
        for (int i = 8; i < save.length; i++) sum += save[i] & 0xFF;
        writeInt(save, 4, (int) sum);
        return save;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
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

    /** The units of the startup layouts, in the JSON form StartupArt.Unit reads. */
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
                    u.piece(255, 255, 0, 0, 190, 600, 40).piece(255, 255, 1, 0, -86, 600, 60)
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
                            .piece(6, 255, 4, 0, -60, 160, 20);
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
                default:
                    break;
            }
            u.flush();
            return u.json.append(']').toString();
        }
    }


    static void resetStartup() {
        startupDirectory = null;
        startupDisc = 0;
        startupAudioOn = audioOn = false;
        displayBrightness = 64;
        startupVoiceFrames = 0;
        lastStartupGroup = lastStartupCue = -1;
    }

    // ---- Room runtime: scene, input, case, pickup, save, death, cheats, overlays, room requests ----

    static void resetRoom() {
    }
}
