package androidx.activity

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.profileinstaller.ProfileInstallerInitializer
import app.speedtest.SheetDialog
import fonts.TypefaceCallback
import java.util.Random
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnHelper
import org.json.JSONObject
import tasks.DelayedInit
import tasks.TaskGuard

// Runnable whose work is chosen by mode; target and argument depend on it.
class o_2(
    val target: Any?,
    val mode: Int,
    val argument: Any?,
) : Runnable {
  /**
   * This fixes mode 6 with VpnHelper as the argument.
   */
  constructor(target: MainActivity) : this(target, 6, VpnHelper)

  override fun run() {
    when (mode) {
      0 -> {
        val activity = target as ComponentActivity
        val dispatcher = argument as C
        val constant = ComponentActivity.y_3
        activity.g_2.a(h_2(dispatcher, activity))
      }

      1 -> {
        val runnable = argument as Runnable
        val guard = target as TaskGuard
        try {
          runnable.run()
        } finally {
          // The guard is released even when the runnable throws.
          guard.release()
        }
      }

      2 -> {
        val initializer = target as ProfileInstallerInitializer
        val mainHandler =
            if (Build.VERSION.SDK_INT >= 28) {
              f0.h_2.a(Looper.getMainLooper())
            } else {
              Handler(Looper.getMainLooper())
            }
        // The delay is 5000 plus 0 to 999 ms, so 5000 to 5999 ms, because maxOf(1000, 1) is always
        // 1000.
        val delayTime = (Random().nextInt(maxOf(1000, 1)) + 5000).toLong()
        mainHandler.postDelayed(DelayedInit(argument as Context, 1), delayTime)
      }

      3 -> CapybaraVpnService.runBlockSafely(target as () -> Any, argument as CapybaraVpnService)

      4 -> {
        val sheet = target as SheetDialog
        val dialogObj = argument as Dialog
        // Each step has its own catch, so dismiss runs even if destroy throws, and dialog is
        // cleared either way.
        try {
          sheet.web.destroy()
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
          wv.evaluateJavascript(SheetDialog.buildFitScript(sheet), null)
          // The fade runs only while the web view's alpha is not above 0, so a later run does not
          // restart it.
          if (!(sheet.web.alpha > 0f)) {
            sheet.animator?.cancel()
            sheet.shimmerText.animate().alpha(0f).setDuration(200L).start()
            sheet.shimmer.animate().alpha(0f).setDuration(200L).start()
            sheet.web.animate().alpha(1f).setDuration(260L).start()
          }
        }
      }

      6 -> {
        val activity = target as MainActivity
        val helper = argument as VpnHelper
        // This acts only while the activity is unfinished and a connect is pending. The fixed
        // message is used when lastError is null.
        if (!activity.finished && activity.pendingConnectId != null) {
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
        // quote makes the JSON text a JS string literal. The && skips the call when __capDeepAuth
        // is not defined.
        activity.web.evaluateJavascript(
            "window.__capDeepAuth&&window.__capDeepAuth(${JSONObject.quote(json.toString())})",
            null,
        )
      }

      else -> {
        (target as TypefaceCallback)
            .onTypefaceLoaded(argument as Typeface)
      }
    }
  }
}
