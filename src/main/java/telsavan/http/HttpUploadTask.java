/*
 * Uploads data from an InputStream to an HTTP target as a chunked POST, forming the upload leg of
 * a speed test. execute builds a one-off client and streams the whole input as the request body
 * inside httpClient.execute. It brackets that call with startTime and endTime and records failures
 * in exception rather than throwing them.
 */
package telsavan.http;

import com.brilevex.coverage.messaging.HttpRetryPolicy;
import com.brilevex.speed.AbstractUploadTask;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.TestAbortedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class provides a task to upload a file to an HTTP target
 */
public class HttpUploadTask extends AbstractUploadTask
{
    /**
     * Holds the POST built by execute, assigned once per call before sending.
     */
    private HttpPost request3;

    /**
     * Creates a new HttpUploadTask instance
     * 
     * @param testTarget
     *            the testing target host
     * @param input
     *            the InputStream containing the data to upload
     * @param doneLatch
     * @param stopLatch
     * @param timeoutMS
     *            the read timeout
     * @param connectTimeoutMS
     *            the connect timeout
     * @param size
     *            the size of the data to upload
     */
    public HttpUploadTask(SpeedTestTarget testTarget, InputStream input, CountDownLatch doneLatch, CountDownLatch stopLatch, int timeoutMS,
            int connectTimeoutMS, long size)
    {
        super(testTarget, input, doneLatch, stopLatch, timeoutMS, connectTimeoutMS, size);
    }

    @Override
    protected void execute() throws ScanException
    {
        HttpParams httpParameters = new BasicHttpParams();
        // The read timeout is fixed at 2000 ms here, while the connect timeout comes from
        // connectTimeoutMS.
        HttpConnectionParams.setSoTimeout(httpParameters, 2000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeoutMS);
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        httpClient.getParams().setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        httpClient.setHttpRequestRetryHandler(HttpRetryPolicy.INSTANCE);
        httpClient.setKeepAliveStrategy(HttpRetryPolicy.INSTANCE);
        httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

        try
        {
            String url = request.path.startsWith("http") ? "" : "http://";
            url += ((request.displayName == null) ? "" : (request.displayName + ":" + request.summary + "@")) + request.path + request.password
                    + request.label + "?dummy=" + System.currentTimeMillis() + "&self=" + hashCode();

            request3 = new HttpPost(url);
            // A length of -1 marks the body size as unknown, so the body is sent chunked with no
            // Content-Length, and the constructor's size plays no part in the header.
            InputStreamEntity entity = new InputStreamEntity(input, -1);
            entity.setChunked(true);
            entity.setContentType("application/octet-stream");
            request3.setEntity(entity);

            // The body is streamed while httpClient.execute runs, so the span to endTime covers
            // the upload plus the server's response.
            startTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(request3);
            endTime = System.currentTimeMillis();

            // Any status other than 200 is recorded as HTTP_NOT_200, and the response body is not
            // read.
            if (response.getStatusLine().getStatusCode() != 200)
                exception = new ScanException("HTTP_NOT_200", new IOException("Received error code " + response.getStatusLine().getStatusCode()));
        }
        catch (TestAbortedException e)
        {
            // It happens
        }
        catch (IOException e)
        {
            // Failures are recorded in exception without being logged.
            exception = new ScanException("HTTP_IO_EXCEPTION", e);
        }
        catch (Exception e)
        {
            exception = new ScanException("HTTP_OTHER_EXCEPTION", e);
        }
        finally
        {
            // When endTime is still 0, as when an exception skipped the assignment after execute,
            // it is set here to the time of the failure.
            if (endTime == 0)
                endTime = System.currentTimeMillis();
            // Shuts down this call's one-off client together with its connection.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
