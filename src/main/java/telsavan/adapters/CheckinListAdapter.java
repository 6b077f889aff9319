/*
 * Renders each venue row of a check-in list. getView inflates the item layout only for a new row,
 * caches its views and fonts in a CheckinViewHolder stored as the view's tag, and then binds the
 * venue at that position. Binding picks a category icon or a default image, and shows or hides the
 * name, address and distance text depending on whether each value is present.
 */
package telsavan.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;

import fi.foyt.foursquare.api.entities.Category;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.Location;

import telsavan.res.Res;
import telsavan.images.ImageLoader;

public class CheckinListAdapter extends VenueCursorAdapter {

	private LayoutInflater inflater;
	private Handler handler;

	/**
	 * A single loader serves the category icons of all rows.
	 */
	private ImageLoader imageLoader;

	public CheckinListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		inflater = LayoutInflater.from(context);
		handler = new Handler();
		imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		CheckinViewHolder holder;

		// View lookups and fonts are set only when a row is first inflated; recycled views reuse
		// the holder kept in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(Res.LayoutRes.v3_checkin_list_item, null);

			holder = new CheckinViewHolder();
			holder.icon = (ImageView) convertView.findViewById(Res.IdRes.checkin_list_item_image);
			holder.nameText = (TextView) convertView.findViewById(Res.IdRes.checkin_list_item_name_text);
			holder.addressText = (TextView) convertView.findViewById(Res.IdRes.checkin_list_item_address_text);
			holder.distanceText = (TextView) convertView.findViewById(Res.IdRes.checkin_list_item_distance_text);

			holder.nameText.setTypeface(FontManager.fontSetBFourth);
			holder.addressText.setTypeface(FontManager.fontSetBSecond);
			holder.distanceText.setTypeface(FontManager.fontSetBSecond);

			convertView.setTag(holder);
		} else {
			holder = (CheckinViewHolder) convertView.getTag();
		}

		// The cast assumes the item at each position is a CompactVenue.
		holder.bind((CompactVenue) getItem(position));

		return convertView;
	}
	
	@Override
	public void setVenues(CompactVenue[] venues) {	
		super.setVenues(venues);
	}
	
	private class CheckinViewHolder {
		ImageView icon;
		TextView nameText;
		TextView addressText;
		TextView distanceText;

		/**
		 * Only the first category decides the icon. A null or empty category array, or a null
		 * first entry, falls back to the default image, which is also passed to the loader.
		 */
		public void bind(CompactVenue venue) {
			Category[] categories = venue.getCategories();
			if (categories != null && categories.length > 0) {
				Category category = categories[0];
				if (category != null) {
					imageLoader.target(icon).loadImage(backgroundIconUrl(category.getIcon()), true, true, 0, Res.DrawableRes.v3_checkin_default_image, null);
				} else {
					icon.setImageResource(Res.DrawableRes.v3_checkin_default_image);
				}
			} else {
				icon.setImageResource(Res.DrawableRes.v3_checkin_default_image);
			}

			setTextOrHide(nameText, venue.getName());

			Location location = venue.getLocation();
			if (location != null) {
				setTextOrHide(addressText, location.getAddress());
				setTextOrHide(distanceText, formatDistance(location.getDistance()));
			} else {
				addressText.setVisibility(View.GONE);
				distanceText.setVisibility(View.GONE);
			}
		}

		/**
		 * Null or empty text hides the view with GONE, so it takes no space. A recycled row that
		 * was hidden earlier has to be made visible again here.
		 */
		private void setTextOrHide(TextView textView, String text) {
			if (text == null || "".equals(text)) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(text);
			}
		}

		/**
		 * A null distance returns null, which setTextOrHide turns into a hidden view. For example,
		 * 1500 gives "1.5 km" and 42.4 gives "42 m".
		 */
		private String formatDistance(Double rawDistance) {
			String formattedDistance = null;
			if (rawDistance != null) {
				if (rawDistance >= 100) {
					// Distance >= 100m -> Show in km
					formattedDistance = String.format("%.1f km", rawDistance / 1000);
				} else {
					// Distance < 100m -> Show in m
					formattedDistance = String.format("%.0f m", rawDistance);
				}
			}
			return formattedDistance;
		}

		/**
		 * Swaps the folder and inserts a suffix before the file extension, so
		 * "img/categories/food/cafe.png" becomes "img/categories_v2/food/cafe_bg_88.png". The
		 * input needs a dot, because substring throws when lastIndexOf returns -1.
		 */
		private String backgroundIconUrl(String smallIconUrl) {
			// switch to the v2 category icon with background
			final String folder = smallIconUrl.replace("categories", "categories_v2");
			final String suffix = folder.substring(folder.lastIndexOf("."));
			return folder.replace(suffix, "_bg_88".concat(suffix));
		}
	}
}
