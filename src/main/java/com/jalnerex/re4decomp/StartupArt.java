/*
 * Builds drawable screens from native layout JSON and native ARGB textures, then paints their
 * units onto a 640x480 canvas. A static loader reads one or more layouts, parses each unit,
 * computes a draw order, and fetches every referenced texture: entries 0 and 1 of the int array
 * are width and height, and the pixels follow. Screen methods (cockpit, binocular, scope, death,
 * card, menu, options) adjust unit fields such as the visibility flag value 8, rotation or
 * selectedFrame from game state, then call draw. draw walks the order, folds in ancestor tints and
 * transforms, and paints each quad. The cardFlow, continueFlow and slotHeader fields are set only
 * around those draw calls; beginFrame must run first so the compositor has a buffer.
 */
package com.jalnerex.re4decomp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads startup, cockpit, death and subscreen layouts with their native
// textures and draws their animated units.
final class StartupArt {
    /**
     * Text anchor (x, y) for each card message number, read by cardLayout; cardMessage draws
     * nothing for a message number at or beyond its length.
     */
    private static final int[][] CARD_MESSAGE_POS = {{100, 110}, {100, 210}, {100, 90}, {100, 110}, {100, 110}, {100, 110}, {100, 110}, {100, 110}, {100, 130}, {100, 110}, {100, 150}, {100, 210}, {100, 210}, {100, 210}, {100, 210}, {200, 110}, {100, 210}, {200, 110}, {100, 210}, {100, 210}, {100, 210}, {100, 140}, {100, 110}, {100, 70}, {100, 70}, {100, 70}, {100, 70}, {100, 70}, {100, 110}, {100, 90}, {100, 130}, {100, 150}, {100, 110}, {100, 90}, {100, 90}, {100, 90}, {100, 90}, {100, 90}, {100, 210}, {100, 110}, {100, 150}, {100, 150}, {100, 110}, {100, 130}, {100, 110}};
    /**
     * Layout id to its units in JSON order; screen methods mutate these units in place from frame
     * to frame.
     */
    final HashMap<Integer, List<Unit>> groups = new HashMap<>();
    /**
     * Texture id to its first frame; load() also puts digit frames under ids 10000-10009 and
     * 10020-10029.
     */
    final HashMap<Integer, Bitmap> textures = new HashMap<>();
    /**
     * Only textures with more than one frame; draw picks an entry by animationFrame,
     * selectedFrame, scroll frame or a digit.
     */
    final HashMap<Integer, Bitmap[]> animated = new HashMap<>();
    /**
     * Layout id to unit indices in paint order, from StartupMath.drawOrder over (number, parent,
     * kind) records.
     */
    final HashMap<Integer, int[]> orders = new HashMap<>();
    /**
     * Glyph tables of rows (glyph, row, code). load() keeps startup messages under their own id
     * and card messages under id+5000; loadCockpit keeps cockpit messages under id+22.
     */
    final HashMap<Integer, int[][]> messages = new HashMap<>();
    /**
     * Font sheets in load order; a glyph index counts on from one sheet into the next.
     */
    Bitmap[] font;
    /**
     * Per glyph, the start and end column of its ink inside a 32-pixel cell; glyph 1 also sizes
     * every code-99 choice marker.
     */
    int[][] bearings;
    /**
     * Frame used to pick sprites of animated textures; cockpit and death overwrite it before
     * drawing.
     */
    int animationFrame;

    private final CockpitState cockpit = new CockpitState();
    private final StartupCompositor compositor = new StartupCompositor();
    /**
     * Non-null only while card(Canvas, Paint, CardFlow, ...) runs, so draw, cardFrame and
     * cardTransform apply card visibility and motion just then.
     */
    private CardFlow cardFlow;
    /**
     * Non-null only while death runs; deathFrame ignores layout 7006 otherwise.
     */
    private ContinueFlow continueFlow;
    /**
     * Header of the slot row being drawn; drives saveVisible and saveDigit for layout 2006.
     */
    private OriginalSaveHeader slotHeader;
    /**
     * Ammo clamped to 0-999 by cockpit; draw reads its digits for the ammo counter marks.
     */
    private int cockpitAmmo;
    /**
     * Set only for the binocular view; enables compass tiling and gauge cropping in draw.
     */
    private boolean binocularArt;
    /**
     * Previous field of view and tick let binocular show the zoom-in or zoom-out arrow only when a
     * new tick changes the view.
     */
    private float binocularPreviousFov = 45F;
    private int binocularPreviousTick = -1;
    /**
     * Rest positions captured at load, because binocular() overwrites the x of bearing marks and
     * the y and height of the gauge every frame.
     */
    private float binocularLeft;
    private float binocularRight;
    private float binocularGaugeY;
    private float binocularGaugeHeight;

    /**
     * Must run before draw reaches the compositor path (transitions or blend 2 and above).
     */
    void beginFrame(Bitmap buffer) {
        compositor.begin(buffer);
    }

    /**
     * Limits the compositor to the viewport's vertical band.
     */
    void beginFrame(Bitmap buffer, StartupViewport viewport) {
        compositor.begin(buffer, viewport.top, viewport.height);
    }

    /**
     * Each row must hold at least width numbers, or getDouble throws JSONException and the load
     * fails.
     */
    private static float[][] rows(JSONArray array, int width) throws JSONException {
        float[][] value = new float[array.length()][width];
        for (int row = 0; row < array.length(); row++)
            for (int column = 0; column < width; column++)
                value[row][column] = (float)array.getJSONArray(row).getDouble(column);
        return value;
    }

    /**
     * Loads the startup layouts, leniently: a bad or missing texture is just left out, and draw
     * later skips units whose image is null.
     */
    static StartupArt load() throws JSONException {
        StartupArt art = new StartupArt();
        HashSet<Integer> textureIds = new HashSet<>();
        HashMap<Integer, Integer> frames = new HashMap<>();
        // Startup, title, option and card layout ids; each is fetched as JSON with a "units"
        // array.
        for (int id : new int[]{6, 8, 10, 11, 13, 1009, 1010, 1012, 1013, 1014,
                2005, 2006, 2007, 2008, 2009}) {
            JSONArray array = new JSONObject(NativeBridge.startupLayout(id)).getJSONArray("units");
            List<Unit> units = new ArrayList<>();
            // One (number, parent, kind) record per unit, the input drawOrder uses to sort parents
            // and children.
            int[][] records = new int[array.length()][3];
            for (int i = 0; i < array.length(); i++) {
                Unit unit = new Unit(array.getJSONObject(i));
                units.add(unit);
                records[i] = new int[]{unit.number, unit.parent, unit.kind};
                // 255 marks "no texture" and "no mask" here and throughout.
                if (unit.texture != 255) {
                    textureIds.add(unit.texture);
                    // If several units share a texture, the frame count of the last one read wins.
                    frames.put(unit.texture, unit.textureFrames);
                }
                // Masks are loaded as a single frame only.
                if (unit.mask != 255) textureIds.add(unit.mask);
            }
            art.groups.put(id, units);
            art.orders.put(id, StartupMath.drawOrder(records));
        }
        for (Integer id : textureIds) {
            int[] texture = NativeBridge.startupTexture(id, 0);
            // Checks that width*height equals the pixel count. The product is computed in long so
            // large dimensions cannot overflow int and pass by accident.
            if (texture != null && texture.length >= 3 && texture[0] > 0 && texture[1] > 0
                    && (long)texture[0] * texture[1] == texture.length - 2L)
                art.textures.put(id, Bitmap.createBitmap(texture, 2, texture[0], texture[0],
                        texture[1], Bitmap.Config.ARGB_8888));
        }
        // Multi-frame textures take frame 0 from the map, which is null if it failed the check
        // above. Later frames only need more than two entries; a failed frame stays null.
        for (int id : frames.keySet()) if (frames.get(id) > 1) {
            Bitmap[] sprites = new Bitmap[frames.get(id)];
            sprites[0] = art.textures.get(id);
            for (int frame = 1; frame < sprites.length; frame++) {
                int[] texture = NativeBridge.startupTexture(id, frame);
                if (texture != null && texture.length > 2)
                    sprites[frame] = Bitmap.createBitmap(texture, 2, texture[0], texture[0],
                            texture[1], Bitmap.Config.ARGB_8888);
            }
            art.animated.put(id, sprites);
        }
        // Ten digit frames of texture 263, read by draw for the two brightness digits on layout
        // 1013.
        for (int number = 0; number < 10; number++) {
            int[] texture = NativeBridge.startupTexture(263, number);
            if (texture != null && texture.length > 2)
                art.textures.put(10000 + number, Bitmap.createBitmap(texture, 2, texture[0],
                        texture[0], texture[1], Bitmap.Config.ARGB_8888));
        }
        // Ten digit frames of texture 513, read by draw for the two-digit slot number on layout
        // 2006.
        for (int number = 0; number < 10; number++) {
            int[] texture = NativeBridge.startupTexture(513, number);
            if (texture != null && texture.length > 2)
                art.textures.put(10020 + number, Bitmap.createBitmap(texture, 2, texture[0],
                        texture[0], texture[1], Bitmap.Config.ARGB_8888));
        }
        // Layout 3000 holds the font: bearings per glyph and the texture ids of the glyph sheets.
        JSONObject resources = new JSONObject(NativeBridge.startupLayout(3000));
        art.bearings = intRows(resources.getJSONArray("bearings"), 2);
        JSONArray sheets = resources.getJSONArray("sheets");
        art.font = new Bitmap[sheets.length()];
        for (int i = 0; i < sheets.length(); i++) {
            int[] texture = NativeBridge.startupTexture(sheets.getInt(i), 0);
            if (texture != null && texture.length > 2)
                art.font[i] = Bitmap.createBitmap(texture, 2, texture[0], texture[0],
                        texture[1], Bitmap.Config.ARGB_8888);
        }
        // Startup messages live in layouts id+4000 but are stored under id, which is the key help
        // and binocular look up.
        for (int id : new int[]{129, 130, 131, 132, 133, 134, 139, 140, 146, 141, 142}) {
            JSONObject layout = new JSONObject(NativeBridge.startupLayout(id + 4000));
            art.messages.put(id, intRows(layout.getJSONArray("glyphs"), 3));
        }
        // Card prompts live in layouts id+5000 and are stored under that same key, matching
        // cardLayout's message+5000 lookup.
        for (int id : new int[]{1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22,
                30, 31, 32, 36, 38}) {
            JSONObject layout = new JSONObject(NativeBridge.startupLayout(id + 5000));
            art.messages.put(id + 5000, intRows(layout.getJSONArray("glyphs"), 3));
        }
        return art;
    }

