// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    void exchange(ExchangeContext ctx, byte[] message);
    void lookup(ExchangeContext ctx, String network, String domain);
    boolean raw();
}
