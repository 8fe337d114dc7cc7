/*
 * Starts CapybaraVpnService directly with an ACTION_START intent. It checks that the service
 * refuses when no session is saved, or when the saved account is flagged expired. A refusal leaves
 * running false and puts the reason in lastError.
 */
package online.meldatro.app

import android.content.Intent
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service's own checks: no start without a session, none for an expired account. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun start() {
        val intent = Intent(ctx, CapybaraVpnService::class.java).setAction(CapybaraVpnService.ACTION_START)
            .putExtra(CapybaraVpnService.EXTRA_CONFIG_PATH, "/nonexistent").putExtra(CapybaraVpnService.EXTRA_LABEL, "AMS")
        // startCommand(0, 1) hands the intent to the service as onStartCommand would get it, with
        // flags 0 and start id 1.
        Robolectric.buildService(CapybaraVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun startWithoutSessionIsRefused() {
        start()
        assertFalse(CapybaraVpnService.running)
        assertEquals(CapybaraVpnService.ERR_NO_SESSION, CapybaraVpnService.lastError)
    }

    @Test
    fun startForAnExpiredAccountIsRefused() {
        VpnUtils.saveSession(ctx, """{"access_code":"CODE1234"}""", true)
        // The session alone would pass; this flag in the quick preferences is what triggers the
        // expired-account refusal.
        ctx.getSharedPreferences("meldatro_vpn_quick", 0).edit().putBoolean("expired", true).commit()
        start()
        assertFalse(CapybaraVpnService.running)
        assertEquals("Подписка закончилась — продлите доступ в приложении", CapybaraVpnService.lastError)
    }
}
