/*
 * Shows a history list of consolidated speed-test results. getView inflates a row only when no
 * view is recycled, and SpeedtestHistoryViewHolder then looks up the views, sets the fonts and
 * padding, and is kept as the view's tag. Each bind fills the title, network label, location and
 * date, rebuilds a speed row colored by cutoff thresholds, and adds one row per web navigation
 * item when there are any. The cutoffs come from shared preferences keyed by network type, with
 * configuration defaults as fallback. The four colors are resolved once in the adapter's
 * constructor and shared by all holders.
 */
package telsavan.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.NetworkType;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.ui.FontManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import telsavan.res.Res;
import telsavan.common.Cutoffs;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;
import telsavan.news.SpeedTestNews;

public class SpeedtestHistoryAdapter extends ArrayAdapter<ConsolidatedSpeedTestData> {
	
	private LayoutInflater		inflater;
	private BrilevexApplication	app;
	
	/**
	 * These are resolved once so that each bind only applies them; createSpeedRow reads them.
	 */
	private int 				grayColor;
	private int 				redColor;
	private int 				orangeColor;
	private int 				greenColor;
	
	/**
	 * The application serves as the context and also supplies the shared preferences and
	 * configuration defaults used for speed coloring.
	 */
	public SpeedtestHistoryAdapter(BrilevexApplication app, List<ConsolidatedSpeedTestData> data) {
		super(app, Res.LayoutRes.v3_speedtest_history_list_item, data);
		this.inflater 		= (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.app 			= app;
		
		this.grayColor 		= app.getResources().getColor(Res.ColorRes.v3_speedtest_gray_dark_color);
		this.redColor 		= app.getResources().getColor(Res.ColorRes.v3_speedtest_red_speed);
		this.orangeColor 	= app.getResources().getColor(Res.ColorRes.v3_speedtest_orange_speed);
		this.greenColor 	= app.getResources().getColor(Res.ColorRes.v3_speedtest_green_speed);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SpeedtestHistoryViewHolder holder;
		
		if (convertView == null) {
			// Inflating against the parent without attaching gives the root the list's layout
			// params.
			convertView	 	= inflater.inflate(Res.LayoutRes.v3_speedtest_history_list_item, parent, false);
			holder 			= new SpeedtestHistoryViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SpeedtestHistoryViewHolder) convertView.getTag();
		}
		holder.bind(getContext(), getItem(position));
		
		return convertView;
	}

	private class SpeedtestHistoryViewHolder {
		/**
		 * Uses short date and time in the device locale; each holder keeps its own instance.
		 */
		private DateFormat 	dateFormat		 		= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
		
		private ImageView 	icon;
		private TextView 	hintText;
		private TextView 	locationTopText;
		private TextView 	locationBottomText;
		private TextView 	titleText;
		private ImageView 	titleImage;
		private TextView 	dateText;
		private View 		fmnResultContainer;
		private LinearLayout sitesContainer;
		private LinearLayout speedResultContainer;
		private RelativeLayout contentContainer;
		
		/**
		 * Runs once per inflated row, so the white container's bottom padding and the fonts are
		 * applied only once per view.
		 */
		public SpeedtestHistoryViewHolder(View convertView) {
			icon 				= (ImageView) convertView.findViewById(Res.IdRes.news_list_item_icon);
			hintText 			= (TextView) convertView.findViewById(Res.IdRes.news_list_item_hint_text);
			locationTopText 	= (TextView) convertView.findViewById(Res.IdRes.speedtest_history_item_location_top_text);
			locationBottomText 	= (TextView) convertView.findViewById(Res.IdRes.speedtest_history_item_location_bottom_text);
			titleText 			= (TextView) convertView.findViewById(Res.IdRes.news_list_item_title);
			titleImage 			= (ImageView) convertView.findViewById(Res.IdRes.news_list_item_title_image);
			dateText 			= (TextView) convertView.findViewById(Res.IdRes.news_list_item_date);
			fmnResultContainer 	= convertView.findViewById(Res.IdRes.news_list_item_fmn2014_result_container);
			sitesContainer 		= (LinearLayout) convertView.findViewById(Res.IdRes.news_list_item_fmn2014_sites_container);
			speedResultContainer = (LinearLayout) convertView.findViewById(Res.IdRes.news_list_item_speed_result_container);
			contentContainer 	= (RelativeLayout) convertView.findViewById(Res.IdRes.news_list_item_content_container);
			RelativeLayout whiteContainer = (RelativeLayout) convertView.findViewById(Res.IdRes.news_list_item_white_container);
			whiteContainer.setPadding(0, 0, 0, app.getResources().getDimensionPixelSize(Res.DimenRes.v3_speedtest_history_bottom_padding));
			
			applyFonts(convertView);
		}

