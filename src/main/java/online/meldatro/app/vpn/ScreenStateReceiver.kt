package online.meldatro.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * При выключении экрана отключаем сбор статистики трафика; при включении
 * запускаем его снова, если VPN работает.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> {
                if (CapybaraVpnService.running) {
                    // Resumes only while the VPN is running. resetStats=false keeps totals and
                    // smoothing across the screen-off gap.
                    try { VpnTrafficMonitor.start(resetStats = false) } catch (_: Exception) {}
                }
            }
            Intent.ACTION_SCREEN_OFF -> {
                // alwaysDisconnect overrides the side-listener keep-alive. No stop update is sent,
                // so listeners keep their last values.
                VpnTrafficMonitor.stop(dispatchStop = false, alwaysDisconnect = true)
            }
        }
    }
}
