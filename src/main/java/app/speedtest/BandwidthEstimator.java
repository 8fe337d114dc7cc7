package app.speedtest;

public final class BandwidthEstimator {
    public volatile int sampleCount;
    public volatile long recentBytes;
    public volatile long recentNanos;
    public volatile long totalBytes;
    public volatile long totalNanos;

    /** Returns the throughput in megabits per second, or 0 when no data is available. */
    public final double estimateMbps(boolean preferRecent) {
        long selectedBytes;
        // The recent window is used only when preferRecent is set and fewer than 2 samples exist;
        // otherwise the totals are used.
        if (preferRecent && this.sampleCount < 2) {
            selectedBytes = this.recentBytes;
        } else {
            selectedBytes = this.totalBytes;
        }

        long bytes = selectedBytes;
        long selectedNanos;
        if (preferRecent && this.sampleCount < 2) {
            selectedNanos = this.recentNanos;
        } else {
            selectedNanos = this.totalNanos;
        }

        long nanos = selectedNanos;
        double mbps = 0.0D;
        // Zero or negative bytes or time return 0 instead of dividing by zero.
        if (bytes > 0L && nanos > 0L) {
            double nanosPerSecond = (double) 1000000000;
            // Example: 1,250,000 bytes in 1e9 ns is 10,000,000 bits over 1 s, which gives 10 Mbps.
            mbps = (double) bytes * 8.0D / ((double) nanos / nanosPerSecond) / 1000000.0D;
        }

        return mbps;
    }
}
