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
    // The target must be a MainActivity. Updates are dropped once the activity is finishing.
    val activity = target as MainActivity
    if (!activity.finishing) {
      activity.bridge.pushTraffic(uploadSpeed, downloadSpeed, uploadTotal, downloadTotal)
    }
  }
}
