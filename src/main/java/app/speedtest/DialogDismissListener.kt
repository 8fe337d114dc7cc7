package app.speedtest

import android.content.DialogInterface
import online.meldatro.app.MainActivity

/**
 * Drops the activity's dialog reference on dismissal, so the activity stops holding a closed
 * dialog.
 */
class DialogDismissListener(val activity: MainActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.dialog = null
    }
}
