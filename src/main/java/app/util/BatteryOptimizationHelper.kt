package app.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Asks the system to leave this app out of battery optimisation, so the VPN is not put to sleep. */
object BatteryOptimizationHelper {
    fun requestExemption(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${activity.packageName}"))
            )
        } catch (_: Exception) {
        }
    }
}
