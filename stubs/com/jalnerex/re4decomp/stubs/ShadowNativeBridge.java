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

    static void resetRoomFiles() {
    }

    // ---- Title, options and memory card screens, startup audio, saves ----

    static void resetStartup() {
    }

    // ---- Room runtime: scene, input, case, pickup, save, death, cheats, overlays, room requests ----

    /** Item id of the binoculars; using them from the case looks through them. */
    public static final int BINOCULARS = 0x0f;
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
        public String scene = "", room = "", template = "", player = "", weapons = "", roomInfo = "";
        public boolean explore, campaign, openingCanceled, invertAim, gyroAvailable, inspector;
        public int difficulty, testProfile, previewIndex = -1, width, height, frames, buttons;
        public long session;
        public byte[] savedGame;
        public float lx, ly, rx, ry, lt, rt, gyroYaw, gyroPitch;
        public boolean subscreenOpen, subscreenAudio;
        public int subscreenItem = -1, cheatFlags, continueSounds, continueConfirmed;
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
        public int saveSlot = -1;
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
        engine.explore = explore; engine.session = session;
    }
    @Implementation protected static void configureCampaignMode(boolean campaign, int difficulty, long session) {
        engine.campaign = campaign; engine.difficulty = difficulty; engine.session = session;
    }
    @Implementation protected static void configureOpeningCanceled(boolean canceled) { engine.openingCanceled = canceled; }
    @Implementation protected static void configureSavedGame(byte[] save) { engine.savedGame = save.clone(); }
    @Implementation protected static void configureAimInversion(boolean invertY) { engine.invertAim = invertY; }
    @Implementation protected static void configureTestProfile(int profile, long session) {
        engine.testProfile = profile; engine.session = session;
    }

    @Implementation
    protected static void createScene(String scene, String playerMesh, String playerWeapons,
            String roomInventory, String roomId, long session) {
        engine.scene = scene; engine.player = playerMesh; engine.weapons = playerWeapons;
        engine.roomInfo = roomInventory; engine.room = roomId; engine.session = session;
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

    @Implementation protected static void requestInspector() { engine.inspector = true; }

    // ---- input ----

    @Implementation
    protected static void input(int buttons, float lx, float ly, float rx, float ry, float lt, float rt) {
        int pressed = buttons & ~engine.buttons;
        engine.buttons = buttons;
        engine.lx = lx; engine.ly = ly; engine.rx = rx; engine.ry = ry; engine.lt = lt; engine.rt = rt;
        // START skips a running event; the cancel button closes a message or the binoculars.
        if ((pressed & 0x40) != 0 && engine.eventFrames > 0) { engine.eventFrames = 0; engine.titleFrame = -1; }
        if ((pressed & 0x2) != 0) {
            if (!engine.message.isEmpty()) engine.message = "";
            else engine.binocularTick = -1;
        }
    }
    @Implementation protected static void resetInput() {
        engine.buttons = 0; engine.lx = engine.ly = engine.rx = engine.ry = engine.lt = engine.rt = 0;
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

    @Implementation protected static String pendingPickup() {
        if (engine.pickupToken == 0) return "";
        try {
            return new JSONObject().put("token", engine.pickupToken).put("id", engine.pickupId)
                    .put("count", engine.pickupCount).put("money", 0).put("fits", engine.pickupFits)
                    .put("message", 1).put("choices", engine.pickupChoices).toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Take (0) puts the item in the case where it fits; leave (2) drops it. */
    @Implementation protected static void answerPickupChoice(long token, int choice) {
        if (token == 0 || token != engine.pickupToken || (engine.pickupChoices & 1 << choice) == 0) return;
        if (choice != 2) {
            int[] size = size(engine.pickupId, 2);
            int[] spot = freeSpot(size[0], size[1], -1);
            if (spot == null) return;
            caseItem(engine.pickupId, engine.pickupCount, spot[0], spot[1], 2, false);
        }
        engine.pickupAnswer = choice;
        engine.pickupToken = 0;
    }

    private static int[] freeSpot(int w, int h, int ignore) {
        for (int y = 0; y + h <= 6; y++)
            for (int x = 0; x + w <= 10; x++)
                if (free(x, y, w, h, false, ignore)) return new int[] {x, y};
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

    @Implementation protected static String subscreenSnapshot() {
        return "{\"map\":{\"minX\":0,\"maxX\":1000,\"minZ\":0,\"maxZ\":1000,"
                + "\"paths\":[[[0,0],[1000,0],[1000,1000],[0,1000]]],"
                + "\"rooms\":[{\"current\":true,\"firstPath\":0,\"pathCount\":1}]},"
                + "\"player\":{\"x\":500,\"z\":500,\"yaw\":0},\"files\":[]}";
    }

    /**
     * Actions of the case screen: 1 equip, 2 use, 3 discard, 5 combine a onto slot, 6 detach,
     * 7 pick up to move, 8 drop at (a, b) with rotation c & 3 on the temporary board when c & 4,
     * 9 cancel the move, 10 discard the temporary board. A pickup that did not fit is checked
     * again after every change.
     */
    @Implementation protected static void caseAction(int action, int slot, int a, int b, int c) {
        CaseItem item = null;
        for (CaseItem each : engine.items) if (each.slot == slot) item = each;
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
                CaseItem target = null;
                for (CaseItem each : engine.items) if (each.slot == a) target = each;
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
            int[] size = size(engine.pickupId, 2);
            engine.pickupFits = freeSpot(size[0], size[1], -1) != null;
        }
    }

    @Implementation protected static void setSubscreenOpen(boolean open) { engine.subscreenOpen = open; }
    @Implementation protected static void subscreenAudio(boolean active) { engine.subscreenAudio = active; }
    @Implementation protected static void subscreenItem(int id, boolean preview) { engine.subscreenItem = id; }
    @Implementation protected static void setSubscreenModelViewport(float left, float top, float right, float bottom) {}
    @Implementation protected static void menuSound(int cue) { engine.menuSounds.add(cue); }

    /**
     * The menu sets come back with no quads (the screens then draw their text); any other view is
     * an original view: one visible unit over the 640x480 screen with texture 0.
     */
    @Implementation protected static String subscreenLayout(String view) {
        if (Arrays.asList(MENU_SETS).contains(view)) return "{\"quads\":[]}";
        return "{\"units\":[{\"mark\":0,\"unit\":0,\"parent\":255,\"kind\":0,\"flags\":8,"
                + "\"texture\":0,\"mask\":255,\"loop\":0,\"scaleType\":0,\"rotAxis\":2,"
                + "\"anchor\":0,\"blend\":0,\"order\":0,\"textureFlags\":0,\"textureFrames\":1,"
                + "\"transType\":0,\"transSub\":0,\"x\":0,\"y\":0,\"width\":160,\"height\":90,"
                + "\"rotation\":0,\"color\":[255,255,255,160],\"color1\":[255,255,255,160],"
                + "\"curves\":[[],[],[],[]],\"path\":[]}]}";
    }

    /**
     * A 16x16 square in a colour of its own for each view and texture. Text atlases are missing,
     * so the screens draw their names and messages as text.
     */
    @Implementation protected static int[] subscreenTexture(String view, int texture, int frame) {
        if (view.equals("itemname") || view.equals("pickuptext") || view.equals("casemessage")
                || view.equals("filepage")) return null;
        int[] pixels = new int[2 + 16 * 16];
        pixels[0] = pixels[1] = 16;
        Arrays.fill(pixels, 2, pixels.length,
                Color.HSVToColor(new float[] {(view.hashCode() * 37 + texture * 53 + frame * 11 & 0x7fffffff) % 360, .6f, .8f}));
        return pixels;
    }

    // ---- save ----

    @Implementation protected static boolean saveRequested() { return engine.saveRequested; }

    @Implementation protected static byte[] saveGame(int slot, int[] time) {
        if (!engine.saveRequested || time == null || time.length != 10) return null;
        engine.saveToken = ++engine.tokens;
        engine.saveSlot = slot;
        engine.saveWritten = null;
        return saveBytes(slot, time);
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
        int[] pixels = new int[2 + 640 * 480];
        pixels[0] = 640; pixels[1] = 480;
        Arrays.fill(pixels, 2, pixels.length, Color.rgb(96, 8, 8));
        return pixels;
    }
    @Implementation protected static void continueSound(int cue) { engine.continueSounds++; }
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
        int[] size = size(id, 1);
        int[] spot = freeSpot(size[0], size[1], -1);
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

    /** The save's bytes for a slot at a time (ten calendar fields). */
    private static byte[] saveBytes(int slot, int[] time) {
        byte[] bytes = new byte[64];
        bytes[0] = (byte) slot;
        for (int i = 0; i < 10; i++) bytes[4 + i * 4] = (byte) time[i];
        return bytes;
    }
}
