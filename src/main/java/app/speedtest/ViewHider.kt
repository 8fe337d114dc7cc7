/*
 * The kind picks the action: 0 or 1 dismiss the SheetDialog; any other kind hides its frame and
 * stops its WebView loading.
 */
package app.speedtest

import android.view.View

class ViewHider(
    val owner: SheetDialog,
    val kind: Int
) : Runnable {
    override fun run() {
        when (this.kind) {
            0, 1 -> this.owner.dismiss()
            else -> {
                this.owner.frame.visibility = View.GONE
                try {
                    this.owner.webView.stopLoading()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
