/*
 * Fetches consolidated speed test data for a map area from the sync server and turns the text
 * reply into a ConsolidatedSpeedTestResult. The caller builds the loader with a timestamp and zoom
 * and calls setBounds before the load starts. loadInBackground then runs fetchSpeedTestResult,
 * which builds a signed GET query from the bounds, zoom, timestamp and application settings, runs
 * it and reads the reply line by line. HTTP failures and missing bodies are turned into a
 * header-shaped line, so the parser sees those outcomes as a result code in the first field.
 */
package telsavan.loaders;

import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.brilevex.ViewerApplication;
import com.brilevex.common.CommonCONST;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import telsavan.engines.BlockEngine;
import telsavan.ciphers.BufferedCipher;
import telsavan.params.KeyParam;
import telsavan.common.BoundingBox;
import telsavan.common.Cutoffs;
import telsavan.common.Joiner;
import telsavan.common.TestType;
import telsavan.model.ApiRequest;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.ConsolidatedSpeedTestResult;
import telsavan.model2.Percents;

/**
 * Loads consolidated speed test results for the current map bounds.
 *
 */
public class MapDataLoader extends AsyncTaskLoader<ConsolidatedSpeedTestResult> {
    private ViewerApplication app;
    private double lat1;
    private double long1;
    private double lat2;
    private double long2;
    private long timestamp;
    private int zoom;
    /**
     * Shared by every request from this loader; signRequest resets and re-keys it on each call and
     * is synchronized, so two signings cannot interleave on it.
     */
    BufferedCipher cipher = new BufferedCipher(new BlockEngine());

	@Override
	public ConsolidatedSpeedTestResult loadInBackground() {
		// Runs on the loader's worker thread, so the blocking HTTP call in requestData stays off
		// the UI thread.
		return fetchSpeedTestResult();
	}
	
	public MapDataLoader(ViewerApplication app, long timestamp, int zoom){
		super(app);
		this.app = app;
        this.timestamp = timestamp;
        this.zoom = zoom;
	}

    /**
     * Must be called before the load starts, since until then all four coordinates are 0.0.
     * lat1/long1 take the north-west corner and lat2/long2 the south-east one, and they are sent
     * as the query parameters of the same names.
     */
    public void setBounds(BoundingBox bounds){
        this.lat1 = bounds.latNorth;
        this.long1 = bounds.lonWest;
        this.lat2 = bounds.latSouth;
        this.long2 = bounds.lonEast;
    }
	
