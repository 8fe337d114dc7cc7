/*
 * Exercises each sign-in route of the page against a local backend loaded from
 * examples/accounts.json on a free port. Calls go through CapybaraBridge.invokeAsync with a call
 * id, and answerTo waits for the __capResolve script for that id. start() sets the app's api_base
 * to that backend before the page-start call and resets the static GoogleSignIn switches. Google,
 * Telegram and scanning are driven from the test itself: it sets GoogleSignIn fields, posts the
 * bot's confirmation to the backend, and reads or cancels through CodeScanner.current.
 */
package online.meldatro.app

import android.content.Intent
import app.util.VpnPrefs
import backend.BackendStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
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
import scanner.CodeScanner
import signin.GoogleSignIn

/** The page's sign-in actions and the code scanner, through the bridge to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var backend: BackendStub
    private lateinit var base: String
    private lateinit var activity: MainActivity
    private lateinit var bridge: CapybaraBridge

    @Before
    fun start() {
        // Port 0 lets the backend choose a free port, which start() returns to build base.
        backend = BackendStub(File("examples/accounts.json").toPath(), 0)
        base = "http://127.0.0.1:${backend.start()}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("meldatro_app_auth", 0).edit().putString("api_base", base).commit()
        bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
        // These GoogleSignIn fields are static and outlive a test, so both are reset here.
        GoogleSignIn.accountToken = null
        GoogleSignIn.userCancels = false
    }

    @After
    fun stop() = backend.stop()

    /** The page's answer to call id: (ok, data). */
    private fun outcomeOf(id: String) =
        answerTo(activity.web, id).let { it.startsWith("window.__capResolve(\"$id\", true") to answerData(it) }

    /**
     * Requires both stored access credentials and the ApiClient token, which every route in the
     * first test must set to the same value.
     */
    private fun signedIn() = VpnPrefs.hasAccessCredentials(activity) &&
        app.speedtest.ApiClient.authToken(activity) == "tok-code1234"

    @Test
    fun keyGoogleAndAppleTicketSignInsStoreTheSession() {
        GoogleSignIn.accountToken = "google-id-token-1"
        for ((method, payload) in listOf("auth:key" to """{"key":"KEY-5678-ABCD"}""", "auth:google" to "{}",
            "auth:appleTicket" to """{"ticket":"apple-ticket-0001"}""")) {
            // Removing the token before each route means signedIn can only pass on a token that
            // this route stored.
            activity.getSharedPreferences("meldatro_app_auth", 0).edit().remove("token").commit()
            bridge.invokeAsync(method, method, payload)
            val (ok, data) = outcomeOf(method)
            assertTrue("$method $data", ok && signedIn())
            // Logs out between routes so each one starts signed out.
            bridge.invoke("auth:logout", "{}")
        }
    }

    @Test
    fun unknownOrCancelledSignInsAnswerWithTheirError() {
        bridge.invokeAsync("auth:key", "k", """{"key":"NOPE-0000"}""")
        assertFalse(outcomeOf("k").first)
        // accountToken is still null from start(), so Google sign-in finds no account and answers
        // with that error text.
        bridge.invokeAsync("auth:google", "none", "{}")
        assertEquals("На телефоне нет аккаунта Google", outcomeOf("none").second.getString("error"))
        GoogleSignIn.userCancels = true
        bridge.invokeAsync("auth:google", "g", "{}")
        assertEquals("cancelled", outcomeOf("g").second.getString("error"))
        // None of the failed attempts may leave credentials behind.
        assertFalse(VpnPrefs.hasAccessCredentials(activity))
    }

    @Test
    fun telegramSignInCompletesWhenTheBotConfirms() {
        bridge.invokeAsync("auth:telegram", "t", "{}")
        var opened: Intent? = null
        waitFor { opened = opened ?: shadowOf(activity).nextStartedActivity; opened != null }
        // The bot link the app opens carries the sign-in nonce in its start parameter.
        val nonce = opened!!.data!!.getQueryParameter("start")
        assertTrue(opened!!.dataString!!.startsWith("https://t.me/example_vpn_bot"))
        // Posts the confirmation for that nonce to the backend, after which the pending call t
        // must resolve as success.
        val confirm = URL("$base/api/telegram/confirm").openConnection() as HttpURLConnection
        confirm.doOutput = true
        confirm.outputStream.use { it.write("""{"nonce":"$nonce","telegram_id":"1001"}""".toByteArray()) }
        assertEquals(200, confirm.responseCode)
        assertTrue(outcomeOf("t").first)
        assertTrue(signedIn())
    }

    @Test
    fun aScanAnswersWithItsTextAndACancelWithTheCodesMessage() {
        bridge.invokeAsync("app:scanQr", "s1", "{}")
        waitFor { CodeScanner.current != null }
        // read hands the text to the waiting call, which answers with it under text.
        CodeScanner.current.read("vless://id@127.0.0.1:443#A")
        assertEquals("vless://id@127.0.0.1:443#A", outcomeOf("s1").second.getString("text"))
        // Cleared so the second waitFor sees the new scanner and not the one left from the first
        // call.
        CodeScanner.current = null
        bridge.invokeAsync("app:scanQr", "s2", "{}")
        waitFor { CodeScanner.current != null }
        CodeScanner.current.cancel()
        assertEquals("cancelled", outcomeOf("s2").second.getString("error"))
    }
}
