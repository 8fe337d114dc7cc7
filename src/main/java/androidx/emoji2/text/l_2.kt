package androidx.emoji2.text

import android.content.Context
import app.speedtest.ApiClient
import online.meldatro.app.KeyApi
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.UrlParser
import online.meldatro.app.vpn.VpnHelper
import org.json.JSONObject

/**
 * Whitelist start, chosen by kind. Kind 2 runs on the "wl-start" thread: it fetches the session's
 * whitelist keys and connects through their "ams" group, or hands over to the reserve channel.
 * Kind 4 runs on the main thread for the reserve channel (scheduleStart).
 */
class l_2(val target: Any, val argument: Any?, val owner: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val context = target as Context
                val activity = owner as MainActivity
                val links = try {
                    KeyApi.fetch(ApiClient.apiBase(context), argument as String).servers.map { it.vless }
                } catch (e: Exception) {
                    VpnHelper.helperError = e.message
                    emptyList()
                }
                val hasAms = UrlParser.groupUrisByRegion(links).any { it.name == "ams" && it.keys.isNotEmpty() }
                activity.mainHandler.post {
                    if (hasAms) {
                        activity.wlList = links
                        activity.connectVpn()
                    } else {
                        MainActivity.scheduleStart(links.firstOrNull(), activity)
                    }
                }
            }
            else -> {
                val activity = target as MainActivity
                // The TURN helper binary is not part of this build: the attempt ends with its error.
                activity.wlFailed = true
                activity.resolveBridge(
                    JSONObject().put("error", VpnHelper.helperError ?: "Резервный канал не ответил"), false)
                @Suppress("UNCHECKED_CAST")
                (owner as? (Any?) -> Any?)?.invoke(JSONObject())
            }
        }
    }
}
