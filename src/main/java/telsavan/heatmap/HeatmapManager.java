/*
 * Draws results on a Google map: a tile heat map for the chosen carrier overlay, coloured pushpins
 * for single speed-test points, and info windows for those pins. All state is static and shared.
 * currentResult supplies the colour thresholds for both the pins and the info windows. Because
 * GoogleMap.clear removes tiles and markers alike, refreshRequired makes the next showOverlay
 * re-add the tiles after updateResults or requestRefresh has cleared the map.
 */
package telsavan.heatmap;

import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.brilevex.ViewerApplication;
import com.brilevex.util.ui.FontManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telsavan.app.Res;
import telsavan.common.BoundingBox;
import telsavan.common.TestType;
import telsavan.model.Carrier;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.news.CoverageHistogramNews;
import telsavan.news.LoadState;
import telsavan.news.News;
import telsavan.news.SpeedHistogramNews;
import telsavan.news.SpeedTestNews;
import telsavan.news.SpeedtestNews;

public class HeatmapManager {
	
	/**
	 * Keyed by data point so getInfoWindow can find a marker's point. markerPositions holds every
	 * placed position so that no two pins share one.
	 */
	private static HashMap<ConsolidatedSpeedTestData, Marker> markers = new HashMap<ConsolidatedSpeedTestData, Marker>();
	private static Set<LatLng> markerPositions = new HashSet<LatLng>();
	private static double markerOffset = 0.00005;
	private static Carrier currentOverlay;
	private static TileOverlay tileOverlay;
	private static SpeedtestNews currentResult;
	
	/**
	 * Set whenever the map is cleared, so the next showOverlay re-adds the tiles even for an
	 * unchanged overlay key.
	 */
	public static boolean refreshRequired;
	
	public static void showOverlay(ViewerApplication app, GoogleMap map, Carrier overlay) {
		if(overlay != Carrier.UNKNOWN) {
			// Tiles are rebuilt only when there is no current overlay, the key differs, or a
			// refresh is pending. Otherwise the existing overlay stays, but the event flag below
			// is still added on every call.
			if(currentOverlay == null || (! currentOverlay.key.equals(overlay.key)) || refreshRequired) {
				refreshRequired = false;
				currentOverlay = overlay;
				map.clear();
				addTileOverlay(overlay, app, map);
			}
			switch (overlay.coverage) {
			case COVERAGE:
				app.addEventFlag(3L);
				break;

			case HTTP_DOWNLOAD_TEST:
				app.addEventFlag(4L);
				break;
				
			case HTTP_UPLOAD_TEST:
				app.addEventFlag(5L);
				break;

			default:
				break;
			}
		}
	}
	
	public static void clearTileOverlay() {
		if(tileOverlay != null)
			tileOverlay.remove();
	} 
	
	private static void addTileOverlay(Carrier overlay, ViewerApplication app, GoogleMap map) {
		TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
		// The provider's base URL is built from the overlay's test type and app.getFrom().
		tileOverlayOptions.tileProvider(new HeatmapTileProvider(overlay, app.buildTileBaseUrl(overlay.coverage, "", app.getFrom())));
	    tileOverlay = map.addTileOverlay(tileOverlayOptions);
	    tileOverlay.setVisible(true);
	}
	
	private static void setMarkersVisible(boolean visible) {
		for(Marker marker : markers.values()) {
			if(marker != null) {
				marker.setVisible(visible);
			}
		}
	}

	private static void clearMarkers() {
		for(Marker marker : markers.values()) {
			if(marker != null) {
				marker.remove();
			}
		}
		markers = new HashMap<ConsolidatedSpeedTestData, Marker>();
		markerPositions = new HashSet<LatLng>();
	}
	
	private static LatLng toLatLng(ConsolidatedSpeedTestData point) {
		return new LatLng(point.latitudeAverage, point.longitudeAverage);
	}
	