		public void bind(Context ctx, ConsolidatedSpeedTestData data) {
			String title	 	= SpeedTestNews.getTitle(ctx, data);
			String networkName 	= data.networkName;
			NetworkType networkType = NetworkType.fromTypeCodes(data.networkType, data.networkSubtype);
			// Wi-Fi results use the constituent as the network label. Other results with a known
			// type get the type name combined with a roaming label by appendRoamingLabel. An
			// unrecognized type keeps the stored network name.
			if(data.networkType == ConnectivityManager.TYPE_WIFI)
				networkName 	= data.constituent;
			else if(networkType != null)
				networkName		= CommonCONST.appendRoamingLabel(networkType.name(), networkName, data.constituent, data.homeMccmnc);
			
			// Locality and country are joined with a comma and no space. That part is blanked when
			// either one is null or the locality is the literal text "null". A venue name then
			// goes in front: venue "Cafe", locality "Oslo" and country "NO" give "Cafe, Oslo,NO",
			// or just "Cafe" when that part is blank.
			String locationName	= String.format("%s,%s",data.addressLocality,data.addressCountry);
			if(data.addressLocality == null || "null".equals(data.addressLocality) || data.addressCountry == null) {
				locationName = "";
			}
			if (data.venueName != null) {
				if (locationName == null || locationName.isEmpty()) {
					locationName = data.venueName;
				} else {
					locationName = data.venueName + ", " + locationName;
				}
			}
			
			dateText.setText(dateFormat.format(new Date(data.timestamp)));
			icon.setImageResource(Res.DrawableRes.v3_news_speed_icon_new);
				
			titleImage.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
			titleText.setText(title);
			locationTopText.setText(networkName);
			locationBottomText.setText(locationName);
			// Cleared first because a recycled row still holds the previous item's speed row; each
			// bind adds exactly one new row.
			speedResultContainer.removeAllViews();
			
			speedResultContainer.addView(createSpeedRow(data, ctx));	
			
			// Site rows are cleared and rebuilt only when there are items. With none, the whole
			// container is hidden, so rows left from an earlier item stay out of sight.
			if (data.webNavItems != null && data.webNavItems.size() > 0) {
				fmnResultContainer.setVisibility(View.VISIBLE);
				
				sitesContainer.removeAllViews();
				for (int i = 0; i < data.webNavItems.size(); i++) {
					WebNavigationItem item = data.webNavItems.get(i);
					sitesContainer.addView(createSiteRow(item, ctx));
				}
			} else {
				fmnResultContainer.setVisibility(View.GONE);
			}
		}

		private View createSpeedRow(ConsolidatedSpeedTestData data, Context ctx) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			LinearLayout speedRow 	= (LinearLayout) inflater.inflate(Res.LayoutRes.v3_news_speed_data, null);
			// Speed Rows number
			TextView downloadSpeed 		= (TextView) speedRow.findViewById(Res.IdRes.news_list_item_download_speed);
			TextView uploadSpeed 		= (TextView) speedRow.findViewById(Res.IdRes.news_list_item_upload_speed);
			// Speed Rows info
			TextView downloadSpeedSize 	= (TextView) speedRow.findViewById(Res.IdRes.news_list_item_download_speed_size);
			TextView uploadSpeedSize 	= (TextView) speedRow.findViewById(Res.IdRes.news_list_item_upload_speed_size);
			// Speed Rows icons
			ImageView downloadIcon 		=  (ImageView) speedRow.findViewById(Res.IdRes.news_list_item_download_speed_icon);
			ImageView uploadIcon 		=  (ImageView) speedRow.findViewById(Res.IdRes.news_list_item_upload_speed_icon);
			
			// Set fonts
			downloadSpeed.setTypeface(FontManager.fontSetBFourth);
			uploadSpeed.setTypeface(FontManager.fontSetBFourth);
			downloadSpeedSize.setTypeface(FontManager.fontSetBFirst);
			uploadSpeedSize.setTypeface(FontManager.fontSetBFirst);

			String dSpeed 	= "";
			String uSpeed 	= "";
			
			// Exactly -1 marks a failed test and shows the failure text; any other value shows two
			// decimals, so 12.3 shows as "12.30".
			if(data.valueDown == -1)
				dSpeed = ctx.getString(Res.StringRes.v3_speed_test_failed);
			else
				dSpeed = String.format("%.2f", data.valueDown);
			
