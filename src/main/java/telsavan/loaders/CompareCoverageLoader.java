/*
 * Loads a coverage comparison for the device's current address on a loader background thread and
 * turns the server's semicolon-separated text into a MapArea of CoverageCell entries.
 * loadInBackground delegates to loadCoverage, which gets the raw body from fetchCoverageText, then
 * parses one header line and one line per cell. Failures are not thrown out of loadCoverage; they
 * become a MapArea whose id carries a code: "901" for no address or no lines, "904" for an I/O
 * error and "900" for any other failure. HTTP errors become a synthetic header whose id is the
 * HTTP status.
 */
package telsavan.loaders;

import android.app.Activity;
import android.location.Address;
import android.support.v4.content.AsyncTaskLoader;

import com.brilevex.ViewerApplication;
import com.brilevex.common.CommonCONST;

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

import telsavan.log.AppLogger;
import telsavan.model.ApiRequest;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;

public class CompareCoverageLoader extends AsyncTaskLoader {


    @Override
    public Object loadInBackground() {

        return loadCoverage();

    }
    private ViewerApplication app;
    private int compareMode;

    /**
     * The activity's application is cast to ViewerApplication, so a different Application type
     * throws ClassCastException here; compareMode is later sent as the s query parameter.
     */
    public CompareCoverageLoader(Activity activity,int compareMode){ super(activity);
        this.app = (ViewerApplication) activity.getApplication();
        this.compareMode=compareMode;

    }

    /**
     * All locals start at defaults so every return path, including both catch blocks, can build a
     * MapArea; if parsing fails midway, the cells and header values already read are passed into
     * the error result.
     */
    public MapArea<CoverageCell> loadCoverage(){

        String rawResult=null;
        ApiRequest apiRequest=new ApiRequest(app);
        String s = "-";
        long tsCacheUpdate=0;
        double sw_lat=0;
        double sw_lng=0;
        double ne_lat=0;
        double ne_lng=0;
        int loteSum=0;
        int sampleSum=0;
        List<CoverageCell> mBars = new ArrayList<CoverageCell>();
        Scanner mScanner=null;
        try {
            rawResult = fetchCoverageText();
            if (rawResult == null){

                return new MapArea<CoverageCell>("901",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
            }
            else{
                CoverageCell mBar;
                mScanner=new Scanner(rawResult);
                // Lines are read with hasNextLine/nextLine, which split on line separators
                // whatever delimiter is set.
                mScanner.useDelimiter("\n");
                if (mScanner.hasNextLine()){
                    // Header line, followed by one line per cell
                    String[] mResponse=mScanner.nextLine().split(";");
                    // Header fields: 0 type, 1 id, 2 cache timestamp, 3 s, 4 sample sum, 5
                    // south-west longitude, 6 south-west latitude, 7 north-east longitude, 8
                    // north-east latitude, 9 loteSum; fewer than ten fields throws and yields
                    // "900".
                    int s_type=Integer.parseInt(mResponse[0]);
                    String s_id=mResponse[1];
                    s=mResponse[3];
                    tsCacheUpdate=Long.parseLong(mResponse[2]);
                    sampleSum=Integer.parseInt(mResponse[4]);
                    sw_lat=Double.parseDouble(mResponse[6]);
                    sw_lng=Double.parseDouble(mResponse[5]);
                    ne_lat=Double.parseDouble(mResponse[8]);
                    ne_lng=Double.parseDouble(mResponse[7]);
                    loteSum= Integer.parseInt(mResponse[9]);
                    while (mScanner.hasNextLine()) {
                        mResponse = mScanner.nextLine().split(";");
                        // Each cell line needs at least eight fields: field 0 is the cell id,
                        // floats are passed in the order 3, 4, 6, 7, 1, 2, and field 5 is not
                        // read; every cell takes the header's type.
                        mBar = new CoverageCell(mResponse[0], s_type,Float.parseFloat(mResponse[3]),Float.parseFloat(mResponse[4]),Float.parseFloat(mResponse[6]),Float.parseFloat(mResponse[7]),Float.parseFloat(mResponse[1]),Float.parseFloat(mResponse[2]));
                        mBars.add(mBar);
                    }

                    return new MapArea<CoverageCell>(s_id,mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
                }
                // Reached when the body has no lines at all, for example an empty body after
                // trimming.
                return new MapArea<CoverageCell>("901",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);
            }

        } catch(IOException e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
            return new MapArea<CoverageCell>("904",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);

        } catch(Throwable e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
            return new MapArea<CoverageCell>("900",mBars, s, tsCacheUpdate, sampleSum, sw_lat, sw_lng, ne_lat, ne_lng, loteSum);

        } finally
        {
            // Runs on every path, including the early returns, so the ApiRequest and Scanner are
            // always closed.
            apiRequest.close();
            if(mScanner!=null)
                mScanner.close();
        }
    }

    /**
     * Returns null only when the application has no address; otherwise it returns the trimmed body
     * or a synthetic header from errorRecord.
     */
    private String fetchCoverageText() throws IOException {
        Address myAddress = this.app.getAddress();

        if (myAddress == null) {
            return null;
        }
        // The am parameter is 4 when the address has no thoroughfare (null or empty) and 0
        // otherwise.
        int addressParam = myAddress.getThoroughfare() == null || "".equals(myAddress.getThoroughfare()) ? 4 : 0;
        String requestType = String.format(Locale.US, "http://sync%s/compare?am=%d&s=%s&seg=%s&lat=%s&long=%s&rollupFamilies=%s&c=%s&lc=%s&id=and-%s",
                this.app.getDomainForApis(), addressParam, this.compareMode, segment(), myAddress.getLatitude(),
                myAddress.getLongitude(), this.app.getPrivacyLevel(), Locale.getDefault().getCountry(),
                this.app.getAddress() == null ? "" : this.app.getAddress().getCountryCode(), CommonCONST.getAnonymousPhoneId(this.app));

        HttpGet httpRequest = new HttpGet(requestType);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {

        // Storing the negated start time lets one addition give the elapsed time: a start of 1000
        // becomes -1000, and a finish at 1250 gives 250 ms.
        long startTime = -System.currentTimeMillis();

        HttpResponse httpResponse = httpclient.execute(httpRequest);
        long durationMs = startTime + System.currentTimeMillis();
        this.app.GA_trackTiming("compare", "getCoverage", String.valueOf(this.compareMode), durationMs);

        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            // For example, status 503 yields "0;503;0;-;0;0;0;0;0;0", which parses into a MapArea
            // with id "503" and no cells.
            return errorRecord(String.valueOf(httpResponse.getStatusLine().getStatusCode()));
        } else {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                entity.writeTo(bais);
                // Trimming drops a trailing newline; otherwise an empty last line would fail the
                // cell parse and turn the whole result into "900".
                return bais.toString().trim();
            } else {
                return errorRecord("901");
            }
        }
        } finally {
            // Shutting down the connection manager in finally releases the client on success, on
            // error status and on exceptions.
            httpclient.getConnectionManager().shutdown();
        }
    }


    /**
     * Sent as the seg query parameter; a subclass can override it to request another segment.
     */
    protected String segment() {
        return "cs";
    }

    private static String errorRecord(String code) {
        // Produces exactly the ten header fields loadCoverage reads, with type 0 and the given
        // code as id, so it parses without error into an empty area.
        return String.format("0;%s;0;-;0;0;0;0;0;0", code);
    }
}
