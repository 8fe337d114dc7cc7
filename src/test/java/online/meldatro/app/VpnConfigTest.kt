/*
 * Checks parts of the VPN setup without a real tunnel. UrlParser's route-mode names and the
 * sing-box config it builds from a link are checked first. Then the startService helper, which
 * writes the config to the file lastConfigFile names before starting CapybaraVpnService. Last, the
 * home-screen widget's token-guarded stop action and its status text. Each test reads the result
 * from Robolectric's shadows of the application or the widget manager.
 */
package online.meldatro.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.util.VpnWidgetHelper
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.UrlParser
import online.meldatro.app.vpn.startService
import online.meldatro.app.widget.CapybaraVpnWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnConfigTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val link = "vless://id@198.51.100.7:8447?security=reality&pbk=PubKey1&sid=ab&sni=a.example#AMS"

    @Test
    fun routeModesAndTheTunInbound() {
        // Aliases map to the canonical mode names, and a null mode falls back to smart.
        assertEquals("youtube", UrlParser.normalizeRouteMode("YT"))
        assertEquals("full", UrlParser.normalizeRouteMode("global"))
        assertEquals("smart", UrlParser.normalizeRouteMode(null))
        // excludedPackages is shared state on UrlParser. The name containing a semicolon must not
        // reach the tun inbound's exclude_package list, and the last line empties the list again
        // for other tests.
        UrlParser.excludedPackages = listOf("org.example.bank", "bad;name")
        val cfg = JSONObject(UrlParser.buildSingBoxConfig(link, listOf("bypass.example"), "smart"))
        val tun = cfg.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("type"))
        assertEquals("[\"org.example.bank\"]", tun.getJSONArray("exclude_package").toString())
        assertTrue(cfg.toString().contains("198.51.100.7"))
        UrlParser.excludedPackages = emptyList()
    }

    @Test
    fun killSwitchReconnectFindsTheConfigTheStartSaved() {
        startService(ctx, """{"inbounds":[]}""", "AMS")
        // The start intent must carry the same path that lastConfigFile returns, so a reconnect
        // that looks up that file reads this start's config.
        assertTrue(CapybaraVpnService.lastConfigFile(ctx).exists())
        val started = shadowOf(ctx).nextStartedService
        assertEquals(CapybaraVpnService.ACTION_START, started.action)
        assertEquals(CapybaraVpnService.lastConfigFile(ctx).absolutePath, started.getStringExtra("config_path"))
    }

    @Test
    fun widgetStopNeedsTheInstallsToken() {
        val widget = CapybaraVpnWidget()
        // A wrong token must start nothing. Only the token from VpnWidgetHelper.getWidgetToken
        // lets ACTION_STOP reach the service.
        widget.onReceive(ctx, Intent(CapybaraVpnWidget.ACTION_STOP).putExtra("capy_widget_token", "forged"))
        assertNull(shadowOf(ctx).nextStartedService)
        widget.onReceive(ctx, Intent(CapybaraVpnWidget.ACTION_STOP)
            .putExtra("capy_widget_token", VpnWidgetHelper.getWidgetToken(ctx)))
        assertEquals(CapybaraVpnService.ACTION_STOP, shadowOf(ctx).nextStartedService.action)
    }

    @Test
    fun widgetShowsTheServicesState() {
        val manager = android.appwidget.AppWidgetManager.getInstance(ctx)
        // Registers a widget instance with the shadow manager, so updateAllWidgets has an id to
        // render into.
        val id = shadowOf(manager).createWidget(CapybaraVpnWidget::class.java, R.layout.capy_vpn_widget)
        fun status(): String {
            VpnWidgetHelper.updateAllWidgets(ctx)
            return shadowOf(manager).getViewFor(id).findViewById<android.widget.TextView>(R.id.widget_status_text).text.toString()
        }
        // The finally puts the shared running flag back even if the assertion fails, so later
        // tests see a stopped service.
        CapybaraVpnService.running = true
        try {
            assertEquals("Защищено", status())
        } finally {
            CapybaraVpnService.running = false
        }
        assertEquals("Не защищено", status())
    }
}
