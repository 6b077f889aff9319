/*
 * Collects UI helpers: a custom toast styled with FontManager typefaces, dp-to-pixel conversion,
 * and capture of views into bitmaps saved as PNG files in brilevex_snapshots on external storage.
 * Captures go through the drawing cache and may be stacked by combineBitmaps. saveCombinedSnapshot
 * or saveBitmap writes them, and both log failures through AppLogger and return null instead of
 * throwing.
 */
package com.brilevex.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import telsavan.app.R;
import telsavan.log.AppLogger;

public class UiUtils  {

	public static void showSmallToast(Context context, String topText, String bottomText, boolean longDuration, boolean showAtTop) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastView = inflater.inflate(R.layout.toast_small, null);
		TextView topTextView = (TextView) toastView.findViewById(R.id.toast_small_title);
		TextView bottomTextView = (TextView) toastView.findViewById(R.id.toast_small_content);
		topTextView.setText(topText);	    
		// These typefaces are FontManager's static fields and stay null until its loadFonts has
		// run.
		topTextView.setTypeface(FontManager.fontSetAFourth);
		bottomTextView.setTypeface(FontManager.fontSetBSecond);
		bottomTextView.setText(bottomText);

		Toast smallToast = new Toast(context);
		smallToast.setView(toastView);
		smallToast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// The offset from the chosen edge is 46.5 dp plus 2 px; at density 2.0 that is 93 + 2 = 95
		// px.
		smallToast.setGravity(showAtTop ? (Gravity.TOP) : (Gravity.BOTTOM), 0, dpToPx(context, 46.5F) + 2);
		
