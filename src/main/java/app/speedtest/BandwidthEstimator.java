/*
 * Turns accumulated byte and nanosecond counts into a rate in megabits per second.
 */
package app.speedtest;

public final class BandwidthEstimator {
    public volatile int sampleCount;
    public volatile long recentBytes;
    public volatile long recentNanos;
    public volatile long totalBytes;
    public volatile long totalNanos;

    /** Returns the throughput in megabits per second, or 0 when no data is available. */
    public final double estimateMbps(boolean preferRecent) {
        // The recent counters are used only when requested and when fewer than two samples exist.
        boolean recent = preferRecent && this.sampleCount < 2;
        long bytes = recent ? this.recentBytes : this.totalBytes;
        long nanos = recent ? this.recentNanos : this.totalNanos;
        if (bytes <= 0L || nanos <= 0L) {
            return 0.0D;
        }
        // Example: 1,250,000 bytes over 1e9 ns is 10,000,000 bits per second, which gives 10 Mbps.
        return bytes * 8.0D / (nanos / 1e9) / 1000000.0D;
    }
}
