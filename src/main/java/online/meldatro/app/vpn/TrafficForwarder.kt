package online.meldatro.app.vpn

import android.content.ContextWrapper
import online.meldatro.app.MainActivity

class TrafficForwarder(val target: ContextWrapper, val index: Int) : TrafficListener {
  override fun onTrafficUpdate(
    uploadSpeed: Long,
    downloadSpeed: Long,
    uploadTotal: Long,
    downloadTotal: Long,
  ) {
    // For index 0 the target must be a CapybaraVpnService, otherwise a MainActivity. A wrong type
    // throws ClassCastException. Updates are dropped while bridgePaused is set.
    when (index) {
      0 -> {
        CapybaraVpnService.onLiveTraffic(
            target as CapybaraVpnService, uploadSpeed, downloadSpeed, uploadTotal, downloadTotal)
      }
      else -> {
        val activity = target as MainActivity
        if (!activity.bridgePaused) {
          activity.bridge.pushTraffic(uploadSpeed, downloadSpeed, uploadTotal, downloadTotal)
        }
      }
    }
  }
}
