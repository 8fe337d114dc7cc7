// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

/** Traffic counters of the running service, as the command client reports them. */
public final class StatusMessage {
    long uplink, downlink, uplinkTotal, downlinkTotal;
    boolean trafficAvailable;
    public long getUplink() { return uplink; }
    public long getDownlink() { return downlink; }
    public long getUplinkTotal() { return uplinkTotal; }
    public long getDownlinkTotal() { return downlinkTotal; }
    public boolean getTrafficAvailable() { return trafficAvailable; }
}
