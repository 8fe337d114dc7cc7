/*
 * Routes WebView callbacks by kind and casts target to match, so a mismatched pair throws
 * ClassCastException. onPageFinished treats every non-zero kind as the main page, but the other
 * overrides act only for kind 1 and otherwise defer to the base class. For the main page the
 * client keeps bridge trust in step with the URL, marks the page shown, replays the launch intent
 * after loading, and rebuilds a crashed WebView. For the sheet it injects the fit style and
 * schedules a follow-up.
 */
package app.speedtest

import app.util.UiOtaUpdater

import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import online.meldatro.app.MainActivity
import online.meldatro.app.R

// kind 0 — WebView шита резервного канала (target: SheetDialog), иначе — главный WebView (target: MainActivity).
class WebClient(val kind: Int, val target: Any) : WebViewClient() {

    /**
     * On every page start (kind 1) bridge trust is recomputed from the URL before the page runs,
     * so navigating to a URL that MainActivity.isAllowedUrl rejects drops trust again.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        when (kind) { 1 -> { val a = target as MainActivity; a.bridge.setTrusted(a.isAllowedUrl(url)); super.onPageStarted(view, url, favicon) }
                      else -> super.onPageStarted(view, url, favicon) }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // The fit script runs after each load, and UiRunnable kind 5 is posted 450ms later on the
        // sheet's handler.
        when (kind) { 0 -> { val a = target as SheetDialog; view.evaluateJavascript(a.buildFitScript(), null); a.handler.postDelayed(app.ui.UiRunnable(a, 5, view), 450) }
                      else -> { val a = target as MainActivity
                          a.pageShown = true
                          a.pushSafeAreaCss()
                          a.web.requestApplyInsets()
                          // Connect and auth data in the launch intent are handled only after the
                          // page loads; the intent is then replaced with an empty one so a later
                          // page finish does not handle them again.
                          a.extractConnectCode(a.intent)?.let { a.handleConnectIntent(a.intent, it) }
                          a.handleAuthIntent(a.intent)
                          a.intent = Intent() } }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        when (kind) {
            1 -> {
                val a = target as MainActivity
                // On a destroyed activity nothing is rebuilt, but true is still returned so
                // WebView does not kill the app process.
                if (!a.destroyed) {
                    // Рендер-процесс упал: ставим новый WebView на место старого.
                    val container = view?.parent as? ViewGroup
                    // Without a parent ViewGroup the WebView cannot be swapped in place, so the
                    // whole activity is recreated.
                    if (container == null) {
                        a.recreate()
                    } else {
                        // The index and layout params are captured before removal, so the fresh
                        // WebView takes the same slot and size.
                        val index = container.indexOfChild(view)
                        val params = view!!.layoutParams
                        container.removeView(view)
                        try { view.destroy() } catch (_: Throwable) {}
                        val fresh = WebView(a).apply {
                            id = R.id.web
                            layoutParams = params
                        }
                        container.addView(fresh, index)
                        a.web = fresh
                        a.bridge.rebind(fresh)
                        // The interface is registered before loadUrl because a JavaScript
                        // interface becomes visible only to pages loaded after it is added.
                        a.web.addJavascriptInterface(a.bridge, "AndroidBridge")
                        a.setupWebView()
                        a.web.loadUrl(UiOtaUpdater.getUiIndexUrl(a))
                    }
                }
                true
            }
            else -> super.onRenderProcessGone(view, detail)
        }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        when (kind) { 1 -> { super.onPageCommitVisible(view, url); (target as MainActivity).pageShown = true }
                      else -> super.onPageCommitVisible(view, url) }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        when (kind) {
            1 -> {
                val a = target as MainActivity
                val u = request?.url?.toString()
                // Returns true, which blocks the load, for a null URL or one that isAllowedUrl
                // rejects; rejected main-frame links go to openExternalSafe, and rejected subframe
                // loads are simply blocked.
                u == null || !a.isAllowedUrl(u).also { allowed ->
                    // Чужие ссылки основного фрейма открываем снаружи.
                    if (!allowed && request?.isForMainFrame == true) a.bridge.openExternalSafe(u)
                }
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
}
