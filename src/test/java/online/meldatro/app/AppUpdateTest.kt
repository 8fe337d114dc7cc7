/*
 * Tests of the self-update against local servers. The setup puts a freshly made Ed25519 public key
 * into SignedFetcher and a self-signed TLS certificate into the default HTTPS socket factory;
 * @After puts back the copies taken when the test object was made. publish() writes a signed
 * manifest for version 25 and the APK into the files map, which both servers answer from.
 * refusal() runs installUpdate and turns a thrown refusal into its message.
 */
package online.meldatro.app

import android.provider.Settings
import app.speedtest.SignedFetcher
import app.util.AppUpdater
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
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

/**
 * The APK self-update from a manifest signed with a key made here and served from this machine; the
 * APK comes over HTTPS from a local server whose certificate the test makes and trusts.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var activity: MainActivity
    /**
     * Keyed by request path without the leading slash; the manifest server and the APK server
     * share it.
     */
    private val files = HashMap<String, ByteArray>()
    private lateinit var manifests: HttpServer
    private lateinit var apks: HttpsServer
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val shippedKey = SignedFetcher.publicKey.copyOf()
    private val shippedTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    /** An APK of this program, from the build's resource package: version 24, not signed. */
    private val apk = File("target/aapt/resources.ap_").readBytes()

    @Before
    fun serve() {
        // The X.509 encoding of an Ed25519 key ends with the 32-byte raw key, so only those last
        // 32 bytes go into publicKey from offset 0.
        keys.public.encoded.copyInto(SignedFetcher.publicKey, 0, keys.public.encoded.size - 32)
        val handler = com.sun.net.httpserver.HttpHandler { ex ->
            val body = files[ex.requestURI.path.removePrefix("/")]
            // A length of -1 tells HttpServer there is no body, which suits the 404 case.
            ex.sendResponseHeaders(if (body == null) 404 else 200, (body?.size ?: -1).toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        // Port 0 lets the system pick a free port; the tests read it back from address.port.
        manifests = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
        // Only the unique path is wanted; the file is deleted so keytool creates the store itself
        // instead of finding an empty file.
        val store = File.createTempFile("tls", ".p12").apply { delete() }
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "local", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        // The same store supplies the server's key and the client's trust, so the client trusts
        // exactly this one certificate.
        tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers, null)
        // Only connections opened after this call use the new factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        apks = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls); createContext("/", handler); start()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The updater is expected to read its manifest from this URL instead of its usual source.
        activity.getSharedPreferences("meldatro_ui", 0).edit()
            .putString("apkTestManifest", "http://127.0.0.1:${manifests.address.port}/app.json").commit()
    }

    @After
    fun stop() {
        manifests.stop(0)
        apks.stop(0)
        shippedKey.copyInto(SignedFetcher.publicKey)
        HttpsURLConnection.setDefaultSSLSocketFactory(shippedTls)
    }

    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * exp is in seconds, one hour ahead by default; apkSha defaults to the real APK's hash, so
     * tests break just one field at a time.
     */
    private fun publish(exp: Long = System.currentTimeMillis() / 1000 + 3600, apkSha: String = sha(apk)) {
        val raw = JSONObject().put("package", activity.packageName).put("versionCode", 25).put("versionName", "2.5")
            .put("exp", exp).put("seq", 1).put("apkUrl", "https://127.0.0.1:${apks.address.port}/capy.apk")
            .put("sha256", apkSha).put("size", apk.size).toString().toByteArray()
        files["app.json"] = raw
        // The signature covers the exact bytes served as app.json, so any change to raw needs a
        // new signature.
        files["app.json.sig"] = Base64.getEncoder().encode(Signature.getInstance("Ed25519").apply { initSign(keys.private); update(raw) }.sign())
        files["capy.apk"] = apk
    }

    /**
     * Gives "installed" whenever installUpdate returns without throwing, whatever string it
     * returns; the cancel flag is what the cancel callback reports.
     */
    private fun refusal(cancel: Boolean = false) = try {
        AppUpdater.installUpdate(activity, { _: Double -> Unit }, { cancel })
        "installed"
    } catch (e: Exception) {
        e.message.orEmpty()
    }

    @Test
    fun theUpdateCheckReportsTheSignedManifestsVersion() {
        publish()
        val bridge = shadowOf(activity.web).getJavascriptInterface("AndroidBridge") as CapybaraBridge
        activity.web.webViewClient.onPageStarted(activity.web, shadowOf(activity.web).lastLoadedUrl, null)
        bridge.invokeAsync("app:checkUpdate", "u", "{}")
        var js = ""
        // Up to 250 rounds of 20 ms, so about 5 seconds, running the main looper each round so the
        // answer can reach the WebView.
        repeat(250) { if (!js.startsWith("window.__capResolve(\"u\"")) { Thread.sleep(20); ShadowLooper.idleMainLooper(); js = shadowOf(activity.web).lastEvaluatedJavascript ?: "" } }
        // The escaped quotes show that the update data reaches the page as a string inside the
        // JavaScript call.
        assertTrue(js, js.startsWith("window.__capResolve(\"u\", true") && js.contains("\\\"versionCode\\\":25") && js.contains("\\\"available\\\":true"))
    }

    @Test
    fun anExpiredManifestIsRefused() {
        publish(exp = System.currentTimeMillis() / 1000 - 10)
        // exp ten seconds in the past must be refused even though the signature is valid.
        assertTrue(refusal().contains("просрочен"))
    }

    @Test
    fun withoutInstallPermissionTheSettingOpensFirst() {
        publish()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // Without install permission, installUpdate must return "permission" and open the
        // unknown-sources setting instead of downloading.
        assertEquals("permission", AppUpdater.installUpdate(activity, { _: Double -> Unit }, { false }))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun theDownloadIsVerifiedAndAMismatchOrCancelStopsIt() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // A manifest whose hash belongs to other bytes must stop the download with this exact
        // message.
        publish(apkSha = sha("other".toByteArray()))
        assertEquals("sha256 mismatch", refusal())
        publish()
        // The cancel callback answering true must stop the download with "cancelled".
        assertEquals("cancelled", refusal(cancel = true))
        // The hash and size match and the file takes its final name; the package checks that follow
        // refuse this unsigned build before any installer opens.
        assertTrue(refusal() != "installed")
        // The finished file takes the name capy-25.apk from the manifest's versionCode, and no
        // .part file may remain.
        assertTrue(File(activity.cacheDir, "updates/capy-25.apk").exists())
        assertFalse(File(activity.cacheDir, "updates/capy-25.apk.part").exists())
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun aVerifiedApkOfTheSameSignerOpensTheInstaller() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        publish()
        // The package manager's part: what the downloaded archive and the installed app are signed with.
        fun signed(version: Long) = android.content.pm.PackageInfo().apply {
            packageName = activity.packageName
            longVersionCode = version
            signingInfo = org.robolectric.shadow.api.Shadow.newInstanceOf(android.content.pm.SigningInfo::class.java)
            shadowOf(signingInfo).setSignatures(arrayOf(android.content.pm.Signature("cafe01")))
        }
        // Registered at the path the download is expected to land on, so the archive check finds
        // version 25 there.
        shadowOf(activity.packageManager).setPackageArchiveInfo(File(activity.cacheDir, "updates/capy-25.apk").absolutePath, signed(25))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signed(24).signingInfo
        assertEquals("installer", AppUpdater.installUpdate(activity, { _: Double -> Unit }, { false }))
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives the APK through the updates content provider, not as a file path.
        assertEquals("content://online.meldatro.app.updates/updates/capy-25.apk", install.dataString)
    }
}
