/*
 * action selects a MainActivity action. Case 5 posts case 3 to the web view's queue, and the
 * default case waits for the service to stop, then posts case 4 through mainHandler.
 */
package app.speedtest

import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraVpnService
import org.json.JSONObject

class ActivityActionTask(
    val activity: MainActivity,
    val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            // Pushes only when no running state has been recorded yet.
            0 -> if (activity.goodNetsState == null) activity.pushGoodNetsState()
            1 -> activity.pushGoodNetsState()
            2 -> {
                // A finished connect leaves pendingConnectId null, so a late timeout does nothing.
                if (activity.finishing || activity.pendingConnectId == null) return
                val msg = CapybaraVpnService.lastError ?: "Таймаут VPN — ядро не ответило"
                if (activity.tryFallback()) return
                activity.resolveBridge(JSONObject().put("error", msg), false)
            }
            3 -> {
                if (activity.finishing) return
                // Clears the pending flag before notifying the page, which is skipped when its
                // hook is absent.
                CapybaraVpnService.slotTakenPending = false
                val js = "window.__capVpnTaken&&window.__capVpnTaken()"
                activity.web.evaluateJavascript(js, null)
            }
            4 -> if (!activity.finishing) activity.connectVpn()
            5 -> activity.web.post(ActivityActionTask(activity, 3))
            else -> {
                // Wait up to 8 s for the running VPN service to stop, then reconnect on the main thread.
                val deadline = System.currentTimeMillis() + 8000L
                while (CapybaraVpnService.running && System.currentTimeMillis() < deadline) {
                    try { Thread.sleep(100) } catch (_: InterruptedException) { }
                }
                // Blocks its thread for up to about 8.35 s, an 8000 ms poll at 100 ms steps plus
                // 350 ms, and reconnects even if the service is still running at the deadline.
                try { Thread.sleep(350L) } catch (_: InterruptedException) { }
                activity.mainHandler.post(ActivityActionTask(activity, 4))
            }
        }
    }
}
