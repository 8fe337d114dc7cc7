package online.meldatro.app.vpn

/**
 * Runs one of seven CapybaraVpnService callbacks by index. Any index outside 0..6 ends the service
 * through abruptFailure.
 */
class VpnServiceThunk(val service: CapybaraVpnService, val index: Int) : () -> Unit {
  override fun invoke() {
    when (index) {
      0 -> CapybaraVpnService.onRevokeFollowUp(service)
      1 -> CapybaraVpnService.startVpnCallback(service)
      2 -> CapybaraVpnService.startVpnFollowUp(service)
      3 -> CapybaraVpnService.onDestroyCallback(service)
      4 -> CapybaraVpnService.onRevokeCallback(service)
      5 -> CapybaraVpnService.tearDownCallback(service)
      6 -> CapybaraVpnService.runServiceTask(service)
      else -> {
        service.abruptFailure("Белые списки: helper остановился, трафик не защищён")
      }
    }
  }
}
