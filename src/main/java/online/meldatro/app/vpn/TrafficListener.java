package online.meldatro.app.vpn;

public interface TrafficListener {
    /**
     * Rates and totals arrive together in one callback, rates first, upload before download.
     */
    void onTrafficUpdate(long upRate, long downRate, long upTotal, long downTotal);
}
