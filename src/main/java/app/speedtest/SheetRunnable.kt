package app.speedtest

import android.content.res.Configuration

import online.meldatro.app.MainActivity

/** Shows the whitelist sheet with the captcha page that the helper asked for (DispatchCallback kind 1). */
class SheetRunnable(val url: String, val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.finishing) return
        val sheet = shownSheet(activity)
        sheet.webView.loadUrl(url)
    }

    companion object {
        /** The activity's whitelist sheet, made in the current day or night theme if it has none, and shown. */
        fun shownSheet(activity: MainActivity): SheetDialog {
            val night = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val sheet = activity.progressDialogHelper
                ?: SheetDialog(activity, night, MainActivityTask(activity, 1)).also { activity.progressDialogHelper = it }
            sheet.show()
            return sheet
        }
    }
}
