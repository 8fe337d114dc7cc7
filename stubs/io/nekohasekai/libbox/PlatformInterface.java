// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;
    void cancelNotification(String identifier, int typeID) throws Exception;
    void checkPlatformShell() throws Exception;
    void clearDNSCache();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    BridgeSession createBridge(BridgeOptions options) throws Exception;
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    String lookupSFTPServer() throws Exception;
    PlatformUser lookupUser(String username) throws Exception;
    ShellSession openShellSession(PlatformUser user, String command, StringIterator args, String cwd, int columns, int rows) throws Exception;
    int openTun(TunOptions options) throws Exception;
    String readSystemSSHHostKey() throws Exception;
    WIFIState readWIFIState();
    void registerMyInterface(String name);
    void sendNotification(Notification notification) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;
    String tailscaleHostname();
    boolean underNetworkExtension();
    boolean usePlatformAutoDetectInterfaceControl();
    boolean usePlatformBridge();
    boolean usePlatformShell();
    boolean useProcFS();
}
