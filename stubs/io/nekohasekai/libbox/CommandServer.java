// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the "service": it checks the config, hands the tun inbound to the platform's openTun and owns
 * the descriptor it gets back. No packets are forwarded, so the traffic counters stay at zero.
 */
public final class CommandServer {
    static volatile CommandServer current;

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private int tunFd = -1;
    private boolean started;
    final StatusMessage status = new StatusMessage();

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        started = true;
        current = this;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        Libbox.checkConfig(config);
        JSONObject root = new JSONObject(config);
        JSONObject tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in != null && "tun".equals(in.optString("type"))) tun = in;
        }
        closeService();
        if (tun == null) return;
        tunFd = platform.openTun(new TunOptions(tun, root.optJSONObject("dns")));
        platform.registerMyInterface("tun0");
        status.trafficAvailable = true;
    }

    public synchronized void closeService() throws Exception {
        int fd = tunFd;
        tunFd = -1;
        if (fd >= 0) ParcelFileDescriptor.adoptFd(fd).close();
    }

    public void close() {
        try { closeService(); } catch (Exception ignored) { }
        started = false;
        if (current == this) current = null;
    }
}
