package online.meldatro.app

import android.app.Service
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

/** The WebView's side of every script that the app sends to the page, kept in order. */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        sent += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val sent = ConcurrentLinkedQueue<String>()
    }
}

/**
 * The start command: Android (here Robolectric) starts CapybaraApp and MainActivity, then this class
 * plays the page's part. Each line of the file named by -Dcalls is "method {json}" for a sync call or
 * "async method {json}" for an async one, which waits for its own answer; every answer and every
 * JavaScript the app sends is printed. -Dapi gives the backend address.
 *
 * It also does Android's part and no more: the VPN is already allowed, each service that the app
 * starts runs as Android runs it, the device has Wi-Fi, the TUN is the host's (HostTunBuilder), and
 * the internet answers the service's probe.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class, HostTunBuilder::class])
class StartExample {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Delivers each started service intent to one instance per service class; a service that stopped itself is destroyed. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices(activity: MainActivity) {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            val name = intent.component!!.className
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
            services.remove(it.get().javaClass.name)
            it.destroy()
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // -Dapi=http://127.0.0.1:PORT points the app at the backend stand-in.
        System.getProperty("api")?.let { activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("api_base", it).commit() }
        ShadowVpnService.setPrepareResult(null)
        val probe = hostNetwork(activity)
        val web = activity.web
        val url = shadowOf(web).lastLoadedUrl
        println("started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} loads $url")
        // The WebView's part: a page start lets the client decide whether the bridge trusts it.
        web.webViewClient.onPageStarted(web, url, null)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        println("AndroidBridge registered: ${bridge === activity.bridge}")
        val calls = System.getProperty("calls")?.let { File(it).readLines() } ?: return
        // Runs Android's part for up to rounds × 20 ms, printing each script; stops early once done() holds.
        fun drain(rounds: Int, done: (String) -> Boolean = { false }) {
            for (round in 1..rounds) {
                ShadowLooper.idleMainLooper()
                runServices(activity)
                while (true) {
                    val js = PageScripts.sent.poll() ?: break
                    println("js> $js")
                    if (done(js)) return
                }
                Thread.sleep(20)
            }
        }
        for ((n, line) in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.withIndex()) {
            val async = line.startsWith("async ")
            val rest = line.removePrefix("async ").trim()
            val method = rest.substringBefore(' ')
            val json = rest.substringAfter(' ', "{}")
            println("call> $line")
            if (async) {
                val id = "cb$n"
                bridge.invokeAsync(method, id, json)
                drain(1500) { it.startsWith("window.__capResolve(\"$id\"") }
            } else {
                println("answer> ${bridge.invoke(method, json)}")
            }
            drain(25)
        }
        probe.stop(0)
    }
}