			if(data.valueUp == -1)
				uSpeed = ctx.getString(Res.StringRes.v3_speed_test_failed);
			else
				uSpeed = String.format("%.2f", data.valueUp);

			
			// Cutoffs are read from shared preferences under "cutoffs_" plus the network type's
			// string form. They fall back to the configured defaults for that type and are parsed
			// again on each bind.
			NetworkType networkType = NetworkType.fromTypeCodes(data.networkType, data.networkSubtype);
            String cutoffPrefsString = app.getSharedPrefs().getString("cutoffs_"+networkType, app.getConfigurationDefaults().getDefaultCutoffs(networkType));

            Cutoffs cut = Cutoffs.parse(cutoffPrefsString);
			
			// Failed or NaN results are gray with the red icon. Otherwise the value is checked
			// against the red limit and then the orange limit, so each band starts at its limit.
			// With limits of 2 and 5, a value of 3.4 is orange and 5 is green.
			if((Float.isNaN(data.valueDown)) || (data.valueDown == -1)) { //failed test
				downloadSpeed.setTextColor(grayColor);
				downloadIcon.setImageResource(Res.DrawableRes.v3_news_speed_download_red);
			} else if(data.valueDown < cut.downloadRedLimit) {
				downloadSpeed.setTextColor(redColor);
				downloadIcon.setImageResource(Res.DrawableRes.v3_news_speed_download_red);
			} else if(data.valueDown < cut.downloadOrangeLimit) {
				downloadSpeed.setTextColor(orangeColor);
				downloadIcon.setImageResource(Res.DrawableRes.v3_news_speed_download_orange);
			} else {
				downloadSpeed.setTextColor(greenColor);
				downloadIcon.setImageResource(Res.DrawableRes.v3_news_speed_download_green);
			}
				
			// Upload uses the same bands, checked against its own limits.
			if((Float.isNaN(data.valueUp)) || (data.valueUp == -1)) { //failed test
				uploadSpeed.setTextColor(grayColor);
				uploadIcon.setImageResource(Res.DrawableRes.v3_news_speed_upload_red);
			} else if(data.valueUp < cut.uploadRedLimit) {
				uploadSpeed.setTextColor(redColor);
				uploadIcon.setImageResource(Res.DrawableRes.v3_news_speed_upload_red);
			} else if(data.valueUp < cut.uploadOrangeLimit) {
				uploadSpeed.setTextColor(orangeColor);
				uploadIcon.setImageResource(Res.DrawableRes.v3_news_speed_upload_orange);
			} else {
				uploadSpeed.setTextColor(greenColor);
				uploadIcon.setImageResource(Res.DrawableRes.v3_news_speed_upload_green);
			}
			
			downloadSpeed.setText(dSpeed);
			uploadSpeed.setText(uSpeed);				
			
			return speedRow;
		}
		
		/**
		 * Builds one row per visited site; isClose decides whether it shows a timing or a failure
		 * message.
		 */
		private View createSiteRow(WebNavigationItem item, Context ctx) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			View siteRow 	= inflater.inflate(Res.LayoutRes.v3_fmn2014_result_speedtest_bg_list_item, null);
			TextView name 	= (TextView) siteRow.findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_name);
			TextView time 	= (TextView) siteRow.findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_time);
			TextView sec 	= (TextView) siteRow.findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_sec);

			name.setTypeface(FontManager.fontSetBSecond);
			sec.setTypeface(FontManager.fontSetBSecond);
			time.setTypeface(FontManager.fontSetBFourth);
			
			name.setText(item.serverHumanName);
			
			// The load time divided by 1000 is shown with one decimal, so 2340 becomes "2.3".
			// Otherwise the seconds label is INVISIBLE rather than GONE, so it still keeps its
			// space in the row.
			if( item.isClose() ) {
				time.setText(String.format("%.1f",(float)((float)item.htmlLoadTime/1000.0f)));
				sec.setVisibility(View.VISIBLE);
			} else {
				sec.setVisibility(View.INVISIBLE);
				time.setText(ctx.getString(Res.StringRes.v3_speedtest_fmn2014_failed_load_site_result));
			}
			
			return siteRow;
		}
		
		/**
		 * The result section's title is looked up here rather than kept as a field, since only its
		 * font is ever set.
		 */
		private void applyFonts(View convertView) {
			hintText.setTypeface(FontManager.fontSetAThird);
			dateText.setTypeface(FontManager.fontSetAThird);
			titleText.setTypeface(FontManager.fontSetAFourth);
			locationTopText.setTypeface(FontManager.fontSetAFourth);
			locationBottomText.setTypeface(FontManager.fontSetASecond);
			
			TextView fmnTitle 	= (TextView) convertView.findViewById(Res.IdRes.fmn2014_speedtest_result_bg_title_text);
			fmnTitle.setTypeface(FontManager.fontSetAThird);
		}
	}	
}
