// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

/** One "address/prefix" entry of the tun inbound. */
public final class RoutePrefix {
    private final String address;
    private final int prefix;
    RoutePrefix(String cidr) {
        int slash = cidr.lastIndexOf('/');
        address = slash < 0 ? cidr : cidr.substring(0, slash);
        prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
    }
    public String address() { return address; }
    public int prefix() { return prefix; }
}
