/*
 * Dialog button handler that posts a JsLoginFillTask with the code to the web view; index 0 logs
 * out first, and any other index fills without logging out.
 */
package app.speedtest

import android.content.DialogInterface
import online.meldatro.app.MainActivity

class CodeDialogClickListener(
    val activity: MainActivity,
    val code: String,
    val index: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (index) {
            0 -> activity.web.post(JsLoginFillTask(true, code, activity))
            else -> activity.web.post(JsLoginFillTask(false, code, activity))
        }
    }
}
