/*
 * Runs an ordered series of download, upload and ping tests one after another and reports each
 * result. run or start sets the flags and hands the scenario to the SDK, which later calls
 * startTests with the settings and an emitter. startTests builds the test queue, wires every test
 * to ScenarioTestListener and starts the first one. Each finished test returns through that
 * adapter, which stores its summary and calls runNextTest to begin the next test after
 * timeBetweenTests. When the queue drains, runNextTest notifies the scenario listener and
 * completes the emitter; stop empties the queue and ends the emitter with an error instead.
 */
package com.brilevex.sdk;

import android.os.Handler;

import com.brilevex.sdk.exceptions.BrilevexException;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A test scenario allows the measurement of multiple tests (download, upload, and ping)
 * in a consecutive way.
 */
public class PerformanceTestScenario {
    final boolean useDataLimit;
    ArrayList<TestType> testTypes;
    Queue<PerformanceTest> pendingTests;
    PerformanceTest currentTest;

    final private BrilevexSDK sdk;
    BrilevexSDK.PerformanceTestScenarioListener scenarioListener;
    private BrilevexSDK.PerformanceTestListener testListener;
    private ArrayList<PerformanceTestSummary> summaries;
    /**
     * running is true from start until the queue drains or stop runs. startPending marks the next
     * dequeued test as the first, so it begins without delay. cancelled makes the final
     * runNextTest report an error instead of completing.
     */
    private boolean running, startPending, cancelled;
    /**
     * True from start until the end of startTests; stop refuses to act while it is set, because
     * the queue is not built yet.
     */
    boolean preparing;
    private int timeBetweenTests;
    ScenarioTestListener testListenerAdapter;
    ObservableEmitter<PerformanceTestSummary> resultObserver;

    /**
     * Sits between each test and the scenario: it forwards events to the caller's test listener
     * and, on finish, records the summary before advancing, so that runNextTest can emit it.
     */
    final class ScenarioTestListener implements BrilevexSDK.PerformanceTestListener {
        private PerformanceTestScenario scenario;

        private ScenarioTestListener(){
            scenario = PerformanceTestScenario.this;
        }

        @Override
        public final void onPerformanceTestWillStart(PerformanceTestSummary summary) {
            if (scenario.testListener != null) {
                scenario.testListener.onPerformanceTestWillStart(summary);
            }
        }

        @Override
        public final void onPerformanceTestProgressUpdate(PerformanceTestSummary summary) {
            if (scenario.testListener != null) {
                scenario.testListener.onPerformanceTestProgressUpdate(summary);
            }
        }

        @Override
        public final void onPerformanceTestFinished(PerformanceTestSummary summary) {
            if (scenario.testListener != null) {
                scenario.testListener.onPerformanceTestFinished(summary);
            }
            scenario.summaries.add(summary);
            scenario.runNextTest();
        }
    }

    enum TestType {
        DOWNLOAD,
        UPLOAD,
        PING
    }

    PerformanceTestScenario(BrilevexSDK sdk, boolean useDataLimit) {
        this.sdk = sdk;
        this.useDataLimit = useDataLimit;
        this.testTypes = new ArrayList();
        this.timeBetweenTests = 0;
        this.pendingTests = new LinkedList();
        this.summaries = new ArrayList();
        this.running = false;
        this.preparing = false;
        this.testListenerAdapter = new ScenarioTestListener();
    }

    final boolean hasDataLimit() {
        return this.useDataLimit;
    }

    public PerformanceTestScenario setScenarioListener(BrilevexSDK.PerformanceTestScenarioListener listener) {
        this.scenarioListener = listener;
        return this;
    }

    public PerformanceTestScenario setTestListener(BrilevexSDK.PerformanceTestListener listener) {
        this.testListener = listener;
        return this;
    }

    public PerformanceTestScenario addDownloadPerformanceTest() {
        this.testTypes.add(TestType.DOWNLOAD);
        return this;
    }

    public PerformanceTestScenario addUploadPerformanceTest() {
        this.testTypes.add(TestType.UPLOAD);
        return this;
    }

    public PerformanceTestScenario addPingPerformanceTest() {
        this.testTypes.add(TestType.PING);
        return this;
    }

    public PerformanceTestScenario setTimeBetweenTests(int millis) {
        // Changes are ignored while a scenario is running; negative values become 0.
        if (!this.running) {
            this.timeBetweenTests = millis < 0 ? 0 : millis;
        }
        return this;
    }

    public boolean run() {
        return start(null);
    }

    final boolean start(io.reactivex.CompletableEmitter scenarioObserver) {
        // A second call while preparing or running returns false and does nothing. A fresh
        // summaries list is made, so a list obtained earlier from getSummaries keeps the previous
        // run's results.
        if (!this.preparing && !this.running) {
            this.summaries = new ArrayList();
            this.preparing = true;
            this.running = true;
            this.cancelled = false;
            this.startPending = true;
            sdk.runScenario(this, scenarioObserver);
            return true;
        }
        return false;
    }

