/*
 * Drives VPN connect and disconnect the way the page does. Calls go through the CapybaraBridge
 * JavaScript interface, the service intent the app starts is taken from the shadow application and
 * run by hand as a CapybaraVpnService, and answers are read back as the last JavaScript evaluated
 * on the WebView. start() builds MainActivity, points the probe URLs at a local HTTP server
 * through hostNetwork and reports a page start before any bridge call. stop() restores the probe
 * list and the static running flag, which would otherwise carry into the next test. The last test
 * checks what SingBoxPlatform reports for interfaces once the active network loses its link
 * properties.
 */
package online.meldatro.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.TimeUnit
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.ProbeConfig
import online.meldatro.app.vpn.SingBoxPlatform
import online.meldatro.app.vpn.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** Connect and disconnect from the page through CapybaraVpnService on the libbox stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostTunBuilder::class])
class ConnectTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: CapybaraBridge
    private lateinit var probe: HttpServer
    /**
     * Copied when the test instance is built, before hostNetwork overwrites ProbeConfig.PROBE_URLS
     * in place, so stop() can write each entry back by index.
     */
    private val shippedProbes = ProbeConfig.PROBE_URLS.toList()

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        probe = hostNetwork(activity)
        bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
        // A null prepare result makes VpnService.prepare report the VPN as already allowed, so
        // connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        // asked lives in a companion object shared by every test, so it is cleared to hold only
        // this test's Builder calls.
        HostTunBuilder.asked.clear()
    }

    @After
    fun stop() {
        probe.stop(0)
        shippedProbes.forEachIndexed { i, url -> ProbeConfig.PROBE_URLS[i] = url }
        // running is static on CapybaraVpnService, so resetting it keeps one test's service state
        // out of the next test's checks.
        CapybaraVpnService.running = false
    }

    /**
     * Gives an empty string when nothing was evaluated, so startsWith checks simply fail and
     * waitFor retries.
     */
    private fun lastJs() = shadowOf(activity.web).lastEvaluatedJavascript ?: ""

    /** Signs in, connects from the page and runs the service that the app starts, until it reports connected. */
    private fun connect(): ServiceController<CapybaraVpnService> {
        VpnUtils.saveSession(activity, """{"access_code":"CODE1234","servers":[]}""", true)
        bridge.invokeAsync("vpn:connect", "c", """{"vless":"vless://id@198.51.100.7:443?security=reality&pbk=K&sid=ab#AMS","serverId":"AMS","mode":"full"}""")
        var start: android.content.Intent? = null
        // nextStartedService removes the intent it returns, so the first non-null one is kept
        // rather than replaced by a later null poll.
        waitFor { start = start ?: shadowOf(activity.application).nextStartedService; start != null }
        // The intent names a config file the app wrote, and its text must hold the server address
        // from the vless link and a tun entry.
        val config = File(start!!.getStringExtra("config_path")!!).readText()
        assertTrue(config, config.contains("198.51.100.7") && config.contains("\"tun\""))
        // Robolectric does not run started services by itself, so the service is built from that
        // intent and given start id 1 here.
        val service = Robolectric.buildService(CapybaraVpnService::class.java, start).create().startCommand(0, 1)
        // Waits for any answer to id c, then requires the success form, so a failure shows the
        // whole script in the assertion message.
        waitFor { lastJs().startsWith("window.__capResolve(\"c\"") }
        assertTrue(lastJs(), lastJs().startsWith("window.__capResolve(\"c\", true"))
        assertTrue(CapybaraVpnService.running)
        return service
    }

    @Test
    fun connectRunsTheServiceAndDisconnectStopsIt() {
        val service = connect()
        assertTrue(HostTunBuilder.asked.toString(), HostTunBuilder.asked.any { it.startsWith("address 172.19.0.1") })

        bridge.invokeAsync("vpn:disconnect", "d", "{}")
        // Disconnect starts the service again with ACTION_STOP instead of stopping it, and the
        // test delivers that intent as start id 2.
        val stopIntent = shadowOf(activity.application).nextStartedService
        assertEquals(CapybaraVpnService.ACTION_STOP, stopIntent.action)
        service.withIntent(stopIntent).startCommand(0, 2)
        waitFor { !CapybaraVpnService.running }
        assertFalse(CapybaraVpnService.running)
    }

    @Test
    fun noKillSwitchReconnectOnceTheAccountHasExpired() {
        val service = connect()
        activity.getSharedPreferences("meldatro_vpn_quick", 0).edit().putBoolean("expired", true).commit()
        service.get().serviceStop()
        waitFor { !CapybaraVpnService.running }
        // Advances the main looper three times by the first backoff delay, with real sleeps for
        // the app's other threads, so a scheduled reconnect would have had time to start the
        // service.
        repeat(3) { ShadowLooper.idleMainLooper(ProbeConfig.BACKOFF_DELAYS_MS[0], TimeUnit.MILLISECONDS); Thread.sleep(200) }
        assertFalse(CapybaraVpnService.running)
        // orEmpty turns a null error into a failed check with a message, not a crash.
        assertTrue(CapybaraVpnService.lastError, CapybaraVpnService.lastError.orEmpty().endsWith("нажми «Подключить»"))
    }

    @Test
    fun aPinnedUpstreamWhoseNetworkIsGoneIsReportedWithoutIpv6Scope() {
        // The host's interface with a link-local IPv6 address, as Wi-Fi interfaces have.
        val host = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()).firstOrNull { ni ->
            ni.interfaceAddresses.any { (it.address as? java.net.Inet6Address)?.isLinkLocalAddress == true }
        } ?: java.net.NetworkInterface.getByName("lo")
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // While the active network names the host interface, prewarmUpstream can pin it. Removing
        // the link properties afterwards leaves getInterfaces only the pinned upstream to report.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = host.name })
        val platform = SingBoxPlatform(Robolectric.buildService(CapybaraVpnService::class.java).create().get())
        platform.prewarmUpstream()
        shadowOf(cm).setLinkProperties(cm.activeNetwork, null)
        val reported = platform.getInterfaces().next()
        assertEquals(host.name, reported.name)
        val addresses = generateSequence { reported.addresses.takeIf { it.hasNext() }?.next() }.toList()
        assertEquals(host.interfaceAddresses.size, addresses.size)
        // Java's text form of a link-local Inet6Address carries a %scope suffix, and none may
        // reach the reported addresses.
        assertTrue(addresses.toString(), addresses.none { it.contains('%') })
    }
}
