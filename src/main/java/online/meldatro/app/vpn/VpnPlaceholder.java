/*
 * An empty final class with no members or behavior.
 */
package online.meldatro.app.vpn;

public final class VpnPlaceholder {
}
