package online.meldatro.app

import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start command: Android (here Robolectric) starts CapybaraApp and MainActivity, then this class
 * plays the page's part. Each line of the file named by -Dcalls is "method {json}" for a sync call or
 * "async method {json}" for an async one; every answer and every JavaScript the app sends is printed.
 * -Dapi gives the backend address.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // -Dapi=http://127.0.0.1:PORT points the app at the backend stand-in.
        System.getProperty("api")?.let { activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("api_base", it).commit() }
        val web = activity.web
        val url = shadowOf(web).lastLoadedUrl
        println("started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} loads $url")
        // The WebView's part: a page start lets the client decide whether the bridge trusts it.
        web.webViewClient.onPageStarted(web, url, null)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        println("AndroidBridge registered: ${bridge === activity.bridge}")
        val calls = System.getProperty("calls")?.let { File(it).readLines() } ?: return
        var lastJs: String? = null
        fun drain(web: WebView, rounds: Int) {
            repeat(rounds) {
                ShadowLooper.idleMainLooper()
                val js = shadowOf(web).lastEvaluatedJavascript
                if (js != null && js != lastJs) { println("js> $js"); lastJs = js }
                Thread.sleep(20)
            }
        }
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val async = line.startsWith("async ")
            val rest = line.removePrefix("async ").trim()
            val method = rest.substringBefore(' ')
            val json = rest.substringAfter(' ', "{}")
            println("call> $line")
            if (async) bridge.invokeAsync(method, "cb-$method", json) else println("answer> ${bridge.invoke(method, json)}")
            drain(activity.web, if (async) 150 else 5)
        }
    }
}