    // Loads cockpit layouts 6031, 6032 and 6038, the shared font and the
    // cockpit messages; a missing texture fails the load.
    static StartupArt loadCockpit() throws JSONException {
        // Unlike load(), every texture and mask must load all of its frames, or the whole load
        // throws.
        StartupArt art = new StartupArt();
        HashSet<Integer> textureIds = new HashSet<>();
        HashMap<Integer, Integer> frames = new HashMap<>();
        for (int id : new int[]{6031, 6032, 6038}) {
            JSONArray array = new JSONObject(NativeBridge.startupLayout(id)).getJSONArray("units");
            List<Unit> units = new ArrayList<>();
            int[][] records = new int[array.length()][3];
            for (int i = 0; i < array.length(); i++) {
                Unit unit = new Unit(array.getJSONObject(i));
                units.add(unit);
                records[i] = new int[]{unit.number, unit.parent, unit.kind};
                if (unit.texture != 255) {
                    textureIds.add(unit.texture);
                    frames.put(unit.texture, unit.textureFrames);
                }
                if (unit.mask != 255) textureIds.add(unit.mask);
            }
            art.groups.put(id, units);
            art.orders.put(id, StartupMath.drawOrder(records));
        }
        for (int id : textureIds) {
            // Masks and textures that report zero frames still load one frame.
            int count = frames.containsKey(id) ? Math.max(1, frames.get(id)) : 1;
            Bitmap[] sprite = new Bitmap[count];
            for (int frame = 0; frame < count; frame++) {
                int[] texture = NativeBridge.startupTexture(id, frame);
                if (texture == null || texture.length < 3 || texture[0] < 1
                        || texture[1] < 1 || (long)texture[0] * texture[1]
                        != texture.length - 2L)
                    throw new JSONException("Original cockpit texture missing: " + id);
                sprite[frame] = Bitmap.createBitmap(texture, 2, texture[0], texture[0],
                        texture[1], Bitmap.Config.ARGB_8888);
            }
            // The first frame always goes to textures; animated gets the array only when there is
            // more than one frame.
            art.textures.put(id, sprite[0]);
            if (count > 1) art.animated.put(id, sprite);
        }
        JSONObject resources = new JSONObject(NativeBridge.startupLayout(3000));
        art.bearings = intRows(resources.getJSONArray("bearings"), 2);
        JSONArray sheets = resources.getJSONArray("sheets");
        art.font = new Bitmap[sheets.length()];
        for (int i = 0; i < sheets.length(); i++) {
            int[] texture = NativeBridge.startupTexture(sheets.getInt(i), 0);
            if (texture != null && texture.length > 2)
                art.font[i] = Bitmap.createBitmap(texture, 2, texture[0], texture[0],
                        texture[1], Bitmap.Config.ARGB_8888);
        }
        // Cockpit messages 0-47 come from layouts 4022-4069 and are stored under 22-69; cockpit
        // looks them up by status[5]+22.
        for (int id = 0; id <= 47; id++) {
            JSONObject layout = new JSONObject(NativeBridge.startupLayout(id + 4022));
            art.messages.put(id + 22, intRows(layout.getJSONArray("glyphs"), 3));
        }
        return art;
    }

    /**
     * Integer version of rows; a short row makes getInt throw.
     */
    static int[][] intRows(JSONArray array, int width) throws JSONException {
        int[][] value = new int[array.length()][width];
        for (int row = 0; row < value.length; row++)
            for (int column = 0; column < width; column++)
                value[row][column] = array.getJSONArray(row).getInt(column);
        return value;
    }

    // Loads the death-screen layouts 7005-7007; a missing texture fails the
    // load.
    static StartupArt loadDeath() throws JSONException {
        // All textures go through one frame map, so each texture is fetched once however many
        // units share it.
        StartupArt art = new StartupArt();
        HashMap<Integer, Integer> frames = new HashMap<>();
        for (int id : new int[] { 7005, 7006, 7007 }) {
            JSONArray array = new JSONObject(NativeBridge.startupLayout(id))
                    .getJSONArray("units");
            List<Unit> units = new ArrayList<>();
            int[][] records = new int[array.length()][3];
            for (int i = 0; i < array.length(); i++) {
                Unit unit = new Unit(array.getJSONObject(i));
                units.add(unit);
                records[i] = new int[]{unit.number, unit.parent, unit.kind};
                if (unit.texture != 255)
                    frames.put(unit.texture, Math.max(1, unit.textureFrames));
                // putIfAbsent keeps a texture's own frame count when the same id is also used as a
                // mask; a mask-only id gets one frame.
                if (unit.mask != 255) frames.putIfAbsent(unit.mask, 1);
            }
            art.groups.put(id, units);
            art.orders.put(id, StartupMath.drawOrder(records));
        }
        for (int textureId : frames.keySet()) {
            int count = frames.get(textureId);
            Bitmap[] sprites = new Bitmap[count];
            for (int frame = 0; frame < count; frame++) {
                int[] texture = NativeBridge.startupTexture(textureId, frame);
                if (texture == null || texture.length < 3 || texture[0] < 1
                        || texture[1] < 1
                        || (long) texture[0] * texture[1] != texture.length - 2L)
                    throw new JSONException("Original death texture missing: "
                            + textureId);
                sprites[frame] = Bitmap.createBitmap(texture, 2, texture[0],
                        texture[0], texture[1], Bitmap.Config.ARGB_8888);
            }
            art.textures.put(textureId, sprites[0]);
            if (count > 1) art.animated.put(textureId, sprites);
        }
        return art;
    }

    // Binocular view plus the marks that bound its compass strip and gauge.
    static StartupArt loadBinocular() throws JSONException {
        // Starts from the generic subscreen loader, which stores the view as group 8000, then adds
        // the binocular font and caption.
        StartupArt art = loadOriginalView("binocular");
        List<Unit> units = art.groups.get(8000);
        // Marks 1 and 3 give the left and right ends of the bearing range, and mark 53 is the
        // gauge. The layout is refused if any of them is missing.
        Unit left = marked(units, 1), right = marked(units, 3),
                gauge = marked(units, 53);
        if (left == null || right == null || gauge == null)
            throw new JSONException("Original binocular layout incomplete");
        art.binocularLeft = left.x;
        art.binocularRight = right.x;
        art.binocularGaugeY = gauge.y;
        art.binocularGaugeHeight = gauge.height;
        JSONObject resources = new JSONObject(NativeBridge.startupLayout(3000));
        art.bearings = intRows(resources.getJSONArray("bearings"), 2);
        JSONArray sheets = resources.getJSONArray("sheets");
        art.font = new Bitmap[sheets.length()];
        for (int i = 0; i < sheets.length(); i++) {
            int[] texture = NativeBridge.startupTexture(sheets.getInt(i), 0);
            if (texture != null && texture.length > 2)
                art.font[i] = Bitmap.createBitmap(texture, 2, texture[0],
                        texture[0], texture[1], Bitmap.Config.ARGB_8888);
        }
        // The caption glyphs from layout 4129 are stored under 129, where binocular() reads them.
        JSONObject glyphs = new JSONObject(NativeBridge.startupLayout(4129));
        art.messages.put(129, intRows(glyphs.getJSONArray("glyphs"), 3));
        return art;
    }