	private static int getPushpinResource(ConsolidatedSpeedTestData point, TestType type) {
		// For a type other than download or upload, the value and both thresholds stay 0. Neither
		// comparison then holds, so the pin is green.
		float value = 0, redThreshold = 0, yellowThreshold = 0;
		
		if(type == TestType.HTTP_DOWNLOAD_TEST) {
			value = point.valueDown;
			redThreshold = currentResult.region.downloadRedLimit;
			yellowThreshold = currentResult.region.downloadOrangeLimit;
		} else if(type == TestType.HTTP_UPLOAD_TEST) {
			value = point.valueUp;
			redThreshold = currentResult.region.uploadRedLimit;
			yellowThreshold = currentResult.region.uploadOrangeLimit;
		}
		// A value below the red limit gives red, below the orange limit gives orange, and anything
		// else gives green; 3.0 with limits 5 and 10 is red. NaN returns 0, which updateResults
		// treats as no pin.
		return Float.isNaN(value) ? 0 : (value < redThreshold ? Res.DrawableRes.v3_pushpin_red : (value < yellowThreshold ? Res.DrawableRes.v3_pushpin_orange : Res.DrawableRes.v3_pushpin_green));
	}
	
	public static void updateResults(ViewerApplication app, GoogleMap map, News result, boolean hasOverlay, Carrier overlay, boolean visible) {
		// Old pins are removed before the result type is checked, so pins from an earlier result
		// never survive a call.
		clearMarkers();
		if(result != null) {
			if (result instanceof SpeedtestNews) {
				// Clearing the map here also removes the heat map tiles until a later showOverlay
				// rebuilds them.
				refreshRequired = true;
				map.clear();
				currentResult = (SpeedtestNews) result;
				// While the result is still loading no pins are drawn, although the old ones have
				// already been removed.
				if(currentResult.rankings != null && currentResult.state != LoadState.LOADING) {
					for(ConsolidatedSpeedTestData point : currentResult.rankings) {
						if(point == null || map == null) {
							continue;
						}
						// getPushpinResource reads its thresholds from currentResult, which was
						// assigned just above.
						int res = getPushpinResource(point, overlay.coverage);
						if(res != 0) {
							BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(app.getResources(), res));
							LatLng loc = toLatLng(point);
							// shift a marker that would sit exactly on an earlier one
							while(markerPositions.contains(loc)) {
								// Each clash moves the pin 1e-05 degrees north and east and
								// repeats until the spot is free, so a third pin at one point ends
								// up 2e-05 from it on each axis.
								loc = new LatLng(loc.latitude + 1e-05, loc.longitude + 1e-05);
							}
							Marker m = map.addMarker(new MarkerOptions().position(loc).icon(marker));
							m.setVisible(visible);
							markers.put(point, m);
							markerPositions.add(loc);
						}
					}
				}
			} else if (hasOverlay && (result instanceof SpeedHistogramNews || result instanceof CoverageHistogramNews)) {
				showOverlay(app, map, overlay);
			}
		} else if(overlay.coverage == TestType.COVERAGE) {
			showOverlay(app, map, overlay);
		}
	}
	
	public static void setOverlayVisible(boolean marker, boolean overlay) {
		if(tileOverlay != null)
			tileOverlay.setVisible(overlay);
		setMarkersVisible(marker);
	}
	
	public static void requestRefresh(GoogleMap map) {
		refreshRequired = true;
		map.clear();
	}
	
	/**
	 * Scans every pin in turn. It returns null for a marker placed by other code or cleared by the
	 * last clearMarkers.
	 */
	private static ConsolidatedSpeedTestData findPointByMarker(Marker marker) {
		for(Map.Entry<ConsolidatedSpeedTestData, Marker> entry : markers.entrySet()) {
			if(marker.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
	
    public static RelativeLayout getInfoWindow(RelativeLayout view, Marker marker, ViewerApplication app) {
		ConsolidatedSpeedTestData point = findPointByMarker(marker);
    	if(point == null) {
    		return null;
    	}
    	
    	TextView title= (TextView)view.findViewById(Res.IdRes.nutiteq_label_title);
    	TextView datetime = (TextView)view.findViewById(Res.IdRes.nutiteq_label_date);
    	TextView textdown = (TextView)view.findViewById(Res.IdRes.nutiteq_label_download_speed);
    	TextView textup = (TextView)view.findViewById(Res.IdRes.nutiteq_label_upload_speed);
    	TextView mbpsdown = (TextView)view.findViewById(Res.IdRes.nutiteq_label_download_mbps);
        TextView mbpsup = (TextView)view.findViewById(Res.IdRes.nutiteq_label_upload_mbps);
        ImageView imagedown = (ImageView)view.findViewById(Res.IdRes.nutiteq_label_download_image);
        ImageView imageup = (ImageView)view.findViewById(Res.IdRes.nutiteq_label_upload_image);

        textdown.setTypeface(FontManager.fontSetBFourth);
        textup.setTypeface(FontManager.fontSetBFourth);
        mbpsdown.setTypeface(FontManager.fontSetBSecond);
        mbpsup.setTypeface(FontManager.fontSetBSecond);
        title.setTypeface(FontManager.fontSetASecond);
        datetime.setTypeface(FontManager.fontSetASecond);

    	// Timestamps show as day, month, two-digit year and 24-hour time.
    	DateFormat systemFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
    	datetime.setText(systemFormat.format(point.timestamp));
    	title.setText(SpeedTestNews.getTechnoName(app, point));
    	
    	// A missing speed blanks its text and clears its icon with resource 0.
    	if(Float.isNaN(point.valueDown)) {
    		textdown.setText("");
    		imagedown.setImageResource(0);
    	} else {
    		// Speeds show with one decimal in the default locale, so the decimal mark can be a
    		// comma.
    		String down = String.format("%.1f", point.valueDown);
    		int imageResDown = Res.DrawableRes.v3_news_speed_download_green, colorSpeed = Res.ColorRes.v3_speedtest_green_speed;
			// These are the same thresholds getPushpinResource uses, so the text colour matches
			// the pin: below red is red, below orange is orange, and anything else is green.
			if(point.valueDown < currentResult.region.downloadRedLimit) {
				colorSpeed = Res.ColorRes.v3_speedtest_red_speed;
				imageResDown = Res.DrawableRes.v3_news_speed_download_red;
			} else if(point.valueDown < currentResult.region.downloadOrangeLimit) {
				colorSpeed = Res.ColorRes.v3_speedtest_orange_speed;
				imageResDown = Res.DrawableRes.v3_news_speed_download_orange;
			}
			
    		textdown.setText(down);
    		textdown.setTextColor(app.getResources().getColor(colorSpeed));
    		imagedown.setImageResource(imageResDown);
    	}
    	
    	if(Float.isNaN(point.valueUp)) {
    		textup.setText("");
    		imageup.setImageResource(0);
    	} else {
    		String up = String.format("%.1f", point.valueUp);
    		int imageResUp = Res.DrawableRes.v3_news_speed_upload_green, colorSpeed = Res.ColorRes.v3_speedtest_green_speed;
			if(point.valueUp < currentResult.region.uploadRedLimit) {
				colorSpeed = Res.ColorRes.v3_speedtest_red_speed;
				imageResUp = Res.DrawableRes.v3_news_speed_upload_red;
			} else if(point.valueUp < currentResult.region.uploadOrangeLimit) {
				colorSpeed = Res.ColorRes.v3_speedtest_orange_speed;
				imageResUp = Res.DrawableRes.v3_news_speed_upload_orange;
			}

    		textup.setText(up);
    		textup.setTextColor(app.getResources().getColor(colorSpeed));
    		imageup.setImageResource(imageResUp);
    	}

    	return view;
    }
    
    public static telsavan.common.BoundingBox toBoundingBox(VisibleRegion r) {
    	// For a north-up camera, farLeft is the north-west corner and nearRight is the south-east
    	// one.
    	LatLng northWest = r.farLeft, southEast = r.nearRight;
    	double latNorth = northWest.latitude, latSouth = southEast.latitude, lonEast = southEast.longitude, lonWest = northWest.longitude;
    	
        // a region centred near 0/0 is treated as not yet laid out
        if(Math.abs((latNorth + latSouth) / 2) < 0.1 && Math.abs((lonEast + lonWest) / 2) < 0.1) {
        	// A region from latitude 0.3 to -0.2 and longitude 0.5 to -0.6 centres at 0.05, -0.05,
        	// so it yields null.
        	return null;
        } else {
        	return new telsavan.common.BoundingBox(latNorth, lonEast, latSouth, lonWest);
        }
    }
}
