/*
 * Stand-in for the native core libre4decomp as the core game drives it: a Robolectric shadow that
 * gives the natives of CoreBridge plain bodies, each answer computed from what the app handed in.
 *
 * What it does: start() runs the core when <folder>/disc1/files holds an imported disc 1 and
 * otherwise says why not; each draw() of the GL host is a picture and, unpaused, a game frame (one
 * frame every second picture with smooth 60 on); once frames run, wantedRoom() asks for the first
 * room of the packaged catalog (assets/rooms.tsv) that lies on the imported disc 1, until
 * roomPrepared() hands it back. The memory card is a 251-block card held in memory as real .gci
 * files (64-byte header, block count at 0x38, 8 KiB blocks) with the CARD_* result codes. Sound is
 * silence of the frames asked for; rumble is the frame count with the motors on while A is held
 * with R (firing). The log file given by setLogFile gets a line for each thing the core is told.
 * A problem a real core raises by itself is a plain public static call below (raiseProblem), for
 * tests and the start harness; lastPad() and events() tell what the core was handed. reset() clears everything (tests call it before each run, as
 * Robolectric does not call resetters of shadows named only in robolectric.properties).
 */
package com.jalnerex.re4decomp.stubs;

import com.jalnerex.re4decomp.CoreBridge;
import com.jalnerex.re4decomp.RoomCatalog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(value = CoreBridge.class, isInAndroidSdk = false)
public class ShadowCoreBridge {
    /** A Memory Card 251: its usable blocks, each 8 KiB, and at most 127 files. */
    static final int CARD_BLOCKS = 251, BLOCK = 8192, CARD_FILES = 127, HEADER = 64;

    private static File root;
    private static boolean running;
    private static String settings = "";
    private static String logPath = "", crashPath = "";
    private static int[] graphics = {0, 0, 0, 0};
    private static boolean dof, smooth, paused, surface, debugMenu;
    private static int width, height;
    private static long pictures, frames, vsyncs;
    private static int[] pad = new int[7];
    private static int room = -1;
    private static String roomScene = "", problem = "", cardNote = "";
    private static final List<String> events = new ArrayList<>();
    /** The card's files by their name in the header, in the order they were written. */
    private static final Map<String, byte[]> card = new LinkedHashMap<>();
    /** Files the core opened, for its address map. */
    private static final Map<String, Long> opened = new LinkedHashMap<>();

    @Resetter
    public static synchronized void reset() {
        root = null;
        running = false;
        settings = "";
        logPath = crashPath = "";
        graphics = new int[] {0, 0, 0, 0};
        dof = smooth = paused = surface = debugMenu = false;
        width = height = 0;
        pictures = frames = vsyncs = 0;
        pad = new int[7];
        room = -1;
        roomScene = problem = cardNote = "";
        events.clear();
        card.clear();
        opened.clear();
    }

    // ---- what the core raises by itself, and what it was told ------------------------------

    /** The core stops with a problem: coreProblem() reports it and the crash file holds it. */
    public static synchronized void raiseProblem(String text) {
        problem = text;
        write(crashPath, "core stopped: " + text + "\n", false);
        log("problem: " + text);
    }

    /** The last pad handed to the core, in CoreBridge.pad's order. */
    public static synchronized int[] lastPad() {
        return pad.clone();
    }

    /** What the core was told besides the pad: taps, swipes, slashes, gyro, pauses, menus. */
    public static synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private static void event(String text) {
        events.add(text);
        log(text);
    }

    private static void log(String line) {
        write(logPath, String.format(Locale.ROOT, "[frame %d] %s\n", frames, line), true);
    }

