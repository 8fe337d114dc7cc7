/*
 * Calls ProbeReceiver.onReceive directly with hand-built intents. One extra must land in the UI
 * prefs, and a probe run against a loopback TCP listener is read back as its summary line in
 * Robolectric's captured log for tag CapProbe.
 */
package online.meldatro.app

import android.content.Intent
import java.net.ServerSocket
import online.meldatro.app.diag.ProbeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The diagnostics receiver: QA settings the program reads, and a probe of a target on this machine. */
@RunWith(RobolectricTestRunner::class)
class ProbeReceiverTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun uiManifestOverrideIsTheSettingTheUpdaterReads() {
        ProbeReceiver().onReceive(ctx, Intent().putExtra("uiManifest", "http://127.0.0.1:1/m.json"))
        assertEquals("http://127.0.0.1:1/m.json",
            ctx.getSharedPreferences("meldatro_ui", 0).getString("testManifest", null))
    }

    @Test
    fun probeMeasuresALocalTarget() {
        // Port 0 picks a free port. The listener never calls accept, so TCP connects complete
        // through its backlog of 50.
        ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { server ->
            val target = "tcp:127.0.0.1:${server.localPort}"
            ProbeReceiver().onReceive(ctx, Intent().putExtra("tag", "t1").putExtra("targets", target)
                .putExtra("rounds", 3).putExtra("timeout", 2000))
            val deadline = System.currentTimeMillis() + 10_000
            fun summary() = ShadowLog.getLogsForTag("CapProbe").map { it.msg }.firstOrNull { it.startsWith("S t1 ") }
            // The summary can appear after onReceive returns, so the log is polled for up to ten
            // seconds.
            while (summary() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // Three rounds against a listening port must all succeed, giving ok=3/3 ahead of the
            // p50 figure.
            assertTrue(summary(), summary()!!.startsWith("S t1 $target ok=3/3 p50="))
        }
    }
}
