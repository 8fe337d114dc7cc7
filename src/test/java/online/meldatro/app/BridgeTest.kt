/*
 * Robolectric tests of CapybaraBridge called as the page calls it, through the object the WebView
 * registers as "AndroidBridge". Sync calls answer with JSON; async calls answer later by
 * evaluating window.__capResolve in the WebView, which lastJs and answerTo read back. @Before
 * marks the app's own page as started, because a page at another address is refused. Beyond calls,
 * the tests cover service status, traffic, deep links, ping, the app list, routing settings and UI
 * pushes.
 */
package online.meldatro.app

import android.content.Intent
import android.net.Uri
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.TrafficForwarder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** The bridge as the page calls it: through the object registered as "AndroidBridge". */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: CapybaraBridge

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
    }

    /**
     * Five rounds of the main looper give posted work time to reach the WebView before the last
     * evaluated script is read.
     */
    private fun lastJs(): String {
        repeat(5) { ShadowLooper.idleMainLooper() }
        return shadowOf(activity.web).lastEvaluatedJavascript
    }

    @Test
    fun syncCallsAnswerWithDataOrError() {
        assertEquals(false, JSONObject(bridge.invoke("vpn:status", "{}")).getJSONObject("data").getBoolean("connected"))
        // An unknown method name answers with an error of the form "unknown:" plus the name.
        assertEquals("unknown:nope", JSONObject(bridge.invoke("nope", "{}")).getString("error"))
        bridge.invoke("session:set", """{"sid":"s-1"}""")
        assertEquals("s-1", JSONObject(bridge.invoke("session:get", "{}")).getJSONObject("data").getString("sid"))
    }

    @Test
    fun aPageOutsideTheAppsUiIsNotTrusted() {
        // Once another address is reported as the current page, sync calls answer "untrusted" and
        // async calls carry it in their answer too.
        activity.web.webViewClient.onPageStarted(activity.web, "https://example.org/", null)
        assertEquals("untrusted", JSONObject(bridge.invoke("session:get", "{}")).getString("error"))
        bridge.invokeAsync("vpn:status", "c1", "{}")
        assertTrue(lastJs().contains("untrusted"))
    }

    @Test
    fun connectAsksForConsentAndARefusalAnswersThePage() {
        bridge.invokeAsync("vpn:connect", "c3", """{"vless":"vless://id@198.51.100.7:443","serverId":"ams"}""")
        var asked: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { asked = asked ?: shadowOf(activity).nextStartedActivityForResult; asked != null }
        // The consent screen is expected under request code 3; cancelling it must resolve c3 with
        // false and the consent message.
        assertEquals(3, asked!!.requestCode)
        shadowOf(activity).receiveResult(asked!!.intent, android.app.Activity.RESULT_CANCELED, null)
        val js = lastJs()
        assertTrue(js, js.startsWith("window.__capResolve(\"c3\", false,") && js.contains("Нужно разрешить VPN"))
    }

    @Test
    fun connectWithoutAKeyAnswersTheCodesError() {
        // Consent counts as given, so the empty key is the only thing that can fail the connect.
        ShadowVpnService.setPrepareResult(null)
        bridge.invokeAsync("vpn:connect", "c2", """{"vless":"","serverId":"ams"}""")
        val js = answerTo(activity.web, "c2")
        assertTrue(js, js.startsWith("window.__capResolve(\"c2\", false,"))
        assertTrue(js, js.contains("Нет ключа"))
    }

    @Test
    fun serviceStatusAndTrafficReachThePage() {
        // The activity registers itself as the service's status listener, so a message posted here
        // must reach the page through __capStatusCb.
        CapybaraVpnService.statusListener.get()!!.postMessage(true, "VPN активен", false)
        assertTrue(lastJs().contains("__capStatusCb") && lastJs().contains("VPN активен"))
        TrafficForwarder(activity, 1).onTrafficUpdate(10, 20, 300, 400)
        val js = lastJs()
        // downTotal must carry the fourth value given to onTrafficUpdate.
        assertTrue(js, js.contains("__capTrafficCb") && js.contains("\"downTotal\":400"))
    }

    @Test
    fun authDeepLinkReachesThePage() {
        // The key and the linked flag must be passed on to the page's __capDeepAuth handler.
        activity.handleAuthIntent(Intent(Intent.ACTION_VIEW, Uri.parse("meldatro://auth?key=abcdefgh12&linked=1")))
        val js = lastJs()
        assertTrue(js, js.startsWith("window.__capDeepAuth&&window.__capDeepAuth("))
        assertTrue(js, js.contains("abcdefgh12") && js.contains("linked"))
    }

    @Test
    fun connectDeepLinkTakesOnlyAWholeValidCode() {
        fun code(uri: String) = activity.extractConnectCode(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        // A whole code is taken as is; a too-short code or the auth host gives null.
        assertEquals("Abc_1234-x", code("meldatro://connect?code=Abc_1234-x"))
        assertNull(code("meldatro://connect?code=short"))
        assertNull(code("meldatro://auth?code=Abc_1234-x"))
        // Signed out, the login form gets the code; signed in, a dialog asks before logging out.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("meldatro://connect?code=Abc_1234-x"))
        activity.handleConnectIntent(link, code(link.dataString!!)!!)
        // The callback value is the page's answer to whether someone is signed in; "false" takes
        // the login-form path.
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(lastJs().contains("el.value=\"Abc_1234-x\"") && !lastJs().contains("logout()"))
        // Cleared so the same link is handled a second time.
        activity.lastIntentUri = null
        activity.handleConnectIntent(link, "Abc_1234-x")
        // "true" takes the signed-in path, which asks in a dialog before logging out.
        shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(lastJs().contains("try{logout()}catch(e){}") && lastJs().contains("Abc_1234-x"))
    }

    @Test
    fun pingTimesAListeningServerButNotAClosedPortOrLoopback() {
        // This machine's own non-loopback address, since the guard refuses what answers on loopback.
        val here = java.net.NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .first { it is java.net.Inet4Address && !it.isLoopbackAddress }.hostAddress
        java.net.ServerSocket(0, 5, java.net.InetAddress.getByName(here)).use { open ->
            val closed = java.net.ServerSocket(0, 5, java.net.InetAddress.getByName(here)).run { close(); localPort }
            val local = java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())
            val servers = org.json.JSONArray()
                .put(JSONObject().put("id", "up").put("host", here).put("port", open.localPort))
                .put(JSONObject().put("id", "down").put("host", here).put("port", closed))
                .put(JSONObject().put("id", "lo").put("vless", "vless://id@127.0.0.1:${local.localPort}?security=reality#L"))
            bridge.invokeAsync("vpn:pingAsync", "p", JSONObject().put("servers", servers).toString())
            val ms = answerData(answerTo(activity.web, "p")).getJSONArray("servers")
            // Closed only after the answer, so the loopback port was listening while it was
            // pinged.
            local.close()
            assertTrue(ms.toString(), ms.getJSONObject(0).getInt("ms") >= 1)
            // The closed port and the loopback server both come back with a null ms.
            assertTrue(ms.toString(), ms.getJSONObject(1).isNull("ms") && ms.getJSONObject(2).isNull("ms"))
        }
    }

    @Test
    fun appListAndSettingsActionsAnswerThePage() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A launcher entry the package manager will report, so app:listApps has one app with a
        // label.
        shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.mail"; name = "Main"; nonLocalizedLabel = "Mail" }
        })
        // Saved beforehand, so the answer's excluded list must show it.
        ExclusionsStore.save(activity, listOf("org.example.mail"))
        bridge.invokeAsync("app:listApps", "l", "{}")
        val apps = answerData(answerTo(activity.web, "l"))
        assertEquals("Mail", apps.getJSONArray("apps").getJSONObject(0).getString("label"))
        assertEquals("org.example.mail", apps.getJSONArray("excluded").getString(0))
        bridge.invokeAsync("app:openVpnSettings", "v", "{}")
        assertTrue(answerTo(activity.web, "v").startsWith("window.__capResolve(\"v\", true"))
        // The VPN settings screen must be opened with the system's VPN settings action.
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        bridge.invokeAsync("app:copyAsync", "cp", """{"value":"vless://copied"}""")
        answerTo(activity.web, "cp")
        // The copy must put the given value on the clipboard as the first item.
        val clip = activity.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals("vless://copied", clip.getItemAt(0).text.toString())
    }

    @Test
    fun connectStoresTheRouteModeExclusionsAndDirectDomains() {
        // "bad,name" is not a valid package name and must be dropped from the exclusions.
        bridge.invokeAsync("vpn:connect", "c4", """{"vless":"vless://id@198.51.100.7:443","mode":"full",
            "exclude":["org.example.bank","bad,name"],"vpnOnly":true,"directDomains":["intra.example"]}""")
        // The connect stores its settings asynchronously, so the test waits for the route mode
        // first.
        waitFor { activity.routingMode == "full" }
        assertEquals(listOf("org.example.bank"), online.meldatro.app.vpn.UrlParser.userExcludedPackages)
        assertTrue(online.meldatro.app.vpn.UrlParser.vpnOnly)
        assertEquals(listOf("intra.example"), online.meldatro.app.vpn.UrlParser.customDomains)
    }

    @Test
    fun slotTakenNetworkAndNightModeReachThePage() {
        online.meldatro.app.vpn.markSlotTaken("another VPN")
        // Marking the slot as taken must push __capVpnTaken to the page.
        assertEquals("window.__capVpnTaken&&window.__capVpnTaken()", lastJs())
        activity.pushGoodNetsState()
        // pushGoodNetsState must report false to the page's __capNet handler here.
        assertEquals("window.__capNet&&window.__capNet(false)", lastJs())
        val night = android.content.res.Configuration(activity.resources.configuration).apply {
            uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES or android.content.res.Configuration.UI_MODE_TYPE_NORMAL
        }
        activity.onConfigurationChanged(night)
        // Read straight from the WebView without idling, so the night flag must be pushed during
        // onConfigurationChanged itself.
        assertEquals("window.__capyNight&&window.__capyNight(true)", shadowOf(activity.web).lastEvaluatedJavascript)
        // The light flag must set light status bar icons on the window.
        bridge.invoke("app:systemBars", """{"light":true}""")
        lastJs()
        assertTrue(activity.window.insetsController!!.systemBarsAppearance and
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0)
    }
}
