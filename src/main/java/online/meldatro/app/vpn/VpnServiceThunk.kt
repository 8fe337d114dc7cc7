package online.meldatro.app.vpn

/**
 * Ends the service through abruptFailure when the whitelist helper stops (WatchdogTask, index 7).
 */
class VpnServiceThunk(val service: CapybaraVpnService, val index: Int) : () -> Unit {
  override fun invoke() {
    service.abruptFailure("Белые списки: helper остановился, трафик не защищён")
  }
}
