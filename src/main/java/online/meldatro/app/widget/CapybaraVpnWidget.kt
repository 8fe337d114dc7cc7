/*
 * An app widget receiver that redraws widgets through VpnWidgetHelper and can stop the VPN from
 * the widget. System update broadcasts and the app's VPN_STATE broadcast both lead to a redraw. A
 * stop request is acted on only when its token matches this install's widget token; the VPN is
 * then stopped and its state broadcast.
 */
package online.meldatro.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.util.VpnWidgetHelper
import online.meldatro.app.vpn.VpnUtils
import online.meldatro.app.vpn.stopService

class CapybaraVpnWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each id the system names is redrawn on its own, so an empty array redraws nothing.
        for (id in appWidgetIds) VpnWidgetHelper.updateWidget(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts to onUpdate. Custom actions are matched
        // below.
        super.onReceive(context, intent)
        when (intent.action) {
            // Only a stop that carries this install's widget token is taken.
            ACTION_STOP -> if (intent.getStringExtra("capy_widget_token") == VpnWidgetHelper.getWidgetToken(context)) {
                // The state is broadcast only after the stop call has returned.
                stopService(context)
                VpnUtils.broadcastState(context)
            }
            "online.meldatro.app.VPN_STATE",
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            -> updateAll(context)
        }
    }

    companion object {
        /**
         * Matched by exact string in onReceive, so the widget's stop intent must carry this same
         * action.
         */
        const val ACTION_STOP = "online.meldatro.app.WIDGET_STOP"

        fun updateAll(context: Context) = VpnWidgetHelper.updateAllWidgets(context)
    }
}
