/*
 * Drives a hidden WebView through one page load and times it. configure builds the WebView and
 * attaches callbacks that count resources, follow navigations through pendingUrl and errorUrl, and
 * mark completion when progress reaches 100. load resets every counter and starts the request. The
 * caller then polls checkStalled, which ends the load through the LoadStats once the page has been
 * complete with no new requests for over a second. The callbacks use the LoadStats passed to load,
 * so load must run before the WebView reports any events.
 */
package telsavan.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class PageLoader {

  private WebView webView;

  private LoadStats stats;

  private boolean loadComplete = false; // true when loadUrl done

  private long loadStartTime = -1; // when webview starts loading

  /**
   * Only grows, through updateTimes; checkStalled measures its one-second quiet period from it.
   */
  private long lastProgressTime = -1;

  private long pageFinishTime = -1; // when page load actually ends

  private long totalTime = -1;

  private long loadTime = -1;

  private int resourceCount = -1; // incremented by onLoadResource

  /**
   * Unlike resourceCount it skips URLs ending in favicon.ico, and checkStalled compares it against
   * savedRequestCount.
   */
  private int requestCount = -1; // incremented by onLoadResource
  private String firstUrl = null; // set to first URL loaded by task

  private String currentUrl = null; // expected URL for page under load

  private String finalUrl = null; // actual URL page is at

  private int pageStartCount = -1; // incremented on each page start
  private boolean stopRequested;

  private String pendingUrl = null; // target of a navigation, cleared when
  // that page starts

  private String errorUrl = null;
  private long lastResourceTime;
  private int savedResourceCount;
  /**
   * Snapshot taken by updateTimes; if it differs from requestCount, requests arrived after the
   * last timing update.
   */
  private int savedRequestCount;


  public PageLoader(Context context, String userAgent, boolean javascriptEnabled) {
    configure(context, userAgent, javascriptEnabled);
  }


  public long getTotalTime() {
    return totalTime;
  }


  public long getLoadTime() {
    return loadTime;
  }


  public long getLastProgressTime() {
    return lastProgressTime;
  }


  public int getResourceCount() {
    return resourceCount;
  }

  public void stop() {
    stopRequested = true;
    if (webView != null) {
      webView.stopLoading();
    }
  }


  public void load(String url, LoadStats stats) {

    this.stats = stats;

    if (stats != null) {
      stats.reset();
    }

    // Clears the cache, form data, history and every per-load field so nothing from an earlier
    // load reaches the new counts.
    webView.clearCache(true);
    webView.clearFormData();
    webView.clearHistory();

    firstUrl = null;
    currentUrl = null;
    pendingUrl = null;
    errorUrl = null;
    loadComplete = false;
    resourceCount = 0;
    requestCount = 0;
    stopRequested = false;
    loadStartTime = -1;
    lastProgressTime = -1;
    pageFinishTime = -1;
    totalTime = -1;
    loadTime = -1;
    pageStartCount = -1;

    // loadComplete was just cleared, so the WebView's own progress decides. At 100 nothing is
    // loading and the new load starts. Below 100 the stats get a start, full progress, an
    // ALREADY_RUNNING error with code -1 and a forced end.
    if (webView.getProgress() >= 100 && !loadComplete) {
      loadStartTime = System.currentTimeMillis();

      if (url == null || url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
        webView.loadUrl(url);
      }
      else {
        webView.loadUrl("http://" + url);
      }
    }
    else {
      stats.recordStart(url);
      stats.setProgress(100);
      stats.recordError(url, -1, "ALREADY_RUNNING");
      stats.recordEnd(url, true);
    }


  }

  public void configure(Context context, String userAgent, boolean javascriptEnabled) {
    // Destroys any earlier WebView first, so calling this again replaces the settings; a null
    // userAgent leaves the default agent.
    if (webView != null) {
      webView.destroy();
    }
    webView = new WebView(context);
    webView.setVisibility(View.GONE);

    WebSettings settings = webView.getSettings();
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setJavaScriptEnabled(javascriptEnabled);
    settings.setGeolocationEnabled(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setBlockNetworkImage(false);
    if (userAgent != null) {
      settings.setUserAgentString(userAgent);
    }

    WebViewClient webViewClient = new WebViewClient() {
      @Override
      public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);

        ++resourceCount;
        if (!url.endsWith("favicon.ico")) {
          ++requestCount;
        }
        stats.addResource(url);
        lastResourceTime = System.currentTimeMillis();
      }

      @Override
      public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        stats.recordError(failingUrl, errorCode, description);
        errorUrl = failingUrl;
      }

      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // While a navigation is pending, the finish belongs to the page being left, so it is
        // ignored; Math.max keeps the finish time from moving back.
        if (pendingUrl == null) {
          finalUrl = url;
          pageFinishTime = Math.max(pageFinishTime, System.currentTimeMillis());
        }
      }

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        finalUrl = null;
        currentUrl = url;
        ++pageStartCount;

        super.onPageStarted(webView, url, favicon);

        // A start matching the pending navigation clears it, and one matching the last failed URL
        // clears that. Only the first other start reaches the stats.
        if (pendingUrl != null && pendingUrl.equals(url)) {
          pendingUrl = null;
        }
        else if (errorUrl != null && errorUrl.equals(url)) {
          errorUrl = null;
        }
        else if (firstUrl == null) {
          firstUrl = url;
          stats.recordStart(url);
        }

      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean overridden = super.shouldOverrideUrlLoading(webView, url);
        // When the WebView follows a link itself to a URL other than the current page, the target
        // becomes pending and completion is cleared, so progress 100 is ignored until that page
        // starts.
        if (!overridden && !url.equals(currentUrl)) {
          pendingUrl = url;
          loadComplete = false;
        }
        return overridden;
      }
    };

    webView.setWebViewClient(webViewClient);

    WebChromeClient webChromeClient = new WebChromeClient() {

      @Override
      public void onProgressChanged(WebView webView, int progress) {

        super.onProgressChanged(webView, progress);
        stats.setProgress(progress);

        // Completion counts only with no navigation pending, and progress below 100 clears it.
        // E.g. loadStartTime 1000 and completion at 3500 give loadTime 2500.
        if (progress == 100) {
          if (pendingUrl == null) {
            loadComplete = true;
            pageFinishTime = Math.max(pageFinishTime, System.currentTimeMillis());
            loadTime = pageFinishTime - loadStartTime;
            updateTimes(System.currentTimeMillis());
          }
        }
        else {
          loadComplete = false;
        }
      }
    };

    webView.setWebChromeClient(webChromeClient);
  }

  private void updateTimes(long now) {
    lastProgressTime = Math.max(lastProgressTime, now);
    totalTime = lastProgressTime - loadStartTime;
    savedResourceCount = resourceCount;
    savedRequestCount = requestCount;
  }

  /**
   * Ends the load once the page completed and no new request was seen for over a second.
   */
  public void checkStalled() {
    // New requests since the snapshot move the timing to the last resource time instead of ending
    // the load. Otherwise, once more than 1000 ms pass since lastProgressTime (last progress at
    // 5000, check at 6100), the end is recorded and loadComplete cleared, so the end is recorded
    // once.
    if (loadComplete) {
      if (savedRequestCount != requestCount) {
        updateTimes(lastResourceTime);
      }
      else if (System.currentTimeMillis() - lastProgressTime > 1000) {
        stats.recordEnd(finalUrl, false);
        loadComplete = false;
      }
    }
  }


  public int getProgress() {
    // These getters return -1, or null for resources, until load has supplied a LoadStats.
    return stats != null ? stats.getProgress() : -1;
  }

  public int getErrorCount() {
    return stats != null ? stats.getErrorCount() : -1;
  }

  public int getStartCount() {
    return stats != null ? stats.getStartCount() : -1;
  }

  public List<String> getResources() {
    return stats != null ? stats.getResources() : null;
  }
}
