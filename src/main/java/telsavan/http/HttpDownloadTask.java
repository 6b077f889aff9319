/*
 * Downloads one file over HTTP GET as a speed-test transfer, streaming the response body into the
 * TimedOutputStream given to the constructor. execute builds a fresh client on each call, fills
 * startTime and endTime around the request, and stores any failure in exception instead of
 * throwing it. The request is kept in a field so that cleanup can abort a transfer that is still
 * running.
 */
package telsavan.http;

import com.brilevex.coverage.messaging.HttpRetryPolicy;
import com.brilevex.speed.AbstractTransferTask;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.TestAbortedException;
import com.brilevex.speed.TimedOutputStream;
import telsavan.log.AppLogger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class provides a task to fetch a file from an HTTP target
 */
public class HttpDownloadTask extends AbstractTransferTask
{
    /**
     * Set by execute just before the request is sent and read by cleanup; while it is still null,
     * cleanup has nothing to abort.
     */
    private HttpUriRequest request2;

    /**
     * Creates a new HttpDownloadTask instance
     * 
     * @param testTarget
     *            the testing target host
     * @param output
     *            the OutputStream to pass the downloaded data into
     * @param doneLatch
     * @param stopLatch
     * @param timeoutMS
     *            the read and connect timeout
     */
    public HttpDownloadTask(SpeedTestTarget testTarget, TimedOutputStream output, CountDownLatch doneLatch,
            CountDownLatch stopLatch, int timeoutMS)
    {
        super(testTarget, output, doneLatch, stopLatch, timeoutMS);
    }

    @Override
    protected void execute() throws ScanException
    {
        // The socket read and connect timeouts both use timeoutMS, and stale checking is off
        // because each connection is used only once.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutMS);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMS);
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        httpClient.getParams().setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        httpClient.setHttpRequestRetryHandler(HttpRetryPolicy.INSTANCE);
        httpClient.setKeepAliveStrategy(HttpRetryPolicy.INSTANCE);
        // Each connection is closed after its response instead of being pooled, so every run opens
        // a new connection.
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

        try
        {
            String url = request.path.startsWith("http") ? "" : "http://";
            url += ((request.displayName == null) ? "" : (request.displayName + ":" + request.summary + "@")) + request.path + request.password
                    + request.label + "?dummy=" + System.currentTimeMillis();

            request2 = new HttpGet(url);
            startTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(request2);
            // endTime marks when the response headers arrived; the body is copied into output only
            // after this point.
            endTime = System.currentTimeMillis();

            // Only 200 counts as success. Any other status, including other 2xx codes, is recorded
            // as HTTP_NOT_200 without reading the body, and a 200 with no entity writes nothing
            // and sets no error.
            if (response.getStatusLine().getStatusCode() == 200)
            {
                HttpEntity entity = response.getEntity();
                if (entity != null)
                    entity.writeTo(output);
            }
            else
                exception = new ScanException("HTTP_NOT_200", new IOException("Received error code " + response.getStatusLine().getStatusCode()));
        }
        catch (TestAbortedException e)
        {
            // It happens
        }
        catch (IOException e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
            exception = new ScanException("HTTP_IO_EXCEPTION", e);
        }
        catch (Exception e)
        {
            AppLogger.getInstance().writeThrowable(this, e);
            exception = new ScanException("HTTP_OTHER_EXCEPTION", e);
        }
        finally
        {
            // Output is closed on every path and the connection manager is shut down, because the
            // client is created anew for each call and is not kept.
            try
            {
                output.close();
            }
            catch (IOException e)
            {
                AppLogger.getInstance().writeThrowable(this, e);
            }
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Also aborts the running request, if any
     */
    @Override
    public void cleanup()
    {
        // Aborting makes a request that is blocked in httpClient.execute or in writing its entity
        // fail, and execute then handles that failure in its catch blocks.
        super.cleanup();
        if (request2 != null)
            request2.abort();
    }
}
