/*
 * Base for news items built from speed-test results rather than from the news table. It fixes most
 * News fields and tracks a load state that starts as LOADING and moves to LOADED or FAILED. The
 * static helpers build a title from a test result's network type.
 */
package telsavan.news;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.brilevex.common.BrilevexApplication;

import telsavan.resources.Res.StringRes;
import telsavan.model2.ConsolidatedSpeedTestData;

import java.util.Locale;

public abstract class SpeedTestNews extends News {

	public LoadState state = LoadState.LOADING;
	public String errorMessage = null;
	public Timespan source;

	/**
	 * The id joins newsKind and sourceKind with an underscore; the other News arguments are fixed
	 * values, including Long.MAX_VALUE and Integer.MAX_VALUE bounds and NaN coordinates.
	 */
	protected SpeedTestNews(String newsKind, Timespan sourceKind,
			long timestamp, String iconName, String background,
			String caption, String actualBackground, String intentDefinition) {
		super(String.format("%s_%s", newsKind, sourceKind),
				timestamp, Locale.getDefault().getLanguage(), 
				0l, Long.MAX_VALUE, newsKind, "%", "", "%", "", null, "%", "", false, null,
				null, null, Double.NaN, Double.NaN, null, iconName, background,
				actualBackground, intentDefinition, 0, 0, 0, 0L, 0L, 0L, Integer.MAX_VALUE, Integer.MAX_VALUE,
				Integer.MAX_VALUE, 0L, 0L, null);
		this.caption = caption;
		this.source = sourceKind;
	}

	/**
	 * An empty technology name selects the title without one.
	 */
	public static String getTitle(Context context, ConsolidatedSpeedTestData odst) {
		String techno = getTechnoName(context, odst);
		return "".equals(techno)
				? context.getString(StringRes.v3_news_speedtests_title_without_techno)
						: context.getString(StringRes.v3_news_speedtests_title_with_techno,
								techno);
	}
	
	/**
	 * Returns "" for no result or a mobile result with unknown subtype; other unknown network
	 * types give the raw number in question marks, for example "?7?", and mobile results are split
	 * only into LTE versus everything else.
	 */
	public static String getTechnoName(Context context, ConsolidatedSpeedTestData odst) { 
		if (odst == null || (odst.networkType == ConnectivityManager.TYPE_MOBILE && odst.networkSubtype == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
			return "";
		}
		return odst.networkType == ConnectivityManager.TYPE_WIFI
				 ? context.getString(StringRes.v3_news_item_speed_techno_name_wifi)
						: odst.networkType == ConnectivityManager.TYPE_WIMAX ? context
								.getString(StringRes.v3_news_item_speed_techno_name_wimax)
								: odst.networkType != ConnectivityManager.TYPE_MOBILE ? "?" + odst.networkType
										+ "?" : (odst.networkSubtype == TelephonyManager.NETWORK_TYPE_LTE ? context.getString(StringRes.v3_news_item_speed_techno_name_4g) : context
												.getString(StringRes.v3_news_item_speed_techno_name_2g3g));
	}

	/**
	 * The item takes the loaded result's timestamp when it becomes LOADED.
	 */
	protected void markLoaded(long nts) {
		this.timestamp = nts;
		state = LoadState.LOADED;
	}

	public void markFailed(BrilevexApplication app, String errorMessage) {
		this.errorMessage = errorMessage;
		state = LoadState.FAILED;
	}

}