    private static void write(String path, String text, boolean append) {
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            out.write(text);
        } catch (IOException e) {
            events.add("could not write " + path + ": " + e.getMessage());
        }
    }

    // ---- start, log, status ---------------------------------------------------------------

    @Implementation
    protected static synchronized String start(String rootPath, String coreSettings) {
        settings = coreSettings == null ? "" : coreSettings;
        running = false;
        File disc = new File(rootPath, "disc1/files");
        String[] held = disc.list();
        if (!disc.isDirectory()) return "Disc 1 is not imported: " + disc + " is missing";
        if (held == null || held.length == 0) return "Disc 1 is not imported: " + disc + " is empty";
        root = new File(rootPath);
        running = true;
        // The settings are name=value pairs split by ';'; the shader cache folder is made.
        for (String pair : settings.split(";")) {
            if (pair.startsWith("RE4_GX_PROGRAM_CACHE=")) new File(pair.substring(21)).mkdirs();
        }
        opened.put(disc.getAbsolutePath(), (long) held.length * BLOCK);
        log("started on " + disc + " with " + settings);
        return "";
    }

    @Implementation
    protected static synchronized void setLogFile(String path) {
        logPath = path == null ? "" : path;
        log("log to " + logPath);
    }

    @Implementation
    protected static synchronized void setCrashFile(String path) {
        crashPath = path == null ? "" : path;
    }

    @Implementation
    protected static synchronized String status() {
        return String.format(Locale.ROOT,
                "%s\nroot %s\nframes %d, pictures %d, vsyncs %d\nsurface %s %dx%d\n"
                        + "graphics scale %d samples %d anisotropy %d aspect %d, dof %b, smooth %b\n"
                        + "%s\nroom %s\npad %s\ncard %d files, %d blocks free\n",
                running ? "running" : "not started", root, frames, pictures, vsyncs,
                surface ? "ready" : "none", width, height,
                graphics[0], graphics[1], graphics[2], graphics[3], dof, smooth,
                paused ? "paused" : "unpaused",
                room < 0 ? "none" : String.format(Locale.ROOT, "r%03x %s", room, roomScene),
                Arrays.toString(pad), card.size(), freeBlocks());
    }

    @Implementation
    protected static synchronized String coreProcess() {
        return "libre4decomp stand-in in the app's process " + android.os.Process.myPid()
                + (running ? ", running" : ", not started") + ", settings: " + settings;
    }

    @Implementation
    protected static synchronized String coreProblem() {
        return problem;
    }

    @Implementation
    protected static synchronized void reportHang(int seconds) {
        event("hang reported: no game frame for " + seconds + " s");
    }

    @Implementation
    protected static synchronized String addressMap() {
        if (!running) return "";
        // Each file the core opened at the next 32-byte boundary from the base of main memory.
        StringBuilder map = new StringBuilder();
        long at = 0x80000000L;
        for (Map.Entry<String, Long> file : opened.entrySet()) {
            map.append(String.format(Locale.ROOT, "%08x-%08x %s\n", at, at + file.getValue(), file.getKey()));
            at = (at + file.getValue() + 31) & ~31L;
        }
        return map.toString();
    }

    // ---- graphics and frames --------------------------------------------------------------

    @Implementation
    protected static synchronized void setGraphics(int scale, int samples, int anisotropy, int aspect) {
        graphics = new int[] {scale, samples, anisotropy, aspect};
    }

    @Implementation
    protected static synchronized void setDof(boolean on) {
        dof = on;
    }

    @Implementation
    protected static synchronized void setSmooth(boolean on) {
        smooth = on;
    }

    /** Before a GL surface there is no capability data; then the least a GLES 3 device offers. */
    @Implementation
    protected static synchronized int[] graphicsInfo() {
        return surface ? new int[] {4, 16} : null;
    }

    @Implementation
    protected static synchronized void surfaceCreated() {
        surface = true;
    }

    @Implementation
    protected static synchronized void resize(int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    protected static synchronized void vsync(long timestamp) {
        vsyncs++;
    }

    @Implementation
    protected static synchronized void draw() {
        if (!surface) return;
        pictures++;
        if (running && !paused && problem.isEmpty() && (!smooth || pictures % 2 == 0)) frames++;
    }

    @Implementation
    protected static synchronized long pictures() {
        return pictures;
    }

    @Implementation
    protected static synchronized long gameFrames() {
        return running ? frames : -1;
    }

    @Implementation
    protected static synchronized boolean pause(boolean pause, int waitMillis) {
        if (running && pause != paused) event(pause ? "paused" : "unpaused");
        paused = pause;
        return running;
    }

    @Implementation
    protected static synchronized boolean hasMenu() {
        return running;
    }

    @Implementation
    protected static synchronized void debugMenu() {
        debugMenu = !debugMenu;
        event("debug menu " + (debugMenu ? "open" : "closed"));
    }

    /** Writes a capture of the frame: a text file of the drawing state into the folder. */
    @Implementation
    protected static synchronized void gxDump(String path) {
        File dump = new File(path, String.format(Locale.ROOT, "gx-frame-%06d.txt", frames));
        write(dump.getAbsolutePath(), status(), false);
        event("capture " + dump);
    }

    // ---- rooms ----------------------------------------------------------------------------

    /** Once frames run, the first catalog room on disc 1, until it has been handed back. */
    @Implementation
    protected static synchronized int wantedRoom() {
        if (!running || frames == 0 || room >= 0) return -1;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("rooms.tsv")) {
            for (RoomCatalog.Entry e : new RoomCatalog(new InputStreamReader(in, StandardCharsets.UTF_8)).filter(RoomCatalog.ALL))
                if (e.disc == 1 && new File(root, "disc1/files/" + e.path).isFile())
                    return Integer.parseInt(e.id.substring(1), 16);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    /** The room comes back as a scene file, or with the reason it could not be prepared. */
    @Implementation
    protected static synchronized void roomPrepared(int number, String scene, String reason) {
        String id = String.format(Locale.ROOT, "r%03x", number);
        if (scene == null || scene.isEmpty() || !new File(scene).isFile()) {
            raiseProblem("room " + id + " could not be loaded: " + (reason == null || reason.isEmpty() ? scene : reason));
            return;
        }
        room = number;
        roomScene = scene;
        opened.put(scene, new File(scene).length());
        event("room " + id + " loaded from " + scene);
    }

    // ---- input ----------------------------------------------------------------------------

    @Implementation
    protected static synchronized void pad(int buttons, int sx, int sy, int cx, int cy, int left, int right) {
        pad = new int[] {buttons, sx, sy, cx, cy, left, right};
    }

    @Implementation
    protected static synchronized void slash(float vertical) {
        event(String.format(Locale.ROOT, "knife slash %.2f", vertical));
    }

    @Implementation
    protected static synchronized void swipe(int edge) {
        event("swipe " + (edge > 0 ? "left" : "right"));
    }

    @Implementation
    protected static synchronized void tap(float x, float y) {
        event(String.format(Locale.ROOT, "tap %.0f,%.0f", x, y));
    }

    @Implementation
    protected static synchronized void gyro(float yawDeg, float pitchDeg) {
        if (yawDeg != 0 || pitchDeg != 0) events.add(String.format(Locale.ROOT, "gyro %.3f,%.3f", yawDeg, pitchDeg));
    }

    /** The frame count above the low byte; motors on while R and A are held (firing). */
    @Implementation
    protected static synchronized int rumble() {
        boolean firing = (pad[0] & 0x20) != 0 && (pad[0] & 0x100) != 0;
        return (int) (frames << 8) | (firing ? 0x1 : 0);
    }

    // ---- sound ----------------------------------------------------------------------------

    @Implementation
    protected static int audio(short[] pcm, int count) {
        int filled = Math.max(0, Math.min(count, pcm.length / 2));
        Arrays.fill(pcm, 0, filled * 2, (short) 0);
        return paced(filled);
    }

    @Implementation
    protected static int audio4(short[] pcm, int count) {
        int filled = Math.max(0, Math.min(count, pcm.length / 4));
        Arrays.fill(pcm, 0, filled * 4, (short) 0);
        return paced(filled);
    }

    /** The core hands out sound as it plays, at 32 kHz: the frames take their time. */
    private static int paced(int count) {
        try {
            Thread.sleep(count * 1000L / 32000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    @Implementation
    protected static synchronized boolean audioSurround() {
        return false;
    }

    // ---- memory card ----------------------------------------------------------------------

    private static String gciName(byte[] gci) {
        int len = 0;
        while (len < 32 && gci[8 + len] != 0) len++;
        return new String(gci, 8, len, StandardCharsets.ISO_8859_1);
    }

    private static int blocks(byte[] gci) {
        return ShadowNativeBridge.RoomFiles.u16(gci, 0x38);
    }

    private static int freeBlocks() {
        int used = 0;
        for (byte[] gci : card.values()) used += blocks(gci);
        return CARD_BLOCKS - used;
    }

    private static byte[] file(int slot) {
        return slot >= 0 && slot < card.size() ? new ArrayList<>(card.values()).get(slot) : null;
    }

    @Implementation
    protected static synchronized int cardFreeBlocks() {
        return running ? freeBlocks() : 0;
    }

    /**
     * One row a file: slot, name, blocks, game save (a bh4_data file), header sound (game code of
     * four letters or digits), revision (the copy counter), first block, comment offset, play
     * seconds (read from a save at the start of the file's data, in the layout OriginalSaveHeader
     * documents: "GSAV" and the seconds at 0x10; 0 for other data) and the save time from the header.
     */
    @Implementation
    protected static synchronized String[] cardList() {
        if (!running) { cardNote = "no card"; return null; }
        List<String> rows = new ArrayList<>();
        int slot = 0;
        for (byte[] gci : card.values()) {
            String name = gciName(gci);
            boolean ok = new String(gci, 0, 4, StandardCharsets.ISO_8859_1).matches("[A-Z0-9]{4}");
            long seconds = ShadowNativeBridge.RoomFiles.u32(gci, 0x28);
            java.time.LocalDateTime saved = java.time.LocalDateTime.of(2000, 1, 1, 0, 0).plusSeconds(seconds);
            boolean save = new String(gci, HEADER, 4, StandardCharsets.ISO_8859_1).equals("GSAV");
            long played = save ? ShadowNativeBridge.RoomFiles.u32(gci, HEADER + 0x10) : 0;
            rows.add(String.format(Locale.ROOT, "%d\t%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d",
                    slot++, name, blocks(gci), name.startsWith("bh4_data") ? 1 : 0, ok ? 1 : 0,
                    gci[0x35] & 0xff, ShadowNativeBridge.RoomFiles.u16(gci, 0x36),
                    ShadowNativeBridge.RoomFiles.u16(gci, 0x3c), played,
                    saved.getYear(), saved.getMonthValue(), saved.getDayOfMonth(),
                    saved.getHour(), saved.getMinute()));
        }
        cardNote = rows.size() + " files";
        return rows.toArray(new String[0]);
    }

    /** A file's name for export: game code and maker, then its name in the header. */
    @Implementation
    protected static synchronized String cardFileName(int number) {
        byte[] gci = running ? file(number) : null;
        if (gci == null) { cardNote = "no file " + number; return null; }
        return new String(gci, 0, 6, StandardCharsets.ISO_8859_1) + "-" + gciName(gci) + ".gci";
    }

    @Implementation
    protected static synchronized byte[] cardExport(int number) {
        byte[] gci = running ? file(number) : null;
        if (gci == null) { cardNote = "no file " + number; return null; }
        cardNote = "exported " + gciName(gci);
        return gci.clone();
    }

    @Implementation
    protected static synchronized int cardImport(byte[] gci, boolean overwrite) {
        if (!running) { cardNote = "no card"; return CoreBridge.CARD_NOCARD; }
        if (gci == null || gci.length < HEADER || blocks(gci) == 0
                || gci.length != HEADER + (long) blocks(gci) * BLOCK) {
            cardNote = "not a .gci file (" + (gci == null ? 0 : gci.length) + " bytes)";
            return CoreBridge.CARD_BAD;
        }
        String name = gciName(gci);
        byte[] old = card.get(name);
        if (old != null && !overwrite) { cardNote = name + " exists"; return CoreBridge.CARD_EXISTS; }
        int free = freeBlocks() + (old == null ? 0 : blocks(old));
        if (blocks(gci) > free || old == null && card.size() >= CARD_FILES) {
            cardNote = name + " needs " + blocks(gci) + " blocks, " + free + " free";
            return CoreBridge.CARD_NOSPACE;
        }
        card.put(name, gci.clone());
        cardNote = (old == null ? "written " : "replaced ") + name + " (" + blocks(gci) + " blocks)";
        log("card: " + cardNote);
        return CoreBridge.CARD_OK;
    }

    @Implementation
    protected static synchronized String cardNote() {
        return cardNote;
    }
}
