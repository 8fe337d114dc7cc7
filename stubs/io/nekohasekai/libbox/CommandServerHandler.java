// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void writeDebugMessage(String message);
    void serviceStop() throws Exception;
    void serviceReload() throws Exception;
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
    int connectSSHAgent() throws Exception;
    void triggerNativeCrash() throws Exception;
}
