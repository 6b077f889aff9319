/*
 * Runs a web page reliability test: over repeated passes it loads each target URL with a
 * PageLoader, classifies how each load ended and records one sample per URL attempt. runTest runs
 * on the task's background thread, while the calls that start or stop a PageLoader load are posted
 * to a Handler bound to the thread that built the task. The two sides share the volatile flags
 * done, stepFinished and stopRequested and the failure fields, which the LoadStats listener and
 * the posted runnables set. Outcomes are tallied into close, max-time and failure counters that
 * addCommonExtras reports along with the visited URL list.
 */
package telsavan.web;

import android.content.Intent;
import android.os.Handler;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.speed.scan.ScanResult2;
import com.brilevex.speed.scan.SpeedTestTask;

import telsavan.common.Joiner;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

import java.util.ArrayList;
import java.util.List;

public class WebReliabilityTask extends SpeedTestTask {
	private String[] targetUrls;
	private String sessionKey;
	private String failureMessage;
	private int failureCode;	
	/**
	 * Set by runTest when the task is no longer running; ends both the URL loop and the pass loop.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Set by the listener on load end or error, by the load runnable when it throws, or by runTest
	 * itself; ends the polling loop for the current URL.
	 */
	private volatile boolean done = false;
	/**
	 * Set once the posted load call has returned or thrown; runTest waits for it before polling
	 * done.
	 */
	private volatile boolean stepFinished = false;
	private PageLoader scanner;
	/**
	 * Gets one entry per attempted step, in order, including repeats across passes; reported
	 * joined as W_ul.
	 */
	private List<String> visitedUrls = new ArrayList<String>();
	private int stepCount = 0;
	private int maxTimeCount = 0;
	private int failureCount = 0;
	private int closeCount = 0;
	/**
	 * -1 until a run finishes its loops, then the time from startTime to the scanner's last
	 * progress time.
	 */
	private long totalTime = -1;
	private Handler handler;
	private LoadStats listener;
	protected long stepStartTime;
	public boolean joinWifi;
	private int preTestTime;
	private int postTestTime;
	private int maxIterations;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// clone, copy and copy2 all go through copyTask and so through the constructor, so each
		// copy gets its own handler, PageLoader, listener and fresh counters.
		return copyTask();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runTest((String[]) params);
	}

	@Override
	public ThroughputTest copy() {
		return copyTask();
	}

	@Override
	protected void onPostExecute(Object result) {
		reportResult((ThroughputResult) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Long[]) values);
	}

	@Override
	public SpeedTestTask copy2() {
		return copyTask();
	}

	@Override
	public String getUrl() {
		return "web_reliability";
	}

	/**
	 * Times are in milliseconds: prePause becomes the per-URL load limit and postPause the wait
	 * before each URL except the very first of the run.
	 */
	public WebReliabilityTask(ScanMode testType, String name, BrilevexApplication application, boolean repeat, int timeoutMs, int testDuration, int periodMs, String[] urls, int prePause, int postPause, int maxIt, boolean joinW, String sessionKey){
		super(testType, name, application, null, -1, repeat, timeoutMs, testDuration, periodMs);
		this.targetUrls = urls;
		// An empty session key is treated the same as no key.
		this.sessionKey = "".equals(sessionKey) ? null : sessionKey;
		this.joinWifi = joinW;
		this.preTestTime = prePause;
		this.postTestTime = postPause;
		this.maxIterations = maxIt;
		setTargetInfo(new SpeedTestTarget(name, null, null, null, null));
		// The constructing thread needs a Looper, because new Handler() binds to it and every
		// posted PageLoader call later runs there.
		initHandlerAndListeners();
	}

	@Override
	protected boolean isUpload() {
		return false;
	}

	public String[] getUrls() {
		return targetUrls;
	}

	/**
	 * The longest one site takes: its load limit plus the pause before the next site.
	 */
	public int getSiteDurationMs() {
		return preTestTime + postTestTime;
	}

	@Override
	protected ThroughputResult runTest(String... params) {
		super.runTest(params);
		final ThroughputResult ret;
		if(canRunTest()) {
			startTime = System.currentTimeMillis();
			int count = 0;
			stopRequested = false;
			// A run ends when timeoutMs ms have passed, a stop was seen, or maxIterations
			// passes over targetUrls have started.
			while(System.currentTimeMillis() - startTime < timeoutMs && !stopRequested && count < maxIterations) {
				count++;
				for(int i=0; i<targetUrls.length; i++) {
					if(stopRequested || System.currentTimeMillis() - startTime >= timeoutMs) { break; }
					++stepCount;
					// Per-step state is cleared before each URL so flags left from the previous
					// load cannot end this one early.
					stepStartTime = 0L;
					String state = null;
					failureMessage = null;
					failureCode = 0;
					done = false;
					stepFinished = false;
					final String log = targetUrls[i];
					visitedUrls.add(log);
					try {
						// Only the first URL of the first pass starts at once; every later step
						// first publishes phase 0, sleeps postTestTime, then publishes phase 1.
						if (count <= 1 && i <= 0) {
							// The values are percent of timeoutMs elapsed, step number and
							// phase flag. For example, 15000 ms into a 60000 ms test gives 25.
							publishProgress(new Long[] { (100 * (System.currentTimeMillis() - startTime)) / timeoutMs, (long) stepCount + 1, 1L});
						} else {
							publishProgress(new Long[] { (100 * (System.currentTimeMillis() - startTime)) / timeoutMs, (long) stepCount + 1, 0L});
							Thread.sleep(postTestTime);
							publishProgress(new Long[] { (100 * (System.currentTimeMillis() - startTime)) / timeoutMs, (long) stepCount + 1, 1L});
						}
						// result fields carry progress here: startTime holds the next step number,
						// and errors later receives the listener's progress value.
						result.startTime = stepCount+1;
						result.errors = 0;
						notifyRestarted();
						stepFinished = false;
						// Posted to the front of the handler's queue so the load starts ahead of
						// other pending work; if load throws, the catch marks the step both
						// started and done, so it ends at once as a failure.
						handler.postAtFrontOfQueue(new Runnable() {
							@Override
							public void run() {
								try {
									stepStartTime = System.currentTimeMillis();
									WebReliabilityTask.this.result.sequence = stepStartTime;
									scanner.load(log, listener);
									stepFinished = true;
								} catch(Throwable t){
									failureMessage = t.getMessage();
									failureCode = -1;
									stepFinished = true;
									done = true;
									totalTime = 1L;
								}
							}
						});
						// Polls every 250 ms until the posted load call returns, so stepStartTime
						// is set before the step's running time is computed below.
						while(!stepFinished) { try { Thread.sleep(250); } catch (InterruptedException e) {} }
						while(!done) {
							boolean steppedDone = stepFinished;
							long elapsed = System.currentTimeMillis() - startTime;
							long currentStepRunningTime = System.currentTimeMillis() - stepStartTime;
							// Checked in order: a stopped task (state from lastStatus, STOP if
							// unset, and the whole run ends), a step running longer than
							// preTestTime (MAXTIME, with a stop posted to the loader), or else a
							// stall check. steppedDone is true by now because the wait above ends
							// only once stepFinished is set.
							if(!running) {
								if(lastStatus == null) { lastStatus = "STOP"; }
								stopRequested = true;
								state = lastStatus;
								done = true;
								// Blocks until the listener reports progress 100 before the step's
								// sample is built.
								while (listener.getProgress() != 100) {	try { Thread.sleep(250); } catch (InterruptedException e) {} }
							} else if(steppedDone && currentStepRunningTime > preTestTime) {
								state = "MAXTIME";
								maxTimeCount++;
								done = true;
								handler.postAtFrontOfQueue(new Runnable() { @Override public void run() { scanner.stop(); } });
								while (listener.getProgress() != 100) { try { Thread.sleep(250); } catch (InterruptedException e) {} }
							} else {
								scanner.checkStalled();
								publishProgress(new Long[] { (100 * (System.currentTimeMillis() - startTime)) / timeoutMs, (long) stepCount + 1, 1L});
								try { Thread.sleep(250); } catch (InterruptedException e) {}
							}
						}
						publishProgress(new Long[] { (100 * (System.currentTimeMillis() - startTime)) / timeoutMs, (long) stepCount + 1, 1L});
						// A recorded failure replaces any state set above, so one step can count
						// as both MAXTIME and a failure; with neither, the step ends as CLOSE. For
						// example recordError with code 404 and reason x gives FAILURE-404-x.
						if(failureMessage != null) { state = "FAILURE-" + failureCode + "-" + failureMessage; failureCount++; }
						if(state == null) { state = "CLOSE"; closeCount++; }
					} catch(Exception se) {
						// An exception here, such as an interrupted postTestTime sleep, sets the
						// state without touching the close or failure counters, and the sample
						// below is still recorded.
						state = "EXCEPTION-" + se.getMessage();
					}
					WebReliabilityResult lastWebTaskResult = new WebReliabilityResult(application, log,
							state, scanner.getResourceCount(),
							scanner.getTotalTime(), scanner.getLoadTime(),
							scanner.getResources(), scanner.getProgress(),
							scanner.getErrorCount(), scanner.getStartCount());
					// stepCount - 1 is the zero-based index of this step, since stepCount was
					// already incremented when the step began.
					WebReliabilitySample sampleItem = new WebReliabilitySample(trafficMonitor.isScreenOnNow(),
												gpsTracker == null ? null : gpsTracker.lastLocation,
														locationProvider.getLastLocation(), 
												System.currentTimeMillis(), scanner.getTotalTime(), -1L,
												snapshotTracker.buildSnapshot("webNav"),
												stepCount - 1, lastWebTaskResult);
					hostHistory.add2(sampleItem);
				}
			}
			// Measured to the loader's last progress time, not to now; lastStatus is filled in
			// only if nothing set it during the run.
			totalTime = scanner.getLastProgressTime() - startTime;
			//if we're over time and we haven't noted any failures
			if(totalTime >= timeoutMs) {
				if(lastStatus == null) { lastStatus = "MAXTIME"; }
			}else {
				if(lastStatus == null) { lastStatus = "CLOSE"; }
			}
			windowStart = 1L;
			timeToFirstByte = 1L;
			timeToComplete = System.currentTimeMillis();
			handler.postAtFrontOfQueue(new Runnable() { @Override public void run() {
				try{ scanner.stop();	} catch (Throwable ex) { AppLogger.getInstance().writeThrowable(WebReliabilityTask.this, ex); }
			} });
			application.setCurrentTestIndex(-1);
			try { submitResults(); } catch(Throwable ex){AppLogger.getInstance().writeThrowable(this, ex);}
			// Passes stepCount and closeCount, e.g. 10 steps with 8 clean closes.
			ret = createResult("web_reliability", ThroughputResult.Metric.DENOMINATOR, stepCount, closeCount);
			ret.done = true;
		} else {
			// Taken when canRunTest refuses; results are still submitted, with zero counts.
			if(lastStatus == null) { lastStatus = "ALREADY_RUNNING"; }
			try { submitResults(); } catch(Throwable ex){AppLogger.getInstance().writeThrowable(this, ex);}
			ret = createResult("web_reliability", ThroughputResult.Metric.DENOMINATOR, 0, 0);
			ret.done = true;
		}
		return ret;
	}

	/**
	 * The loop appends the separator character after each name and substring drops the last one,
	 * so a, b becomes a, separator, b; a null or empty list gives an empty string.
	 */
	private String parseReservation(List<String> s) {
		final String ret;
		if(s == null || s.isEmpty()) { ret = ""; }
		else {
			StringBuffer sb = new StringBuffer();
			for(String x: s) { sb.append(x).append('\u0A05'); }
			ret = sb.substring(0, sb.length()-1);				
		}
		return ret;
	}

	/**
	 * Unpacks publishProgress values into result fields: percent of timeoutMs into
	 * bytesTransferred, step number into durationMs, and phase 0 or 1 into Sleeping or
	 * Downloading.
	 */
	protected void updateProgress(Long... progress) {
		result.bytesTransferred = progress[0];
		result.durationMs = progress[1];
		result.stopReason = progress[2] == 0 ? "Sleeping" : "Downloading";
	}

	@Override
	public void reset() {
		super.reset();
		// Posted because PageLoader is driven from the handler's thread.
		handler.postAtFrontOfQueue(new Runnable() { @Override public void run() { if (scanner != null) { scanner.stop(); } } });
	}

	private void initHandlerAndListeners() {
		this.handler = new Handler();
		this.scanner = new PageLoader(application, sessionKey, joinWifi);
		this.listener = new LoadStats(){
			@Override
			public void recordError(String url, int errorCode, String reason){
				// Ends the polling loop for the step and stores the error, which runTest turns
				// into a FAILURE state.
				super.recordError(url, errorCode, reason);
				done = true;
				failureMessage = reason;
				failureCode = errorCode;
			}
			@Override
			public void setProgress(int val) {
				super.setProgress(val);
				result.errors = val;
			}
			@Override
			public void recordStart(String url) {
				// The -1 checks keep only the first start and end marks this listener sees; later
				// loads do not move them.
				if(rangeStart == -1L) {
					rangeStart = currentRange();
				}
				if(timeStart == -1L) {
					timeStart = currentTime();
				}
				super.recordStart(url);
			}
			@Override
			public void recordEnd(String url, boolean fromCache) {
				super.recordEnd(url, fromCache);
				if(rangeEnd == -1L) {
					rangeEnd = currentRange();
				}
				if(timeEnd == -1L) {
					timeEnd = currentTime();
				}
				// Ends the step normally; it becomes CLOSE unless a failure or other state was
				// recorded.
				done = true;
			}
		};
	}

	public WebReliabilityTask copyTask(){
		return new WebReliabilityTask(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs, targetUrls, preTestTime, postTestTime, maxIterations, joinWifi, sessionKey);
	}
	
	public static WebReliabilityTask fromArgs(BrilevexApplication application, ScanMode scanMode, String[] args){
		WebReliabilityTask ret = null;
		try{
			// args[0] is not read; args 3, 4, 5, 7 and 8 are whole seconds scaled to milliseconds
			// (args[3] = 30 gives a 30000 ms timeout), and args[6] holds the URLs split on one
			// separator character. Any parse error or too-short array is swallowed and null is
			// returned.
			ret = new WebReliabilityTask(scanMode, args[1], application,
					Boolean.parseBoolean(args[2]), Integer.parseInt(args[3])
					* 1000, Integer.parseInt(args[4])
					* 1000, Integer.parseInt(args[5])
					* 1000, args[6].split("\u0b23"),
					Integer.parseInt(args[7]) * 1000,
					Integer.parseInt(args[8]) * 1000,
					Integer.parseInt(args[9]),
					(args.length > 10) ? Boolean.parseBoolean(args[10]) : false,
					(args.length > 11) ? args[11] : null);
		}catch(Throwable ex){

		}
		return ret;
	}

	@Override
	protected void reportResult(ThroughputResult res){
		super.reportResult(res);
		// Anything still queued on this task's handler, such as a pending load or stop, is
		// discarded once the result is reported.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected long getPing(){
		return rangeEnd - rangeStart;		
	}	
		
	public int totalPause(){
		return preTestTime + postTestTime;
	}
	
	@Override
	public long getDurationMs(){
		// Still -1 if read before runTest finishes its loops.
		return totalTime;
	}

	@Override
	protected int getLocationId() {
		return 46;
	}

	@Override
	protected int getSessionId() {
		return 45;
	}

	@Override
	protected boolean addSampleExtras(Intent intent, ScanResult2 wireSample){
		// The cast throws ClassCastException for any other sample type.
		WebReliabilitySample s = (WebReliabilitySample)wireSample;
		intent.putExtra("W_fn", parseReservation(s.getResult().getResources()));
		intent.putExtra("W_hlt", s.getResult().getElapsed());
		intent.putExtra("W_pp", s.getResult().getPageStarts());
		intent.putExtra("W_nf", s.getResult().getErrors());
		intent.putExtra("W_ns", s.getResult().getProgress());
		intent.putExtra("W_ne", s.getResult().getStepCount());
		intent.putExtra("p_scan_sr", s.getResult().stopReason);
		intent.putExtra("usr", s.getResult().label);
		intent.putExtra("t_s", s.getResult().url);
		return super.addSampleExtras(intent, s);
	}

	@Override
	protected boolean addCommonExtras(Intent extra) {
		// W_nf and W_ns here hold failureCount and stepCount, while addSampleExtras uses the same
		// keys for per-sample errors and progress.
		extra.putExtra("W_prt", preTestTime);
		extra.putExtra("W_pst", postTestTime);
		extra.putExtra("W_wj", joinWifi);
		extra.putExtra("W_ul", Joiner.joinList(visitedUrls));
		extra.putExtra("W_ult", Joiner.joinObjects((Object[]) targetUrls));
		extra.putExtra("W_cl", closeCount);
		extra.putExtra("W_mt", maxTimeCount);
		extra.putExtra("W_nf", failureCount);
		extra.putExtra("W_ns", stepCount);
		return super.addCommonExtras(extra);
	}

	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.WEBNAV;
	}
}
