/*
 * Loads the app's typefaces once from the assets fonts folder and exposes them as static fields
 * for any view to read. initialize must run first, because loadFonts does nothing while appContext
 * is null. The file names come from the application's light and bold font lists.
 */
package com.brilevex.util.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.brilevex.common.BrilevexApplication;

public class FontManager {

	/**
	 * Set by initialize; loadFonts reads assets through this field, not through its app argument.
	 */
	private static Context appContext;
	
	public static Typeface handwritingFont;
	public static Typeface fontSetAFirst,fontSetASecond,fontSetAThird,fontSetAFourth,fontSetAFifth;
	public static Typeface fontSetBFirst,fontSetBSecond,fontSetBThird,fontSetBFourth,fontSetBFifth;
	// The same typefaces under the names some screens use.
	public static Typeface setBFirst,setBThird,setBFourth,menuTypeface,bodyTypeface;

	public static void loadFonts(BrilevexApplication app) {

		// fontSetBFourth serves as the loaded marker, so once it is set later calls return at
		// once; until loading finishes every Typeface field stays null.
		if (fontSetBFourth == null && appContext != null) {
			handwritingFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + "circhand.ttf");

			// Each list needs at least five names, or the indexing below throws and the later
			// fields stay null.
			String[] fontsA = app.getLightFontFiles();

			fontSetAFirst  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontsA[0]);
			fontSetASecond = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontsA[1]);
			fontSetAThird  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontsA[2]);
			fontSetAFourth = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontsA[3]);
			fontSetAFifth  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fontsA[4]);

			String[] fonstB = app.getBoldFontFiles();

			fontSetBFirst  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fonstB[0]);
			fontSetBSecond = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fonstB[1]);
			fontSetBThird  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fonstB[2]);
			fontSetBFourth = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fonstB[3]);
			fontSetBFifth  = Typeface.createFromAsset(appContext.getAssets(), "fonts/" + fonstB[4]);

			setBFirst = fontSetBFirst;
			setBThird = fontSetBThird;
			setBFourth = fontSetBFourth;
			// menuTypeface and bodyTypeface both point to the second bold face.
			menuTypeface = fontSetBSecond;
			bodyTypeface = fontSetBSecond;
		}
	}

	public static void initialize(BrilevexApplication app) {
		appContext = app;
		loadFonts(app);
	}
	
}
