/*
 * A self-rescheduling check for the VPN service that does nothing once the service is stopped or
 * wlGen is 0. Otherwise, while the helper process is alive and belongs to the service's
 * generation, it reposts itself on the main handler every 5 seconds.
 */
package online.meldatro.app.vpn;

public final class WatchdogTask implements Runnable {
    public final CapybaraVpnService service;

    public WatchdogTask(CapybaraVpnService service) {
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (CapybaraVpnService.running && service.wlGen != 0) {
            Process process = VpnHelper.helperProcess;
            // Keep polling while the helper process of the current generation is alive
            if (process != null && process.isAlive() && VpnHelper.helperGen == service.wlGen) {
                service.mainHandler.postDelayed(this, 5000L);
                return;
            }
            // The helper died or belongs to another generation, so polling stops and a
            // VpnServiceThunk with code 7 is handed to the service's runIo.
            service.runIo(new VpnServiceThunk(service, 7));
        }
    }
}
