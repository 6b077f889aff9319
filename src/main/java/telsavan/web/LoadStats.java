/*
 * Keeps the figures for one page load: start time, error and start counts, the resource URLs seen
 * and the last progress value. PageLoader.load calls reset before each load and its WebView
 * callbacks feed the record and add methods. WebDowntimeTask subclasses it to copy each event into
 * its own fields.
 */
package telsavan.web;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadStats {

  private long startTime;
  private long endTime;
  private int errorCount;
  private int startCount;
  private List<String> resources = new ArrayList<String>();
  private int progress;

  private void markTime(long now) {

  }

  public void reset() {
    startTime = 0;
    markTime(startTime);
    errorCount = 0;
    startCount = 0;
    resources.clear();
    progress = 0;
  }

  public void recordError(String url, int errorCode, String description) {
    markTime(System.currentTimeMillis());
    ++errorCount;
  }

  public void recordEnd(String url, boolean force) {
    if (force) {
      markTime(System.currentTimeMillis());
    }
  }

  public void recordStart(String url) {
    startTime = System.currentTimeMillis();
    ++startCount;
  }

  public long getElapsedTime() {
    // While endTime is 0 this is a running span from startTime to now; otherwise it is the fixed
    // span, e.g. start 1000 and end 4000 give 3000.
    return endTime == 0L ? System.currentTimeMillis() - startTime : endTime - startTime;
  }

  protected long getDuration() {
    // Returns -1 while endTime is 0, and WebDowntimeTask.recordEnd stores that value as its
    // downtime.
    return endTime == 0L ? -1L : endTime - startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void addResource(String url) {
    resources.add(url);
  }


  public int getProgress() {
    return progress;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public int getStartCount() {
    return startCount;
  }

  public List<String> getResources() {
    return resources;
  }

}
