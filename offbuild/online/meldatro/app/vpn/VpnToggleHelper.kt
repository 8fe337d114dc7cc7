/*
 * Starts and stops the VPN through one path shared by widget, tile and app. toggle stops a running
 * service, otherwise start hands the last saved link, label and bypass list to
 * VpnPermissionActivity as extras. startPrepared builds the config, saves those values and starts
 * the service; both it and the stop path end in notifyUi.
 */
package online.meldatro.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import android.widget.Toast
import online.meldatro.app.widget.MeldatroVpnWidget

/** Общий запуск/стоп VPN для виджета, плитки и приложения. */
object VpnToggleHelper {

    fun toggle(context: Context) {
        if (MeldatroVpnService.running) {
            MeldatroVpnService.stop(context)
            // The start path refreshes the UI later, in startPrepared.
            notifyUi(context)
        } else {
            start(context)
        }
    }

    /** Запускает подключение по последнему сохранённому профилю через VpnPermissionActivity. */
    fun start(context: Context): Boolean {
        val ctx = context.applicationContext
        val vless = VpnQuickStore.lastVless(ctx)
        // Without a saved link there is nothing to reconnect to, so the user gets a hint and false
        // is returned.
        if (vless.isNullOrBlank()) {
            Toast.makeText(ctx, "Сначала подключись один раз в приложении", Toast.LENGTH_LONG).show()
            return false
        }
        ctx.startActivity(connectIntent(
            ctx,
            vless = vless,
            label = VpnQuickStore.lastLabel(ctx),
            bypass = VpnQuickStore.lastBypass(ctx),
        ))
        return true
    }

    fun connectIntent(
        context: Context,
        vless: String = VpnQuickStore.lastVless(context).orEmpty(),
        label: String = VpnQuickStore.lastLabel(context),
        bypass: List<String> = VpnQuickStore.lastBypass(context),
    ): Intent = Intent(context, VpnPermissionActivity::class.java).apply {
        // NEW_TASK is needed because the activity may be launched from the application context
        // rather than from an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putExtra("vless", vless)
        putExtra("label", label)
        putStringArrayListExtra("bypass", ArrayList(bypass))
    }

    fun startPrepared(context: Context, vless: String, label: String, bypass: List<String>): Boolean {
        return try {
            // The config is built first, so a link that makes it throw is never saved as the last
            // one; that case ends in a toast and false.
            val config = VlessConfig.buildSingBoxJson(vless, bypass)
            VpnQuickStore.saveLast(context, vless, label, bypass)
            MeldatroVpnService.start(context, config, label)
            notifyUi(context)
            true
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "VPN fail", Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun notifyUi(context: Context) {
        val app = context.applicationContext
        val intent = Intent(ACTION_STATE).apply {
            // Limits the broadcast to this app's own receivers.
            setPackage(app.packageName)
            putExtra("running", MeldatroVpnService.running)
            putExtra("label", MeldatroVpnService.currentLabel)
        }
        app.sendBroadcast(intent)
        MeldatroVpnWidget.updateAll(app)
        // A failed tile request is ignored, so the broadcast and widget updates above still stand.
        try {
            TileService.requestListeningState(
                app,
                ComponentName(app, MeldatroTileService::class.java),
            )
        } catch (_: Exception) {}
    }

    const val ACTION_STATE = "online.meldatro.app.VPN_STATE"
}
