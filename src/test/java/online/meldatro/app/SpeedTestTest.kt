/*
 * Runs vpn:speedTest from a fresh activity against a given speed_base. It collects, in order, each
 * script the app evaluates until one resolves the call or a minute passes. One run uses a local
 * backend and the other a loopback port on which the error test expects the connection to fail.
 */
package online.meldatro.app

import backend.BackendStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** vpn:speedTest through SpeedTester against the speed paths of the stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    /**
     * Only changes of lastEvaluatedJavascript are recorded, so progress callbacks before the
     * answer are kept and a script seen twice in a row is stored once.
     */
    private fun run(base: String): List<String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("speed_base", base).commit()
        val web = shadowOf(activity.web)
        activity.web.webViewClient.onPageStarted(activity.web, web.lastLoadedUrl, null)
        (web.getJavascriptInterface("AndroidBridge") as CapybaraBridge).invokeAsync("vpn:speedTest", "s1", "{}")
        val seen = ArrayList<String>()
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline && seen.none { it.startsWith("window.__capResolve") }) {
            ShadowLooper.idleMainLooper()
            web.lastEvaluatedJavascript?.let { if (seen.lastOrNull() != it) seen.add(it) }
            Thread.sleep(10)
        }
        return seen
    }

    @Test
    fun measuresDownloadAndUploadWithProgressFirst() {
        val backend = BackendStub(File("examples/accounts.json").toPath(), 0)
        val seen = try { run("http://127.0.0.1:${backend.start()}") } finally { backend.stop() }
        val result = seen.last()
        assertTrue(result, result.startsWith("window.__capResolve(\"s1\", true,"))
        // The answer's data arrives as a JSON string literal. Wrapping it as the value of v lets
        // JSONObject unescape it before the inner object is parsed.
        val json = JSONObject(JSONObject("{\"v\":" + result.substringAfter("true, ").removeSuffix(");") + "}").getString("v"))
        assertTrue(json.toString(), json.getDouble("down") > 0 && json.getDouble("up") > 0)
        // At least one __capSpeedCb progress call for the down phase must come before the final
        // answer.
        assertTrue(seen.dropLast(1).any { it.contains("__capSpeedCb") && it.contains("\"phase\":\"down\"") })
    }

    @Test
    fun aServerThatIsDownGivesTheError() {
        // Nothing listens on loopback port 1 in this test's setup, so the call must fail and carry
        // the app's fixed error text for an unreachable server.
        val result = run("http://127.0.0.1:1").last()
        assertTrue(result, result.startsWith("window.__capResolve(\"s1\", false,") && result.contains("Сервер замера недоступен"))
    }
}
