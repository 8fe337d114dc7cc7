package ui

import android.os.SystemClock
import app.speedtest.TimeoutCondition
import online.meldatro.app.MainActivity

/** Keeps the splash until the page is visible (WebClient sets pageShown) or TIMEOUT_MS after startedUptime. */
class SplashCondition(val activity: MainActivity, val startedUptime: Long) : TimeoutCondition {
    override fun shouldKeepOnScreen(): Boolean =
        !activity.pageShown && SystemClock.uptimeMillis() - startedUptime < TIMEOUT_MS

    companion object {
        const val TIMEOUT_MS = 3000L
    }
}
