/*
 * Runs one startup job chosen by kind: 0 asks CapybaraBridge to provide a value, and any other
 * kind updates the UI from its manifest, swallowing any Exception.
 */
package app.speedtest

import app.util.UiOtaUpdater

import android.content.Context

import online.meldatro.app.CapybaraBridge

class StartupTask(val kind: Int, val target: Any) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) { 0 -> CapybaraBridge.provideValue(target as CapybaraBridge)
                      else -> { val context = target as Context
                          try { UiOtaUpdater.updateUiFromManifest(context) } catch (_: Exception) {}
                          Unit } }
}
