// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

/** Reports the running server's status to its handler at the interval the options give. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private Thread worker;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public synchronized void connect() throws Exception {
        if (CommandServer.current == null) throw new IllegalStateException("service not running");
        handler.connected();
        long millis = Math.max(1L, options.statusInterval / 1_000_000L);
        worker = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    CommandServer server = CommandServer.current;
                    if (server == null) break;
                    if (options.commands.contains(1)) handler.writeStatus(server.status);
                    Thread.sleep(millis);
                }
            } catch (InterruptedException ignored) {
            }
        }, "libbox-client");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void disconnect() throws Exception {
        if (worker != null) worker.interrupt();
        worker = null;
        handler.disconnected(null);
    }
}