    /**
     * Builds a single-layout view from the named subscreen; every unit, texture and mask frame
     * must load or the call throws.
     */
    static StartupArt loadOriginalView(String view) throws JSONException {
        StartupArt art = new StartupArt();
        HashMap<Integer, Integer> frames = new HashMap<>();
        // Only the exact view name "binocular" turns on the compass and gauge handling in draw.
        art.binocularArt = view.equals("binocular");
        JSONArray array = new JSONObject(NativeBridge.subscreenLayout(view))
                .getJSONArray("units");
        List<Unit> units = new ArrayList<>();
        int[][] records = new int[array.length()][3];
        for (int i = 0; i < array.length(); i++) {
            Unit unit = new Unit(array.getJSONObject(i));
            units.add(unit);
            records[i] = new int[]{unit.number, unit.parent, unit.kind};
            if (unit.texture != 255)
                frames.put(unit.texture, Math.max(1, unit.textureFrames));
            if (unit.mask != 255) frames.putIfAbsent(unit.mask, 1);
        }
        art.groups.put(8000, units);
        art.orders.put(8000, StartupMath.drawOrder(records));
        for (int textureId : frames.keySet()) {
            int count = frames.get(textureId);
            Bitmap[] sprites = new Bitmap[count];
            for (int frame = 0; frame < count; frame++) {
                int[] texture = NativeBridge.subscreenTexture(view, textureId, frame);
                if (texture == null || texture.length < 3 || texture[0] < 1
                        || texture[1] < 1
                        || (long)texture[0] * texture[1] != texture.length - 2L)
                    throw new JSONException("Original view texture missing: "
                            + view + " / " + textureId);
                sprites[frame] = Bitmap.createBitmap(texture, 2, texture[0],
                        texture[0], texture[1], Bitmap.Config.ARGB_8888);
            }
            art.textures.put(textureId, sprites[0]);
            if (count > 1) art.animated.put(textureId, sprites);
        }
        return art;
    }

    // Overrides the rotation of scope marks 1 and 2 from the video state
    // before drawing the view.
    void scope(Canvas canvas, Paint paint, int[] video) {
        // Marks 1 and 2 are overridden only when video[0] equals 171; otherwise the layout plays
        // as authored.
        if (video[0] == 171) {
            List<Unit> units = groups.get(8000);
            // video[3] carries zoom in millionths, so 500000 gives 0.5.
            float zoom = video[3] / 1000000f;
            Unit mark1 = marked(units, 1), mark2 = marked(units, 2);
            if (mark1 != null) {
                // Clearing curve 3 and forcing rotAxis 2 makes transform sample an empty rotation
                // curve with the rotation field as fallback. The other two axes are zeroed.
                mark1.curves[3] = new float[0][];
                mark1.rotAxis = 2;
                mark1.rotationX = mark1.rotationY = 0f;
                // Example: zoom 0.5 at video[1]=0 gives sin 0 = 0, so (0.5)*270-90 = 45 degrees.
                // Mark 2 gets (0.5+0.05*1)*-180+90 = -9 degrees.
                mark1.rotation = (zoom + 0.08f * (float)Math.sin(
                        2f * Math.PI * video[1] / 45d)) * 270f - 90f;
            }
            if (mark2 != null) {
                mark2.curves[3] = new float[0][];
                mark2.rotAxis = 2;
                mark2.rotationX = mark2.rotationY = 0f;
                mark2.rotation = (zoom + 0.05f * (float)Math.cos(
                        2f * Math.PI * video[1] / 60d)) * -180f + 90f;
            }
        }
        draw(canvas, paint, 8000, video[1], 0, 1f);
    }

    // Positions the compass strip, bearing marks, magnification digits and
    // gauge from the video state, then draws the view and its caption.
    void binocular(Canvas canvas, Paint paint, int[] video) {
        // A null or short state, or video[0] of zero, draws nothing, not even the static view.
        if (video == null || video.length < 4 || video[0] == 0) return;
        List<Unit> units = groups.get(8000);
        if (units == null) return;
        // video[1] holds the field of view in thousandths and video[2] an angle in millionths.
        float fov = video[1] / 1000f;
        // Maps the angle to a strip offset where 1.0 spans π of the video[2]/1000000 value. The
        // visible window is one unit wide, centred on azimuth.
        float azimuth = (4.7123889f - video[2] / 1000000f) / (float)Math.PI;
        float left = azimuth - .5f, right = azimuth + .5f;
        Unit compass = marked(units, 0); if (compass != null) {
            // The compass unit shows a one-unit-wide slice starting at azimuth; draw tiles it
            // using only the fractional part.
            compass.uvLeft = azimuth; compass.uvRight = azimuth + 1f; }
        int mark = 0;
        // Boundaries sit at 0, 0.5, ..., 2.0. A one-unit window holds at most three of them, which
        // feed marks 1-3 in order. Example: azimuth 0 gives window -0.5..0.5, so boundary 0 goes
        // to mark 1 at the midpoint of the stored range and boundary 0.5 goes to mark 2 at
        // binocularRight.
        for (int boundary = 0; boundary <= 4; boundary++) {
            float x = boundary * .5f;
            if (left <= x && right >= x) {
                Unit bearingMark = marked(units, ++mark);
                if (bearingMark != null) {
                    // Both ends, 0 and 2.0, use frame 3; the inner boundaries use frames 0-2.
                    bearingMark.selectedFrame = boundary == 0 || boundary == 4
                            ? 3 : boundary - 1;
                    bearingMark.x = binocularLeft + (x - left)
                            * (binocularRight - binocularLeft);
                    visible(units, mark, true);
                }
            }
        }
        // Hides whichever of marks 1-3 received no boundary this frame.
        for (int i = mark + 1; i <= 3; i++) visible(units, i, false);
        // fov 45 gives 1 and fov 3 gives 16. Example: fov 24 gives -21*15/-42+1 = 8.5, truncated
        // to 8.
        int magnification = (int)((fov - 45f) * 15f / -42f + 1f);
        // The value is multiplied by 10, so the lowest digit mark always shows 0. For 8 the value
        // is 80, and marks 32-35 show 0, 8, 0, 0, lowest digit first.
        int value = magnification * 10;
        for (int row = 0; row < 4; row++) {
            Unit digit = marked(units, 32 + row);
            if (digit != null) digit.selectedFrame = value % 10;
            value /= 10;
        }
        // The gauge grows with the magnification step.
        float fraction = 1f - (magnification - 1) / 15f;
        Unit gauge = marked(units, 53);
        if (gauge != null) {
            gauge.y = binocularGaugeY - binocularGaugeHeight * fraction * .5f;
            gauge.height = binocularGaugeHeight * (1f - fraction);
            gauge.uvTop = fraction;
        }
        // Arrows update only on a new tick. A tick that goes backwards resets the reference to 45,
        // so a restarted view compares against the widest setting. Marks 28 and 29 show while the
        // view narrows or widens; an unchanged fov hides both.
        if (video[3] != binocularPreviousTick) {
            if (video[3] < binocularPreviousTick) binocularPreviousFov = 45f;
            visible(units, 28, fov < binocularPreviousFov);
            visible(units, 29, fov > binocularPreviousFov);
            binocularPreviousFov = fov;
            binocularPreviousTick = video[3];
        }
        draw(canvas, paint, 8000, video[3], 0, 1f);
        // Mark 54's layout position has its origin at the centre and y pointing up. It is
        // converted to 512-wide text space: (x+320)*0.8 and (240-y)*0.8, which glyphs scales back
        // by 1.25.
        Unit valueMark = marked(units, 54);
        if (valueMark != null)
            glyphs(canvas, paint, messages.get(129), (valueMark.x + 320f) * .8f,
                    (240f - valueMark.y) * .8f - 10f, 16f, 20f, 0, 20, false);
    }

    /**
     * Draws the death backdrop and, once choices are visible, the yes/no layer, with continueFlow
     * set so deathFrame can steer layout 7006.
     */
    void death(Canvas canvas, Paint paint, ContinueFlow flow) {
        continueFlow = flow;
        // Animated textures on both layers step with the death animation frame.
        animationFrame = flow.deadFrame;
        visible(groups.get(7005), 0, false);
        draw(canvas, paint, 7005, flow.deadFrame, 0, 1f);
        if (flow.choicesVisible()) {
            // Marks 0 and 1 of layout 7006 reflect the highlighted answer; exactly one is shown.
            visible(groups.get(7006), 0, flow.yes);
            visible(groups.get(7006), 1, !flow.yes);
            draw(canvas, paint, 7006, flow.choiceFrame, 0, 1f);
        }
        // Cleared so later draws of 7006 outside death() use plain frames.
        continueFlow = null;
    }

    /**
     * Returns the first unit carrying the mark, or null when none does.
     */
    private static Unit marked(List<Unit> units, int mark) {
        for (Unit unit : units) if (unit.mark == mark) return unit;
        return null;
    }

    /**
     * Visibility is the flag value 8; a null list or absent mark is ignored.
     */
    private static void visible(List<Unit> units, int mark, boolean value) {
        Unit unit = units == null ? null : marked(units, mark);
        if (unit != null)
            unit.flags = value ? unit.flags | 8 : unit.flags & ~8;
    }

    void cockpit(Canvas canvas, Paint paint, int[] status) {
        cockpit(canvas, paint, status, true);
    }

