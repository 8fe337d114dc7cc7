/*
 * Robolectric tests that drive the bridge as the page would: code login, logout, key import,
 * season, the AI route and the config the first AI connect writes. Each test gets a fresh
 * BackendStub, loaded from examples/accounts.json, listening on a local port. The activity is
 * pointed at it through the api_base preference. The @Before steps run in order: the port must be
 * known before the base URL is built, and the page must be marked as started before the bridge
 * answers.
 */
package online.meldatro.app

import app.util.VpnPrefs
import backend.BackendStub
import java.io.File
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
import org.robolectric.shadows.ShadowVpnService

/** Code login and key import against the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private lateinit var backend: BackendStub
    private lateinit var base: String
    private lateinit var activity: MainActivity
    private lateinit var bridge: CapybaraBridge

    @Before
    fun start() {
        // Served from the accounts data file; start() returns the port the base URL is built from.
        backend = BackendStub(File("examples/accounts.json").toPath(), 0)
        base = "http://127.0.0.1:${backend.start()}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Written after setup, so calls made after this point are the ones expected to reach the
        // local backend.
        activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("api_base", base).commit()
        bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        // Reports the activity's own last loaded URL as the current page; BridgeTest shows that
        // another address makes the bridge answer "untrusted".
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun codeLoginStoresTheSessionThatTheConnectUses() {
        // The code is padded and has a space inside, and the login is still expected to succeed.
        val answer = JSONObject(bridge.invoke("auth:code", """{"code":" CODE 1234 "}""")).getJSONObject("data")
        assertTrue(answer.getBoolean("ok"))
        assertTrue(VpnPrefs.hasAccessCredentials(activity))
        assertTrue(VpnPrefs.getVlessLink(activity)!!.startsWith("vless://uuid@127.0.0.1:8447"))
    }

    @Test
    fun unknownAndEmptyCodesAreNotFound() {
        // An unknown code and an empty one must both give ok false with status 404.
        for (code in listOf("NOPE0000", "")) {
            val answer = JSONObject(bridge.invoke("auth:code", """{"code":"$code"}""")).getJSONObject("data")
            assertFalse(answer.getBoolean("ok"))
            assertEquals(404, answer.getInt("status"))
        }
        // Neither failed attempt may leave credentials behind.
        assertFalse(VpnPrefs.hasAccessCredentials(activity))
    }

    @Test
    fun logoutClearsTheSessionAndSendsTheToken() {
        bridge.invoke("auth:code", """{"code":"CODE1234"}""")
        // The token is set by hand after the login, so the logout is expected to send exactly this
        // value.
        activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("token", "tok-1").commit()
        bridge.invoke("auth:logout", "{}")
        assertFalse(VpnPrefs.hasAccessCredentials(activity))
        // The token reaches the backend only after auth:logout has returned, so the test polls
        // every 20 ms for up to 5 seconds.
        val deadline = System.currentTimeMillis() + 5000
        while (backend.loggedOut.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("tok-1"), backend.loggedOut)
    }

    @Test
    fun keyImportParsesTheServersKeys() {
        // Called directly, without the bridge, with the session id the accounts data knows.
        val bundle = KeyApi.fetch(base, "sid-1")
        assertEquals(listOf("amsterdam"), bundle.servers.map { it.id })
        assertTrue(bundle.servers[0].isReality)
        assertEquals("Pro", bundle.plan)
    }

    @Test
    fun seasonAndAiRouteComeFromTheSignedInAccount() {
        bridge.invokeAsync("account:season", "s0", "{}")
        // Before any login the season call must answer the page with false.
        assertTrue(answerTo(activity.web, "s0").startsWith("window.__capResolve(\"s0\", false"))
        bridge.invoke("auth:code", """{"code":"CODE1234"}""")
        bridge.invokeAsync("account:season", "s1", "{}")
        // After the code login, the same call must carry the account's season.
        assertTrue(answerTo(activity.web, "s1").contains("Winter"))
        bridge.invokeAsync("ai:ask", "a", "{}")
        assertTrue(answerTo(activity.web, "a").startsWith("window.__capResolve(\"a\", true"))
        // Switching route_mode to "ai" and reloading must fill UrlParser with the AI fallback link
        // and the AI domain list.
        activity.getSharedPreferences("meldatro_vpn_quick", 0).edit().putString("route_mode", "ai").commit()
        VpnPrefs.loadRoutingSettings(activity)
        assertTrue(online.meldatro.app.vpn.UrlParser.aiFallbackUri.contains("#AI"))
        assertEquals(listOf("gemini.google.com"), online.meldatro.app.vpn.UrlParser.ltUris)
    }

    @Test
    fun theFirstAiConnectTakesTheAiRouteAndBothExclusionLists() {
        bridge.invoke("auth:code", """{"code":"CODE1234"}""")
        bridge.invokeAsync("ai:ask", "a", "{}")
        answerTo(activity.web, "a")
        // With a null prepare result, VpnService.prepare reports consent as already given, so no
        // consent screen interrupts the connect.
        ShadowVpnService.setPrepareResult(null)
        fun connect(vpnOnly: Boolean): JSONObject {
            bridge.invokeAsync("vpn:connect", "c", """{"mode":"ai","exclude":["org.example.bank"],"vpnOnly":$vpnOnly}""")
            var start: android.content.Intent? = null
            // nextStartedService hands each started service out only once, so the lambda keeps the
            // first one it sees.
            waitFor { start = start ?: shadowOf(activity.application).nextStartedService; start != null }
            return JSONObject(File(start!!.getStringExtra("config_path")!!).readText())
        }
        val config = connect(false)
        assertTrue(config.getJSONArray("outbounds").toString(), config.getJSONArray("outbounds").toString().contains("\"ai-us\""))
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        // The AI app's package comes first, then the user's own exclusion.
        assertEquals("[\"org.example.ai\",\"org.example.bank\"]", tun.getJSONArray("exclude_package").toString())
        val only = connect(true).getJSONArray("inbounds").getJSONObject(0)
        // With vpnOnly the list flips: only the user's package is routed through the tunnel and no
        // exclude list is written.
        assertEquals("[\"org.example.bank\"]", only.getJSONArray("include_package").toString())
        assertFalse(only.has("exclude_package"))
    }
}
