/*
 * Supplies the ViewPager pages shown behind a speed test result. Each item is a string: either a
 * drawable resource id written as a number or an image URL. rebuildItems puts together Foursquare
 * photo URLs, an optional theme background, bundled drawables, a static map URL and photo URLs
 * from a local background database, then pads with more drawables while the list has fewer than
 * ten entries. updateLocation and setPhotos refill their source lists and then rebuild. Because
 * getItemPosition returns POSITION_NONE, every page is recreated after a rebuild. In fallback mode
 * every page instead shows up to three site load results taken from setResult.
 */
package telsavan.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.ui.FontManager;
import com.viewpagerindicator.CirclePageIndicator;

import fi.foyt.foursquare.api.entities.CompactUser;
import fi.foyt.foursquare.api.entities.Photo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telsavan.cache.BackgroundDatabase;
import telsavan.images.ImageLoader;
import telsavan.imagecallbacks.ImageLoadListener;
import telsavan.imagecallbacks.ImageRequest;
import telsavan.model.FlickrPhoto;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;
import telsavan.news.NewsFeed;
import telsavan.news.ThemeNews;
import telsavan.resources.Res;

public class SpeedTestPagerAdapter extends PagerAdapter {

    /**
     * The random picks from the last updateLocation with an address. isYahooWeatherUrl matches
     * item URLs against these.
     */
    private List<FlickrPhoto> venues;

    /**
     * Stays null until updateLocation gets nonzero coordinates, and a later call with a zero
     * coordinate keeps the previous URL.
     */
    private String mapUrl;

    private ArrayList<String> venueUrls = new ArrayList<>();

    private Map<String, String> venueCopyrights = new HashMap<>();

    /**
     * Holds at most three URLs, because setPhotos stops after three posts.
     */
    private ArrayList<String> photoUrls = new ArrayList<>();

    private Map<String, String> photoOwners = new HashMap<>();

    private Context context;

    private BrilevexApplication app;

    private LayoutInflater inflater;

    /**
     * When true, instantiateItem ignores items and builds the site-results view for every
     * position.
     */
    private boolean fallback;

    private ConsolidatedSpeedTestData result;

    private ImageLoader imageLoader;

    /**
     * getItemSource chooses one of these values for each item. BUG means the lookup threw.
     */
    public static enum ImageSource {
        LOCAL,
        URL,
        MAPBOX,
        FLICKR_GENERAL_PUBLIC,
        FLICKR_YAHOO_WEATHER,
        FOURSQUARE,
        BUG
    }

    private ArrayList<String> items;

