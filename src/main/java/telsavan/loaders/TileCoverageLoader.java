/*
 * Loads coverage cells for a map bounding box, zoom level and overlay on a loader background
 * thread, returning a MapArea of CoverageCell. loadCoverage first asks ApiRequest whether the
 * overlay's test type is COVERAGE, then calls fetchCoverageText and parses a header line followed
 * by one line per cell. The header's second field must be "200"; any other value, including the
 * records fetchCoverageText builds for HTTP errors, gives "905". Other outcomes are "900" for a
 * non-coverage overlay or an unexpected failure, "901" for a body with no lines and "904" for an
 * I/O error.
 */
package telsavan.loaders;

import android.support.v4.content.AsyncTaskLoader;

import com.brilevex.ViewerApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import telsavan.common.BoundingBox;
import telsavan.common.TestType;
import telsavan.log.AppLogger;
import telsavan.model.ApiRequest;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;

public class TileCoverageLoader extends AsyncTaskLoader {
    @Override
    public Object loadInBackground() {

        return loadCoverage();

    }

    // PARAMETERS
    private BoundingBox bounds;
    private int zoom;
    private String overlay;

    // ATTRIBUTES
    private ViewerApplication app;

    // CONSTRUCTOR

    /***
     * Instantiates a new TileCoverageLoader.
     *
     * @param activity the application
     * @param bounds   the bounding box of the area
     * @param zoom     the zoom level
     * @param overlay  the overlay id to load
     */
    public TileCoverageLoader(ViewerApplication activity, BoundingBox bounds, int zoom, String overlay) {
        // The application is passed in and stored directly, and also serves as the loader's
        // context.
        super(activity);
        // Read parameters
        this.app = activity;
        this.bounds = bounds;
        this.overlay = overlay;
        this.zoom = zoom;
    }

    /**
     * Locals start at defaults so every return path can build a MapArea; on a mid-parse failure
     * the cells and header values read so far go into the error result.
     */
    public MapArea<CoverageCell> loadCoverage() {
        ApiRequest apiRequest = new ApiRequest(app);
        String s = "-";
        long tsCacheUpdate = 0;
        double sw_lat = 0;
        double sw_lng = 0;
        double ne_lat = 0;
        double ne_lng = 0;
        int loteSum = 0;
        int sampleSum = 0;

        List<CoverageCell> mBars = new ArrayList<CoverageCell>();
        Scanner mScanner = null;
        try {
            // Check that the overlay is a coverage overlay
            if (apiRequest.getOverlay(overlay).testType != TestType.COVERAGE) {
                // Rejects overlays that are not coverage overlays before any network request is
                // made.
                return new MapArea<CoverageCell>("900",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
            }
            // Load the data
            String rawResult = fetchCoverageText();

            if (rawResult == null) {

                return new MapArea<CoverageCell>("901",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
            } else {
                mScanner = new Scanner(rawResult);
            }

            CoverageCell mBar;
            String responseCode;
            // The delimiter has no effect on hasNextLine/nextLine, which split on line separators.
            mScanner.useDelimiter(" ");
            if (mScanner.hasNextLine()) {
                // Header line, followed by one line per cell
                String[] mResponse=mScanner.nextLine().split(";");
                // An error record such as ";404;;;;" splits to ["", "404"] because trailing empty
                // strings are dropped, so index 1 exists and is checked before any other field is
                // read.
                responseCode = mResponse[1];
                if (!"200".equals(responseCode)) {

                    return new MapArea<CoverageCell>("905",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
                }
                // Header fields from here follow this order: 0 type, 2 cache timestamp, 3 s, 4
                // sample sum, 5 south-west longitude, 6 south-west latitude, 7 north-east
                // longitude, 8 north-east latitude, 9 loteSum.
                int s_type = Integer.parseInt(mResponse[0]);
                // The id of a successful area is always "200", because any other response code
                // returned above.
                String s_id = responseCode;
                s = mResponse[3];
                tsCacheUpdate = Long.parseLong(mResponse[2]);
                sampleSum = Integer.parseInt(mResponse[4]);
                sw_lat = Double.parseDouble(mResponse[6]);
                sw_lng = Double.parseDouble(mResponse[5]);
                ne_lat = Double.parseDouble(mResponse[8]);
                ne_lng = Double.parseDouble(mResponse[7]);
                loteSum = Integer.parseInt(mResponse[9]);
                while (mScanner.hasNextLine()) {
                    mResponse = mScanner.nextLine().split(";");
                    // Each cell line needs at least eight fields: field 0 is the id, floats go in
                    // the order 3, 4, 6, 7, 1, 2, and field 5 is skipped; every cell shares the
                    // header's type.
                    mBar = new CoverageCell(mResponse[0], s_type, Float.parseFloat(mResponse[3]), Float.parseFloat(mResponse[4]), Float.parseFloat(mResponse[6]), Float.parseFloat(mResponse[7]), Float.parseFloat(mResponse[1]), Float.parseFloat(mResponse[2]));

                    mBars.add(mBar);
                }
                return new MapArea<CoverageCell>(s_id, mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
            }
            // Reached only when the body has no lines, such as an empty body after trimming.
            return new MapArea<CoverageCell>("901",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);

        } catch (IOException e) {
            AppLogger.getInstance().writeThrowable(this, e);
            return new MapArea<CoverageCell>("904",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
        } catch (Throwable e) {

            AppLogger.getInstance().writeThrowable(this, e);
            return new MapArea<CoverageCell>("900",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
        } finally {
            // Runs on every path, so the ApiRequest and any Scanner are closed even after an early
            // return.
            apiRequest.close();
            if (mScanner != null)
                mScanner.close();
        }
    }

    /**
     * Never returns null: it yields either the trimmed body or an errorRecord whose second field
     * is the HTTP status or "901".
     */
    private String fetchCoverageText() throws IOException {
        double latNorth = this.bounds.latNorth;
        double lngWest = this.bounds.lonWest;
        double latSouth = this.bounds.latSouth;
        double lngEast = this.bounds.lonEast;
        // The box corners map to lat1 north, lat2 south, long1 west and long2 east; rf carries the
        // application's privacy level.
        String requestType = String.format(Locale.US, "http://sync%s/getcov?lat1=%s&lat2=%s&long1=%s&long2=%s&zoom=%d&rf=%s&overlay=%s",
                this.app.getDomainForApis(), latNorth, latSouth, lngWest, lngEast, this.zoom, this.app.getPrivacyLevel(), this.overlay);

        HttpGet httpRequest = new HttpGet(requestType);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            long startTime = -System.currentTimeMillis();

            HttpResponse httpResponse = httpclient.execute(httpRequest);
            long durationMs = startTime + System.currentTimeMillis();

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                // A non-200 status, for example 500, becomes ";500;...", which loadCoverage turns
                // into "905".
                return errorRecord(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
            } else {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    ByteArrayOutputStream bais = new ByteArrayOutputStream();
                    entity.writeTo(bais);
                    // Trimming removes a trailing newline so the last line read is not empty,
                    // which would otherwise break the cell parse.
                    return bais.toString().trim();
                } else {
                    return errorRecord("901");
                }
            }
        } finally {
            // Shutting down the connection manager in finally releases the client on every
            // outcome.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private static String errorRecord(String code) {
        // Only field 1 matters, since loadCoverage rejects any value other than "200" before
        // reading the empty remaining fields.
        return String.format(";%s;;;;;;;;;;;;;;", code);
    }
}