    /**
     * status needs at least 9 entries. Entries 10-13 (partner state, icons and wing) are read only
     * when there are 14 or more, with defaults otherwise.
     */
    void cockpit(Canvas canvas, Paint paint, int[] status, boolean message) {
        if (status == null || status.length < 9) return;
        List<Unit> layer = groups.get(6031), overlay = groups.get(6038),
                messageLayer = groups.get(6032);
        if (layer == null || overlay == null || messageLayer == null) return;

        // The life level picks one of the three health units (17, 16 or 15); its colours feed
        // CockpitState, and its colour curve is later lent to the core.
        Unit ninbaMain = marked(layer, new int[]{17, 16, 15}[CockpitState.lifeLevel(
                status[0])]);
        if (ninbaMain == null) return;
        boolean hasAshley = CockpitState.ashleyPresent(status);
        int ashleyLevel = status.length >= 14 ? CockpitState.partnerLevel(
                status[10], status[11]) : 0;
        Unit ashleyMain = marked(layer, new int[]{17, 16, 15}[ashleyLevel]);
        if (ashleyMain == null) return;

        // Must come before the segment, rotation and colour queries below, which read what update
        // computes.
        cockpit.update(status, ninbaMain.color, ninbaMain.color1,
                ashleyMain.color, ashleyMain.color1);
        // status[7] drives both curve frames and texture animation for all three cockpit layers.
        animationFrame = status[7];
        visible(layer, 1, hasAshley);
        visible(layer, 3, hasAshley);
        int wing = status.length >= 14 ? status[13] : 0;
        // Shows only mark 64+wing, and only for wing 0-2. Example: wing 1 shows mark 65; wing 3 or
        // more hides all six.
        for (int wingMark = 64; wingMark <= 69; wingMark++)
            visible(layer, wingMark, wingMark == 64 + wing && wing <= 2);

        Unit dial = marked(layer, 254);
        if (dial != null)
            dial.rotation = CockpitState.maximumRotation(status[1]);
        for (int mark : new int[]{7, 8, 9}) {
            Unit segment = marked(layer, mark);
            if (segment == null) continue;
            visible(layer, mark, cockpit.segmentVisible(mark));
            segment.rotation = cockpit.rotation(mark);
        }

        // The core takes its colours from CockpitState with full alpha. It borrows the health
        // unit's colour curve, and loop bit 4 makes tint loop that curve.
        Unit core = marked(layer, 18);
        if (core != null) {
            for (int channel = 0; channel < 3; channel++) {
                core.color[channel] = (int)cockpit.color0[channel];
                core.color1[channel] = (int)cockpit.color1[channel];
            }
            core.color[3] = core.color1[3] = 255;
            core.curves[2] = ninbaMain.curves[2];
            core.loop |= 4;
        }
        visible(layer, 19, cockpit.level == 1);
        visible(layer, 20, cockpit.level == 2);

        Unit ashleyDial = marked(layer, 2);
        if (ashleyDial != null)
            ashleyDial.rotation = CockpitState.partnerMaximumRotation(
                    status.length >= 14 ? status[11] : 600);
        for (int mark : new int[]{4, 5}) {
            Unit segment = marked(layer, mark);
            if (segment == null) continue;
            visible(layer, mark, hasAshley && cockpit.partnerSegmentVisible(
                    mark));
            segment.rotation = cockpit.partnerRotation(mark);
        }
        Unit ashleyCore = marked(layer, 3);
        if (ashleyCore != null) {
            for (int channel = 0; channel < 3; channel++) {
                ashleyCore.color[channel] = (int)cockpit.partnerColor0[channel];
                ashleyCore.color1[channel] = (int)cockpit.partnerColor1[channel];
            }
            ashleyCore.color[3] = ashleyCore.color1[3] = 255;
            ashleyCore.curves[2] = ashleyMain.curves[2];
            ashleyCore.loop |= 4;
        }
        visible(layer, 24, hasAshley && ashleyLevel == 1);
        visible(layer, 25, hasAshley && ashleyLevel == 2);
        // Partner icons 26-30 show by status[12], and only while the partner is present.
        for (int mark = 26; mark <= 30; mark++)
            visible(layer, mark, hasAshley
                    && CockpitState.partnerIconVisible(mark, status[12]));

        // Clamping keeps the counter to three digits. Example: 125 shows 5 on mark 11, 2 on mark
        // 10 and 1 on mark 23, which is hidden below 100.
        cockpitAmmo = Math.max(0, Math.min(999, status[2]));
        // The counter becomes the empty mark 63 only when status[2] is 0 and status[3] is also 0.
        boolean noAmmo = cockpitAmmo == 0 && status[3] == 0;
        visible(layer, 10, !noAmmo);
        visible(layer, 11, !noAmmo);
        visible(layer, 23, !noAmmo && cockpitAmmo >= 100);
        visible(layer, 63, noAmmo);
        draw(canvas, paint, 6031, animationFrame, 0, 1f);

        // In the overlay, mark 55 shows when status[4] is 44 and mark 49 otherwise. Every other
        // marked overlay unit is hidden, and unmarked ones keep their flags.
        int activeHolster = status[4] == 44 ? 55 : 49;
        for (Unit unit : overlay) if (unit.mark != 255)
            unit.flags = unit.mark == activeHolster
                    ? unit.flags | 8 : unit.flags & ~8;
        // The overlay is drawn in the space of layer marks 0 and 48 at frame 0, inside a
        // save/restore so later layers are unaffected.
        Unit doorOrigin = marked(layer, 0);
        Unit door = marked(layer, 48);
        int saved = canvas.save();
        if (doorOrigin != null) canvas.concat(doorOrigin.matrix(0f));
        if (door != null) canvas.concat(door.matrix(0f));
        draw(canvas, paint, 6038, animationFrame, 0, 1f);
        canvas.restoreToCount(saved);

        // A negative status[5] means no message; passing message=false also skips the message
        // layer.
        if (message && status[5] >= 0) {
            // status[6] 4 shows mark 4, 16 shows mark 14, anything else shows neither. Marks 1 and
            // 240 are always on.
            int active = status[6] == 4 ? 4 : status[6] == 16 ? 14 : 0;
            // Only root units with a mark are switched; children follow them through the ancestor
            // check in draw.
            for (Unit unit : messageLayer)
                if (unit.parent == 255 && unit.mark != 255)
                    unit.flags = unit.mark == 1 || unit.mark == 240
                            || unit.mark == active ? unit.flags | 8
                            : unit.flags & ~8;
            draw(canvas, paint, 6032, animationFrame, 0, 1f);
            // Text sits at mark 1 for status[6] 1 or 16 and at mark 240 otherwise, converted to
            // text space as in binocular.
            Unit textMark = marked(messageLayer, status[6] == 1 || status[6] == 16
                    ? 1 : 240);
            if (textMark != null)
                glyphs(canvas, paint, messages.get(status[5] + 22),
                        (textMark.x + 320f) * .8f, (240f - textMark.y) * .8f - 16f,
                        23f, 32f, 0, 25, false);
        }
    }

    // Picks which option-page units show for the current settings.
    private static boolean optionVisible(Unit unit, StartupOptions options) {
        // Marks 8 and 14 are never drawn; optionTint reads them only as colour sources.
        int mark = unit.mark;
        if (mark == 8 || mark == 14) return false;
        // Each toggle pair shows only the unit matching the current setting. For the knife
        // setting, true shows mark 21.
        if (options.page == StartupOptions.Page.CONTROLLER) {
            if (mark == 10 || mark == 11)
                return mark == (options.reverse ? 10 : 11);
            if (mark == 12 || mark == 13)
                return mark == (options.vibration ? 12 : 13);
            if (mark == 20 || mark == 21)
                return mark == (options.knife ? 21 : 20);
        }
        if (options.page == StartupOptions.Page.BRIGHTNESS) {
            // Marks 4 and 5 show when brightness is below or above 64; at exactly 64 neither
            // shows.
            if (mark == 4) return options.brightness < 64;
            if (mark == 5) return options.brightness > 64;
            if (mark == 9 || mark == 16) return false;
        }
        // Only one of marks 10-12 shows, chosen by the sound mode.
        if (options.page == StartupOptions.Page.AUDIO
                && mark >= 10 && mark <= 12) {
            int selected = options.soundMode == 1 ? 10
                    : options.soundMode == 0 ? 11 : 12;
            return mark == selected;
        }
        return true;
    }

