package app.speedtest

import android.view.View
import android.webkit.WebView

class ViewHider(
    val owner: SheetDialog,
    val kind: Int
) : Runnable {
    override fun run() {
        // Kinds 0 and 1 both dismiss. Any other kind hides the frame and stops the WebView,
        // ignoring any error it throws.
        when (this.kind) {
            0, 1 -> this.owner.dismiss()
            else -> {
                val frame: View = this.owner.frame
                frame.visibility = View.GONE
                try {
                    val web: WebView = this.owner.webView
                    web.stopLoading()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
