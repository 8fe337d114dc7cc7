/*
 * Cancelling the SheetDialog runs its dismiss listener and dismisses it, unless it is already
 * dismissing.
 */
package app.speedtest

import android.content.DialogInterface

class CancelHandler(
    val owner: SheetDialog
) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        if (!this.owner.dismissing) {
            this.owner.dismissListener.invoke()
            this.owner.dismiss()
        }
    }
}
