/*
 * Carries one web reliability measurement: URL, elapsed time, step number, a copy of the resource
 * URLs, and page-start, error and progress counts. The constructor fills the base result as a
 * denominator metric tagged with the URL's domain, and the getters only read these fields.
 */
package telsavan.web;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.scan.SpeedTestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds web reliability specific metrics.
 */
public class WebReliabilityResult extends ThroughputResult {

  public String url;

  private long elapsedMs;

  private int stepCount;

  private List<String> resources;

  private int pageStarts;

  private int errors;

  private int progress;


  public WebReliabilityResult(BrilevexApplication context, String theUrl, String networkType, int sequence,
      long startTime, long elapsedMs, List<String> resources, int pageStarts, int errors, int progress) {
    super("web_reliability", null, null, Metric.DENOMINATOR, networkType, -1, startTime,
        SpeedTestTask.extractDomain(context, theUrl), null);
    this.url = theUrl;
    this.elapsedMs = elapsedMs;
    this.stepCount = sequence;
    // Copied, so later changes to the caller's list do not appear here; a null list throws.
    this.resources = new ArrayList<String>(resources);
    this.pageStarts = pageStarts;
    this.errors = errors;
    this.progress = progress;
  }

  public List<String> getResources() {
    return resources;
  }

  public int getPageStarts() {
    return pageStarts;
  }

  public int getErrors() {
    return errors;
  }

  public int getProgress() {
    return progress;
  }

  public int getStepCount() {
    return stepCount;
  }

  public long getElapsed() {
    return elapsedMs;
  }

  @Override
  public String toString() {
    return "Snooping in, heh ?";
  }

  public boolean isClosed() {
    // True only when stopReason equals CLOSE, the status WebDowntimeTask sets when no other
    // outcome applied.
    return "CLOSE".equals(stopReason);
  }
}