    // Builds the test queue once the SDK has prepared the scenario and starts the first test.
    static void startTests(PerformanceTestScenario scenario, SdkConfig testContext, ObservableEmitter emitter) throws Exception {
        scenario.resultObserver = emitter;
        // With a data limit, tests added through the add methods are discarded and the list is
        // rebuilt from the configured comma-separated order.
        if (scenario.useDataLimit) {
            // The configured test order is used; data tests are skipped once the data limit is used up
            scenario.testTypes.clear();
            long remainingBytes = testContext.getSettings().getDataLimitBytes();
            for (String step : testContext.getSettings().getTestOrder().split(",")) {
                if (step.contains("D")) {
                    // A data test is added while the budget is still positive, and its size (MB
                    // shifted left by 20, so 8 MB is 8,388,608 bytes) is subtracted afterwards, so
                    // the last test may overshoot. With a 10 MB limit and 8 MB downloads, the
                    // order D,D,D adds two downloads (10 to 2 to -6 MB) and skips the third. A
                    // step containing both D and U counts as a download.
                    if (remainingBytes > 0L) {
                        remainingBytes -= (long) (testContext.getSettings().getDownloadSizeMb() << 10 << 10);
                        scenario.testTypes.add(TestType.DOWNLOAD);
                    }
                } else if (step.contains("U")) {
                    if (remainingBytes > 0L) {
                        remainingBytes -= (long) (testContext.getSettings().getUploadSizeMb() << 10 << 10);
                        scenario.testTypes.add(TestType.UPLOAD);
                    }
                } else if (step.contains("P")) {
                    scenario.testTypes.add(TestType.PING);
                }
            }
        }
        ArrayList<PerformanceTest> tests = new ArrayList<>();
        for (TestType type : scenario.testTypes) {
            switch (type) {
                case DOWNLOAD:
                    tests.add(new DownloadTest(testContext, scenario.useDataLimit));
                    break;
                case UPLOAD:
                    tests.add(new UploadTest(testContext, scenario.useDataLimit));
                    break;
                case PING:
                    tests.add(new PingTest(testContext, scenario.useDataLimit));
                    break;
                default:
                    break;
            }
            // The adapter is attached to the test just added, so every finished test feeds back
            // into runNextTest.
            tests.get(tests.size() - 1).setListener(scenario.testListenerAdapter);
        }
        scenario.pendingTests.addAll(tests);
        if (scenario.scenarioListener != null) {
            scenario.scenarioListener.onScenarioWillStart();
        }
        // preparing is cleared only after the queue is filled, so stop is refused until then.
        scenario.preparing = false;
        scenario.runNextTest();
    }

    public synchronized boolean stop() {
        if (!this.preparing && this.running) {
            this.cancelled = true;
            this.running = false;

            // The adapter, which would record a summary and call runNextTest, is detached from
            // every queued test and from the current one.
            for (PerformanceTest test : this.pendingTests) {
                test.clearListeners();
            }

            this.pendingTests.clear();

            if (this.currentTest != null) {
                this.currentTest.clearListeners();
                this.currentTest.cancel();
                this.currentTest = null;
            }

            this.summaries.clear();
            // The queue is now empty and cancelled is set, so this call ends the run by passing a
            // cancellation error to resultObserver.
            this.runNextTest();
            return true;
        } else {
            return false;
        }
    }

    final synchronized void runNextTest() {
        if (this.pendingTests.isEmpty()) {
            this.running = false;
            this.currentTest = null;

            // The scenario listener is told of a finish only when the run was not cancelled.
            if (!cancelled && this.scenarioListener != null) {
                this.scenarioListener.onScenarioFinished(this.summaries);
            }

            if(cancelled) {
                this.resultObserver.onError(new BrilevexException("The scenario was canceled"));
                return;
            }

            // Earlier summaries were already emitted as each following test was dequeued, so only
            // the last one is still pending here. For D, U, P: D's summary goes out when U is
            // dequeued, U's when P is dequeued, and P's here, before onComplete.
            if (!this.summaries.isEmpty()) {
                this.resultObserver.onNext(this.summaries.get(this.summaries.size() - 1));
            }
            this.resultObserver.onComplete();
        } else {
            this.currentTest = this.pendingTests.remove();
            if (this.startPending) {
                this.startPending = false;
                this.currentTest.begin();
            } else {
                // Emits the summary of the test that just finished, then schedules the next one.
                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // that has one.
                if (this.summaries.size() > 0) {
                    this.resultObserver.onNext(this.summaries.get(this.summaries.size() - 1));
                }
                (new Handler()).postDelayed(() -> {
                    // currentTest is null if stop ran during the delay. In that case a
                    // cancellation BrilevexException is passed unless one was already delivered.
                    if (this.currentTest != null) {
                        this.currentTest.begin();
                        return;
                    }
                    if (!this.resultObserver.isDisposed()) {
                        this.resultObserver.onError(new BrilevexException("The scenario was canceled"));
                    }
                }, (long) this.timeBetweenTests);
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * currentTest is assigned when a test is dequeued, so during the delay between tests these
     * methods already report the upcoming test; all are false once the queue drains or stop runs.
     */
    public boolean runningDownloadTest() { return this.currentTest instanceof DownloadTest; }

    public boolean runningUploadTest() { return this.currentTest instanceof UploadTest; }

    public boolean runningPingTest() { return this.currentTest instanceof PingTest; }

    /**
     * Returns the live list: stop empties it and start replaces it.
     */
    public ArrayList<PerformanceTestSummary> getSummaries() {
        return this.summaries;
    }
}
