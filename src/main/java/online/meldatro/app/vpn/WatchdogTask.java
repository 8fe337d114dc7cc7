package online.meldatro.app.vpn;

public final class WatchdogTask implements Runnable {
    public final CapybaraVpnService service;

    public WatchdogTask(CapybaraVpnService capybaraVpnService) {
        this.service = capybaraVpnService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CapybaraVpnService capybaraVpnService = this.service;
        // Stops for good when the service is not running or wlGen is 0.
        if (CapybaraVpnService.running && capybaraVpnService.wlGen != 0) {
            Process process = VpnHelper.helperProcess;
            // Keep polling while the helper process of the current generation is alive
            if (process != null && process.isAlive() && VpnHelper.helperGen == capybaraVpnService.wlGen) {
                // Polls every 5 seconds; any other outcome hands over to the IO thunk once and
                // stops polling.
                capybaraVpnService.mainHandler.postDelayed(this, 5000L);
                return;
            }
            capybaraVpnService.runIo(new VpnServiceThunk(capybaraVpnService, 7));
        }
    }
}
