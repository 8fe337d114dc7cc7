package app.speedtest

/** The splash screen's keep query: true while the splash is to stay on screen. */
fun interface TimeoutCondition {
    fun shouldKeepOnScreen(): Boolean
}
