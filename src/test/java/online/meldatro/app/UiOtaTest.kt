/*
 * Runs UiOtaUpdater against a local HTTP server that serves a manifest, its Ed25519 signature and
 * the page the manifest lists. It checks that only a correctly signed, correctly hashed bundle for
 * an allowed build replaces the UI shipped in the app's assets. serve() swaps SignedFetcher's
 * public key for a key made per test and stores the server's manifest URL in the testManifest
 * preference. stop() restores the shipped key, because that array is shared by every test in the
 * process. publish() fills the in-memory map that the server answers from.
 */
package online.meldatro.app

import app.speedtest.SignedFetcher
import app.util.UiOtaUpdater
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The web UI over the air, from a manifest that this machine serves and a key made here. */
@RunWith(RobolectricTestRunner::class)
class UiOtaTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val files = HashMap<String, ByteArray>()
    private lateinit var server: HttpServer
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * Copied when the test instance is built, before serve() overwrites the array in place, so
     * stop() can put it back.
     */
    private val shippedKey = SignedFetcher.publicKey.copyOf()

    /**
     * An Ed25519 public key is 44 bytes in X.509 form. The copy below therefore starts at index 12
     * and writes only the 32 raw key bytes over the start of SignedFetcher.publicKey.
     */
    @Before
    fun serve() {
        // The test's public key stands in place of the shipped one (raw 32 bytes end the X.509 form).
        keys.public.encoded.copyInto(SignedFetcher.publicKey, 0, keys.public.encoded.size - 32)
        // Port 0 lets the system choose a free port, which is read back from server.address when
        // the URL is stored.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path.removePrefix("/")]
            // A length of -1 tells HttpServer there is no body, so unknown paths get an empty 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, (body?.size ?: -1).toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        ctx.getSharedPreferences("meldatro_ui", 0).edit()
            .putString("testManifest", "http://127.0.0.1:${server.address.port}/ui/manifest.json").commit()
    }

    @After
    fun stop() {
        server.stop(0)
        shippedKey.copyInto(SignedFetcher.publicKey)
    }

    private fun publish(manifest: JSONObject, page: ByteArray, signWith: java.security.PrivateKey = keys.private) {
        val raw = manifest.toString().toByteArray()
        files["ui/manifest.json"] = raw
        // The signature covers exactly the manifest bytes served and sits beside them,
        // Base64-encoded, under the .sig name.
        files["ui/manifest.json.sig"] = Base64.getEncoder().encode(
            Signature.getInstance("Ed25519").apply { initSign(signWith); update(raw) }.sign())
        // The page goes under the manifest's version, e.g. ui/3/index.html for version 3.
        files["ui/${manifest.getLong("version")}/index.html"] = page
    }

    /**
     * sha lets a test hash other bytes than the page it serves, so the listed digest no longer
     * matches. minBuild lets a test set a build range the app falls outside.
     */
    private fun manifest(page: ByteArray, sha: ByteArray = page, minBuild: Int = 1) = JSONObject()
        .put("minBuild", minBuild).put("maxBuild", 99).put("version", 3)
        .put("files", JSONObject().put("index.html",
            MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) }))

    /**
     * True while the updater still points at the UI in the app's assets, i.e. nothing was
     * installed.
     */
    private fun bundled() = UiOtaUpdater.getUiIndexUrl(ctx).startsWith("file:///android_asset/ui/")

    @Test
    fun aSignedManifestInstallsTheNewUi() {
        val page = "<html>new ui</html>".toByteArray()
        publish(manifest(page), page)
        UiOtaUpdater.updateUiFromManifest(ctx)
        val url = UiOtaUpdater.getUiIndexUrl(ctx)
        // The manifest's version 3 decides the install folder.
        assertTrue(url, url.endsWith("ui-ota/3/index.html"))
        assertEquals("<html>new ui</html>", File(url.removePrefix("file://")).readText())
    }

    @Test
    fun badSignatureBadHashAndOutOfRangeBuildAreRefused() {
        val page = "<html>x</html>".toByteArray()
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        for (publishIt in listOf<() -> Unit>(
            { publish(manifest(page), page, other) },
            { publish(manifest(page, sha = "other".toByteArray()), page) },
        )) {
            publishIt()
            // fail() throws an AssertionError, which is an Error and not an Exception, so the
            // catch does not swallow it and an accepted update still fails the test.
            try { UiOtaUpdater.updateUiFromManifest(ctx); fail("accepted") } catch (_: Exception) { }
            assertTrue(bundled())
        }
        // A minBuild of 25 is refused without an exception: the call returns normally and the
        // bundled UI stays.
        publish(manifest(page, minBuild = 25), page)
        UiOtaUpdater.updateUiFromManifest(ctx)
        assertTrue(bundled())
    }
}