    private static float[] optionTint(Unit unit, StartupOptions options,
            List<Unit> units, float frame, float[] fallback) {
        // Returns the tint for an option unit, or fallback when no rule covers it.
        int mark = unit.mark;
        Unit yellow = marked(units, 8);
        Unit blue = marked(units, 14);
        // The highlight colour follows mark 8's animated tint at the menu frame; the inactive
        // colour is mark 14's base colour. Fixed colours apply when those marks are absent.
        float[] focus = yellow == null
                ? new float[]{255f, 255f, 0f, 255f} : yellow.tint(frame);
        float[] plain = new float[]{255f, 255f, 255f, 255f};
        float[] inactive = blue == null
                ? new float[]{125f, 125f, 125f, 255f} : blue.color.clone();
        // On the top page mark 2 is fixed dark grey, and marks 3-6 highlight when mark equals
        // top+2. Example: top 1 highlights mark 3.
        if (options.page == StartupOptions.Page.TOP
                && mark >= 2 && mark <= 6) {
            if (mark == 2) return new float[]{64f, 64f, 64f, 255f};
            return mark == options.top + 2 ? focus : plain;
        }
        if (options.page == StartupOptions.Page.CONTROLLER) {
            // Row labels 2, 5, 17 and 9 belong to rows 0-3; the label of the cursor row gets the
            // highlight.
            int[] rows = {2, 5, 17, 9};
            for (int i = 0; i < rows.length; i++)
                if (mark == rows[i])
                    return i == options.row ? focus : plain;
            int[] positive = {3, 6, 18}, negative = {4, 7, 19};
            // For each pair, the chosen value is shown plain, or highlighted on the cursor row,
            // and the other one is dimmed. Example: pendingReverse true on row 0 highlights mark 3
            // and dims mark 4. The knife choice is inverted.
            boolean[] selected = {options.pendingReverse,
                    options.pendingVibration, !options.pendingKnife};
            for (int i = 0; i < positive.length; i++)
                if (mark == positive[i] || mark == negative[i])
                    return mark == (selected[i] ? positive[i] : negative[i])
                            ? (i == options.row ? focus : plain) : inactive;
        }
        // On the brightness page, marks 2-5 belong to row 0 and mark 6 to row 1.
        if (options.page == StartupOptions.Page.BRIGHTNESS) {
            if (mark >= 2 && mark <= 5)
                return options.row == 0 ? focus : plain;
            if (mark == 6) return options.row == 1 ? focus : plain;
        }
        if (options.page == StartupOptions.Page.AUDIO
                && mark >= 2 && mark <= 5) {
            // The cursor row highlights first. Otherwise the selected sound mode (1→mark 2, 0→mark
            // 3, else mark 4) and mark 5 stay plain and the rest are dimmed.
            if (mark == options.row + 2) return focus;
            int selected = options.soundMode == 1 ? 2
                    : options.soundMode == 0 ? 3 : 4;
            return mark == 5 || mark == selected ? plain : inactive;
        }
        return fallback;
    }

    // Odd-marked units of menu 8 animate on the second frame value.
    void menu(Canvas canvas, Paint paint, float menuFrame, float cursorFrame,
            int cursor) {
        // Odd marks use cursorFrame as their frame and the rest use menuFrame.
        draw(canvas, paint, 8, menuFrame, cursor, 1f, null, cursorFrame);
    }

    /**
     * Plain layout draw with no options and the same frame for every unit.
     */
    void draw(Canvas canvas, Paint paint, int id, float frame,
            int selection, float globalAlpha) {
        draw(canvas, paint, id, frame, selection, globalAlpha, null);
    }

    /**
     * Same, with an optional options page that hides and recolours units.
     */
    void draw(Canvas canvas, Paint paint, int id, float frame,
            int selection, float globalAlpha, StartupOptions options) {
        draw(canvas, paint, id, frame, selection, globalAlpha, options,
                frame);
    }

