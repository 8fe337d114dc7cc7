/*
 * Runs main-activity and sheet-dialog work chosen by mode: tearing down a sheet, fitting and
 * fading in its web content, failing a pending connect, or handing JSON to the page. Target and
 * argument are cast per mode, and modes other than 4 to 7 do nothing.
 */
package app.ui

import android.app.Dialog
import android.webkit.WebView
import app.speedtest.SheetDialog
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnHelper
import org.json.JSONObject

// Runnable whose work is chosen by mode (4 to 7); target and argument depend on it.
class UiRunnable(
    val target: Any?,
    val mode: Int,
    val argument: Any?,
) : Runnable {
  /**
   * Always builds mode 6, with VpnHelper as argument.
   */
  constructor(target: MainActivity) : this(target, 6, VpnHelper)

  override fun run() {
    when (mode) {
      4 -> {
        val sheet = target as SheetDialog
        val dialogObj = argument as Dialog
        // Each step is caught on its own, so a failing destroy still lets dismiss run and the
        // dialog field be cleared.
        try {
          sheet.webView.destroy()
        } catch (_: Exception) {
        }
        try {
          dialogObj.dismiss()
        } catch (_: Exception) {
        }
        sheet.dialog = null
      }

      5 -> {
        val sheet = target as SheetDialog
        val wv = argument as WebView
        if (!sheet.dismissing) {
          wv.evaluateJavascript(sheet.buildFitScript(), null)
          // Runs only while the web view is still invisible, so repeat calls don't restart the
          // fade.
          if (!(sheet.webView.alpha > 0f)) {
            sheet.animator?.cancel()
            sheet.hint.animate().alpha(0f).setDuration(200L).start()
            sheet.container.animate().alpha(0f).setDuration(200L).start()
            sheet.webView.animate().alpha(1f).setDuration(260L).start()
          }
        }
      }

      6 -> {
        val activity = target as MainActivity
        val helper = argument as VpnHelper
        // Acts only while a connect is pending; the error is lastError, or a fixed fallback
        // message when it is null.
        if (!activity.finishing && activity.pendingConnectId != null) {
          helper.stopHelper()
          activity.resolveBridge(
              JSONObject()
                  .put(
                      "error",
                      CapybaraVpnService.lastError ?: "Резервный канал не ответил",
                  ),
              false,
          )
        }
      }

      7 -> {
        val activity = target as MainActivity
        val json = argument as JSONObject
        // The JSON text is quoted as a JavaScript string, and the guard makes the call a no-op if
        // the page never defined the function.
        activity.web.evaluateJavascript(
            "window.__capDeepAuth&&window.__capDeepAuth(${JSONObject.quote(json.toString())})",
            null,
        )
      }

    }
  }
}
