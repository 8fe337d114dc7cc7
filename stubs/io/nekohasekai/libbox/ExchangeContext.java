// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    public volatile String result;
    public volatile int error = -1;
    public void success(String addresses) { result = addresses; }
    public void errorCode(int code) { error = code; }
}