	/**
	 * Parses the server response: a ';'-separated header line, followed by the maker tiles,
	 * the user tiles, optional download/upload percentiles, the cutoffs line and the tech tiles.
	 * An I/O failure yields result code "904", any other failure "900".
	 */
		public ConsolidatedSpeedTestResult fetchSpeedTestResult(){
			@SuppressWarnings("resource")
            Scanner s = null;
			ApiRequest apiRequest = new ApiRequest(app);
			
			ConsolidatedSpeedTestResult ret = new ConsolidatedSpeedTestResult();
			try {

				// Coverage overlays get result code 900 without any network call, and the finally
				// block still closes apiRequest.
				if(apiRequest.getOverlay().testType == TestType.COVERAGE){
					ret.resultCode = "900";
					return ret;
				}
				final String resp = requestData(apiRequest);
									
				if(resp == null) {
					return ret;
				} else {
					s = new Scanner(resp);
				}
				s.useDelimiter("\n");
				int makerTileCount, userTileCount, techCount;
				boolean percentilesReady;
				if(s.hasNextLine()){
					String header = s.nextLine();
                    // Fields read: 0 result code, 2 maker tile count, 3 user tile count, 4
                    // timestamp, 5 percentiles flag, 6-9 and 12-15 cutoffs, 16 tech tile count;
                    // fields 1, 10 and 11 are not read here.
                    String [] sp = header.split(";");
                    ret.resultCode = sp[0];
                    // Error lines from buildErrorResult stop here: "901;;;;;;;;" splits into the
                    // single field 901 because split drops trailing empty fields, so reading sp[2]
                    // would throw.
                    if(!"200".equals(ret.resultCode)) return ret;
                    makerTileCount = Integer.parseInt(sp[2]);
                    userTileCount = Integer.parseInt(sp[3]);
                    // Field 16 is optional: a 16-field header gives no tech tiles, and a 17-field
                    // one takes the count from its last field.
                    techCount = sp.length > 16 ? Integer.parseInt(sp[16]) : 0;
                    ret.timestamp = Long.parseLong(sp[4]);
                    percentilesReady = Boolean.parseBoolean(sp[5]);                    
                    // Only eight of the fourteen cutoff values come from the header, and the last
                    // six are zero; the separate cutoffs line is read later through
                    // ret.parseCutoffs.
                    ret.cutoffs = new Cutoffs(                    		
                    		Float.parseFloat(sp[6]),
                    		Float.parseFloat(sp[7]),
                    		Float.parseFloat(sp[8]),
                    		Float.parseFloat(sp[9]),
                    		Float.parseFloat(sp[12]),
                            Float.parseFloat(sp[13]),
                    		Float.parseFloat(sp[14]),
                    		Float.parseFloat(sp[15]),
                    		0F,0F,0F,0F,0F,0F);
                    // The counts fix how many lines each block takes, so the blocks must be read
                    // in this order: maker tiles, user tiles, two percentile lines when the flag
                    // is true, one cutoffs line, then tech tiles. A block with count 0 leaves its
                    // list unassigned here.
                    if(makerTileCount > 0){
                        ret.topN = new ArrayList<ConsolidatedSpeedTestData>();
                        for(int i=0; i<makerTileCount; i++){
                        	// A reply with fewer lines than the counts promise makes nextLine
                        	// throw NoSuchElementException, which reaches the Throwable catch and
                        	// sets 900.
                        	header = s.nextLine();
                            ConsolidatedSpeedTestData d = ConsolidatedSpeedTestData.parse(header);
                            ret.topN.add(d);
                        }                    	
                    }
                    if(userTileCount > 0){
                        ret.lastN = new ArrayList<ConsolidatedSpeedTestData>();
                        for(int i=0; i<userTileCount; i++){
                        	header = s.nextLine();
                            ConsolidatedSpeedTestData d = ConsolidatedSpeedTestData.parse(header);
                            ret.lastN.add(d);
                        }                    	
                    }
					if(percentilesReady) {
						ret.percentsDownload = Percents.parse(s.nextLine());
						ret.percentsUpload = Percents.parse(s.nextLine());
					}
					ret.parseCutoffs(s.nextLine());
					if(techCount > 0){
				        ret.own= new ArrayList<ConsolidatedSpeedTestData>();
				        for(int i=0; i<techCount; i++){
				        	header = s.nextLine();
				            ConsolidatedSpeedTestData d = ConsolidatedSpeedTestData.parse(header);
				            ret.own.add(d);
				        }                    	
					}
				}
			} catch(IOException ex) {
				// For example, a dropped connection during execute lands here as 904, while a
				// non-numeric count in field 2 raises NumberFormatException and becomes 900 below.
				ret.resultCode = "904";
			} catch(Throwable ex) {
				ret.resultCode = "900";
			} finally {
				// Runs on every exit from the try, including both early returns, so the ApiRequest
				// is closed each time.
				apiRequest.close();
				if(s != null){
					s.close();
					s = null;
				}
			}			
			return ret;
		}

		/**
		 * Returns the cipher output over the UTF-8 bytes of the parameter string, keyed with the
		 * UTF-8 bytes of app.getKey(), as hex. Any exception yields "E1 " followed by its message,
		 * and that text is what goes out as sign2.
		 */
		private synchronized String signRequest(StringBuffer sb){
			if(cipher == null) return null;

			String ret = null;
			try {
				final byte[] res = new byte[cipher.getOutputSize()];
				byte[] data = sb.toString().getBytes("UTF-8");
				// reset before init clears any state left in the shared cipher from the previous
				// signing.
				cipher.reset ();
				cipher.init (new KeyParam(app.getKey().getBytes("UTF-8")));
				cipher.processBytes (data, 0, data.length);
				cipher.doFinal (res, 0);
				ret = Joiner.toHex(res);
			}catch(Exception ex) {
				ret = "E1 " + ex.getMessage();
			}
			return ret;
		}

