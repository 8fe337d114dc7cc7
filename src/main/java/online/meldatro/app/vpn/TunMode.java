/*
 * Two modes, BLACKHOLE and CLOSE, with no fields or behavior.
 */
package online.meldatro.app.vpn;

public enum TunMode {
    BLACKHOLE,
    CLOSE
}
