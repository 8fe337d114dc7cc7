package online.meldatro.app

import android.content.Intent
import online.meldatro.app.vpn.CapybaraTileService
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnPermissionActivity
import online.meldatro.app.vpn.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A tap on the quick-settings tile (RunnableTask kind 10). */
@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun tap(): Intent? {
        Robolectric.buildService(CapybaraTileService::class.java).create().get().onClick()
        return shadowOf(ctx).nextStartedActivity
    }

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
    fun whileRunningStopsTheService() {
        CapybaraVpnService.running = true
        tap()
        assertEquals(CapybaraVpnService.ACTION_STOP, shadowOf(ctx).nextStartedService.action)
    }
}
