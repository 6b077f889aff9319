/*
 * Holds a ping test result. Each PingSample records one ping's time, and -1 marks a failed ping.
 * Every added sample refreshes the serialized count and average, so the JSON output matches the
 * sample list. Progress uses whichever is further along: pings done or time elapsed.
 */
package com.brilevex.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class PingTestSummary extends PerformanceTestSummary {
    @SerializedName("server")
    private String server;
    @SerializedName("pingCount")
    private int pingCount;
    @SerializedName("avgTimePerPingMs")
    private int avgTimePerPingMs;
    private final int maxPings;
    private List<PingTestSummary.PingSample> samples;

    PingTestSummary(int maxTime, int maxPings, String server) {
        super(maxTime);
        this.maxPings = maxPings;
        this.server = server;
        this.samples = new ArrayList();
    }

    final void addSample(PingTestSummary.PingSample sample) {
        this.samples.add(sample);
        this.pingCount = this.getPingCount();
        this.avgTimePerPingMs = this.getAveragePingTimeMs();
    }

    final String getServer() {
        return this.server;
    }

    final int getMaxPings() {
        return this.maxPings;
    }

    public final int getPingCount() {
        return this.samples.size();
    }

    public final int getSuccessfulPingCount() {
        int success = 0;

        for (final PingTestSummary.PingSample sample : this.samples) {
            // Samples with time -1 count as failed pings.
            if (sample.time != -1) {
                ++success;
            }
        }

        return success;
    }

    public final int getAveragePingTimeMs() {
        int totalPingTime = 0;
        int successfulPings = 0;

        // The first ping is left out of the average
        for (int i = 1; i < this.samples.size(); ++i) {
            if (this.samples.get(i).time != -1) {
                totalPingTime += this.samples.get(i).time;
                ++successfulPings;
            }
        }

        // This is an integer mean over the successful pings after the first one. Samples 50, 20,
        // -1, 31 average 20 and 31 to give 25. The result is 0 when no ping succeeds.
        return successfulPings > 0 ? totalPingTime / successfulPings : 0;
    }

    @Override
    public final float getTestProgress() {
        // With no ping cap, only time counts. Otherwise the larger of the two fractions is clamped
        // to 0..1: 4 of 10 pings (0.4) against 3000 of 10000 ms (0.3) gives 0.4.
        if (this.maxPings == 0) {
            return super.getTestProgress();
        } else {
            float progress = (float) this.samples.size() / (float) this.maxPings;
            float progressT = super.getTestProgress();
            if (progress > progressT) {
                progressT = progress;
            }

            if (progressT < 0.0F) {
                return 0.0F;
            } else {
                return progressT > 1.0F ? 1.0F : progressT;
            }
        }
    }
    final static class PingSample {
        @SerializedName("time")
        public int time;

        PingSample(int time) {
            this.time = time;
        }
    }
}
