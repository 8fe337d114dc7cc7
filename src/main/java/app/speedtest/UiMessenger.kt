package app.speedtest

/** Receives the VPN service's status changes for the screen. */
interface UiMessenger {
    fun postMessage(connected: Boolean, message: String, reportFailure: Boolean)
}
