// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void writeStatus(StatusMessage message);
    void initializeClashMode(StringIterator modes, String current);
    void updateClashMode(String mode);
    void writeLogs(LogIterator logs);
    void writeGroups(OutboundGroupIterator groups);
    void writeOutbounds(OutboundGroupItemIterator outbounds);
    void writeConnectionEvents(ConnectionEvents events);
    void writeDNSQuery(DnsQuery query);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void connected();
    void disconnected(String message);
}
