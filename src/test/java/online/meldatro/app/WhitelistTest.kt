/*
 * Runs whitelist mode end to end under Robolectric. Setup starts BackendStub on a free port and
 * opens MainActivity against it. It installs a shell script as the native helper and logs in
 * through the JavaScript bridge. It then asks the bridge to connect with the first server's link
 * and waits until VpnHelper has a helper process. Each test tells the helper what to print through
 * its stdin. It then watches for the app's reaction: a VPN start with a WireGuard config, the
 * captcha sheet, or a failure sent to the page. stop() ends the helper and the backend so neither
 * outlives the test.
 */
package online.meldatro.app

import app.speedtest.CancelHandler
import backend.BackendStub
import java.io.File
import java.nio.file.Files
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** Whitelist mode's reserve channel through the TURN helper stand-in (stubs/turn/libgoloom.sh). */
@RunWith(RobolectricTestRunner::class)
class WhitelistTest {
    private lateinit var backend: BackendStub
    private lateinit var activity: MainActivity
    private lateinit var bridge: CapybaraBridge

    @Before
    fun start() {
        // Port 0 lets the system pick a port; start() returns the bound one, which becomes the
        // api_base preference.
        backend = BackendStub(File("examples/accounts.json").toPath(), 0)
        val base = "http://127.0.0.1:${backend.start()}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("api_base", base).commit()
        val natives = Files.createTempDirectory("natives").toFile()
        // The script is copied as libgoloom.so into a temporary folder, which then becomes the
        // app's native library folder. It must be executable because the app launches it as a
        // process.
        File("stubs/turn/libgoloom.sh").copyTo(File(natives, "libgoloom.so")).setExecutable(true)
        activity.applicationInfo.nativeLibraryDir = natives.path
        bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        // Calls onPageStarted by hand with the page the activity loaded, as a WebView would on a
        // real load, before any bridge call.
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
        bridge.invoke("auth:code", """{"code":"WLCODE01"}""")
        // A null prepare result means VPN consent counts as given, so the connect does not stop at
        // a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val turn = JSONObject(bridge.invoke("session:get", "{}")).getJSONObject("data").getJSONArray("servers").getJSONObject(0).getString("vless")
        // Callback id "w": the final answer comes back through window.__capResolve("w", ...),
        // which the tests match on.
        bridge.invokeAsync("vpn:connect", "w", JSONObject().put("mode", "whitelist").put("vless", turn).toString())
        waitFor { VpnHelper.helperProcess != null }
    }

    @After
    fun stop() {
        VpnHelper.stopHelper()
        backend.stop()
    }

    /** Tells the helper stand-in what to print. */
    private fun helperSays(line: String) = VpnHelper.helperProcess!!.outputStream.run { write("$line\n".toByteArray()); flush() }

    /**
     * Empty instead of null before any script has run, so the startsWith checks inside the waits
     * never see null.
     */
    private fun lastJs() = shadowOf(activity.web).lastEvaluatedJavascript ?: ""

    @Test
    fun readyHelperConnectsThroughTheReserveChannel() {
        helperSays("solved")
        helperSays("ready")
        var started: android.content.Intent? = null
        // started keeps the first intent found, because each call to nextStartedService removes
        // the intent it returns and a later poll would give null.
        waitFor { started = started ?: shadowOf(activity.application).nextStartedService; started != null }
        assertEquals(CapybaraVpnService.ACTION_START, started!!.action)
        val config = File(started!!.getStringExtra("config_path")!!).readText()
        assertTrue(config, config.contains("\"wireguard\"") && config.contains("51820"))
        // The page hears the ready stage through __capWlStage, called only if the page defines it.
        assertEquals("window.__capWlStage && window.__capWlStage(\"ready\");", lastJs())
    }

    @Test
    fun aCaptchaShowsTheSheetAndItsCancelStopsTheHelper() {
        // Held before the cancel, so isAlive can be checked on this process whatever
        // VpnHelper.helperProcess holds afterwards.
        val process = VpnHelper.helperProcess!!
        helperSays("captcha http://127.0.0.1:9/captcha")
        waitFor { activity.progressDialogHelper?.let { shadowOf(it.webView).lastLoadedUrl } == "http://127.0.0.1:9/captcha" }
        val sheet = activity.progressDialogHelper!!
        // Cancelling the sheet must end the helper process and resolve the connect call as failed,
        // with a cancel reason.
        CancelHandler(sheet).onCancel(null)
        waitFor { lastJs().startsWith("window.__capResolve(\"w\", false") }
        assertTrue(lastJs().contains("cancelled"))
        assertFalse(process.isAlive)
    }

    @Test
    fun aHelperErrorFallsBackThroughTheQueueThenAnswersThePage() {
        // An extra queue entry gives the connect a second attempt. The first error starts a new
        // helper, and the second error is reported to the page.
        activity.wlQueue.addLast(listOf("__WL_TURN__"))
        val first = VpnHelper.helperProcess
        helperSays("error no relay allocated")
        // Identity check: the wait ends only once a different process object has replaced the
        // first helper.
        waitFor { VpnHelper.helperProcess.let { it != null && it !== first } }
        helperSays("error no relay allocated")
        waitFor { lastJs().startsWith("window.__capResolve(\"w\", false") }
        assertTrue(lastJs(), lastJs().contains("no relay allocated"))
    }
}
