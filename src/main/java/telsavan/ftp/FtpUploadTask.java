package telsavan.ftp;

import cn.com.cynefen.ftp.FtpClient;
import cn.com.cynefen.ftp.FtpException;
import com.brilevex.speed.AbstractUploadTask;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.TestAbortedException;
import telsavan.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * This class provides a task to upload a file to an FTP server
 */
public class FtpUploadTask extends AbstractUploadTask
{
    /** The FTP client */
    private FtpClient ftpClient;

    /**
     * Creates a new FtpUploadTask instance
     * 
     * @param testTarget
     *            the testing target
     * @param input
     *            the InputStream containing the data to upload
     * @param doneLatch
     * @param stopLatch
     * @param timeoutMS
     *            the read timeout
     * @param connectTimeoutMS
     *            the connect timeout
     * @param size
     */
    public FtpUploadTask(SpeedTestTarget testTarget, InputStream input, CountDownLatch doneLatch, CountDownLatch stopLatch,
            int timeoutMS, int connectTimeoutMS, long size)
    {
        super(testTarget, input, doneLatch, stopLatch, timeoutMS, connectTimeoutMS, size);
    }

    @Override
    public void prepare() throws Exception
    {
        ftpClient = new FtpClient();
        String server = request.path.replace("ftp://", "");
        // The socket timeout here comes from connectTimeoutMS, not timeoutMS.
        ftpClient.setSocketTimeout(connectTimeoutMS);
        ftpClient.login(server, request.displayName, request.summary);
        ftpClient.changeDirectory(request.password);
    }

    @Override
    protected void execute() throws ScanException
    {
        try
        {
            // Timing starts after login and directory change, so only the store is timed.
            startTime = System.currentTimeMillis();
            ftpClient.storeFile(request.label, input);
        }
        catch (TestAbortedException e)
        {
            // It happens
        }
        catch (IOException e)
        {
            // An abort (TestAbortedException, caught above) leaves exception unset; other failures
            // are logged and recorded.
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
            // Set in finally so an abort or failure still leaves an end time.
            endTime = System.currentTimeMillis();
            try
            {
                // Disconnect comes before closing the input; an FtpException here is ignored,
                // anything else is only logged.
                ftpClient.disconnect();
            }
            catch (FtpException e)
            {
                // No need to report
            }
            catch (Exception e)
            {
                AppLogger.getInstance().writeThrowable(this, e);
            }

            try
            {
                // The input is closed on every path, including abort and failure.
                input.close();
            }
            catch (IOException e)
            {
                AppLogger.getInstance().writeThrowable(this, e);
            }
        }
    }
}
