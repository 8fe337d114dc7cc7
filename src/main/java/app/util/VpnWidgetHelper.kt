/*
 * Renders the home-screen VPN widget from CapybaraVpnService's running flag and connection time.
 * updateAllWidgets finds every CapybaraVpnWidget instance and calls updateWidget for each.
 * updateWidget builds a fresh RemoteViews holding status text, icon, button colours, a connection
 * chronometer and two click actions. The button action depends on state: a stop broadcast carrying
 * the per-install token while running, the permission screen when a link, credentials and an
 * unexpired state are present, and the main screen otherwise. The views show state at build time,
 * so they must be rebuilt when that state changes.
 */
package app.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import java.util.UUID
import online.meldatro.app.R
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnUtils
import online.meldatro.app.widget.CapybaraVpnWidget

object VpnWidgetHelper {

    /**
     * All instances get the same content because updateWidget reads only global state.
     */
    fun updateAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(context, CapybaraVpnWidget::class.java)
        )
        ids.forEach { id -> updateWidget(context, manager, id) }
    }

    /** Persistent per-install token attached to widget stop broadcasts. */
    fun getWidgetToken(context: Context): String {
        val prefs = context.getSharedPreferences("meldatro_widget", Context.MODE_PRIVATE)
        // The first call stores a random UUID with apply; later calls return it, so every stop
        // broadcast carries the same token.
        return prefs.getString("t", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("t", it).apply()
        }
    }

    fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
        // Read once, so the text, icon, colours and button action all agree.
        val isRunning = CapybaraVpnService.running
        val views = RemoteViews(context.packageName, R.layout.capy_vpn_widget)

        views.setTextViewText(
            R.id.widget_status_text,
            if (isRunning) "Защищено" else "Не защищено"
        )
        views.setTextViewText(R.id.widget_method_text, VpnUtils.describeCurrent(context))
        views.setImageViewResource(
            R.id.capy_icon,
            if (isRunning) R.drawable.ic_shield_check_24dp else R.drawable.ic_shield_off_24dp
        )
        // setInt calls the named setter on the remote view, here swapping the button background
        // and the icon tint.
        views.setInt(
            R.id.stop_button, "setBackgroundResource",
            if (isRunning) R.drawable.button_red_bg else R.drawable.button_blue_bg
        )
        views.setInt(
            R.id.stop_button_icon, "setColorFilter",
            context.getColor(
                if (isRunning) R.color.widget_icon_on else R.color.widget_icon_off
            )
        )

        val connectedAt = CapybaraVpnService.connectedAt
        if (isRunning && connectedAt > 0) {
            // elapsedRealtime — монотонные часы, не реагируют на ручное изменение даты/времени.
            val sinceConnect = (System.currentTimeMillis() - connectedAt).coerceAtLeast(0)
            val base = SystemClock.elapsedRealtime() - sinceConnect
            views.setChronometer(R.id.widget_subtitle_text, base, null, true)
            views.setViewVisibility(R.id.widget_subtitle_text, View.VISIBLE)
        } else {
            // Stops and hides the chronometer when not running or when no connection time is
            // recorded.
            views.setChronometer(
                R.id.widget_subtitle_text,
                SystemClock.elapsedRealtime(),
                null,
                false
            )
            views.setViewVisibility(R.id.widget_subtitle_text, View.GONE)
        }

        // Request code 4 keeps this separate from the code-2 PendingIntent below, which wraps the
        // same main intent.
        views.setOnClickPendingIntent(
            R.id.root,
            PendingIntent.getActivity(
                context, 4,
                VpnUtils.buildMainIntent(context),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val pi = if (isRunning) {
            val intent = Intent(context, CapybaraVpnWidget::class.java)
                .setAction(CapybaraVpnWidget.ACTION_STOP)
                .putExtra("capy_widget_token", getWidgetToken(context))
            // FLAG_UPDATE_CURRENT refreshes the token extra on the existing broadcast
            // PendingIntent.
            PendingIntent.getBroadcast(
                context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            // Start goes straight to the VPN permission intent only when a link, credentials and
            // an unexpired state are all present; otherwise the main screen opens.
            val hasConfig = !VpnPrefs.getVlessLink(context).isNullOrBlank()
            if (hasConfig && VpnPrefs.hasAccessCredentials(context) && !VpnPrefs.isExpired(context)) {
                PendingIntent.getActivity(
                    context, 3, VpnUtils.buildPermissionIntent(context),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    context, 2, VpnUtils.buildMainIntent(context),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }
        views.setOnClickPendingIntent(R.id.stop_button, pi)
        // Replaces the whole layout of this widget id with the views built above.
        manager.updateAppWidget(widgetId, views)
    }
}
