/*
 * Loads menu layouts (JSON lists of textured quads) and RGBA textures from NativeBridge on one
 * background thread, and draws inventory, case, map and file screens onto a Canvas in a 640x480
 * layout space that GameMenuArt's GameMenuLayout viewport stretches to the screen. layout() and
 * image() return a cached value, or return null and queue a load. The load's result is applied in
 * a callback posted to the main looper, which fills the shared static caches, clears the pending
 * key and runs the `changed` callback so the caller redraws and asks again. drawLayout draws every
 * quad of one group: it follows parent chains, multiplies tints and places bitmaps with
 * polygon-to-polygon matrices. Fields such as money, itemCount, activeTab and the map marker state
 * are set just before drawLayout runs and are read inside it; prepareInventory is polled until it
 * reports that every asset it asked for is cached.
 */
package com.jalnerex.re4decomp;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** game's inventory/equipment atlases, bitmaps cached and decoded off the UI thread */
final class GameMenuArt
{
	/* item ids drawn from the key-item atlas; the index is the atlas field (index 0 unused) */
	private static final int[] KEY_ICONS = {
		0xff, 0xa2, 0x3b, 0x3c, 0x3d, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x5b, 0x5c, 0x5d, 0x5e, 0x5f,
		0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x6e, 0x6f, 0x70, 0x77, 0x82, 0x83,
		0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x8b, 0x8c, 0x8d, 0x8f, 0x90, 0x91, 0xd2, 0x93,
		0xd3, 0xd4, 0x96, 0x9a, 0x9b, 0x9c, 0x9d, 0x9e, 0x9f, 0x98, 0xa1, 0x74, 0xa3, 0xa4, 0xa5,
		0xa6, 0x0f, 0xa7, 0xb8, 0xb9, 0xba, 0xbb, 0xbc, 0xbd, 0xbe, 0xbf, 0xc0, 0xc1, 0xc2, 0xc3,
		0xc4, 0x92, 0x1d, 0x1e, 0x1f, 0x39, 0x80, 0x3a, 0x69, 0x7a, 0x7b, 0xc6, 0xc7, 0xc8, 0xc9,
		0xca, 0xcb, 0xcc, 0xcd, 0xce, 0xcf, 0xd0, 0xd1, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb};
	/**
	 * Cache of decoded textures keyed "set:texture:field", shared by all instances. The third
	 * constructor argument makes iteration order least-recently-accessed first, which is the order
	 * image() evicts in to keep the total under its pixel budget.
	 */
	private static final LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>(16, .75f, true);
	/**
	 * Decoded layouts by set name, shared by all instances; entries leave only through resetCache.
	 */
	private static final HashMap<String, JSONObject> layouts = new HashMap<>();
	/**
	 * A single worker runs loads one at a time in the order they were queued; the daemon flag lets
	 * the process exit while a load is pending.
	 */
	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "RE4-menu-art");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Running sum of width*height over the bitmaps in images, compared against the 8388608-pixel
	 * budget in image().
	 */
	private static long pixels;

	/**
	 * Built map-triangle shaders, keyed by the spec object passed to mapTriangle, so the same spec
	 * reuses its shader and tint.
	 */
	private final HashMap<JSONObject, MapTriangle> mapTriangles = new HashMap<>();
	/**
	 * Keys whose load produced nothing; layout() and image() return null for them at once instead
	 * of asking again.
	 */
	private final HashSet<String> unavailable = new HashSet<>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Keys with a load queued or running, so a key is submitted only once; prepareInventory treats
	 * an empty set as "everything requested has arrived".
	 */
	private final HashSet<String> requested = new HashSet<>();
	private final Runnable changed;
	/**
	 * Volatile because the loader thread reads it before calling into native code.
	 */
	private volatile boolean closed;
	/**
	 * keyTexture: -2 means the item layout has not been searched yet, -1 means it was searched and
	 * held no key-item atlas, and 0 or more is the atlas texture. portraitWeapon starts at -1 so
	 * the first portrait() call counts as a change of weapon.
	 */
	private int keyTexture = -2, portraitWeapon = -1;
	/**
	 * Defaults to the 640x480 layout size until viewport() supplies the real one.
	 */
	private GameMenuLayout viewport = new GameMenuLayout(640, 480);
	private Bitmap backgroundImage, frameImage, portraitImage;
	/**
	 * backgroundVersion goes up whenever a "common" asset arrives, and background() repaints its
	 * cached image when backgroundPainted lags behind it. activeTab, money and itemCount are -1
	 * when not in use, which turns off the caption, money and count handling in drawLayout.
	 */
	private int backgroundVersion, backgroundPainted = -1, activeTab = -1, money = -1, itemCount = -1;
	/**
	 * Marker filter used by drawLayout for group 6 of the map layout; mapPlayer sets it to 0 and
	 * mapGoal to 3.
	 */
	private int mapMarkerId;
	/**
	 * mapEntire selects which map captions drawLayout shows; mapMarkerOnly restricts group 6 to
	 * the current marker; portraitRequested blocks re-entry into the synchronous portrait read.
	 */
	private boolean mapEntire, mapMarkerOnly, portraitRequested;
	/**
	 * Current floor, 1 to 3, set by mapFrame; drawLayout shows only the floor quad whose mark
	 * equals 0x30 plus this value.
	 */
	private int mapStage;
	/**
	 * Failed portrait loads per key, used to retry a few times before giving up.
	 */
	private final HashMap<String, Integer> retries = new HashMap<>();
	/**
	 * 0: nothing requested yet; 1: the six layouts have been requested; 2: the textures have been
	 * requested as well.
	 */
	private int preparationPhase;

	/**
	 * Runs on the main looper after every finished load, whether it succeeded or failed, and again
	 * after a delay when a portrait load is retried.
	 */
	GameMenuArt(Runnable changed)
	{
		this.changed = changed;
	}

	/**
	 * Marks the instance closed so queued loader tasks and posted callbacks return without
	 * touching state, then drops this instance's bitmaps; the shared static caches are kept.
	 */
	void close()
	{
		closed = true;
		mapTriangles.clear();
		requested.clear();
		backgroundImage = frameImage = portraitImage = null;
	}

	/**
	 * Empties the shared caches and zeroes the pixel counter so it keeps matching what images
	 * holds.
	 */
	static void resetCache()
	{
		images.clear();
		layouts.clear();
		pixels = 0;
	}

	void viewport(GameMenuLayout viewport)
	{
		this.viewport = viewport;
	}

	/**
	 * Called repeatedly until it returns true. The first call requests the six layouts; while any
	 * load is pending it returns false. Once they have settled, a single pass requests every
	 * texture the screens use, and the result is true only if all of them were already cached.
	 * Later calls return false until requested drains, then true. items and save must not be null.
	 */
	boolean prepareInventory(int columns, int rows, int[] items, JSONObject save)
	{
		String[] sets = {"common", "case", "casechoices", "item", "file", "map"};
		if (preparationPhase == 0)
		{
			for (String set : sets)
				layout(set);
			preparationPhase = 1;
		}
		// Any pending key counts here, including keys requested by draw calls outside this method.
		if (!requested.isEmpty())
			return false;
		if (preparationPhase == 2)
			return true;
		// The phase is advanced before the pass, so a later call with nothing pending returns true
		// without repeating the requests.
		preparationPhase = 2;
		for (String set : sets)
		{
			JSONObject layout = layout(set);
			// A layout that failed to load leaves a null here and its textures are skipped.
			if (layout == null)
				continue;
			JSONArray quads = layout.optJSONArray("quads");
			if (quads == null)
				continue;
			for (int i = 0; i < quads.length(); ++i)
				{
					JSONObject quad = quads.optJSONObject(i);
					// Kind-1 quads are skipped here, as in drawLayout, which uses them only as
					// transform links in parent chains.
					if (quad == null || quad.optInt("kind") == 1)
						continue;
					// 255 means the quad has no texture or no mask.
					int texture = quad.optInt("texture", 255), mask = quad.optInt("mask", 255);
					if (texture != 255)
						image(set, texture, 0);
					if (mask != 255)
						image(set, mask, 0);
					/* also preload digit fields 1..9 of the number texture */
					if (set.equals("common") && (quad.optInt("group") == 7 || quad.optInt("group") == 8) && texture == 7)
						for (int field = 1; field < 10; ++field)
							image(set, texture, field);
				}
		}
		image("common", 66, 0);
		image("common", 2, 0);
		image("casemessage", 0, 0);
		image("casemessage", 0, 1);
		// The case board uses the grid size in place of the texture and field numbers, so each
		// size gets its own cache key.
		image("caseboard", columns, rows);
		for (int id : items)
		{
			itemImage(id);
			image("itemname", id, 0);
		}
		JSONObject mapPage = save.optJSONObject("map");
		JSONArray maps = mapPage == null ? null : mapPage.optJSONArray("paths");
		if (maps != null)
			for (int i = 0; i < maps.length(); ++i)
			{
				JSONObject path = maps.optJSONObject(i);
				if (path != null && path.has("texture"))
					image("map", path.optInt("texture"), 0);
				// A null path entry is tolerated here as well as above.
				JSONArray triangles = path == null ? null : path.optJSONArray("triangles");
				if (triangles != null)
					for (int j = 0; j < triangles.length(); ++j)
					{
						JSONObject triangle = triangles.optJSONObject(j);
						if (triangle != null)
							image("map", triangle.optInt("texture"), 0);
					}
			}
		JSONArray files = save.optJSONArray("files");
		if (files != null)
			for (int i = 0; i < files.length(); ++i)
			{
				JSONObject file = files.optJSONObject(i);
				if (file != null)
				{
					// Only item-name textures are requested for file entries.
					image("itemname", file.optInt("id"), 0);
				}
			}
		// image() adds a key to requested for each texture that is not cached yet, so an empty set
		// means every texture was already available.
		return requested.isEmpty();
	}

	/**
	 * Returns the cached layout, or null while it loads, after it has failed, or after close. The
	 * "layout:" prefix keeps layout keys apart from texture keys, which share the requested and
	 * unavailable sets.
	 */
	private JSONObject layout(String set)
	{
		if (layouts.containsKey(set))
			return layouts.get(set);
		String key = "layout:" + set;
		// add() returning false means a load for this key is already queued.
		if (closed || unavailable.contains(key) || !requested.add(key))
			return null;
		LOADER.execute(() ->
		{
			if (closed)
				return;
			JSONObject decoded = null;
			try
			{
				String text = NativeBridge.subscreenLayout(set);
				// A null or empty string and malformed JSON both leave decoded null, which the
				// callback records as unavailable.
				if (text != null && !text.isEmpty())
					decoded = new JSONObject(text);
			}
			catch (JSONException ignored)
			{
			}
			JSONObject result = decoded;
			// The caches and pending sets are updated in this callback on the main looper, not on
			// the loader thread.
			ui.post(() ->
			{
				if (closed)
					return;
				requested.remove(key);
				if (result == null)
					unavailable.add(key);
				else
					layouts.put(set, result);
				// The version goes up even when the load failed, so background() repaints with
				// whatever it now has.
				if (set.equals("common"))
					++backgroundVersion;
				changed.run();
			});
		});
		return null;
	}

	/**
	 * Same request pattern as layout(): the bitmap if cached, otherwise null while a load for
	 * set:texture:field is queued.
	 */
	private Bitmap image(String set, int texture, int field)
	{
		String key = set + ":" + texture + ":" + field;
		if (images.containsKey(key))
			return images.get(key);
		if (closed || unavailable.contains(key) || !requested.add(key))
			return null;
		LOADER.execute(() ->
		{
			if (closed)
				return;
			// The array is [width, height, then width*height ARGB pixels]; for example a 4x2 image
			// needs length 10. This local shadows the static counter, which is therefore written
			// as GameMenuArt.pixels.
			int[] pixels = NativeBridge.subscreenTexture(set, texture, field);
			Bitmap result = null;
			int width, height;
			// Sizes from 1 to 2048 per side, an exact length match and at most 8388608 pixels in
			// total are accepted; anything else leaves result null.
			if (pixels != null && pixels.length >= 3 && (width = pixels[0]) >= 1 && (height = pixels[1]) >= 1
					&& width <= 2048 && height <= 2048 && (long) width * height == pixels.length - 2
					&& (long) width * height <= 8388608)
				result = Bitmap.createBitmap(pixels, 2, width, width, height, Bitmap.Config.ARGB_8888);
			Bitmap loaded = result;
			ui.post(() ->
			{
				if (closed)
					return;
				requested.remove(key);
				if (loaded != null)
				{
					long add = (long) loaded.getWidth() * loaded.getHeight();
					// Evicts least-recently-used bitmaps until the new one fits. For example, with
					// 8,000,000 pixels cached, a 640x480 texture adds 307,200 for 8,307,200, which
					// is within the budget, so nothing is evicted.
					while (GameMenuArt.pixels + add > 8388608)
					{
						if (images.isEmpty())
							break;
						Map.Entry<String, Bitmap> oldest = images.entrySet().iterator().next();
						GameMenuArt.pixels -= (long) oldest.getValue().getWidth() * oldest.getValue().getHeight();
						images.remove(oldest.getKey());
					}
					// If the key was somehow cached already, the replaced bitmap's pixels are
					// subtracted so the counter stays exact.
					Bitmap old = images.put(key, loaded);
					if (old != null)
						GameMenuArt.pixels -= (long) old.getWidth() * old.getHeight();
					GameMenuArt.pixels += add;
					if (set.equals("common"))
						++backgroundVersion;
				}
				else
				{
					int tries = retries.containsKey(key) ? retries.get(key) : 0;
					/* a missing portrait is retried a few times before it counts as unavailable */
					if (set.equals("portrait") && tries < 4)
					{
						retries.put(key, tries + 1);
						// The key is left out of unavailable, so the redraw 100 ms later calls
						// image() again and queues a fresh load; after four retries the fifth
						// failure marks it unavailable.
						ui.postDelayed(changed, 100);
					}
					else
						unavailable.add(key);
				}
				changed.run();
			});
		});
		return null;
	}

	/**
	 * Draws one cached texture stretched into `to` and draws nothing while it loads. The paint is
	 * reset first because callers share one Paint.
	 */
	private void bitmap(Canvas c, Paint p, String set, int texture, int field, RectF to)
	{
		Bitmap image = image(set, texture, field);
		if (image == null)
			return;
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		c.drawBitmap(image, null, to, p);
	}

	/**
	 * Reads the portrait for a weapon synchronously on the calling thread, on each call that is
	 * not already inside a read, and copies it into a reused bitmap. A weapon change drops the old
	 * image. If the data fails validation, the previous image for the same weapon stays.
	 */
	void portrait(Canvas c, Paint p, int weapon)
	{
		if (closed)
			return;
		if (portraitWeapon != weapon)
		{
			portraitWeapon = weapon;
			portraitImage = null;
		}
		if (!portraitRequested)
		{
			/* read synchronously on the calling thread */
			portraitRequested = true;
			int[] pixels = NativeBridge.subscreenTexture("portrait", weapon, 0);
			portraitRequested = false;
			// The weapon can change or close() can run while the read is in progress; in either
			// case the data is discarded.
			if (closed || portraitWeapon != weapon)
				return;
			if (pixels != null && pixels.length >= 3 && pixels[0] > 0 && pixels[1] > 0
					&& pixels[0] <= 2048 && pixels[1] <= 2048
					&& (long) pixels[0] * pixels[1] == pixels.length - 2)
			{
				// The bitmap is reallocated only when the size changes; otherwise its pixels are
				// overwritten in place.
				if (portraitImage == null || portraitImage.getWidth() != pixels[0] || portraitImage.getHeight() != pixels[1])
					portraitImage = Bitmap.createBitmap(pixels[0], pixels[1], Bitmap.Config.ARGB_8888);
				portraitImage.setPixels(pixels, 2, pixels[0], 0, 0, pixels[0], pixels[1]);
			}
		}
		if (portraitImage == null)
			return;
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		// The destination runs from the viewport's extra offsets to its full width and height.
		c.drawBitmap(portraitImage, null, new RectF(viewport.extraX, viewport.extraY, viewport.width, viewport.height), p);
	}

	void caseBoard(Canvas c, Paint p, int columns, int rows)
	{
		// caseTransform returns scale, x offset and y offset in that order; the board is drawn in
		// 640x480 layout units inside that transform.
		float[] view = viewport.caseTransform(columns, rows);
		int save = c.save();
		// Clips to the case area, from y 110 down to the viewport's mapping of layout y 348.
		c.clipRect(0, 110, viewport.width, viewport.bottom(348));
		c.translate(view[1], view[2]);
		float scale = view[0];
		c.scale(scale, scale);
		bitmap(c, p, "caseboard", columns, rows, new RectF(0, 0, 640, 480));
		c.restoreToCount(save);
	}

	void spaceBoard(Canvas c, Paint p, int columns, int rows)
	{
		float[] quad = viewport.spaceQuad(columns, rows, 0, 0, 6, 12);
		// Starts the bounding box at corner 0, then widens it over the other three corners.
		float left = quad[0], top = quad[1], right = quad[0], bottom = quad[1];
		for (int i = 1; i < 4; ++i)
		{
			left = Math.min(left, quad[i * 2]);
			right = Math.max(right, quad[i * 2]);
			top = Math.min(top, quad[i * 2 + 1]);
			bottom = Math.max(bottom, quad[i * 2 + 1]);
		}
		// The panel extends 12 left, 8 above and below the grid's bounds, and reaches the right
		// edge of the viewport.
		bitmap(c, p, "case", 98, 0, new RectF(left - 12, top - 8, viewport.width, bottom + 8));
	}

	/**
	 * Draws the common group-10 panel and the discard or leave message (field 0 or 1) at 0.8 scale
	 * around the screen center, then returns a hit box for each casechoices quad in screen
	 * coordinates, or an empty array while that layout is missing.
	 */
	RectF[] caseLeaveMessage(Canvas c, Paint p, boolean discard)
	{
		float center = viewport.centerX();
		// Half of the vertical extra space plus 240 puts the panel's middle at the center of the
		// stretched screen.
		float middle = viewport.extraY * .5f + 240;
		int save = c.save();
		c.translate(center, middle);
		c.scale(.8f, .8f);
		// Moves the layout's 320,240 center onto the scaled origin.
		c.translate(-320, -240);
		JSONObject common = layout("common");
		if (common != null)
			drawLayout(c, p, "common", common, 10);
		bitmap(c, p, "casemessage", 0, discard ? 0 : 1, new RectF(0, 0, 640, 480));
		c.restoreToCount(save);
		JSONObject layout = layout("casechoices");
		JSONArray quads = layout == null ? null : layout.optJSONArray("quads");
		if (quads == null)
			return new RectF[0];
		int count = quads.length();
		RectF[] result = new RectF[count];
		for (int i = 0; i < count; ++i)
		{
			JSONArray vertices = quads.optJSONObject(i).optJSONArray("vertices");
			/* layout coordinates scaled by 1.25, then placed like the 0.8-scaled message panel */
			float left = (float) vertices.optDouble(0) * 1.25f;
			// Vertices 0, 1, 2 and 5 give corner 0's x and y, corner 1's x and corner 2's y; Y is
			// negated because layout Y points up. For example, x = -100 becomes -125 and lands at
			// center + (-125 - 320) * 0.8 = center - 356.
			float y0 = -(float) vertices.optDouble(1) * 1.25f;
			float right = (float) vertices.optDouble(2) * 1.25f;
			float y1 = -(float) vertices.optDouble(5) * 1.25f;
			result[i] = new RectF(center + ( left - 320) * .8f, middle + (y0 - 240) * .8f,
				center + (right - 320) * .8f, middle + (y1 - 240) * .8f);
		}
		return result;
	}

	void sourceTexture(Canvas c, Paint p, int texture, int field, RectF to)
	{
		bitmap(c, p, "common", texture, field, to);
	}

	void pickupMessage(Canvas c, Paint p, int word, int name, int row, int column)
	{
		float top = viewport.extraY * .5f - 64;
		// The word goes in the low byte of the texture number and the name above it; for word 3
		// and name 2 the texture is 515. Row 1, column 2 gives field 6.
		bitmap(c, p, "pickuptext", word | (name << 8), row * 4 + column,
			new RectF(viewport.extraX * .5f, top, viewport.extraX * .5f + 640, top + 480));
	}

	/**
	 * Draws common group 8 with its digit quads showing value clamped to 0..999 (1234 shows as
	 * 999), with the layout's 320,240 center placed at (right, center). itemCount is reset
	 * afterwards so other group-8 draws show no number.
	 */
	void number(Canvas c, Paint p, int value, float right, float center)
	{
		JSONObject common = layout("common");
		if (common == null)
			return;
		itemCount = Math.max(0, Math.min(999, value));
		int save = c.save();
		c.translate(right - 320, center - 240);
		drawLayout(c, p, "common", common, 8);
		c.restoreToCount(save);
		itemCount = -1;
	}

	/**
	 * Clears to black, then paints a cached 640x480 image and stretches it to the screen through
	 * the frame slices. The cached image is rebuilt only when backgroundVersion has moved, that is
	 * after a common asset arrived. Nothing beyond black is drawn until the common layout is
	 * loaded.
	 */
	void background(Canvas c, Paint p, int tab)
	{
		activeTab = tab;
		c.drawColor(Color.BLACK);
		JSONObject common = layout("common");
		if (common == null)
			return;
		if (backgroundImage == null)
		{
			backgroundImage = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			frameImage = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		}
		if (backgroundPainted != backgroundVersion)
		{
			backgroundImage.eraseColor(Color.BLACK);
			Canvas offscreen = new Canvas(backgroundImage);
			Bitmap loadScreen = image("common", 66, 0);
			if (loadScreen != null)
			{
				p.setAlpha(255);
				p.setXfermode(null);
				p.setFilterBitmap(true);
				/* darken RGB only, alpha unchanged */
				p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]
					{.88235295f, 0, 0, 0, 0, 0, .88235295f, 0, 0, 0, 0, 0, .88235295f, 0, 0, 0, 0, 0, 1, 0})));
				offscreen.drawBitmap(loadScreen, null, new RectF(0, 60, 640, 420), p);
				p.setColorFilter(null);
			}
			// Passing true skips group-9 quads with texture 66, because that texture was just
			// drawn darkened as the backdrop.
			drawLayout(offscreen, p, "common", common, 9, true);
			frameImage.eraseColor(Color.TRANSPARENT);
			// The frame image holds the group-12 quads whose mark is 255, on a transparent
			// background, for frame() to draw over other content.
			drawLayout(new Canvas(frameImage), p, "common", common, 12);
			backgroundPainted = backgroundVersion;
		}
		stretchFrame(c, p, backgroundImage);
	}

	/**
	 * Draws nothing until background() has created the frame image.
	 */
	void frame(Canvas c, Paint p)
	{
		if (frameImage != null)
			stretchFrame(c, p, frameImage);
	}

	/**
	 * Each slice holds eight numbers: a source rectangle in the 640x480 image, then its
	 * destination rectangle on screen.
	 */
	private void stretchFrame(Canvas c, Paint p, Bitmap image)
	{
		p.setColorFilter(null);
		p.setXfermode(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		for (float[] slice : viewport.frameSlices())
			c.drawBitmap(image, new Rect((int) slice[0], (int) slice[1], (int) slice[2], (int) slice[3]),
				new RectF(slice[4], slice[5], slice[6], slice[7]), p);
	}

	/**
	 * money is set only for the duration of the group-7 draw, so its digit quads show this value;
	 * it goes back to -1 afterwards.
	 */
	void header(Canvas c, Paint p, int tab, int money)
	{
		activeTab = tab;
		this.money = money;
		JSONObject common = layout("common");
		if (common != null)
		{
			drawLayout(c, p, "common", common, 11); /* top tab captions */
			drawLayout(c, p, "common", common, 7);  /* money */
		}
		this.money = -1;
	}

	/**
	 * Draws one textured map triangle. The shader is built once per spec, but only after the
	 * texture has loaded, when there are three uv pairs and the color's alpha is above 0; until
	 * then nothing is drawn and the next call tries again.
	 */
	void mapTriangle(Canvas c, Paint p, JSONObject spec, float[] vertices)
	{
		MapTriangle triangle = mapTriangles.get(spec);
		if (triangle == null)
		{
			Bitmap image = image("map", spec.optInt("texture"), 0);
			JSONArray uv = spec.optJSONArray("uv");
			JSONArray color = spec.optJSONArray("color");
			if (image == null || uv == null || uv.length() != 3 || color == null || color.optInt(3) <= 0)
				return;
			for (int i = 0; i < 3; ++i)
				if (uv.optJSONArray(i) == null)
					return;
			triangle = new MapTriangle(image, uv, color);
			mapTriangles.put(spec, triangle);
		}
		// setPolyToPoly fails for a degenerate triangle, and that triangle is then not drawn.
		if (!triangle.matrix.setPolyToPoly(triangle.source, 0, vertices, 0, 3))
			return;
		triangle.shader.setLocalMatrix(triangle.matrix);
		p.setShader(triangle.shader);
		p.setFilterBitmap(true);
		p.setColorFilter(triangle.color);
		p.setAlpha(triangle.alpha);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(false);
		triangle.path.rewind();
		triangle.path.moveTo(vertices[0], vertices[1]);
		triangle.path.lineTo(vertices[2], vertices[3]);
		triangle.path.lineTo(vertices[4], vertices[5]);
		triangle.path.close();
		c.drawPath(triangle.path, p);
		// The shader, filter and alpha are reset and antialiasing is turned back on for later
		// callers sharing the paint.
		p.setShader(null);
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setAntiAlias(true);
	}

	void mapFrame(Canvas c, Paint p, int floor, boolean all)
	{
		mapEntire = all;
		// The floor is clamped to 1..3; for example floor 2 shows only the mark-0x32 quad among
		// 0x31..0x33 in group 7.
		mapStage = Math.max(1, Math.min(3, floor));
		JSONObject map = layout("map");
		if (map != null)
		{
			drawLayout(c, p, "map", map, 7);
			drawLayout(c, p, "map", map, 11);
		}
	}

	/**
	 * drawLayout adds 320,240 back, so the marker's layout center ends up at (x, y), turned by the
	 * given angle in radians.
	 */
	void mapPlayer(Canvas c, Paint p, float x, float y, float rotation)
	{
		/* marker 0 is the player arrow */
		mapMarkerId = 0;
		JSONObject map = layout("map");
		if (map == null)
			return;
		int save = c.save();
		c.translate(x, y);
		/* layout Y points up, so the rotation is negated */
		c.rotate(-(float)Math.toDegrees(rotation));
		c.translate(-320, -240);
		mapMarkerOnly = true;
		drawLayout(c, p, "map", map, 6);
		mapMarkerOnly = false;
		c.restoreToCount(save);
	}

	/**
	 * Same placement as mapPlayer without rotation, for marker 3.
	 */
	void mapGoal(Canvas c, Paint p, float x, float y)
	{
		JSONObject map = layout("map");
		if (map == null)
			return;
		int save = c.save();
		c.translate(x - 320, y - 240);
		mapMarkerOnly = true;
		mapMarkerId = 3;
		drawLayout(c, p, "map", map, 6);
		mapMarkerOnly = false;
		c.restoreToCount(save);
	}

	void keyCaptions(Canvas c, Paint p)
	{
		// The two captions sit at the left edges of key columns 0 and 1, drawn at fixed layout
		// heights.
		float left = viewport.keyColumnLeft(0), right = viewport.keyColumnLeft(1);
		bitmap(c, p, "item", 0xcb, 0, new RectF(left + 1, 112, left + 81, 129.67442f));
		bitmap(c, p, "item", 0x7d, 0, new RectF(right + 1, 112, right + 81, 127.2381f));
	}

	void caseHud(Canvas c, Paint p)
	{
		JSONObject common = layout("common");
		if (common != null)
			drawLayout(c, p, "common", common, 16);
	}

	/* cursor strip without its left 22/176 cap, plus a drawn "Y" button */
	void moveSelection(Canvas c, Paint p)
	{
		Bitmap strip = image("common", 2, 0);
		if (strip == null)
			return;
		p.setAlpha(255);
		p.setColorFilter(null);
		p.setXfermode(null);
		float top = viewport.bottom(390);
		// The cap width scales with the strip; a 176-pixel strip skips 22 pixels and a 352-pixel
		// strip skips 44.
		int leftPart = Math.round(strip.getWidth() * 22f / 176);
		c.drawBitmap(strip, new Rect(leftPart, 0, strip.getWidth(), strip.getHeight()),
			new RectF(196, top, 350, top + 28.235294f), p);
		p.setColor(Color.rgb(0xeb,0xeb,0xe1));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.2f);
		// An 18-pixel circle left of the strip with the letter centered in it.
		c.drawOval(new RectF(176, top + 5, 194, top + 23), p);
		p.setStyle(Paint.Style.FILL);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(12);
		c.drawText("Y", 185, top + 19, p);
		p.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Draws the first file-layout quad in group 7 with mark 1 (kind 1 excluded) into `to`, tinted
	 * by its color and added onto what is below. It returns after that quad, or as soon as its
	 * texture is still loading or it has no color.
	 */
	void listSelection(Canvas c, Paint p, RectF to)
	{
		JSONObject file = layout("file");
		if (file == null)
			return;
		JSONArray quads = file.optJSONArray("quads");
		if (quads == null)
			return;
		for (int i = 0; i < quads.length(); ++i)
		{
			JSONObject quad = quads.optJSONObject(i);
			if (quad == null || quad.optInt("group") != 7 || quad.optInt("mark") != 1
					|| quad.optInt("kind") == 1)
				continue;
			Bitmap image = image("file", quad.optInt("texture"), 0);
			if (image == null)
				return;
			JSONArray rgba = quad.optJSONArray("color");
			if (rgba == null)
				return;
			p.setStyle(Paint.Style.FILL);
			p.setFilterBitmap(true);
			p.setAlpha(rgba.optInt(3, 255));
			ColorMatrix gain = new ColorMatrix(new float[]
				{(float)rgba.optDouble(0, 255) / 255, 0, 0, 0, 0,
				 0, (float)rgba.optDouble(1, 255) / 255, 0, 0, 0,
				 0, 0, (float)rgba.optDouble(2, 255) / 255, 0, 0,
				 0, 0, 0, 1, 0});
			p.setColorFilter(new ColorMatrixColorFilter(gain));
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
			c.drawBitmap(image, null, to, p);
			p.setXfermode(null);
			p.setColorFilter(null);
			p.setAlpha(255);
			return;
		}
	}

	RectF[] caseCommands(Canvas canvas, Paint paint, int type, int selected, float x, float y, boolean orderSwap)
	{
		int count = CaseMenuRules.actions(type).length;
		// The type is clamped to 0..9 before indexing BASE; the row count comes from the action
		// list for the unclamped type.
		return caseCommandUnits(canvas, paint, CaseMenuRules.BASE[Math.max(0, Math.min(9, type))], count, selected, x, y, false, orderSwap);
	}

	RectF[] caseDiscard(Canvas canvas, Paint paint, boolean yesSelected, float x, float y)
	{
		return caseDiscard(canvas, paint, yesSelected, x, y, false);
	}

	RectF[] caseDiscard(Canvas canvas, Paint paint, boolean yesSelected, float x, float y, boolean orderSwap)
	{
		// Two rows starting at mark 128; Yes is row 0.
		return caseCommandUnits(canvas, paint, 128, 2, yesSelected ? 0 : 1, x, y, true, orderSwap);
	}

	/**
	 * Filters common group 13 (14 when orderSwap) down to the quads whose mark minus base falls in
	 * the menu's window and draws them. It returns one hit box per row, taken from the active-row
	 * quads or from the fallback below. The window is 11 marks for discard, otherwise count*2+6;
	 * three rows give marks 0 to 11.
	 */
	private RectF[] caseCommandUnits(Canvas canvas, Paint paint, int base, int count, int selected, float x, float y, boolean discard, boolean orderSwap)
	{
		JSONObject common = layout("common");
		if (common == null)
			return new RectF[0];
		JSONArray quads = common.optJSONArray("quads");
		if (quads == null)
			return new RectF[0];
		RectF[] frames = new RectF[count];
		try
		{
			JSONArray filtered = new JSONArray();
			for (int index = 0; index < quads.length(); ++index)
			{
				JSONObject quad = quads.optJSONObject(index);
				if (quad == null || quad.optInt("group") != (orderSwap ? 14 : 13))
					continue;
				int mark = quad.optInt("mark") - base;
				if (mark < 0 || mark >= (discard ? 11 : count * 2 + 6))
					continue;
				int wheelStart = discard ? 5 : 4, wheelUnits = count * 2;
				// Highlight quads sit at even offsets from the wheel start, one per row; only the
				// selected row's stays. With four rows, mark 8 is row (8-4)/2 = 2 and is kept only
				// when selected is 2.
				if (mark >= wheelStart && mark < wheelStart + wheelUnits && (mark - wheelStart) % 2 == 0 && (mark - wheelStart) / 2 != selected)
					continue;
				if (mark == 0)
				{
					// A copy is moved so the cached layout stays unchanged. x-320 and 240-y turn
					// the screen point into layout coordinates, which drawLayout turns back by
					// adding 320,240 and negating y.
					quad = new JSONObject(quad.toString());
					quad.put("x", x - 320);
					quad.put("y", 240 - y);
				}
				filtered.put(quad);
				int activeStart = discard ? 6 : 5;
				// Even offsets from the active start mark one quad per row; for example, mark 9
				// without discard is row (9-5)/2 = 2.
				if (mark >= activeStart && mark < activeStart + count * 2 && (mark - activeStart) % 2 == 0)
				{
					JSONArray vertices = quad.optJSONArray("vertices");
					// The box is the quad origin plus vertex 0's x and y, vertex 1's x and vertex
					// 2's y, with Y negated as in the layout.
					float originX = x + (float)quad.optDouble("x"), originY = y - (float)quad.optDouble("y");
					frames[(mark - activeStart) / 2] = new RectF(
						originX + (float)vertices.optDouble(0), originY - (float)vertices.optDouble(1),
						originX + (float)vertices.optDouble(2), originY - (float)vertices.optDouble(5));
				}
			}
			JSONObject draw = new JSONObject();
			draw.put("quads", filtered);
			drawLayout(canvas, paint, "common", draw, orderSwap ? 14 : 13);
		}
		catch (JSONException exception)
		{
			// A failed JSON copy or put gives no hit boxes at all.
			return new RectF[0];
		}
		/* fallback hit boxes for rows without a layout quad */
		for (int index = 0; index < count; ++index)
			if (frames[index] == null)
				frames[index] = new RectF(x + 2, y + 5 + index * 18, x + 80, y + 23 + index * 18);
		return frames;
	}

	private void drawLayout(Canvas c, Paint p, String set, JSONObject data, int group)
	{
		drawLayout(c, p, set, data, group, false);
	}

	/**
	 * Draws the quads of one group. The array is walked from the end, so entries earlier in it are
	 * painted last and end up on top. For each quad it chooses a digit field, resolves the parent
	 * chain, applies visibility rules, multiplies tints, maps the texture onto the quad's four
	 * corners, and positions it with per-group offsets and the parents' transforms. Textures that
	 * are still loading are skipped and appear on a later redraw.
	 */
	private void drawLayout(Canvas c, Paint p, String set, JSONObject data, int group, boolean nativeBackground)
	{
		JSONArray quads = data.optJSONArray("quads");
		if (quads == null)
			return;
		for (int i = quads.length() - 1; i >= 0; --i)
		{
			JSONObject quad = quads.optJSONObject(i);
			if (quad == null || quad.optInt("group") != group || quad.optInt("kind") == 1
					|| nativeBackground && group == 9 && quad.optInt("texture") == 66
					|| group == 12 && quad.optInt("mark") != 255)
				continue;
			int field = 0;
			// Marks 1 to 3, or 17 to 19 taken as 1 to 3, are the ones, tens and hundreds places.
			// For a count of 45: place 1 shows 5, place 2 shows 4, and place 3 is skipped because
			// 100 > 45, which hides leading zeros. Only quads with texture 7 change field.
			if (group == 8 && itemCount >= 0)
			{
				int place = quad.optInt("mark", 255);
				if (place >= 17 && place <= 19)
					place -= 16;
				if (place < 1 || place > 3)
					continue;
				int divisor = 1;
				for (int power = 1; power < place; ++power)
					divisor *= 10;
				if (itemCount < divisor && place > 1)
					continue;
				if (quad.optInt("texture") == 7)
					field = itemCount / divisor % 10;
			}
			// Marks 9 and 10 are hidden while money is shown; marks 1 to 8 are digit places. For
			// 3020, place 4 shows 3 and place 5 is skipped. Other marks draw with field 0.
			if (group == 7 && money >= 0)
			{
				int place = quad.optInt("mark", 255);
				if (place >= 9 && place <= 10)
					continue;
				if (place >= 1 && place <= 8)
				{
					int divisor = 1;
					for (int power = 1; power < place; ++power)
						divisor *= 10;
					if (money < divisor && place > 1)
						continue;
					field = money / divisor % 10;
				}
			}
			JSONArray vertices = quad.optJSONArray("vertices"), colorValues = quad.optJSONArray("color");
			// A quad needs four x,y pairs; a quad whose own alpha is 0 is skipped.
			if (vertices == null || vertices.length() != 8 || (colorValues != null && colorValues.optInt(3, 255) <= 0))
				continue;
			// Texture 255 means a flat colored quad drawn as a path, with no bitmap.
			boolean solid = quad.optInt("texture") == 255;
			Bitmap image = solid ? null : image(set, quad.optInt("texture"), field);
			if (!solid && image == null)
				continue;

			ArrayList<JSONObject> parents = new ArrayList<>();
			// Follows "parent" to the quad in the same group with that "unit", nearest parent
			// first. The walk stops at 255, at a missing parent, at a self-link or after 16 links.
			for (int link = quad.optInt("parent", 255), safety = 0; link != 255 && safety < 16; ++safety)
			{
				JSONObject parent = null;
				for (int index = 0; index < quads.length(); ++index)
				{
					JSONObject unit = quads.optJSONObject(index);
					if (unit != null && unit.optInt("group") == group && unit.optInt("unit") == link)
					{
						parent = unit;
						break;
					}
				}
				if (parent == null || parent == quad)
					break;
				parents.add(parent);
				link = parent.optInt("parent", 255);
			}
			/* tab captions are hidden when any parent is not visible for the active tab */
			boolean selectedCaption = true;
			if (set.equals("common") && group == 11)
				for (JSONObject parent : parents)
					if (!GameMenuLayout.tabParentVisible(parent.optInt("mark", 255), activeTab))
					{
						selectedCaption = false;
						break;
					}
			if (!selectedCaption)
				continue;
			if (set.equals("map"))
			{
				int mark = quad.optInt("mark", 255);
				// Group 7 hides mark 0xfe and every floor mark other than the current one; group
				// 11 captions follow mapCaptionVisible.
				if (group == 7 && (mark == 0xfe || mark >= 0x31 && mark <= 0x33 && mark != 0x30 + mapStage)
						|| group == 11 && !GameMenuLayout.mapCaptionVisible(mark, mapEntire))
					continue;
				boolean visible = true, match = mark == mapMarkerId;
				for (JSONObject parent : parents)
				{
					int parentMark = parent.optInt("mark", 255);
					if (group == 7 && (parentMark == 0 || parentMark == 16))
						visible = false;
					if (group == 11 && (!GameMenuLayout.mapCaptionVisible(parentMark, mapEntire) || parentMark == 18 || parentMark == 19 || parentMark == 20))
						visible = false;
					if (parentMark == mapMarkerId)
						match = true;
				}
				if (!visible)
					continue;
				// When only one marker is wanted, a group-6 quad is drawn only if it or one of its
				// parents carries that marker's mark.
				if (group == 6 && mapMarkerOnly && !match)
					continue;
			}

			/* parent colors multiply into the quad's color */
			float cr = colorValues == null ? 255 : (float)colorValues.optDouble(0, 255);
			float cg = colorValues == null ? 255 : (float)colorValues.optDouble(1, 255);
			float cb = colorValues == null ? 255 : (float)colorValues.optDouble(2, 255);
			int alpha = colorValues == null ? 255 : colorValues.optInt(3, 255);
			for (JSONObject parent : parents)
			{
				JSONArray tint = parent.optJSONArray("color");
				if (tint == null)
					continue;
				// Each channel is truncated to a whole number after each parent; 200 under a
				// parent tint of 128 becomes (int)(25600/255) = 100.
				cr = (int)(cr * tint.optDouble(0, 255) / 255);
				cg = (int)(cg * tint.optDouble(1, 255) / 255);
				cb = (int)(cb * tint.optDouble(2, 255) / 255);
				alpha = (int)(alpha * tint.optDouble(3, 255) / 255);
			}
			// Blend-3 quads whose tint has come out black are skipped.
			if (alpha <= 0 || quad.optInt("blend") == 3 && cr == 0 && cg == 0 && cb == 0)
				continue;

			float[] quadPoints = new float[8];
			for (int corner = 0; corner < 4; ++corner)
			{
				quadPoints[corner * 2] = (float)vertices.optDouble(corner * 2);
				// Y is negated because layout Y points up and canvas Y points down.
				quadPoints[corner * 2 + 1] = -(float)vertices.optDouble(corner * 2 + 1);
			}
			// Corners 1 and 2 are the right-hand side (they receive the bitmap's right edge
			// below), so this quad is widened by the horizontal extra space.
			if (group == 16 && quad.optInt("texture") == 0x60)
				for (int corner = 0; corner < 4; ++corner)
					if (corner == 1 || corner == 2)
						quadPoints[corner * 2] += viewport.extraX;
			// The map arrow is widened right by extraX and lowered at the bottom by extraY; the
			// canvas is moved back by half of each further down.
			boolean mapArrow = set.equals("map") && group == 7 && quad.optInt("unit") == 7;
			if (mapArrow)
				for (int corner = 0; corner < 4; ++corner)
				{
					if (corner == 1 || corner == 2)
						quadPoints[corner * 2] += viewport.extraX;
					if (corner >= 2)
						quadPoints[corner * 2 + 1] += viewport.extraY;
				}
			Matrix displayTransform = new Matrix();
			// Maps the bitmap's four corners onto the quad's corners; a degenerate quad makes this
			// fail and the quad is skipped.
			if (!solid && !displayTransform.setPolyToPoly(new float[] {0, 0, image.getWidth(), 0,
				image.getWidth(), image.getHeight(), 0, image.getHeight()}, 0, quadPoints, 0, 4))
				continue;

			int save = c.save();
			// Layout coordinates are centered, so the origin moves to the middle of the 640x480
			// space.
			c.translate(320, 240);
			if (set.equals("common") && group == 7)
				c.translate(viewport.extraX, 0);
			else if (set.equals("common") && group == 16)
				c.translate(0, viewport.extraY);
			else if (set.equals("map") && group == 11)
				c.translate(viewport.extraX * .5f, viewport.extraY);
			else if (set.equals("map") && group == 7)
				c.translate(viewport.extraX * .5f, viewport.extraY * .5f);
			else if (set.equals("common") && group == 11)
			{
				// The tab comes from the parents' unit numbers; when several match, the one
				// furthest up the chain wins.
				int tab = -1;
				for (JSONObject parent : parents)
				{
					int unit = parent.optInt("unit", 255);
					if (unit == 1 || unit == 14) tab = 0;
					else if (unit == 0 || unit == 12) tab = 1;
					else if (unit == 19 || unit == 22) tab = 2;
					else if (unit == 28 || unit == 31) tab = 3;
					else if (unit == 37 || unit == 40) tab = 4;
				}
				if (tab >= 0)
				{
					c.translate(viewport.tabShift(tab), 0);
					float scale = viewport.captionScale();
					float x = viewport.tabCenter(tab) - 320;
					// Scales the caption by captionScale about the point (tab center, -158) in
					// centered layout space, after shifting it by the tab's offset.
					c.translate(x, -158);
					c.scale(scale, scale);
					c.translate(-x, 158);
				}
			}
			if (mapArrow)
				c.translate(-viewport.extraX * .5f, -viewport.extraY * .5f);
			/* apply the chain's leading kind-1 links, outermost first */
			int rootIndex = 0;
			while (rootIndex < parents.size() && parents.get(rootIndex).optInt("kind") == 1)
				++rootIndex;
			// Parents after the first non-kind-1 link add no translation or rotation; they only
			// affect visibility and tint.
			for (int level = rootIndex - 1; level >= 0; --level)
			{
				JSONObject parent = parents.get(level);
				c.translate((float)parent.optDouble("x"), -(float)parent.optDouble("y"));
				c.rotate(-(float)parent.optDouble("rotation"));
			}
			c.translate((float)quad.optDouble("x"), -(float)quad.optDouble("y"));
			c.rotate(-(float)quad.optDouble("rotation"));
			p.setStyle(Paint.Style.FILL);
			p.setAlpha(alpha);
			p.setFilterBitmap(true);
			// Blend 1 and 2 are drawn additively; all other blends use normal drawing.
			p.setXfermode(quad.optInt("blend") == 1 || quad.optInt("blend") == 2 ?
				new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
			p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]
				{cr / 255, 0, 0, 0, 0, 0, cg / 255, 0, 0, 0, 0, 0, cb / 255, 0, 0, 0, 0, 0, 1, 0})));

			// The mask is drawn only if it is loaded; otherwise the quad draws without a mask.
			Bitmap maskBitmap = quad.optInt("mask", 255) == 255 ? null : image(set, quad.optInt("mask"), 0);
			int layer = -1;
			if (maskBitmap != null)
			{
				RectF bounds = new RectF(quadPoints[0], quadPoints[1], quadPoints[0], quadPoints[1]);
				for (int point = 1; point < 4; ++point)
					bounds.union(quadPoints[point * 2], quadPoints[point * 2 + 1]);
				// The layer is bounded by the quad's outline, so the mask only limits this quad's
				// own pixels.
				layer = c.saveLayer(bounds, null);
			}
			if (solid)
			{
				p.setColorFilter(null);
				// A solid quad puts its tint straight into the paint color, so the color filter is
				// cleared to avoid applying it twice.
				p.setColor(Color.argb(alpha, (int)cr, (int)cg, (int)cb));
				Path quadPath = new Path();
				quadPath.moveTo(quadPoints[0], quadPoints[1]);
				for (int vertex = 1; vertex < 4; ++vertex)
					quadPath.lineTo(quadPoints[vertex * 2], quadPoints[vertex * 2 + 1]);
				quadPath.close();
				c.drawPath(quadPath, p);
			}
			else
				c.drawBitmap(image, displayTransform, p);
			if (maskBitmap != null)
			{
				/* apply the mask's alpha on the layer allocated above */
				Matrix maskTransform = new Matrix();
				maskTransform.setPolyToPoly(new float[] {0, 0, maskBitmap.getWidth(), 0,
					maskBitmap.getWidth(), maskBitmap.getHeight(), 0, maskBitmap.getHeight()},
					0, quadPoints, 0, 4);
				p.setColorFilter(null);
				p.setAlpha(255);
				// DST_IN keeps the layer's pixels only where the mask has alpha; restoring the
				// layer then composites the result.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				c.drawBitmap(maskBitmap, maskTransform, p);
				p.setXfermode(null);
				c.restoreToCount(layer);
			}
			// The paint is reset so the next quad and callers start from a plain state.
			p.setXfermode(null);
			p.setColorFilter(null);
			p.setAlpha(255);
			c.restoreToCount(save);
		}
	}

	/**
	 * Returns an item's icon from the key-item atlas when the id appears in KEY_ICONS from index 1
	 * on, using that index as the field (0xa2 uses field 1); otherwise it uses the per-id
	 * "itemicon" texture. While the item layout is loading, key items also fall back to itemicon.
	 */
	private Bitmap itemImage(int id)
	{
		int field = -1;
		for (int i = 1; i < KEY_ICONS.length; ++i)
			if (KEY_ICONS[i] == id)
			{
				field = i;
				break;
			}
		if (field >= 0)
		{
			if (keyTexture == -2)
			{
				/* group 7 quads marked 0x41..0x58 carry the key-item texture */
				JSONObject itemLayout = layout("item");
				if (itemLayout == null)
					return image("itemicon", id, 0);
				// The layout is searched only once per instance; if no matching quad exists, key
				// items keep using itemicon.
				keyTexture = -1;
				JSONArray quads = itemLayout == null ? null : itemLayout.optJSONArray("quads");
				if (quads != null)
					for (int i = 0; i < quads.length(); ++i)
					{
						JSONObject quad = quads.optJSONObject(i);
						if (quad != null && quad.optInt("group") == 7 && quad.optInt("mark") >= 65 && quad.optInt("mark") <= 88)
						{
							keyTexture = quad.optInt("texture");
							break;
						}
					}
			}
			if (keyTexture >= 0)
				return image("item", keyTexture, field);
		}
		return image("itemicon", id, 0);
	}

	/* rotations: quarter turns, low two bits used */
	void caseItem(Canvas c, Paint p, int id, float[] screen, int rotations)
	{
		Bitmap image = itemImage(id);
		if (image == null || screen.length != 8)
			return;
		float width = image.getWidth(), height = image.getHeight();
		float[] base = {0, 0, width, 0, width, height, 0, height};
		float[] rotated = new float[8];
		for (int i = 0; i < 4; ++i)
		{
			// With one turn, screen corner 0 gets bitmap corner (0-1+4)&3 = 3, the bottom-left (0,
			// h).
			int source = (i - (rotations & 3) + 4) & 3;
			rotated[i * 2] = base[source * 2];
			rotated[i * 2 + 1] = base[source * 2 + 1];
		}
		Matrix matrix = new Matrix();
		// A degenerate screen quad makes the mapping fail and nothing is drawn.
		if (!matrix.setPolyToPoly(rotated, 0, screen, 0, 4))
			return;
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		p.setStyle(Paint.Style.FILL);
		c.drawBitmap(image, matrix, p);
	}

	/**
	 * Also queues the icon's load when it is not cached.
	 */
	boolean hasItem(int id)
	{
		return itemImage(id) != null;
	}

	/**
	 * Fits the icon inside box, rotated by quarter turns, with a 2-unit margin on each side. Odd
	 * turns swap the axes: for a 40x20 box and one turn the width gets 20 and the height 40.
	 */
	void item(Canvas c, Paint p, int id, RectF box, int rotations)
	{
		Bitmap image = itemImage(id);
		if (image == null)
			return;
		int save = c.save();
		c.clipRect(box);
		c.translate(box.centerX(), box.centerY());
		c.rotate((rotations & 3) * 90);
		float available = (rotations & 1) == 0 ? box.width() : box.height();
		float crossAvailable = (rotations & 1) == 0 ? box.height() : box.width();
		float scale = Math.min((available - 4) / image.getWidth(), (crossAvailable - 4) / image.getHeight());
		float w = image.getWidth() * scale, h = image.getHeight() * scale;
		p.setFilterBitmap(true);
		p.setColorFilter(null);
		p.setAlpha(255);
		c.drawBitmap(image, null, new RectF(-w / 2, -h / 2, w / 2, h / 2), p);
		c.restoreToCount(save);
	}

	/**
	 * Fits the page inside `to`, keeping its aspect ratio, centered; returns false while the page
	 * is loading or unavailable.
	 */
	boolean filePage(Canvas c, Paint p, int file, int page, RectF to)
	{
		Bitmap image = image("filepage", file, page);
		if (image == null)
			return false;
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		float scale = Math.min(to.width() / image.getWidth(), to.height() / image.getHeight());
		float width = image.getWidth() * scale, height = image.getHeight() * scale;
		c.drawBitmap(image, null, new RectF(to.centerX() - width / 2, to.centerY() - height / 2,
			to.centerX() + width / 2, to.centerY() + height / 2), p);
		return true;
	}

	/**
	 * Fits the name image to `to`, keeping its aspect ratio, centered vertically and either
	 * centered or left-aligned. Returns false for ids outside 0..255, an empty box, or a name that
	 * has not loaded.
	 */
	boolean itemName(Canvas c, Paint p, int id, RectF to, boolean centered)
	{
		if (id < 0 || id > 0xff || to.width() <= 0 || to.height() <= 0)
			return false;
		Bitmap image = image("itemname", id, 0);
		if (image == null)
			return false;
		p.setStyle(Paint.Style.FILL);
		p.setColorFilter(null);
		p.setAlpha(255);
		p.setFilterBitmap(true);
		float scale = Math.min(to.width() / image.getWidth(), to.height() / image.getHeight());
		float width = image.getWidth() * scale, height = image.getHeight() * scale;
		float left = centered ? to.centerX() - width / 2 : to.left;
		c.drawBitmap(image, null, new RectF(left, to.centerY() - height / 2, left + width, to.centerY() + height / 2), p);
		return true;
	}

	/* cached shader, transform and tint for one textured map triangle */
	private static final class MapTriangle
	{
		final Matrix matrix = new Matrix();
		final Path path = new Path();
		/**
		 * The three uv pairs scaled to pixel positions in the texture, used as the source points
		 * for setPolyToPoly.
		 */
		final float[] source = new float[6];
		final BitmapShader shader;
		final ColorMatrixColorFilter color;
		final int alpha;
		MapTriangle(Bitmap image, JSONArray uv, JSONArray rgba)
		{
			for (int i = 0; i < 3; ++i)
			{
				JSONArray coordinate = uv.optJSONArray(i);
				source[i * 2] = (float)coordinate.optDouble(0) * image.getWidth();
				source[i * 2 + 1] = (float)coordinate.optDouble(1) * image.getHeight();
			}
			// REPEAT tiling lets uv values outside 0..1 wrap around the texture.
			shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// The RGB values 0..255 become per-channel multipliers; alpha is kept separately and
			// applied through the paint.
			color = new ColorMatrixColorFilter(new float[]
				{(float)rgba.optDouble(0) / 255, 0, 0, 0, 0, 0, (float)rgba.optDouble(1) / 255,
				 0, 0, 0, 0, 0, (float)rgba.optDouble(2) / 255, 0, 0, 0, 0, 0, 1, 0});
			alpha = rgba.optInt(3);
		}
	}
}
