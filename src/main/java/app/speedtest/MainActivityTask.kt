/*
 * Runs one of two MainActivity jobs chosen by kind: 0 posts a load of the UI index URL to the
 * WebView, and any other kind marks failure, clears the progress helper and stops the VPN helper.
 */
package app.speedtest

import app.util.UiOtaUpdater
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.VpnHelper

class MainActivityTask(val activity: MainActivity, val kind: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) { 0 -> { activity.web.post { activity.web.loadUrl(UiOtaUpdater.getUiIndexUrl(activity)) }; Unit }
                      else -> { activity.wlFailed = true; activity.progressDialogHelper = null; VpnHelper.stopHelper(); Unit } }
}