        /**
         * Each parameter goes into the URL and into the signed string as character code 1, the
         * name and the value; for example zoom with value 12 appends code 1 then "zoom12", and a
         * null value adds only the name.
         */
        private void addParam(Uri.Builder uri, StringBuffer signBuf, String name, String val){
            uri.appendQueryParameter(name, val);
            signBuf.append('\1').append(name).append(val == null ? "" : val);
        }

        private String requestData(ApiRequest a) throws IOException {
            final String url = String.format(Locale.US, "http://sync%s/getst", app.getDomainForApis());
            final StringBuffer signBuf = new StringBuffer();
            final Uri.Builder uri = Uri.parse(url).buildUpon();
            // Parameters are added in alphabetical order of name, and the signed string keeps that
            // order, so moving or adding a call changes the signature input.
            addParam(uri, signBuf, "from", app.getFrom());
            addParam(uri, signBuf, "geo", "true");
            addParam(uri, signBuf, "id", "and-" + CommonCONST.getAnonymousPhoneId(app));
            addParam(uri, signBuf, "lat1", String.valueOf(lat1));
            addParam(uri, signBuf, "lat2", String.valueOf(lat2));
            addParam(uri, signBuf, "long1", String.valueOf(long1));
            addParam(uri, signBuf, "long2", String.valueOf(long2));
            addParam(uri, signBuf, "max", String.valueOf(20));
            addParam(uri, signBuf, "overlay_id", a.getOverlay().overlayId);
            addParam(uri, signBuf, "rollupFamilies", app.getRollupFamilies());
            addParam(uri, signBuf, "time", String.valueOf(timestamp));
            addParam(uri, signBuf, "zoom", String.valueOf(zoom));
            // The signature covers every parameter above and is appended after them, so it is not
            // part of its own input.
            final String sign = signRequest(signBuf);
            uri.appendQueryParameter("sign2", sign);
            final String url2 = uri.build().toString();
            final HttpUriRequest request = new HttpGet(url2);
            final HttpClient httpClient = new DefaultHttpClient();
            try {
            // Storing the negated start lets one addition give the elapsed time: start 1000 and
            // end 1350 give -1000 + 1350 = 350 ms, which is reported as the timing value.
            final long loadStartTime = -System.currentTimeMillis();
            final HttpResponse response = httpClient.execute(request);
            final long finishLoadTime = loadStartTime + System.currentTimeMillis();
            app.GA_trackTiming("speedtests", String.valueOf(timestamp),
                    String.valueOf(response.getStatusLine().getStatusCode()), finishLoadTime);
            final String ret;
            // A non-200 status becomes a header line with that status as its first field, e.g.
            // "503;;;;;;;;", which the parser returns as resultCode 503.
            if (response.getStatusLine().getStatusCode() != 200) {
                ret = buildErrorResult(String.valueOf(response.getStatusLine().getStatusCode()));
            } else {
                final HttpEntity resEntity = response.getEntity();
                if (resEntity != null) {
                    final ByteArrayOutputStream bais = new ByteArrayOutputStream();
                    resEntity.writeTo(bais);
                    // The whole body is buffered in memory, decoded as UTF-8 and trimmed of
                    // surrounding whitespace before parsing.
                    ret = bais.toString("UTF8").trim();
                } else {
                    // A 200 reply without an entity maps to result code 901.
                    ret = buildErrorResult("901");
                }
            }
            return ret;
            } finally {
                // Shuts down this request's own client on every path, including when execute or
                // reading the body throws.
                httpClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Builds a header-shaped line with rc as the first ';'-separated field and all others
         * empty.
         */
        private static String buildErrorResult(String rc){
            return String.format("%s;;;;;;;;", rc);
        }
        
}
