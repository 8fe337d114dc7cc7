/*
 * Applies a VPN status change to MainActivity on the thread it is posted to. It pushes the status
 * to the bridge, answers a pending connect request with success or an error, and then starts or
 * stops traffic monitoring. Nothing runs once the activity is finishing.
 */
package app.speedtest

import android.content.Context
import android.os.PowerManager
import app.util.BatteryOptimizationHelper
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnTrafficMonitor
import org.json.JSONObject

class StatusUpdateTask(
    val activity: MainActivity,
    val connected: Boolean,
    val message: String,
    val reportFailure: Boolean,
) : Runnable {
    override fun run() {
        if (activity.finishing) return
        activity.bridge.pushStatus(connected, message)
        // Only a pending connect gets a resolveBridge reply; otherwise just status and monitoring
        // change.
        if (activity.pendingConnectId != null) {
            if (connected) {
                val payload = JSONObject().put("connected", true).put("serverId", activity.profileName)
                activity.lastLink?.let { payload.put("route", "whitelist").put("wlSource", it) }
                activity.resolveBridge(payload, true)
                val session = activity.getSharedPreferences("meldatro_session", Context.MODE_PRIVATE)
                // battery_asked is set in both branches, so the exemption request appears at most
                // once while the preference is kept.
                if (!session.getBoolean("battery_asked", false)) {
                    val pm = activity.getSystemService(PowerManager::class.java)
                    if (pm == null || pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                        session.edit().putBoolean("battery_asked", true).apply()
                    } else {
                        session.edit().putBoolean("battery_asked", true).apply()
                        BatteryOptimizationHelper.requestExemption(activity)
                    }
                }
            } else if (reportFailure) {
                // When a fallback attempt takes over, the request stays pending and the monitoring
                // step below is skipped too.
                if (activity.tryFallback()) return
                // A blank message uses the service's last error, or "VPN fail" when that is null.
                val msg = message.ifBlank { CapybaraVpnService.lastError ?: "VPN fail" }
                activity.resolveBridge(JSONObject().put("error", msg), false)
            }
        }
        if (connected) {
            // Connected while the service is not running leaves vpnStarted and the monitor
            // unchanged.
            if (CapybaraVpnService.running) {
                activity.vpnStarted.set(true)
                VpnTrafficMonitor.start(false)
            }
        } else {
            activity.vpnStarted.set(false)
            VpnTrafficMonitor.stop(true)
        }
    }
}