    /**
     * The field initializers have already created the empty lists by the time rebuildItems runs.
     * With no map and no photos, the first list is the theme item if there is one, then drawable
     * 0, then the five filler drawables, giving six or seven pages.
     */
    public SpeedTestPagerAdapter(Context context, BrilevexApplication app) {
        super();
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        rebuildItems();
        imageLoader = new ImageLoader(context);

    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing page as removed on
        // notifyDataSetChanged, so it destroys and re-instantiates each one from the rebuilt list.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page view itself is the key object returned by instantiateItem, so identity
        // comparison is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout;

        if (fallback) {
            layout = createSpeedtestView();
        } else {
            layout = createItemView(items.get(position));
        }
        ((ViewGroup) container).addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewGroup) container).removeView((View) object);
    }

    /**
     * Returns null for numeric ids and also for strings that getItemSource classifies as LOCAL.
     */
    public String getItemUrl(int position) {
        return getItemSource(position) == ImageSource.LOCAL ? null : items.get(position);
    }

    public ImageSource getItemSource(int position) {
        ImageSource imageSource;

        // Any failure maps to BUG instead of propagating. For example, an out-of-range position,
        // or a null item, where the null reaches equals or contains and throws.
        try {
            String item = items.get(position);

            // numeric items are drawable resource ids
            try {
                Integer.valueOf(item);
                imageSource = ImageSource.LOCAL;
            } catch (NumberFormatException nfe) {
                // The venue check runs before the "flickr" test, so a venue URL is reported as
                // FLICKR_YAHOO_WEATHER even if it also contains "flickr".
                if (isYahooWeatherUrl(item)) {
                    imageSource = ImageSource.FLICKR_YAHOO_WEATHER;
                } else if (item.contains("flickr")) {
                    imageSource = ImageSource.FLICKR_GENERAL_PUBLIC;
                } else if (item.contains("googleapis")) {
                    // The static map URL built in updateLocation contains "googleapis", so the map
                    // page lands here.
                    imageSource = ImageSource.MAPBOX;
                } else if (item.contains("4sqi")) {
                    imageSource = ImageSource.FOURSQUARE;
                } else {
                    // Any other non-numeric text, such as a theme value without these substrings,
                    // is reported as LOCAL.
                    imageSource = ImageSource.LOCAL;
                }
            }
        } catch (Throwable t) {
            imageSource = ImageSource.BUG;
        }

        return imageSource;
    }


    /**
     * Compares by exact string equality, and only against the current venues, not the whole
     * venueUrls list.
     */
    private boolean isYahooWeatherUrl(String url) {
        if (venues != null) {
            for (FlickrPhoto flickrPhoto : venues) {
                if (url.equals(flickrPhoto.getImageUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    private View createItemView(final String item) {
        View itemView = inflater.inflate(
                Res.LayoutRes.v3_speedtest_result_bg_item, null, false);

        final TextView copyright = (TextView) itemView
                .findViewById(Res.IdRes.speed_test_pager_text);

        final ImageView image = (ImageView) itemView
                .findViewById(Res.IdRes.speed_test_pager_image);

        final View loadingProgress = itemView
                .findViewById(Res.IdRes.speed_test_pager_loading_progress_bar);

        // The spinner starts rotating before the item is examined, for numeric items as well.
        Animation rotate = AnimationUtils.loadAnimation(context, Res.AnimRes.v3_rotate);
        loadingProgress.startAnimation(rotate);

        try {
            // The caption is hidden by default and shown only when an owner name is known for the
            // URL.
            copyright.setVisibility(View.GONE);

            // A numeric item is a resource id, set directly with no network load.
            int resource = Integer.valueOf(item);
            image.setImageResource(resource);
        } catch (NumberFormatException nfe) {
            // A null item leaves the image unset.
            if (item != null) {
                if (item.contains("flickr")) {
                    imageLoader.target(image).progress(Res.IdRes.speed_test_pager_loading_progress_bar).loadImage(item, true, true, 0, Res.DrawableRes.v3_speed_test_result,
                            new ImageLoadListener() {
                                @Override
                                protected void onImageLoaded(String url, ImageView iv, Bitmap bitmap, ImageRequest request) {
                                    super.onImageLoaded(url, iv, bitmap, request);

                                }
                            });
                    // Owners come from venueCopyrights, which updateLocation fills, keyed by the
                    // same URL.
                    String owner = venueCopyrights.get(item);
                    if (owner != null) {
                        copyright.setVisibility(View.VISIBLE);
                        copyright.setText(context.getString(Res.StringRes.v3_speed_test_pager_copyright, owner));
                    }
                } else if (item.contains("4sqi")) {
                    // Foursquare owners come from photoOwners, which setPhotos fills.
                    String owner = photoOwners.get(item);
                    if (owner != null) {
                        copyright.setVisibility(View.VISIBLE);
                        copyright.setText(context.getString(Res.StringRes.v3_speed_test_pager_copyright_4sq, owner));
                    }

                    imageLoader.target(image).progress(Res.IdRes.speed_test_pager_loading_progress_bar).loadImage(item, true, true, 0, Res.DrawableRes.v3_speed_test_result,
                            new ImageLoadListener() {
                                @Override
                                protected void onImageLoaded(String url, ImageView iv, Bitmap bitmap, ImageRequest request) {
                                    super.onImageLoaded(url, iv, bitmap, request);

                                }
                            });
                } else if (item.contains("http")) {
                    // Any other http URL, the map page included, is loaded with no caption.
                    // Non-numeric strings without "http" leave the image empty.
                    imageLoader.target(image).progress(Res.IdRes.speed_test_pager_loading_progress_bar).loadImage(item, true, true, 0, Res.DrawableRes.v3_speed_test_result,
                            new ImageLoadListener() {
                                @Override
                                protected void onImageLoaded(String url, ImageView iv, Bitmap bitmap, ImageRequest request) {
                                    super.onImageLoaded(url, iv, bitmap, request);

                                }
                            });
                }
            }
        }

        return itemView;
    }

    /**
     * Does not refresh the pager; only pages built after this call show the new result.
     */
    public void setResult(ConsolidatedSpeedTestData result) {
        this.result = result;
    }

    private View createSpeedtestView() {
        View view = inflater.inflate(Res.LayoutRes.v3_speedtest_result_fmn2014_bg_item, null, false);
        ((TextView) view.findViewById(Res.IdRes.fmn2014_speedtest_result_bg_title_text)).setTypeface(FontManager.fontSetAFourth);

        LinearLayout container = (LinearLayout) view.findViewById(Res.IdRes.fmn2014_speedtest_result_bg_sites_container);
        // Clears the inflated container before rows are added.
        container.removeAllViews();
        if (result != null) {
            List<WebNavigationItem> webNavItems = result.webNavItems;
            // Shows at most the first three entries. With five items, three rows are added; with
            // two, both are added.
            for (int i = 0; i < webNavItems.size() && i < 3; i++) {
                View webNavItemView = createSiteView(webNavItems.get(i), context);
                container.addView(webNavItemView);
            }
        }
        return view;
    }

    private View createSiteView(final WebNavigationItem webNavItem, Context context) {
        View itemView = LayoutInflater.from(context)
                .inflate(Res.LayoutRes.v3_fmn2014_result_speedtest_bg_list_item, null);

        TextView name = (TextView) itemView
                .findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_name);
        TextView time = (TextView) itemView
                .findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_time);
        TextView sec = (TextView) itemView
                .findViewById(Res.IdRes.fmn2014_result_speedtest_bg_list_item_sec);

        name.setTypeface(FontManager.fontSetBSecond);
        sec.setTypeface(FontManager.fontSetBSecond);
        time.setTypeface(FontManager.fontSetBFourth);


        name.setText(webNavItem.serverHumanName);
        if (webNavItem.isClose()) {
            // runTime is in milliseconds and is shown as seconds with one decimal, so 2340 becomes
            // "2.3". String.format follows the default locale, so the separator may be a comma.
            time.setText(String.format("%.1f", webNavItem.runTime / 1000.0f));
            sec.setText(Res.StringRes.fmn2014_speedtest_result_sites_line_sec);
        } else {
            // A stop reason of "MAXTIME" shows the timeout text, and any other unfinished case
            // shows the failure text. Either way the unit is blanked, and a null stopReason is
            // handled by calling equals on the literal.
            if ("MAXTIME".equals(webNavItem.stopReason)) {
                sec.setText("");
                time.setText(context.getString(Res.StringRes.v3_speedtest_fmn2014_timeout_load_site_result));
            } else {
                sec.setText("");
                time.setText(context.getString(Res.StringRes.v3_speedtest_fmn2014_failed_load_site_result));
            }
        }
        return itemView;
    }

    /**
     * Relies on FlickrPhoto.equals and keeps arrival order. Because existing grows during the
     * loop, duplicates inside newone are skipped as well.
     */
    private void addUnique(List<FlickrPhoto> existing, Collection<FlickrPhoto> newone) {
        for (FlickrPhoto flickrPhoto : newone) {
            if (!existing.contains(flickrPhoto)) {
                existing.add(flickrPhoto);
            }
        }
    }

    /**
     * A null address skips the database entirely, but the map URL can still be built from the
     * coordinates.
     */
    public void updateLocation(Address addres, double latitude, double longitude, int height, int width) {
        if (addres != null) {
            BackgroundDatabase database = new BackgroundDatabase(context);

            List<FlickrPhoto> allPhotos = new ArrayList<>();

            // Up to three random photos for the address are kept as venues. The address query is
            // then asked for the rest up to 10, and the nearest query for the rest up to 9. For
            // example, with 3 random picks the address query is asked for 7; if it adds 5 new
            // photos, the nearest query is asked for 1.
            venues = database.queryRandom(addres, 3);
            allPhotos.addAll(venues);
            addUnique(allPhotos, database.queryByAddress(addres, 10 - allPhotos.size()));
            addUnique(allPhotos, database.queryNearest(latitude, longitude, 9 - allPhotos.size()));

            venueUrls.clear();
            venueCopyrights.clear();
            if (allPhotos.size() > 0 && addres != null) {
                // venueUrls and venueCopyrights are refilled here; entries from earlier calls are
                // dropped.
                for (FlickrPhoto flickrPhoto : allPhotos) {
                    venueUrls.add(flickrPhoto.getImageUrl());
                    venueCopyrights.put(flickrPhoto.getImageUrl(), flickrPhoto.getOwnerName());
                }
            }

            // Closed only after the results have been copied into the URL and owner collections.
            database.close();
        }

        if (latitude != 0 && longitude != 0) {
            // Scales the size down to fit within 640 by 640 while keeping the aspect ratio. For
            // example, 1080x1920 gives ratios 0.593 and 0.333, so the size becomes 360x640.
            int maxWidth = Math.min(width, 640);
            int maxHeight = Math.min(height, 640);

            float widthRatio = (float) maxWidth / width;
            float heightRatio = (float) maxHeight / height;
            float ratio = Math.min(widthRatio, heightRatio);

            width = (int) (ratio * width);
            height = (int) (ratio * height);

            // Screens with density below 2 request scale 1, and all others request scale 2, which
            // asks the static map service for a double-resolution image.
            float scale = app.getResources().getDisplayMetrics().density < 2.0f ? 1.0f : 2.0f;

            // The centre is moved 0.002 degrees north while the marker stays at the real position,
            // so the marker appears below the centre. %s formats the doubles with Double.toString,
            // so the decimal point is always '.'. The pipe is then encoded as %7C.
            mapUrl = String.format("http://maps.googleapis.com/maps/api/staticmap?center=%s,%s&zoom=16&size=%dx%d&scale=%d&sensor=true&markers=color:0x33cccc|%s,%s", latitude + 0.002, longitude, width, height, (int) scale, latitude, longitude).replace("|", "%7C");
        }

        rebuildItems();
    }

    /**
     * Each URL is the prefix, "500x500" and the suffix joined together, so a prefix "P" and suffix
     * "S" give "P500x500S". The indicator is notified after rebuildItems so its dot count matches
     * the new page count.
     */
    public void setPhotos(Photo[] posts, CirclePageIndicator indicatior) {
        photoUrls.clear();
        photoOwners.clear();
        for (int i = 0; i < posts.length && i < 3; i++) {
            String size = "500x500";
            String url = String.format("%s%s%s", posts[i].getPrefix(), size, posts[i].getSuffix());
            photoUrls.add(url);
            putPhotoOwner(posts[i].getUser(), url);
        }
        rebuildItems();
        indicatior.notifyDataSetChanged();
    }

    /**
     * An owner is recorded only when both the first and last names are non-null, as "First Last".
     * Otherwise that photo has no caption.
     */
    private void putPhotoOwner(CompactUser user, String url) {
        if (user != null && user.getFirstName() != null && user.getLastName() != null) {
            String userName = user.getFirstName().concat(" ").concat(user.getLastName());
            photoOwners.put(url, userName);
        }
    }

    /**
     * Items are added in a fixed order: photos, theme, drawable 0, map, venue photos, then
     * fillers. For example, 3 photos, a theme, drawable 0, a map and 9 venues make 15 items with
     * no fillers. Drawable 0 plus 2 venues make 3 items, and all five fillers bring that to 8.
     */
    private void rebuildItems() {
        items = new ArrayList<>();

        if (photoUrls != null && !photoUrls.isEmpty()) {
            for (int i = 0; i < 4 && i < photoUrls.size(); ++i) {
                items.add(photoUrls.get(i));
            }
        }
        ThemeNews theme = NewsFeed.readNetworkSnapshot(app);

        if (theme != null) {
            // Whatever resolve returns for "st.bg" is added as is.
            items.add(theme.resolve(app, "st.bg"));
        }

        // Drawable ids are stored as decimal strings, and getItemSource and createItemView parse
        // them back with Integer.valueOf.
        items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result_0));

        if (mapUrl != null) {
            items.add(mapUrl);
        }

        if (venueUrls != null && !venueUrls.isEmpty()) {
            // Takes up to ten venue URLs, or nine when a map page is present.
            for (int i = 0; i < 10 - (mapUrl == null ? 0 : 1) && i < venueUrls.size(); ++i) {
                items.add(venueUrls.get(i));
            }
        }

        // Each filler is added only while the list is still below ten, so fillers never push it
        // past ten. A list that already has ten or more gets none.
        if (items.size() < 10) {
            items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result_2));
        }
        if (items.size() < 10) {
            items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result_3));
        }
        if (items.size() < 10) {
            items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result_4));
        }
        if (items.size() < 10) {
            items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result_5));
        }
        if (items.size() < 10) {
            items.add(String.valueOf(Res.DrawableRes.v3_speed_test_result));
        }

        // Together with POSITION_NONE, this makes the pager rebuild every page from the new list.
        notifyDataSetChanged();
    }
}
