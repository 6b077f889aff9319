package com.brilevex.util.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * A picture of a screen to share: the screen's content with a top text, a middle text, a call to
 * action and the time written over it, saved as a PNG in the cache.
 */
public class SnapshotHelper {

	private final Activity activity;
	private String topText, middleText, callToAction;
	private long timestamp;
	private File file;

	public SnapshotHelper(Activity activity) {
		this.activity = activity;
	}

	/** Removes the picture of an earlier share. */
	public void prepare() {
		release();
	}

	/** Deletes the picture. */
	public void release() {
		if (file != null) {
			file.delete();
			file = null;
		}
	}

	public void setTopText(String text) {
		topText = text;
	}

	public void setMiddleText(String text) {
		middleText = text;
	}

	public void setCallToAction(String text) {
		callToAction = text;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** The picture taken, or null. */
	public File getFile() {
		return file;
	}

	/** Draws the screen and the texts and saves the picture; false when that failed. */
	public boolean takeSnapshot() {
		View content = activity.getWindow().getDecorView();
		if (content.getWidth() == 0 || content.getHeight() == 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		content.draw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextSize(content.getWidth() / 20f);
		float line = paint.getTextSize() * 1.4f;
		drawText(canvas, topText, line, paint);
		drawText(canvas, middleText, content.getHeight() / 2f, paint);
		drawText(canvas, callToAction, content.getHeight() - 2 * line, paint);
		drawText(canvas, DateFormat.getDateTimeInstance().format(new Date(timestamp)), content.getHeight() - line / 2, paint);
		release();
		try {
			file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
					"snapshot_" + timestamp + ".png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			file = null;
			return false;
		} finally {
			bitmap.recycle();
		}
	}

	private static void drawText(Canvas canvas, String text, float y, Paint paint) {
		if (text != null) {
			canvas.drawText(text, paint.getTextSize() / 2, y, paint);
		}
	}
}
