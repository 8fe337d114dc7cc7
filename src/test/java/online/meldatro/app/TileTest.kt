/*
 * Taps the quick-settings tile under Robolectric and checks what each tap launches. With no
 * session it opens the main app. With a session and a quick-connect link saved it opens the VPN
 * permission activity. While the shared running flag is set it sends a stop to CapybaraVpnService.
 * One test launches the permission activity itself: it starts the VPN, but sends an account marked
 * expired back to the app.
 */
package online.meldatro.app

import android.content.Intent
import online.meldatro.app.vpn.CapybaraTileService
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnPermissionActivity
import online.meldatro.app.vpn.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** A tap on the quick-settings tile (RunnableTask kind 10). */
@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Builds and creates a new tile service for each tap, then returns the activity the click
     * started, or null if it started none.
     */
    private fun tap(): Intent? {
        Robolectric.buildService(CapybaraTileService::class.java).create().get().onClick()
        return shadowOf(ctx).nextStartedActivity
    }

    /**
     * running is shared state that outlives a test, so it goes back to false after each one.
     */
    @After
    fun reset() { CapybaraVpnService.running = false }

    @Test
    fun withoutSessionOpensTheApp() {
        assertEquals(MainActivity::class.java.name, tap()!!.component!!.className)
    }

    @Test
    fun withASavedSessionStartsThePermissionTrampoline() {
        VpnUtils.saveSession(ctx, """{"access_code":"CODE1234"}""", true)
        ctx.getSharedPreferences("meldatro_vpn_quick", 0).edit()
            .putString("vless", "vless://id@127.0.0.1:443#A").commit()
        assertEquals(VpnPermissionActivity::class.java.name, tap()!!.component!!.className)
    }

    @Test
    fun trampolineStartsTheVpnButRefusesAnExpiredAccount() {
        VpnUtils.saveSession(ctx, """{"access_code":"CODE1234"}""", true)
        // A null prepare result means VPN consent counts as already given, so the activity can
        // start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val link = "vless://id@198.51.100.7:443?security=tls&sni=a.example#A"
        fun trampoline() = Robolectric.buildActivity(VpnPermissionActivity::class.java,
            Intent(ctx, VpnPermissionActivity::class.java).putExtra("vless", link)).setup()
        trampoline()
        assertEquals(CapybaraVpnService.ACTION_START, shadowOf(ctx).nextStartedService.action)
        // Same session and link, but with the expired flag set: the second launch must start no
        // service and open the app instead.
        ctx.getSharedPreferences("meldatro_vpn_quick", 0).edit().putBoolean("expired", true).commit()
        trampoline()
        assertNull(shadowOf(ctx).nextStartedService)
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun whileRunningStopsTheService() {
        CapybaraVpnService.running = true
        tap()
        assertEquals(CapybaraVpnService.ACTION_STOP, shadowOf(ctx).nextStartedService.action)
    }
}
