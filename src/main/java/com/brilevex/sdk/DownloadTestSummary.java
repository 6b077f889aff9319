package com.brilevex.sdk;

import com.google.gson.annotations.SerializedName;

public final class DownloadTestSummary extends PerformanceTestSummary {

    @SerializedName("performanceServerDownload")
    private String serverDownload;
    @SerializedName("numOfBytesDownloaded")
    private long downloadedBytes;
    @SerializedName("avgSpeedBytesPerSecDownloaded")
    private int avgSpeedBytesPerSec;
    private final long maxBytes;

    DownloadTestSummary(int maxTime, long maxBytes) {
        super(maxTime);
        this.maxBytes = maxBytes;
    }

    final void setServerDownload(String serverDownload) {
        this.serverDownload = serverDownload;
    }

    final synchronized void addDownloadedChunk(int chunkSize) {
        this.downloadedBytes += chunkSize;
        this.avgSpeedBytesPerSec = this.getElapsedTime() == 0.0F ? 0 : (int) (this.downloadedBytes / this.getElapsedTime());
    }

    public final long getDownloadedByteCount() {
        return this.downloadedBytes;
    }

    public final float getAverageDownloadSpeedMBps() {
        return this.getElapsedTime() == 0.0F ? 0.0F : (float) this.downloadedBytes / this.getElapsedTime() / 1048576.0F;
    }

    public final float getAverageDownloadSpeedMbps() {
        return this.getAverageDownloadSpeedMBps() * 8.0F;
    }

    @Override
    public final float getTestProgress() {
        float progress = super.getTestProgress();
        if (this.maxBytes > 0) {
            progress = Math.max(progress, (float) this.downloadedBytes / (float) this.maxBytes);
        }
        return Math.max(0.0F, Math.min(1.0F, progress));
    }

    @Override
    public final String toString() {
        return "Download Test: Data -> " + this.downloadedBytes + "/" + this.maxBytes + ", " + super.toString() + ", Result -> " + this.getAverageDownloadSpeedMbps() + " Mbps";
    }
}