		smallToast.show();
	}

	public static void showMessage(Context context, String topText, String bottomText, boolean longDuration, boolean showAtTop) {
		showSmallToast(context, topText, bottomText, longDuration, showAtTop);
	}

	public static int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float px = displayMetrics.density * dp;
		// Adding 0.5 before the cast rounds positive values to nearest: 46.5 dp at density 1.5 is
		// 69.75, giving 70.
		return (int) (px + 0.5F);
	}

	/**
	 * Saves v1 stacked above vBanner as a PNG in brilevex_snapshots on external storage, with
	 * spaces in the filename turned into underscores. Any exception is logged and gives null.
	 */
	public static File saveCombinedSnapshot(Context context, View v1, Object v2, View vBanner, String filename) {

		Bitmap b = null;
		Bitmap banner = null;
		Bitmap alphaBlended = null;

		try {

			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root, "brilevex_snapshots");
			dir.mkdirs();

			banner = captureDrawingCache(vBanner);

			Bitmap b1 = null;

			// Without v1 the snapshot is only the banner; a null vBanner makes the capture above
			// throw, which ends in the logged-null path.
			if (v1 != null)
				b1 = captureDrawingCache(v1);

			// The banner goes in the third argument, the only one combineBitmaps requires, and is
			// drawn below v1.
			b = combineBitmaps(b1, null, banner);

			// Unlike saveBitmap, this keeps earlier files in the folder, while a file with the
			// same name is overwritten.
			File file = new File(dir, filename.replace(" ", "_"));
			OutputStream o = new FileOutputStream(file);
			try {
				b.compress(Bitmap.CompressFormat.PNG,90,o);
				o.flush();
			} finally {
				// close runs even if compress throws, and the exception still reaches the outer
				// catch.
				o.close();
			}

			// If the file is missing after writing, the method falls through to return null.
			if (file.exists()) {
				return file;
			}
		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(UiUtils.class, e);
		} finally {

			if (b != null)
				b.recycle();

			if (banner != null)
				banner.recycle();

			if (alphaBlended != null)
				alphaBlended.recycle();
		}

		return null;
	}

	private static Bitmap captureDrawingCache(View v) {

		v.setDrawingCacheEnabled(true);

		// Enabling the cache lets getDrawingCache render the view; the full width and height are
		// taken, and then the cache is turned off and destroyed.
		Bitmap transparentBg = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getWidth(), v.getHeight());

		v.setDrawingCacheEnabled(false);

		v.destroyDrawingCache();

		return transparentBg;
	}

	public static File saveViewSnapshot(Context context, View v, int maxPixelHeight, String filename) {

		Bitmap bitmap = null;

		try {

			// maxPixelHeight is the exact height taken from the top of the view, so it must not
			// exceed the view's height, or createBitmap throws and this method returns null.
			bitmap = captureView(v, maxPixelHeight);

			// saveBitmap deletes every earlier file in the folder and recycles the bitmap itself.
			File file =  saveBitmap(bitmap, filename);

			return file;

		} catch(Exception e) {
			AppLogger.getInstance().writeThrowable(UiUtils.class, e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return null;
	}

	public static Bitmap captureView(View v, int maxPixelHeight) {

		v.setDrawingCacheEnabled(true);

		Bitmap transparentBg = Bitmap.createBitmap(v.getDrawingCache(), 0, 0, v.getWidth(), maxPixelHeight);
		v.setDrawingCacheEnabled(false);
		v.destroyDrawingCache();

		// An alpha of 255 leaves each pixel's own alpha in place; a copy is made only if the
		// capture is immutable.
		Bitmap nonTransparentBg = applyAlpha(transparentBg,255);

		return nonTransparentBg;
	}

	/**
	 * Deletes every file in brilevex_snapshots before writing. It always recycles the given
	 * bitmap, so the caller must not use it afterwards.
	 */
	public static File saveBitmap(Bitmap bitmap, String filename) {

		try {

			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root, "brilevex_snapshots");
			// If the folder cannot be listed, listFiles returns null and the loop below throws,
			// ending in the logged-null path.
			dir.mkdirs();

			// remove earlier snapshots before writing the new one
			for (final File pngFile: dir.listFiles()) {
				// A failed delete is ignored and the write goes ahead.
				if (!pngFile.delete()) {
				}
			}

			File file = new File(dir, filename.replace(" ", "_"));
			OutputStream o = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG,90,o);
				o.flush();
			} finally {
				o.close();
			}

			if (file.exists()) {

				return file;
			}

		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(UiUtils.class, e);
		} finally {
			// Recycled on both success and failure, so the returned File is the only usable
			// result.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return null;
	}

	private static Bitmap applyAlpha(Bitmap transparentBg, int alpha) {

		Bitmap nonTransparentBg;


		// A mutable input is drawn on in place and returned; an immutable one is copied as
		// ARGB_8888 so a Canvas can draw on it.
		if (transparentBg.isMutable()) {
			nonTransparentBg = transparentBg;
		}
		else {
			nonTransparentBg = transparentBg.copy(Bitmap.Config.ARGB_8888, true);
		}

		Canvas blendedCanvas = new Canvas(nonTransparentBg);
		// DST_IN multiplies each pixel's alpha and color by the fill's alpha/255: 128 gives
		// 0x80000000 and roughly halves them, while 255 leaves them unchanged.
		final int alphaComponent = alpha & 0xFF;
		blendedCanvas.drawColor(alphaComponent << 24, PorterDuff.Mode.DST_IN); // DST_IN is somehow the magic mode here :)

		return nonTransparentBg;
	}

	public static Bitmap combineBitmaps(Bitmap c, Bitmap d, Bitmap a) {

		Bitmap bmp = null;

		// Only a is required; c and d may be null and then take no space.
		if (a == null) {
			return null;
		}

		else {
			int cHeight = c == null ? 0 : c.getHeight();
			int dHeight = d == null ? 0 : d.getHeight();
			int aHeight = a.getHeight();

			int cWidth = c == null ? 0 : c.getWidth();
			int dWidth = d == null ? 0 : d.getWidth();
			int aWidth = a.getWidth();

			// The width comes from d and a only, and the height is the sum of all three.
			int bmpMaxWidth = Math.max(dWidth, aWidth);
			int bmpMaxHeight = cHeight + dHeight + aHeight;

			int xPadding = 0;
			int yPadding = 0;

			// xPadding centers d and yPadding centers a horizontally: with d 600 wide and a 720
			// wide, the canvas is 720 wide and d starts at x = 60.
			if (d != null && dWidth < bmpMaxWidth) {
				int toPad = (bmpMaxWidth - dWidth);
				xPadding = toPad / 2;
			}

			if (a.getWidth() < bmpMaxWidth) {
				int toPad = (bmpMaxWidth - aWidth);
				yPadding = toPad / 2;
			}

			bmp = Bitmap.createBitmap(bmpMaxWidth, bmpMaxHeight, Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(bmp);	
			// White shows wherever layers are narrower or transparent. c sits at the top, d below
			// it and a at the bottom: a 1200 px c and a 100 px a give a 1300 px canvas with a at y
			// = 1200.
			comboImage.drawColor(Color.WHITE);
			if (c != null)
				comboImage.drawBitmap(c, 0f, 0f, null);	

			if (d != null)
				comboImage.drawBitmap(d, xPadding, cHeight, null);

			comboImage.drawBitmap(a, yPadding, cHeight + dHeight, null);				
		}

		return bmp;
	}

}
