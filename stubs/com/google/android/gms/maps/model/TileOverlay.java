// Plain stand-in for the TileOverlay of Google Maps v2 (Play services), whose overlays live in
// Google Play services on a device: one tile overlay of the GoogleMap stand-in. It asks its
// TileProvider for each tile once, off the main thread, and keeps the images it gets; a tile the
// provider could not give (null) is asked for again the next time the map needs it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay {

	private static final ExecutorService loader = Executors.newFixedThreadPool(4, runnable -> {
		Thread thread = new Thread(runnable, "TileOverlay");
		thread.setDaemon(true);
		return thread;
	});

	private final List<TileOverlay> overlays;
	private final Runnable redraw;
	private final TileProvider provider;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** Main thread only: the tiles asked for, and the images of those that came. */
	private final Set<String> asked = new HashSet<String>();
	private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
	private final float transparency;
	private float zIndex;
	private boolean visible;

	/** Kept in the map's list of overlays; redraw asks the map's view to draw again. */
	public TileOverlay(TileOverlayOptions options, List<TileOverlay> overlays, Runnable redraw) {
		this.overlays = overlays;
		this.redraw = redraw;
		provider = options.getTileProvider();
		transparency = options.getTransparency();
		zIndex = options.getZIndex();
		visible = options.isVisible();
		overlays.add(this);
	}

	/**
	 * The image of a tile, or null while it is being asked for or when the provider has none; the
	 * first call for a tile asks the provider (not a member of the served TileOverlay).
	 */
	public Bitmap getTileBitmap(final int x, final int y, final int zoom) {
		final String key = zoom + "/" + x + "/" + y;
		if (asked.add(key)) {
			loader.execute(() -> {
				Tile tile = provider.getTile(x, y, zoom);
				Bitmap image = tile == null || tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
				main.post(() -> {
					if (tile == null) {
						asked.remove(key);
					} else if (image != null) {
						tiles.put(key, image);
						redraw.run();
					}
				});
			});
		}
		return tiles.get(key);
	}

	public float getTransparency() {
		return transparency;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
		redraw.run();
	}

	/** Tiles appear as they come; the stand-in has no fade. */
	public void setFadeIn(boolean fadeIn) {
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		redraw.run();
	}

	public void remove() {
		overlays.remove(this);
		redraw.run();
	}
}
