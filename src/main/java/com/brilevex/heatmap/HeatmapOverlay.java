package com.brilevex.heatmap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.brilevex.common.BrilevexApplication;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import telsavan.carrier.CarrierLocation;
import telsavan.heatmap.HeatmapTileProvider;
import telsavan.model.Carrier;

/**
 * The coverage heatmap of one carrier on the map: the tiles of the tile server that cover the
 * visible area, fetched in the background and drawn as they arrive. The marker, if any, shows the
 * carrier's reference point.
 */
public class HeatmapOverlay extends Overlay {

	/** Told on the main thread when a new tile is ready to draw. */
	public interface Listener {
		void onTileLoaded();
	}

	private final Drawable marker;
	private final BrilevexApplication app;
	private final Listener listener;
	private final Activity activity;
	private final MapView mapView;
	private final String tileSet;
	private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(64);
	private final Set<String> loading = new HashSet<String>();
	private ExecutorService pool = Executors.newFixedThreadPool(2);
	private CarrierLocation carrier;
	private boolean visible;

	public HeatmapOverlay(Drawable marker, BrilevexApplication app, Listener listener, CarrierLocation carrier,
			Activity activity, MapView mapView, String tileSet) {
		this.marker = marker;
		this.app = app;
		this.listener = listener;
		this.carrier = carrier;
		this.activity = activity;
		this.mapView = mapView;
		this.tileSet = tileSet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Shows another carrier; with reload the tiles already fetched are dropped. */
	public void setCarrier(CarrierLocation carrier, boolean reload) {
		this.carrier = carrier;
		if (reload) {
			reload();
		}
		mapView.postInvalidate();
	}

	/** Fetches every tile again. */
	public void reload() {
		synchronized (loading) {
			tiles.evictAll();
			loading.clear();
		}
		mapView.postInvalidate();
	}

	public void destroy() {
		pool.shutdownNow();
		tiles.evictAll();
	}

	@Override
	public void draw(Canvas canvas, MapView map, boolean shadow) {
		if (shadow || !visible || carrier == null || carrier == CarrierLocation.NONE) {
			return;
		}
		Projection projection = map.getProjection();
		int zoom = map.getZoomLevel();
		int n = 1 << zoom;
		GeoPoint topLeft = projection.fromPixels(0, 0);
		GeoPoint bottomRight = projection.fromPixels(map.getWidth(), map.getHeight());
		int x0 = tileX(topLeft.getLongitudeE6(), n), x1 = tileX(bottomRight.getLongitudeE6(), n);
		int y0 = tileY(topLeft.getLatitudeE6(), n), y1 = tileY(bottomRight.getLatitudeE6(), n);
		Point a = new Point(), b = new Point();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				Bitmap tile = tile(zoom, (x % n + n) % n, y);
				if (tile != null) {
					projection.toPixels(corner(x, y, n), a);
					projection.toPixels(corner(x + 1, y + 1, n), b);
					canvas.drawBitmap(tile, null, new Rect(a.x, a.y, b.x, b.y), null);
				}
			}
		}
		if (marker != null) {
			Carrier reference = carrier.getCarrier();
			projection.toPixels(new GeoPoint((int) (reference.latitude * 1E6), (int) (reference.longitude * 1E6)), a);
			marker.setBounds(a.x - marker.getIntrinsicWidth() / 2, a.y - marker.getIntrinsicHeight(),
					a.x + marker.getIntrinsicWidth() / 2, a.y);
			marker.draw(canvas);
		}
	}

	/** The tile if fetched, else null after starting its fetch. */
	private Bitmap tile(final int zoom, final int x, final int y) {
		final CarrierLocation shown = carrier;
		final String key = shown.id + "/" + zoom + "/" + x + "/" + y;
		synchronized (loading) {
			Bitmap bitmap = tiles.get(key);
			if (bitmap != null || loading.contains(key) || pool.isShutdown()) {
				return bitmap;
			}
			loading.add(key);
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HeatmapTileProvider provider = new HeatmapTileProvider(shown.getCarrier(),
							app.buildTileBaseUrl(shown.getCarrier().coverage, "", tileSet));
					URL url = provider.getTileUrl(x, y, zoom);
					InputStream in = url.openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// a tile that cannot be fetched stays blank
				}
				if (bitmap != null) {
					synchronized (loading) {
						if (loading.remove(key)) {
							tiles.put(key, bitmap);
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onTileLoaded();
						}
					});
				}
			}
		});
		return null;
	}

	private static int tileX(int longitudeE6, int n) {
		return (int) Math.floor((longitudeE6 / 1E6 + 180.0) / 360.0 * n);
	}

	private static int tileY(int latitudeE6, int n) {
		double lat = Math.toRadians(latitudeE6 / 1E6);
		int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
		return Math.max(0, Math.min(n - 1, y));
	}

	/** The top left corner of tile (x, y). */
	private static GeoPoint corner(int x, int y, int n) {
		double lon = x / (double) n * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}
}
