/*
 * Common base for test result summaries. It holds the server address, elapsed time and stop
 * reason, and measures progress as elapsed time over a maximum that is fixed at construction.
 * Subclasses fill it through the package-private setters and override getTestProgress and
 * toString. For example, 2500 ms elapsed against a maximum of 10000 gives getElapsedTime 2.5 and
 * getTestProgress 0.25.
 */
package com.brilevex.sdk;

import com.google.gson.annotations.SerializedName;

public abstract class PerformanceTestSummary {
    public static enum StopReason {
        MAX_DATA_USAGE,
        MAX_TIME,
        COMPLETED,
        TEST_ERROR,
        NONE;
    }

    @SerializedName("serverAddress")
    private String serverAddress;
    @SerializedName("elapsedTimeMs")
    private int elapsedTimeMs;
    private final int maxValue;
    @SerializedName("stopReason")
    private PerformanceTestSummary.StopReason stopReason;

    /**
     * stopReason starts as NONE until a test sets a reason.
     */
    PerformanceTestSummary(int maxValue) {
        this.maxValue = maxValue;
        this.serverAddress = null;
        this.stopReason = PerformanceTestSummary.StopReason.NONE;
    }

    final void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    final void setElapsedTimeMs(int elapsedTimeMs) {
        this.elapsedTimeMs = elapsedTimeMs;
    }

    final void setStopReason(PerformanceTestSummary.StopReason stopReason) {
        this.stopReason = stopReason;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public int getElapsedTimeMs() {
        return this.elapsedTimeMs;
    }

    final int getMaxValue() {
        return this.maxValue;
    }

    public float getElapsedTime() {
        return (float) this.elapsedTimeMs / 1000.0F;
    }

    public PerformanceTestSummary.StopReason getStopReason() {
        return this.stopReason;
    }

    public float getTestProgress() {
        return (float) this.elapsedTimeMs / (float) this.maxValue;
    }

    @Override
    public String toString() {
        // The percentage is elapsed time over the maximum times 100, for example 25.0% for
        // 2500/10000.
        return "Time -> " + this.elapsedTimeMs + "/" + this.maxValue + " (" + (float) this.elapsedTimeMs / (float) this.maxValue * 100.0F + "%), " + this.stopReason;
    }
}
