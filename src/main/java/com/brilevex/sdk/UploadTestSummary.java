/*
 * Upload test result that adds the upload server, a running byte count and an average speed to the
 * common summary. Each chunk passed to addUploadedChunk raises the count and refreshes the stored
 * average. Progress is whichever is further along: bytes sent or time elapsed.
 */
package com.brilevex.sdk;

import com.google.gson.annotations.SerializedName;

public final class UploadTestSummary extends PerformanceTestSummary {
    @SerializedName("performanceServerUpload")
    private String serverUpload;
    @SerializedName("numOfBytesUploaded")
    private int uploadedBytes;
    @SerializedName("avgSpeedBytesPerSecUploaded")
    private int avgSpeedBytesPerSec;
    private final int maxBytes;

    UploadTestSummary(int maxTime, int maxBytes) {
        super(maxTime);
        this.maxBytes = maxBytes;
        this.serverUpload = null;
        this.uploadedBytes = 0;
    }

    final void setServerUpload(String serverUpload) {
        this.serverUpload = serverUpload;
    }

    /**
     * synchronized, so concurrent chunk reports do not lose increments. The stored speed uses the
     * elapsed time as last set, so it is only as current as that value.
     */
    final synchronized void addUploadedChunk(int chunkSize) {
        this.uploadedBytes += chunkSize;
        this.avgSpeedBytesPerSec = (int) ((float) this.uploadedBytes / this.getElapsedTime());
    }

    final int getMaxBytes() {
        return this.maxBytes;
    }

    final String getServerUpload() {
        return this.serverUpload;
    }

    public final int getUploadedByteCount() {
        return this.uploadedBytes;
    }

    public final float getAverageUploadSpeedMBps() {
        // A megabyte here is 1,048,576 bytes: 2,097,152 bytes over 2.0 s gives 1.0 MBps and 8.0
        // Mbps. The result is 0 while no time has elapsed.
        return this.getElapsedTime() == 0.0F ? 0.0F : (float) this.uploadedBytes / this.getElapsedTime() / 1048576.0F;
    }

    public final float getAverageUploadSpeedMbps() {
        return this.getAverageUploadSpeedMBps() * 8.0F;
    }

    @Override
    public final float getTestProgress() {
        // With no byte cap, only time counts. Otherwise the larger fraction is clamped to 0..1: 3
        // MB of a 4 MB cap (0.75) beats half the time elapsed (0.5).
        if (this.maxBytes == 0) {
            return super.getTestProgress();
        } else {
            float dataProgress = (float) this.uploadedBytes / (float) this.maxBytes;
            float progressT = super.getTestProgress();
            if (dataProgress > progressT) {
                progressT = dataProgress;
            }

            if (progressT < 0.0F) {
                return 0.0F;
            } else {
                return progressT > 1.0F ? 1.0F : progressT;
            }
        }
    }

    @Override
    public final String toString() {
        return "Upload Test: Data -> " + this.uploadedBytes + "/" + this.maxBytes + " (" + (float) this.uploadedBytes / (float) this.maxBytes * 100.0F + "%), " + super.toString() + ", Result -> " + this.getAverageUploadSpeedMbps() + " Mbps";
    }
}
