package ui

import app.speedtest.StatusUpdateTask
import app.speedtest.UiMessenger
import online.meldatro.app.MainActivity

/** Hands each status change of the service to MainActivity's main thread as a StatusUpdateTask. */
class VpnStatusHandler(val activity: MainActivity) : UiMessenger {
    override fun postMessage(connected: Boolean, message: String, reportFailure: Boolean) {
        activity.mainHandler.post(StatusUpdateTask(activity, connected, message, reportFailure))
    }
}
