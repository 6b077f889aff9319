package telsavan.ftp;

import cn.com.cynefen.ftp.FtpClient;
import cn.com.cynefen.ftp.FtpException;
import com.brilevex.speed.AbstractTransferTask;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.TestAbortedException;
import com.brilevex.speed.TimedOutputStream;
import telsavan.log.AppLogger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * This class provides a task to retrieve a file from an FTP server
 */
public class FtpDownloadTask extends AbstractTransferTask
{
    /**
     * Created in prepare() and used by execute(), so prepare() must run first.
     */
    private FtpClient ftpClient;

    /**
     * Creates a new FtpDownloadTask instance
     * 
     * @param testTarget
     *            the download target
     * @param output
     *            the OutputStream to consume the downloaded data
     * @param doneLatch
     * @param stopLatch
     * @param timeoutMS
     *            the read timeout
     * @param connectTimeoutMS
     *            the connect timeout (not used by this task)
     */
    public FtpDownloadTask(SpeedTestTarget testTarget, TimedOutputStream output, CountDownLatch doneLatch,
            CountDownLatch stopLatch, int timeoutMS, int connectTimeoutMS)
    {
        super(testTarget, output, doneLatch, stopLatch, timeoutMS);
    }

    @Override
    public void prepare() throws Exception
    {
        String server = request.path.replace("ftp://", "");
        ftpClient = new FtpClient();
        ftpClient.setSocketTimeout(timeoutMS);
        // Measuring stays off through connect, login and directory change; execute() switches it
        // on just before the retrieve.
        output.setMeasuring(false);
        ftpClient.login(server, request.displayName, request.summary);
        ftpClient.changeDirectory(request.password);
    }

    @Override
    protected void execute() throws ScanException
    {
        try
        {
            output.setMeasuring(true);

            // Timing starts only after the session is set up, so login time is not included.
            startTime = System.currentTimeMillis();
            ftpClient.retrieveFile(request.label, 0, null, output);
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
                // Disconnect comes before closing the output; an FtpException here is ignored,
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
                output.close();
            }
            catch (IOException e)
            {
                AppLogger.getInstance().writeThrowable(this, e);
            }
        }
    }
}
