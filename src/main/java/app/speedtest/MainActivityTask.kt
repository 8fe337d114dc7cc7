package app.speedtest

import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.VpnHelper

class MainActivityTask(val activity: MainActivity, val kind: Int) : () -> Any? {
    /**
     * Kind 0 posts a full UI reload to the web view's queue. Otherwise it marks a failure, clears
     * connecting and stops the VPN.
     */
    override fun invoke(): Any? =
        when (kind) { 0 -> { activity.web.post { activity.loadUi(reset = true) }; Unit }
                      else -> { activity.wlFailed = true; activity.connecting = null; VpnHelper.stop(); Unit } }
}
