package online.meldatro.app.vpn;

public interface TrafficListener {
    /**
     * Totals and rates arrive together in one callback.
     */
    void onTrafficUpdate(long rxBytes, long txBytes, long rxRate, long txRate);
}
