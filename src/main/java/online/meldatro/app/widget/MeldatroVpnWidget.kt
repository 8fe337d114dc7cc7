package online.meldatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import online.meldatro.app.R
import online.meldatro.app.vpn.MeldatroVpnService
import online.meldatro.app.vpn.VpnQuickStore
import online.meldatro.app.vpn.VpnToggleHelper

class MeldatroVpnWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts to onUpdate. Custom actions are matched
        // below.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_STOP -> {
                MeldatroVpnService.stop(context)
                VpnToggleHelper.notifyUi(context)
            }
            VpnToggleHelper.ACTION_STATE,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            -> updateAll(context)
        }
    }

    companion object {
        const val ACTION_STOP = "online.meldatro.app.WIDGET_STOP"

        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, MeldatroVpnWidget::class.java))
            for (id in ids) {
                updateWidget(context, mgr, id)
            }
        }

        private fun updateWidget(context: Context, mgr: AppWidgetManager, id: Int) {
            // The state comes from the MeldatroVpnService fields, so the widget shows what this
            // process currently sees.
            val connected = MeldatroVpnService.running
            val views = RemoteViews(context.packageName, R.layout.widget_vpn)
            views.setTextViewText(
                R.id.widget_label,
                if (connected) {
                    // A blank profile label falls back to "ON".
                    MeldatroVpnService.currentLabel.ifBlank { "ON" }
                } else {
                    "OFF"
                },
            )
            views.setTextViewText(R.id.widget_title, "Meldatro")
            views.setInt(
                R.id.widget_root,
                "setBackgroundResource",
                if (connected) R.drawable.bg_widget_on else R.drawable.bg_widget_off,
            )
            // FLAG_UPDATE_CURRENT refreshes the stored intent on each render, so the connect tap
            // carries the latest saved profile.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pending = if (connected) {
                // Request codes 1, 2 and 3 keep the stop, launch and connect targets as separate
                // PendingIntents.
                PendingIntent.getBroadcast(
                    context,
                    1,
                    Intent(context, MeldatroVpnWidget::class.java).setAction(ACTION_STOP),
                    flags,
                )
            } else {
                // With a saved profile, a tap connects straight through the permission activity.
                // Without one, it opens the app, where the first connection has to be made.
                val vless = VpnQuickStore.lastVless(context)
                if (!vless.isNullOrBlank()) {
                    PendingIntent.getActivity(
                        context,
                        3,
                        VpnToggleHelper.connectIntent(context),
                        flags,
                    )
                } else {
                    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    PendingIntent.getActivity(context, 2, launch, flags)
                }
            }
            views.setOnClickPendingIntent(R.id.widget_root, pending)
            mgr.updateAppWidget(id, views)
        }
    }
}
