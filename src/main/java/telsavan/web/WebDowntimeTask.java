/*
 * Measures how long a page takes to load in a hidden WebView and reports it as a test result. The
 * constructor creates a Handler, a PageLoader and a LoadStats subclass whose overrides copy load
 * events into this task's counters and set finished on an error or an end. runTest posts the load
 * to the Handler and polls every 250 ms until finished, stopped or timed out, calling checkStalled
 * to detect the end. It then derives status and downtime, submits results and returns a result.
 */
package telsavan.web;

import android.content.Intent;
import android.os.Handler;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputResult.Metric;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.speed.scan.SpeedTestTask;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class WebDowntimeTask extends SpeedTestTask {

  /**
   * Target URL for the page load presentation measurement
   */
  private String url;

  /**
   * Activate Javascript in the WebView
   */
  private boolean javascriptEnabled;

  /**
   * User Agent
   */
  private String userAgent;

  /**
   * Loads the page in a hidden WebView
   */
  private PageLoader loader;

  private LoadStats stats;

  private Handler handler;

  /**
   * Set by the stats callbacks and posted runnables and read by the polling loop in runTest, so it
   * is volatile.
   */
  private volatile boolean finished = false;

  private int progressValue;

  private int pageStarts = 0;

  private int errorCount = 0;

  private int errorCode;

  private String errorMessage;

  /**
   * Set from the stats duration when the end is recorded, then replaced in runTest by the span to
   * the last progress time.
   */
  private long downtime = -1;

  private int successCount = 0;

  private int transferCount = 0;

  private List<String> resources = new ArrayList<String>();

  public WebDowntimeTask(ScanMode testType, String networkType, BrilevexApplication context, boolean axis,
      int serverPort, int maxPingTestRetries, int maxPingTestDuration, String url, boolean javascriptEnabled,
      String userAgent) {
    super(testType, networkType, context, null, -1, axis, serverPort, maxPingTestRetries,
        maxPingTestDuration);

    // A null URL becomes empty, and an empty user agent becomes null, so PageLoader keeps the
    // default agent.
    this.url = url == null ? "" : url.trim();
    this.javascriptEnabled = javascriptEnabled;
    this.userAgent = "".equals(userAgent) ? null : userAgent;

    //try to extract domain and path from url and use it to set target info
    try {
      // The Handler posts to the Looper of the constructing thread, where the loader's WebView is
      // also created. It is made before parsing, so it exists even when the URI is malformed and
      // the whole URL stands as host.
      handler = new Handler();
      URI uri = new URI(this.url);
      super.setTargetInfo(new SpeedTestTarget(this.url, uri.getHost(), null, uri.getPath(), null));
    } catch (URISyntaxException e) {
      super.setTargetInfo(new SpeedTestTarget(this.url, this.url, null, null, null));
    }
    initLoader();
  }

  @Override
  protected boolean addCommonExtras(Intent intent) {
    intent.putExtra("W_fn", joinResources()); //resource urls
    intent.putExtra("W_hlt", loader.getLoadTime());
    intent.putExtra("W_pp", progressValue);
    intent.putExtra("W_nf", errorCount);
    intent.putExtra("W_ns", pageStarts);
    if (loader != null) {
      intent.putExtra("W_ne", loader.getResourceCount());
    }
    intent.putExtra("t_s", url);
    return super.addCommonExtras(intent);
  }

  /**
   * Joins the URLs with a one-character separator and drops the trailing separator; an empty list
   * gives an empty string.
   */
  private String joinResources() {
    String result = "";
    if (resources != null && !resources.isEmpty()) {
      StringBuffer resb = new StringBuffer();
      for (String r : resources) {
        resb.append(r);
        resb.append("\u0a05");
      }
      result = resb.substring(0, resb.length() - 1);
    }
    return result;
  }

  @Override
  protected boolean isUpload() {
    return false;
  }

  /**
   * Each published array holds progress, elapsed ms and resource count, in that order; {80, 1200,
   * 14} sets bytesTransferred 80, durationMs 1200 and startTime 14.
   */
  protected void applyProgress(Long... progress) {
    result.bytesTransferred = progress[0];
    result.durationMs = progress[1];
    result.startTime = progress[2];
  }

  @Override
  public void reset() {
    super.reset();
    // The stop is queued at the front, so it runs on the WebView's thread before other pending
    // work.
    handler.postAtFrontOfQueue(new Runnable() {
      @Override
      public void run() {
        if (loader != null) {
          loader.stop();
        }
      }
    });
  }

  private void initLoader() {
    loader = new PageLoader(application, userAgent, javascriptEnabled);
    stats = new LoadStats() {

      @Override
      public void recordError(String url, int errorCode, String description) {
        super.recordError(url, errorCode, description);
        // Any reported error, including ALREADY_RUNNING from PageLoader.load, ends the polling
        // loop; only the last code and description are kept.
        finished = true;
        ++WebDowntimeTask.this.errorCount;
        WebDowntimeTask.this.errorMessage = description;
        WebDowntimeTask.this.errorCode = errorCode;
      }

      @Override
      public void setProgress(int progress) {
        super.setProgress(progress);
        publishProgress(new Long[]{(long) progress, getElapsedTime(), (long) loader.getResourceCount()});
        progressValue = progress;
      }

      @Override
      public void addResource(String url) {
        super.addResource(url);
        WebDowntimeTask.this.resources.add(url);
      }

      @Override
      public void recordStart(String url) {
        ++pageStarts;
        // The -1 checks keep the first start's markers when several pages start; getPing subtracts
        // rangeStart from rangeEnd.
        if (rangeStart == -1) {
          rangeStart = currentRange();
        }
        if (timeStart == -1) {
          timeStart = currentTime();
        }

        super.recordStart(url);
      }

      @Override
      public void recordEnd(String url, boolean force) {
        super.recordEnd(url, force);
        downtime = getDuration();

        if (rangeEnd == -1) {
          rangeEnd = currentRange();
        }
        if (timeEnd == -1) {
          timeEnd = currentTime();
        }
        finished = true;
      }
    };


  }

  @Override
  protected ThroughputResult runTest(String... args) {
    super.runTest(args);

    if (canRunTest()) {
      try {
        notifyRestarted();
        startTime = System.currentTimeMillis();

        // The load runs on the handler thread. startTime is set again there, so timing starts
        // when loading actually begins.
        handler.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {
            try {

              startTime = System.currentTimeMillis();
              loader.load(url, stats);

            } catch (Throwable e) {
              // If the load fails to start, polling ends at once with an ERROR status.
              AppLogger.getInstance().writeThrowable(this, e);
              lastStatus = "ERROR " + e.getMessage();
              createResult("web_downtime", Metric.THROUGHPUT, -1, -1);
              finished = true;
            }
          }
        });

        // busy-polling
        while (!finished) {
          long dt = System.currentTimeMillis() - this.startTime;

          // A stop or a timeout ends polling but still waits in 250 ms steps until the stats show
          // progress 100.
          if (!running) {
            if (lastStatus == null) {
              lastStatus = "STOP";
            }
            finished = true;

            while (stats.getProgress() != 100) {
              try {
                Thread.sleep(250);
              } catch (InterruptedException ignore2) {
              }
            }

          }
          else if (dt > timeoutMs) {
            lastStatus = "MAXTIME";
            finished = true;

            handler.postAtFrontOfQueue(new Runnable() {
              @Override
              public void run() {
                loader.stop();
              }
            });

            while (stats.getProgress() != 100) {
              try {
                Thread.sleep(250);
              } catch (InterruptedException ignore2) {
              }
            }
          }
          else {

            // Each tick lets checkStalled record the end, which sets finished, and then publishes
            // progress.
            loader.checkStalled();
            publishProgress(new Long[]{(long) progressValue, stats.getElapsedTime(), (long) loader.getResourceCount()});

            try {
              Thread.sleep(250);
            } catch (InterruptedException ignore2) {
            }
          }
        }

        publishProgress(new Long[]{(long) progressValue, stats.getElapsedTime(), (long) loader.getResourceCount()});

        // A recorded error overrides other statuses, e.g. code -1 and ALREADY_RUNNING give
        // FAILURE--1-ALREADY_RUNNING.
        if (errorMessage != null) {
          lastStatus = "FAILURE-" + errorCode + "-" + errorMessage;
        }

        if (lastStatus == null) {
          lastStatus = "CLOSE";
        }

        successCount = 1;

        transferCount = 1;
        endTime = stats.getEndTime();
        // An end time under 1000, such as an unset 0, is replaced by the current time.
        if (endTime < 1000) {
          endTime = System.currentTimeMillis();
        }

        // Runs from startTime to the loader's last completion, e.g. 10000 and 12500 give 2500.
        downtime = (loader.getLastProgressTime() - startTime);
        if (downtime >= timeoutMs) {
          if (lastStatus == null) {
            lastStatus = "MAXTIME";
          }
        }
        else {
          if (lastStatus == null) {
            lastStatus = "CLOSE";
          }
        }
      } catch (Exception e) {
        lastStatus = "EXCEPTION-" + e.getMessage();
        AppLogger.getInstance().writeThrowable(this, e);
      } finally {
        // Runs even when polling threw; submit failures are only logged.
        application.setCurrentTestIndex(-1);
        try {
          submitResults();
        } catch (Throwable e) {
          AppLogger.getInstance().writeThrowable(this, e);
        }
      }
      CommonCONST.reportTimes(getRangeLatency(), getDurationMs());
      label = url;
      ThroughputResult r = createResult("web_downtime", Metric.DENOMINATOR, progressValue, loader.getTotalTime());
      // The returned result carries the last progress and the loader's total time, with startTime
      // overwritten by the resource count.
      r.startTime = loader.getResourceCount(); // number of resources
      return r;
    }
    else {

      // A task that cannot run still stops any load in progress and submits results.
      if (lastStatus == null) {
        lastStatus = "ALREADY_RUNNING";
      }
      handler.postAtFrontOfQueue(new Runnable() {
        @Override
        public void run() {
          try {
            loader.stop();
          }
          catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(WebDowntimeTask.this, t);
          }
        }
      });
      try {
        submitResults();
      } catch (Throwable e) {
        AppLogger.getInstance().writeThrowable(this, e);
      }
    }
    return createResult("web_downtime", Metric.DENOMINATOR, 0, 1);
  }


  @Override
  protected void reportResult(ThroughputResult theResult) {
    super.reportResult(theResult);
    // Passing null removes every queued callback and message, so no queued runnable runs after the
    // result is reported.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected int getLocationId() {
    return -1;
  }

  @Override
  protected int getSessionId() {
    return 44;
  }

  @Override
  protected long getPing() {
    return rangeEnd - rangeStart;
  }

  @Override
  public long getDurationMs() {
    return downtime;
  }

  @Override
  protected ProbeType getNetworkType() {
    return ProbeType.WEBNAV;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return duplicate();
  }

  @Override
  public SpeedTestTask copy2() {
    return duplicate();
  }

  public WebDowntimeTask duplicate() {
    // Builds a new task from the inherited settings plus the same URL, JavaScript flag and user
    // agent; it gets its own Handler, loader and stats.
    return new WebDowntimeTask(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs,
        url, javascriptEnabled, userAgent);
  }

  @Override
  public String getUrl() {
    return "web_downtime";
  }


  @Override
  protected Object doInBackground(Object[] params) {
    return this.runTest((String[]) params);
  }

  @Override
  public ThroughputTest copy() {
    return this.duplicate();
  }

  @Override
  protected void onPostExecute(Object o) {
    this.reportResult((ThroughputResult) o);
  }

  @Override
  protected void onProgressUpdate(Object[] values) {
    this.applyProgress((Long[]) values);
  }


  /**
   * Tokens 3 to 5 are multiplied by 1000, so 5 becomes 5000. Tokens 7 and 8 are optional,
   * defaulting to false and null. Any parse error or missing token returns null.
   */
  public static WebDowntimeTask fromArguments(BrilevexApplication context, ScanMode testType, String[] tokens) {
    WebDowntimeTask resultTask = null;
    try {
      resultTask = new WebDowntimeTask(testType, tokens[1], context, Boolean.parseBoolean(tokens[2]),
          Integer.parseInt(tokens[3]) * 1000, Integer.parseInt(tokens[4]) * 1000, Integer.parseInt(tokens[5]) * 1000,
          tokens[6], tokens.length > 7 ? Boolean.parseBoolean(tokens[7]) : false, tokens.length > 8 ? tokens[8] : null);
    } catch (Throwable ignore) {
    }
    return resultTask;
  }


}
