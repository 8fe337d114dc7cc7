// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index, mtu, type, flags;
    public StringIterator dnsServer, addresses;
    public void setName(String v) { name = v; }
    public void setIndex(int v) { index = v; }
    public void setMTU(int v) { mtu = v; }
    public void setType(int v) { type = v; }
    public void setFlags(int v) { flags = v; }
    public void setDNSServer(StringIterator v) { dnsServer = v; }
    public void setAddresses(StringIterator v) { addresses = v; }
    public String getName() { return name; }
    public int getType() { return type; }
}