    /**
     * Draws one layout. Each unit in paint order is filtered for visibility, gets its frame, tint
     * and transform, collects its ancestors' tints and transforms, picks its bitmap, and is
     * painted as a quad on a canvas centred at 320,240.
     */
    private void draw(Canvas canvas, Paint paint, int id, float frame,
            int selection, float globalAlpha, StartupOptions options,
            float cursorFrame) {
        List<Unit> units = groups.get(id);
        if (units == null) return;
        // If two units share a number, the later one wins parent lookups.
        HashMap<Integer, Unit> byNumber = new HashMap<>();
        for (Unit unit : units) byNumber.put(unit.number, unit);
        nextUnit:
        for (int index : orders.get(id)) {
            Unit unit = units.get(index);
            // Kind 1 units are never painted; they contribute only their transforms to
            // descendants. Hidden units, units with no texture and units the screen rules reject
            // are skipped. On the card list, mark 1 is also hidden while scrolling backwards.
            if (unit.kind == 1 || unit.texture == 255 || (unit.flags & 8) == 0
                    || (id == 2006 && !saveVisible(unit.mark))
                    || id == 8 && !StartupMath.menuVisible(unit.mark,
                    selection) || cardFlow != null
                    && !cardFlow.unitVisible(id, unit.mark)
                    || id == 2007 && cardFlow != null
                    && cardFlow.scrollDirection < 0 && unit.mark == 1)
                continue;
            // Option pages hide units according to their current settings.
            if (options != null && !optionVisible(unit, options)) continue;
            // On menu 8, odd marks other than 255 run on cursorFrame. The death and card overrides
            // then apply in turn.
            float effectiveFrame = deathFrame(id, unit, byNumber,
                    id == 8 && (unit.mark & 1) == 1 && unit.mark != 255
                            ? cursorFrame : frame);
            effectiveFrame = cardFrame(id, unit, effectiveFrame);
            float[] color = unit.tint(effectiveFrame);
            if (options != null)
                color = optionTint(unit, options, units, frame, color);
            float[] transform = cardTransform(id, unit, effectiveFrame);
            // brightness 34 puts the marker on mark 9 and 114 on mark 16. Example: 64 gives step
            // (64-34)/80 = 0.375 of the way.
            if (options != null && id == 1013 && unit.mark == 1) {
                Unit start = marked(units, 9), end = marked(units, 16);
                if (start != null && end != null) {
                    float step = (options.brightness - 34) / 80f;
                    // The brightness marker slides between marks 9 and 16.
                    transform = StartupMath.idTransform(
                            start.x + (end.x - start.x) * step,
                            start.y + (end.y - start.y) * step, 0, 0, 0);
                }
            }
            // Multiply in ancestor tints and transforms; a hidden ancestor
            // hides the unit.
            int parent = unit.parent;
            // The walk is capped at 32 hops, so a parent cycle cannot loop forever. Each ancestor
            // is evaluated at the base frame, not at cursorFrame.
            for (int hops = 0; parent != 255 && hops < 32; hops++) {
                Unit owner = byNumber.get(parent);
                if (owner == null) break;
                if ((owner.flags & 8) == 0
                        || (id == 2006 && !saveVisible(owner.mark))
                        || cardFlow != null
                        && !cardFlow.unitVisible(id, owner.mark))
                    continue nextUnit;
                float ancestorFrame = cardFrame(id, owner,
                        deathFrame(id, owner, byNumber, frame));
                float[] ancestorColour = owner.tint(ancestorFrame);
                // Each channel is scaled by the ancestor's clamped channel/255 and truncated.
                // Example: 200 under an ancestor channel of 128 becomes 100.
                for (int i = 0; i < 4; i++)
                    color[i] = (int)(color[i] * Math.max(0f, Math.min(255f,
                            ancestorColour[i])) / 255f);
                // Only kind 1 ancestors add their transforms, except mark 21 on the slot layout;
                // tint comes from every ancestor.
                if (owner.kind == 1 && !(id == 2006 && owner.mark == 21))
                    transform = StartupMath.concat(cardTransform(id, owner,
                            ancestorFrame), transform);
                parent = owner.parent;
            }
            Matrix matrix = new Matrix();
            matrix.setValues(StartupMath.screenMatrix(transform));
            // Alpha is clamped to 0-255, scaled by globalAlpha and rounded; fully transparent
            // units are skipped before any bitmap work.
            int alpha = Math.round(Math.max(0, Math.min(255, color[3]))
                    * globalAlpha);
            if (alpha <= 0) continue;
            // Brightness digits show |brightness-64|, tens on mark 2 and ones on mark 3. Example:
            // 90 gives 26, so frames 10002 and 10006.
            Bitmap image = options != null && id == 1013
                    && (unit.mark == 2 || unit.mark == 3)
                    ? textures.get(unit.mark == 2
                    ? 10000 + Math.abs(options.brightness - 64) / 10
                    : 10000 + Math.abs(options.brightness - 64) % 10)
                    : textures.get(unit.texture);
            if (image == null) continue;
            Bitmap[] sprite = animated.get(unit.texture);
            // Texture flag value 2 stops cycling. The frame is animationFrame modulo the smaller
            // of textureAnimationFrames and the frame count. Example: frame 7 with 3 frames shows
            // frame 1; floorMod keeps negative frames in range.
            if (sprite != null && (unit.textureFlags & 2) == 0
                    && (id != 1013 || unit.mark != 2 && unit.mark != 3)
                    && id != 2006 && !(id == 2008 && unit.mark == 2))
                image = sprite[Math.floorMod(animationFrame,
                        Math.max(1, Math.min(unit.textureAnimationFrames,
                                sprite.length)))];
            // In subscreen views a non-negative selectedFrame picks a fixed frame, clamped to the
            // last one.
            if (id == 8000 && sprite != null && unit.selectedFrame >= 0)
                image = sprite[Math.min(unit.selectedFrame, sprite.length - 1)];
            if (cardFlow != null && (id == 2005 || id == 2008) && unit.mark == 2
                    && sprite != null)
                image = sprite[cardFlow.scrollDirection < 0
                        && cardFlow.scrollFrame < 5 ? cardFlow.scrollFrame : 0];
            // Example: ammo 47 shows (47/1)%10 = 7 on mark 11 and (47/10)%10 = 4 on mark 10.
            if (id == 6031 && sprite != null
                    && (unit.mark == 10 || unit.mark == 11 || unit.mark == 23))
                image = sprite[(cockpitAmmo / (unit.mark == 11 ? 1
                        : unit.mark == 10 ? 10 : 100)) % 10];
            // selection carries the slot index here; slot 0 shows as 01.
            if (id == 2006 && (unit.mark == 1 || unit.mark == 2))
                image = textures.get(unit.mark == 1
                        ? 10020 + (selection + 1) / 10
                        : 10020 + (selection + 1) % 10);
            if (image == null) continue;
            // Marks 3-20, apart from 4, 6 and 7, are digit or label units whose frame comes from
            // saveDigit; an index past the frame count leaves the normal image.
            if (id == 2006 && slotHeader != null && unit.mark >= 3
                    && unit.mark <= 20 && unit.mark != 4 && unit.mark != 6
                    && unit.mark != 7) {
                int saveDigit = saveDigit(unit.mark);
                Bitmap[] frames = animated.get(unit.texture);
                if (frames != null && saveDigit < frames.length)
                    image = frames[saveDigit];
            }
            // Curve 1 scales the width, the height or both, by scaleType.
            float scale = unit.sample(1, effectiveFrame, 1f);
            float frameW = unit.width, frameH = unit.height;
            // Scale type value 0x10 scales only the width and 0x20 only the height; any other
            // value scales both.
            if ((unit.scaleType & 0x10) != 0) frameW *= scale;
            else {
                if ((unit.scaleType & 0x20) == 0) frameW *= scale;
                frameH *= scale;
            }
            // Negative extents mirror the quad.
            float signX = Math.copySign(1f, frameW),
                    signY = Math.copySign(1f, frameH);
            frameW = Math.abs(frameW); frameH = Math.abs(frameH);
            // The anchor picks which corner of the quad sits on the unit
            // origin; other values centre it.
            float drawX = -frameW, drawY = -frameH;
            // The default puts the quad entirely at negative x and y of the origin; anchor 3 keeps
            // that.
            if (unit.anchor == 1) drawX = drawY = 0f;
            else if (unit.anchor == 2) drawY = 0f;
            else if (unit.anchor == 3) {}
            else if (unit.anchor == 4) drawX = 0f;
            else { drawX = -0.5f * frameW; drawY = -0.5f * frameH; }
            int saved = canvas.save();
            // Layout coordinates have their origin at the canvas centre, so each quad is placed
            // relative to 320,240 before the unit matrix.
            canvas.translate(320f, 240f);
            canvas.concat(matrix);
            canvas.scale(signX, signY);
            paint.setAlpha(alpha);
            paint.setFilterBitmap(true);
            // Tint RGB; alpha comes from the paint.
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    color[0] / 255f, 0, 0, 0, 0,
                    0, color[1] / 255f, 0, 0, 0,
                    0, 0, color[2] / 255f, 0, 0,
                    0, 0, 0, 1, 0}));
            android.graphics.PorterDuffXfermode mode = null;
            // Blends 1 and 2 add, blend 4 multiplies, others draw normally.
            if (unit.blend == 1 || unit.blend == 2)
                mode = new android.graphics.PorterDuffXfermode(
                        PorterDuff.Mode.ADD);
            else if (unit.blend == 4)
                mode = new android.graphics.PorterDuffXfermode(
                        PorterDuff.Mode.MULTIPLY);
            paint.setXfermode(mode);
            RectF rect = new RectF(drawX, drawY, drawX + frameW,
                    drawY + frameH);
            Bitmap mask = textures.get(unit.mask);
            // Transition types outside 1-3 count as none.
            int trans = unit.transType >= 1 && unit.transType <= 3
                    ? unit.transType : 0;
            if (binocularArt && id == 8000 && unit.mark == 0) {
                // Tile the compass strip three times, shifted by its phase.
                int tile = canvas.save();
                canvas.clipRect(rect);
                // Only the fractional part of uvLeft matters. Copies at -1, 0 and +1 strip widths,
                // shifted by that phase, cover the clip for any phase. Example: uvLeft 2.25 shifts
                // the copies by -1.25, -0.25 and 0.75 widths.
                float phase = (float)(unit.uvLeft - Math.floor(unit.uvLeft));
                float span = rect.width();
                for (int offset = -1; offset <= 1; offset++) {
                    float shift = (offset - phase) * span;
                    canvas.drawBitmap(image, null,
                            new RectF(rect.left + shift, rect.top,
                                    rect.right + shift, rect.bottom), paint);
                }
                canvas.restoreToCount(tile);
            } else if (binocularArt && id == 8000 && unit.mark == 53) {
                // The gauge shows only the texture below uvTop, stretched into the shortened quad.
                canvas.drawBitmap(image, new Rect(0, Math.round(image.getHeight()
                        * unit.uvTop), image.getWidth(), image.getHeight()),
                        rect, paint);
            } else if (trans == 0 && unit.blend < 2) {
                int layer = mask == null ? -1 :
                        canvas.saveLayer(rect, null);
                canvas.drawBitmap(image, null, rect, paint);
                if (mask != null) {
                    paint.setXfermode(new android.graphics.PorterDuffXfermode(
                            PorterDuff.Mode.DST_IN));
                    paint.setColorFilter(null); paint.setAlpha(255);
                    canvas.drawBitmap(mask, null, rect, paint);
                    canvas.restoreToCount(layer);
                }
            } else {
                // Transitions and blends 2 and above go to the compositor, which needs the buffer
                // set by beginFrame.
                compositor.draw(canvas, image, mask, rect, color, alpha, trans,
                        unit.transSub, unit.blend);
            }
            // Paint state is reset so one unit's alpha, filter or blend mode cannot leak into the
            // next unit or into glyphs.
            paint.setXfermode(null); paint.setColorFilter(null);
            paint.setAlpha(255);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Help text is centred across the 512-wide text space, with glyphs one unit tighter than
     * normal.
     */
    void help(Canvas canvas, Paint paint, int id) {
        glyphs(canvas, paint, messages.get(id), 0f, 245f, 22f, 32f,
                -1, 25, true);
    }

    // Draws the load card, with message 17 when confirming.
    void load(Canvas canvas, Paint paint, int cursor, boolean confirming,
            int confirmCursor) {
        card(canvas, paint, cursor, null, false, confirming ? 17 : 0,
                confirmCursor);
    }

    int cardDuration(int mark) {
        // Length of the mark's animation on layout 2007: the latest final key time over its curves,
        // rounded up; 0 when the mark is absent.
        List<Unit> cards = groups.get(2007);
        Unit path = cards == null ? null : marked(cards, mark);
        if (path == null) return 0;
        float duration = 0f;
        for (float[][] curve : path.curves)
            if (curve.length > 0)
                duration = Math.max(duration, curve[curve.length - 1][0]);
        return Math.max(0, (int)Math.ceil(duration));
    }

    /**
     * Wraps a single static card state in a fresh CardFlow. Without slot headers every row is
     * drawn as empty.
     */
    void card(Canvas canvas, Paint paint, int cursor, OriginalSaveHeader[] slots,
            boolean saving, int message, int choice) {
        CardFlow flow = new CardFlow(saving);
        flow.open(slots == null ? new OriginalSaveHeader[GameSaveStore.SLOTS] : slots,
                cursor, 0, 0);
        flow.message = message;
        flow.choice = choice;
        // Only a non-zero message with a choice of 0 or more enters the confirm phase, which makes
        // the flow offer choices.
        if (message != 0 && choice >= 0) flow.phase = CardFlow.Phase.CONFIRM;
        card(canvas, paint, flow, slots);
    }

    void card(Canvas canvas, Paint paint, CardFlow flow,
            OriginalSaveHeader[] slots) {
        // Published for draw, cardFrame and cardTransform, and cleared again before the exit fade.
        cardFlow = flow;
        int saved = canvas.save();
        // The background is drawn at frame 90, its settled pose.
        draw(canvas, paint, 2007, 90f, 0, 1f);
        Matrix bank = new Matrix();
        List<Unit> cards = groups.get(2007);
        if (cards != null && flow.animating()) {
            Unit group = marked(cards, 0);
            // Entry uses path mark 10 until entryFrame reaches entryDuration; after that mark 8
            // covers forward scrolling and mark 9 backward.
            Unit path = marked(cards, flow.entryFrame < flow.entryDuration
                    ? 10 : flow.scrollDirection > 0 ? 8 : 9);
            if (group != null && path != null) {
                Matrix inverse = new Matrix();
                group.matrix(90f).invert(inverse);
                // The path's matrix at the current frame is combined with the inverse of the
                // group's rest matrix, so the slot rows move only by the path's offset from that
                // rest pose.
                bank.setConcat(path.matrix(flow.entryFrame < flow.entryDuration
                        ? flow.entryFrame : flow.scrollFrame), inverse);
            }
        }
        // Seven visible slots: three above the cursor, the cursor, three below.
        int rows = 7;
        // Row offsets are in y-up layout units, so the translate negates them for the y-down
        // canvas.
        float[] cardY = {132, 96, 60, 24, -13, -49, -86};
        int rectSaved = canvas.save();
        // The bank matrix is in centre-origin space, so it is applied between translations to and
        // from the canvas centre.
        canvas.translate(320f, 240f);
        canvas.concat(bank);
        canvas.translate(-320f, -240f);
        for (int row = 0; row < rows; row++) {
            int rowSaved = canvas.save();
            canvas.translate(85f, -cardY[row]);
            // Slots wrap around both ends. Example: cursor 0 puts slot SLOTS-3 on the top row.
            int slot = Math.floorMod(flow.cursor - 3 + row, GameSaveStore.SLOTS);
            // The cursor slot is skipped while scrolling backwards.
            if (flow.scrollDirection < 0 && row == 3)
                canvas.restoreToCount(rowSaved);
            else {
                // Each row sets the header that saveVisible and saveDigit read, and passes its
                // slot index as selection for the slot-number digits.
                slotHeader = slots == null ? null : slots[slot];
                draw(canvas, paint, 2006, flow.presentationFrame, slot, 1f);
                canvas.restoreToCount(rowSaved);
            }
        }
        canvas.restoreToCount(rectSaved);
        slotHeader = null;
        // The write or return strip animates while an operation is busy.
        draw(canvas, paint, flow.saving ? 2005 : 2008,
                flow.busy() ? flow.operationFrame : 90f, 0, 1f);
        // The frame layer 2009 is drawn settled at frame 90, above the rows.
        draw(canvas, paint, 2009, 90f, 0, 1f);
        // Choices are highlighted only when the flow offers them; -1 highlights none.
        if (flow.message != 0) cardMessage(canvas, paint, flow.message,
                flow.choices() ? flow.choice : -1);
        canvas.restoreToCount(saved);
        cardFlow = null;
        if (flow.phase == CardFlow.Phase.LEAVE
                || flow.phase == CardFlow.Phase.CLOSED) {
            paint.setColorFilter(null); paint.setXfermode(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // The fade reaches full black ten frames into the exit. Example: exitFrame 5 gives
            // alpha 127.
            paint.setAlpha(Math.min(255, flow.exitFrame * 255 / 10));
            // Fade to black on exit.
            canvas.drawRect(0, 0, 640, 480, paint);
            paint.setAlpha(255);
        }
    }

    /**
     * Returns the middle of the chosen answer on the 640-wide canvas. Without layout bounds,
     * choice 0 falls back to 280 and anything else to 320.
     */
    float cardChoiceY(int message, int choice) {
        RectF[] bounds = cardChoiceBounds(message);
        if (choice >= 0 && choice < bounds.length)
            return bounds[choice].centerY();
        if (choice == 0) return 280f;
        return 320f;
    }

    // Card prompts are placed at their per-message anchor.
    private CardMessageLayout cardLayout(int message) {
        // Null when the prompt's glyphs or the font bearings are not loaded.
        int[][] glyphs = messages.get(message + 5000);
        if (glyphs == null || bearings == null) return null;
        int[] anchor = CARD_MESSAGE_POS[message];
        return new CardMessageLayout(glyphs, bearings, anchor[0], anchor[1]);
    }

    RectF[] cardChoiceBounds(int message) {
        CardMessageLayout parsed = cardLayout(message);
        if (parsed == null) return new RectF[0];
        RectF[] bounds = new RectF[parsed.choices.length];
        for (int i = 0; i < bounds.length; i++) {
            float[] choice = parsed.choices[i];
            // Layout units are 512 wide; scale to the 640-wide canvas.
            bounds[i] = new RectF(choice[0] * 1.25f, choice[1] * 1.25f,
                    choice[2] * 1.25f, choice[3] * 1.25f);
        }
        return bounds;
    }

    boolean cardHorizontalChoices(int message) {
        CardMessageLayout parsed = cardLayout(message);
        // False when the prompt cannot be laid out.
        return parsed != null && parsed.horizontalChoices();
    }

    // Draws a card prompt, highlighting the choice at the cursor.
    void cardMessage(Canvas canvas, Paint paint, int message, int cursor) {
        int[][] glyphs = this.messages.get(message + 5000);
        // Does nothing for prompts with no glyphs or no anchor entry.
        if (glyphs == null || message >= CARD_MESSAGE_POS.length) return;
        int[][] drawn = new int[glyphs.length][];
        int choice = 0;
        for (int i = 0; i < glyphs.length; i++) {
            int[] glyph = glyphs[i];
            // Code 99 entries are choice markers. Each becomes glyph 1 when it is the cursor's
            // choice and glyph 0 otherwise, keeping its row. Example: cursor 1 turns the second
            // marker into glyph 1.
            if (glyph[2] == 99)
                glyph = new int[]{choice++ == cursor ? 1 : 0, glyph[1], 99};
            drawn[i] = glyph;
        }
        CardMessageLayout layout = cardLayout(message);
        glyphs(canvas, paint, drawn, layout.x, layout.y, 21f, 25f, 0, 20, false);
    }

    // Save-slot unit visibility by mark for the current slot header.
    private boolean saveVisible(int mark) {
        // Mark 22 shows only for a used slot. With no header every other mark is left visible.
        if (mark == 22) return slotHeader != null;
        if (slotHeader == null) return true;
        // A corrupt slot shows mark 32 and the marks outside 3-20, except 23, 24, 25, 33 and 34.
        if (slotHeader.corrupt)
            return mark == 32 || (mark < 3 || mark > 20)
                    && mark != 23 && mark != 24 && mark != 25
                    && mark != 33 && mark != 34;
        if (mark == 32 || mark == 34) return false;
        // Mode and chapter choose which labels show: mark 7 for mode 1 outside chapter 18, mark 25
        // for mode 1 at chapter 18, mark 6 for mode 2 and mark 33 for mode 3.
        if (mark == 7) return slotHeader.mode == 1
                && slotHeader.chapter != 18;
        if (mark == 6) return slotHeader.mode == 2;
        if (mark == 33) return slotHeader.mode == 3;
        if (mark == 25) return slotHeader.mode == 1
                && slotHeader.chapter == 18;
        if (mark == 23) return slotHeader.gameMode != 6;
        if (mark == 24) return slotHeader.gameMode == 6;
        // Chapter digits 3-5 are hidden in mode 3 and in mode 1 at chapter 18.
        if (mark >= 3 && mark <= 5) return slotHeader.mode != 3
                && !(slotHeader.mode == 1 && slotHeader.chapter == 18);
        return true;
    }

    // Frame for a save-slot digit mark: the chapter's row or page, or one
    // digit of the save count, play time or round.
    private int saveDigit(int mark) {
        // Mode 2 counts chapters from one less. Example: chapter 10 in mode 1 shows row 4 and page
        // 1; outside the table both show 1.
        int chapter = slotHeader.chapter - (slotHeader.mode == 2 ? 1 : 0);
        final int[] chapterRow = {1, 1, 1, 2, 2, 2, 3, 3, 3, 3,
                4, 4, 4, 4, 5, 5, 5, 5, 6};
        final int[] chapterPage = {1, 2, 3, 1, 2, 3, 1, 2, 3, 4,
                1, 2, 3, 4, 1, 2, 3, 4, 1};
        if (mark == 3) return chapter >= 0 && chapter < chapterRow.length
                ? chapterRow[chapter] : 1;
        if (mark == 5) return chapter >= 0 && chapter < chapterPage.length
                ? chapterPage[chapter] : 1;
        int value = 0;
        int divisor = 1;
        // Marks 8-10 are the hundreds, tens and ones of the save count. Example: 123 gives 1, 2
        // and 3.
        if (mark >= 8 && mark <= 10) {
            value = slotHeader.saveCount;
            divisor = (int)Math.pow(10d, 10 - mark);
        } else if (mark >= 11 && mark <= 12) {
            // Play time splits into hours (marks 11-12), minutes (14-15) and seconds (17-18). Only
            // the last two hour digits show. Example: 3725 seconds gives 01, 02, 05.
            value = slotHeader.seconds / 3600;
            divisor = (int)Math.pow(10d, 12 - mark);
        } else if (mark == 13 || mark == 16) {
            // Marks 13 and 16 always use frame 11.
            return 11;
        } else if (mark >= 14 && mark <= 15) {
            value = slotHeader.seconds / 60 % 60;
            divisor = (int)Math.pow(10d, 15 - mark);
        } else if (mark >= 17 && mark <= 18) {
            value = slotHeader.seconds % 60;
            divisor = (int)Math.pow(10d, 18 - mark);
        } else if (mark >= 19 && mark <= 20) {
            // The round shown is stored round+1 except in mode 3.
            value = slotHeader.round + (slotHeader.mode == 3 ? 0 : 1);
            divisor = (int)Math.pow(10d, 20 - mark);
        }
        return value / divisor % 10;
    }

    /**
     * Draws glyph rows in 512-wide text space and scales them by 1.25 to the canvas. Glyph 0
     * without code 99 is a space of 8*scale, and code 99 markers take glyph 1's width.
     */
    private void glyphs(Canvas canvas, Paint paint, int[][] glyphs, float x,
            float top, float cellW, float cellH, int tracking, int rowHeight,
            boolean centered) {
        if (glyphs == null || font == null) return;
        // Cell size is relative to the 32-pixel font cell. Example: cellW 16 halves every advance.
        float scale = cellW / 32f;
        // Measure each row first so centred text can be placed.
        int maximumRow = 0;
        for (int[] glyph : glyphs) maximumRow = Math.max(maximumRow, glyph[1]);
        int[] rowWidth = new int[maximumRow + 1];
        for (int[] parsed : glyphs) {
            // Glyph indices beyond the bearing table are skipped here and again when drawing.
            if (parsed[0] >= bearings.length) continue;
            int row = parsed[1];
            rowWidth[row] += parsed[0] == 0 && parsed[2] != 99
                    ? (int)(8f * scale) : (int)((bearings[parsed[2] == 99 ? 1 : parsed[0]][1]
                    - bearings[parsed[2] == 99 ? 1 : parsed[0]][0]) * scale)
                    + tracking;
        }
        int fullWidth = 0;
        for (int width : rowWidth) fullWidth = Math.max(fullWidth, width);
        // Centred text is placed by the widest row over 512 units (integer division); otherwise
        // every row starts at x.
        float cursorX = centered ? (512 - fullWidth) / 2 : x;
        // Text draws at alpha 240 with smoothing.
        paint.setColorFilter(null); paint.setXfermode(null); paint.setAlpha(240);
        paint.setFilterBitmap(true);
        float[] rowX = new float[rowWidth.length];
        Arrays.fill(rowX, cursorX);
        for (int[] parsed : glyphs) {
            int glyph = parsed[0];
            int row = parsed[1];
            if (glyph >= bearings.length) continue;
            if (glyph == 0 && parsed[2] != 99) {
                rowX[row] += (int)(8f * scale);
                continue;
            }
            Bitmap sheet = null;
            int local = glyph;
            // Each sheet holds (width/32)*(height/32) cells, counted in order and skipping missing
            // sheets. Example: with 64-cell sheets, glyph 70 is cell 6 of the second sheet.
            for (Bitmap candidate : font) {
                if (candidate == null) continue;
                int count = candidate.getWidth() / 32
                        * (candidate.getHeight() / 32);
                if (local < count) { sheet = candidate; break; }
                local -= count;
            }
            if (sheet == null) continue;
            int columns = sheet.getWidth() / 32;
            int sourceX = local % columns * 32, sourceY = local / columns * 32;
            // Rows step down by rowHeight text units; both coordinates are scaled to the 640-wide
            // canvas.
            float destX = rowX[row] * 1.25f, destY = (top + row * rowHeight) * 1.25f;
            int bearingIndex = parsed[2] == 99 ? 1 : glyph;
            int[] bearing = bearings[bearingIndex];
            // Only the glyph's ink columns are copied, so narrow glyphs take less room; the height
            // always uses cellH.
            int cell = (int)((bearing[1] - bearing[0]) * scale);
            paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    0.8980392f, 0, 0, 0, 0,
                    0, 0.8509804f, 0, 0, 0,
                    0, 0, 0.8117647f, 0, 0,
                    0, 0, 0, 1, 0}));
            canvas.drawBitmap(sheet, new Rect(sourceX + bearings[bearingIndex][0],
                    sourceY, sourceX + bearings[bearingIndex][1], sourceY + 32),
                    new RectF(destX, destY, destX + cell * 1.25f, destY + cellH * 1.25f),
                    paint);
            // The advance stays in text units and includes tracking, matching the measurement
            // pass.
            rowX[row] += cell + tracking;
        }
        paint.setColorFilter(null); paint.setAlpha(255);
    }

    /**
     * Only on layout 7006 during death(). Under mark 64 or mark 48 a unit runs on exitFrame while
     * leaving with yes or no respectively, and holds at 0 otherwise. Marks 0 and 1 follow
     * cursorFrame.
     */
    private float deathFrame(int id, Unit unit, Map<Integer, Unit> byNumber,
            float frame) {
        if (id != 7006 || continueFlow == null) return frame;
        Unit owner = unit;
        // The ancestor search stops after 32 hops or when a parent number has no unit.
        for (int hops = 0; owner != null && hops < 32; hops++) {
            if (owner.mark == 48 || owner.mark == 64) {
                if (!continueFlow.leaving() || owner.mark == 64 != continueFlow.yes)
                    return 0f;
                return continueFlow.exitFrame;
            }
            owner = byNumber.get(owner.parent);
        }
        if (unit.mark == 0 || unit.mark == 1)
            return continueFlow.cursorFrame;
        return frame;
    }

    private float cardFrame(int id, Unit unit, float frame) {
        // Mark 0 of the cockpit layer always stays at frame 0.
        if (id == 6031 && unit.mark == 0) return 0f;
        // Any other unit follows the card flow's frame for its layout and mark while a card screen
        // is drawn.
        return cardFlow == null ? frame : cardFlow.animationFrame(id, unit.mark, frame);
    }

    // True when a key of mark 1's path curve in the write strip falls on
    // this frame.
    boolean cardWritingCue(int frame) {
        Unit plane = marked(groups.get(2005), 1);
        if (plane == null) return false;
        // Only rows from index 4 on count, and their key times are truncated before the
        // comparison.
        for (int row = 4; row < plane.curves[0].length; row++)
            if ((int)plane.curves[0][row][0] == frame) return true;
        return false;
    }

    /**
     * While the card list animates, group mark 0 of layout 2007 takes its whole transform from the
     * active path unit instead of its own curves.
     */
    private float[] cardTransform(int id, Unit unit, float frame) {
        if (cardFlow == null || id != 2007 || unit.mark != 0 || !cardFlow.animating())
            return unit.transform(frame);
        Unit path = marked(groups.get(2007), cardFlow.entryFrame < cardFlow.entryDuration
                ? 10 : cardFlow.scrollDirection > 0 ? 8 : 9);
        return path == null ? unit.transform(frame) : path.transform(
                cardFlow.entryFrame < cardFlow.entryDuration ? cardFlow.entryFrame
                : cardFlow.scrollFrame);
    }

    /**
     * One layout unit: rest geometry, colours, animation curves and path coefficients. Screen
     * methods overwrite its fields every frame.
     */
    static final class Unit {
        int mark, number, parent, kind, flags, texture, mask, loop, scaleType,
                rotAxis, anchor, blend, order, textureFlags, textureFrames,
                transType, transSub, textureAnimationFrames, selectedFrame = -1;
        // Normalized texture crop.
        float uvLeft, uvTop, uvRight = 1f, uvBottom = 1f;
        float x, y, width, height, rotation, rotationX, rotationY;
        /**
         * Two colour endpoints that tint blends along curve 2.
         */
        float[] color = new float[4], color1 = new float[4];
        /**
         * Curves 0-3 drive path position, scale, colour and rotation. Each row holds four numbers
         * with the key time first.
         */
        float[][][] curves = new float[4][][];
        float[][] coefficients;
        /**
         * Every key is required except textureAnimationFrames (default 1) and rotationX/rotationY
         * (default 0).
         */
        Unit(JSONObject json) throws JSONException {
            mark = json.getInt("mark"); number = json.getInt("unit");
            parent = json.getInt("parent"); kind = json.getInt("kind");
            flags = json.getInt("flags"); texture = json.getInt("texture");
            mask = json.getInt("mask"); loop = json.getInt("loop");
            scaleType = json.getInt("scaleType"); rotAxis = json.getInt("rotAxis");
            anchor = json.getInt("anchor"); blend = json.getInt("blend");
            order = json.getInt("order"); textureFlags = json.getInt("textureFlags");
            textureFrames = json.getInt("textureFrames"); transType = json.getInt("transType");
            transSub = json.getInt("transSub");
            textureAnimationFrames = json.optInt("textureAnimationFrames", 1);
            x = (float)json.getDouble("x"); y = (float)json.getDouble("y");
            width = (float)json.getDouble("width"); height = (float)json.getDouble("height");
            rotation = (float)json.getDouble("rotation");
            rotationX = (float)json.optDouble("rotationX", 0);
            rotationY = (float)json.optDouble("rotationY", 0);
            for (int i = 0; i < 4; i++) {
                color[i] = (float)json.getJSONArray("color").getDouble(i);
                color1[i] = (float)json.getJSONArray("color1").getDouble(i);
                curves[i] = rows(json.getJSONArray("curves").getJSONArray(i), 4);
            }
            coefficients = StartupMath.coefficients(rows(json.getJSONArray("path"), 3), order);
        }
        /**
         * Loop bit 1<<type marks curve type as looping. Example: loop 4 loops the colour curve
         * only.
         */
        float sample(int type, float frame, float fallback) {
            return StartupMath.curve(curves[type], frame, fallback, (1 << type & loop) != 0);
        }
        float[] tint(float frame) {
            return StartupPixels.tint(color, color1, curves[2], frame, (loop & 4) != 0);
        }
        /**
         * The path offset is taken relative to the path's position at 0, so x and y stay the rest
         * position. Rotation is sampled only on the axis named by rotAxis.
         */
        float[] transform(float frame) {
            float tx = x, ty = y;
            if (coefficients.length > 0) {
                float path = sample(0, frame, 0f);
                float[] current = StartupMath.position(coefficients, order, path);
                float[] base = StartupMath.position(coefficients, order, 0f);
                tx += current[0] - base[0]; ty += current[1] - base[1];
            }
            return StartupMath.idTransform(tx, ty,
                    rotAxis == 0 ? sample(3, frame, rotationX) : rotationX,
                    rotAxis == 1 ? sample(3, frame, rotationY) : rotationY,
                    rotAxis == 2 ? sample(3, frame, rotation) : rotation);
        }
        /**
         * Converts the transform at a frame to an Android matrix in centre-origin space, used for
         * the cockpit overlay and the card bank.
         */
        Matrix matrix(float frame) {
            Matrix value = new Matrix();
            value.setValues(StartupMath.screenMatrix(transform(frame)));
            return value;
        }
    }
}
