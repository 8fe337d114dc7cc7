package online.meldatro.app.vpn

import android.content.Context
import app.speedtest.ApiClient
import app.speedtest.DispatchCallback
import app.speedtest.SheetRunnable
import app.tasks.RunnableTask
import app.ui.UiRunnable
import app.util.VpnPrefs
import java.io.File
import online.meldatro.app.KeyApi
import online.meldatro.app.MainActivity
import org.json.JSONObject

/**
 * Whitelist start, chosen by kind. Kind 2 runs on the "wl-start" thread: it fetches the session's
 * whitelist keys and connects through their "ams" group, or hands the reserve channel's link over
 * to scheduleStart. Kind 4 runs on the main thread for the reserve channel: it shows the sheet and
 * starts the TURN helper, which a "wl-helper" thread supervises until it is ready (the WireGuard
 * config to its 127.0.0.1:51820 is then started), fails, or is cancelled.
 */
class WhitelistStartTask(val target: Any, val argument: Any?, val owner: Any?, val kind: Int) : Runnable {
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
                        MainActivity.scheduleStart(turnLink(context), activity)
                    }
                }
            }
            else -> {
                val activity = target as MainActivity
                val link = argument as String?
                val sheet = SheetRunnable.shownSheet(activity)
                sheet.showState("Подключаем резервный канал", "Это может занять до минуты", sheet.textColor, null)
                activity.bridge.pushWl("turn")
                Thread({ supervise(activity, link) }, "wl-helper").start()
            }
        }
    }

    /** The reserve channel's link: a whitelist link among the session's servers, else the bundled one. */
    private fun turnLink(context: Context): String? {
        val servers = VpnPrefs.getConfigJson(context)?.optJSONArray("servers")
        for (i in 0 until (servers?.length() ?: 0)) {
            val link = servers!!.optJSONObject(i)?.optString("vless")
            if (WhitelistHelper.INSTANCE.isLink(link)) return link
        }
        return WhitelistHelper.INSTANCE.bundledLink(context)
    }

    private fun supervise(activity: MainActivity, link: String?) {
        val wg = link?.let { VpnHelper.parseWgLink(it) }
            ?: return fail(activity, "Белые списки: битая ссылка")
        VpnHelper.helperError = null
        VpnHelper.ready = false
        try {
            // Started as WhitelistHelper starts it: the link in a file, the WireGuard side on 127.0.0.1:51820.
            val bin = File(activity.applicationInfo.nativeLibraryDir, "libgoloom.so")
            val linkFile = File(activity.filesDir, "wl.link").apply { writeText(link) }
            val turn = activity.getSharedPreferences("meldatro_wl", Context.MODE_PRIVATE).getString("turn", null)
                ?.takeIf { it in listOf("udp", "tcp", "auto") } ?: "auto"
            val process = ProcessBuilder(bin.absolutePath, "-link-file", linkFile.absolutePath,
                "-listen", "127.0.0.1:" + WhitelistHelper.LISTEN_PORT, "-turn", turn)
                .directory(activity.filesDir).redirectErrorStream(true).start()
            VpnHelper.helperGen = System.currentTimeMillis()
            VpnHelper.helperProcess = process
            VpnHelper.statusListener = { stage -> activity.bridge.pushWl(stage) }
            Thread(RunnableTask(12, process), "wl-out").start()
        } catch (e: Exception) {
            return fail(activity, VpnHelper.helperError ?: "Резервный канал не запустился: ${e.message}")
        }
        val deadline = System.currentTimeMillis() + 90_000
        while (!VpnHelper.ready) {
            when (VpnHelper.waitForHelper(500, true)) {
                // A captcha is pending: the sheet shows its page (DispatchCallback kind 1).
                1 -> VpnHelper.pendingValue.getAndSet(null)?.let { DispatchCallback(1, activity).invoke(it) }
                // Gone: an error it printed, its exit, or a cancel (which answers through MainActivityTask).
                0, 2 -> if (!VpnHelper.ready) {
                    return fail(activity, VpnHelper.helperError ?: "Резервный канал не ответил")
                }
                else -> if (System.currentTimeMillis() > deadline) {
                    return activity.mainHandler.post(UiRunnable(activity)).let { }
                }
            }
        }
        activity.mainHandler.post {
            if (activity.pendingConnectId == null) return@post
            activity.progressDialogHelper?.let { it.showState("Подключаем резервный канал", "Канал готов", it.textColor, null) }
            startService(activity, UrlParser.buildWireGuardConfig(wg, activity.packageName), "Белые списки")
            @Suppress("UNCHECKED_CAST")
            (owner as? (Any?) -> Any?)?.invoke(JSONObject().put("ok", true))
        }
    }

    /**
     * The page gets the helper's error, unless the fallback queue has another group to try; after
     * the user's cancel (wlFailed) it is answered with "cancelled".
     */
    private fun fail(activity: MainActivity, error: String) {
        VpnHelper.stopHelper()
        activity.mainHandler.post {
            if (activity.wlFailed) activity.resolveBridge(JSONObject().put("error", "cancelled"), false)
            else if (!activity.tryFallback()) activity.resolveBridge(JSONObject().put("error", error), false)
        }
    }
}
