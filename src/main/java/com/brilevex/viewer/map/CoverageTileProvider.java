package com.brilevex.viewer.map;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.brilevex.viewer.Brilevex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves the tiles of one operator layer from the SDK's tile API
 * ("{tileApiUrl}/{layerId}/{zoom}/{x}/{y}.png"), keeping them in the cache's tile folder, which
 * the settings can clear.
 */
final class CoverageTileProvider implements TileProvider {

	private static final int TILE_SIZE = 256;
	private static final OkHttpClient client = new OkHttpClient();

	private final Brilevex app;
	private final Operator.Layer layer;

	CoverageTileProvider(Brilevex app, Operator.Layer layer) {
		this.app = app;
		this.layer = layer;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		File file = new File(app.getCacheDir(), "tiles/" + layer.getId() + "/" + zoom + "/" + x + "/" + y + ".png");
		try {
			byte[] data;
			if (file.exists()) {
				data = read(new FileInputStream(file));
			} else {
				String url = app.getSdk().getTileApiUrl() + "/" + layer.getId() + "/" + zoom + "/" + x + "/" + y + ".png";
				try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
					if (response.code() == 404) {
						return NO_TILE;
					}
					if (!response.isSuccessful()) {
						return null;
					}
					data = response.body().bytes();
				}
				file.getParentFile().mkdirs();
				File temp = File.createTempFile("tile", ".tmp", file.getParentFile());
				try (FileOutputStream out = new FileOutputStream(temp)) {
					out.write(data);
				} catch (IOException e) {
					temp.delete();
					throw e;
				}
				if (!temp.renameTo(file)) {
					temp.delete();
				}
			}
			return new Tile(TILE_SIZE, TILE_SIZE, data);
		} catch (IOException | IllegalArgumentException e) {
			// null lets the map ask again later
			return null;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
