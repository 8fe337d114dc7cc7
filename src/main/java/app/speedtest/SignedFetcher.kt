/*
 * Downloads a file from a list of candidate URLs and accepts it only if a detached signature,
 * fetched from the same URL plus ".sig", verifies under the embedded public key via
 * Ed25519Math.verifySignature. fetchVerified tries the URLs in order and uses fetchBytes for both
 * the body and its signature. It returns the first verified body together with its directory
 * prefix. getVersionCode reads the installed app's version code.
 */
package app.speedtest

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object SignedFetcher {
    val publicKey = Base64.decode("Czv63+4Q6U0IRqtwsk71ysqMXkOart0ZWsJvW+t6Qlo=", Base64.DEFAULT)

    val baseUrls = listOf(
        "https://mirror-one.example/",
        "https://mirror-two.example/"
    )

    // downloads each url and its ".sig" file, returning the first whose signature verifies against publicKey
    fun fetchVerified(urls: List<String>): Pair<String, ByteArray> {
        var lastError: Exception? = null
        for (url in urls) {
            try {
                val bytes = fetchBytes(url)
                val sigRaw = String(fetchBytes("$url.sig"), Charsets.UTF_8)
                var ok = false
                try {
                    // Any exception from Base64 decoding or verification is swallowed, so a
                    // malformed signature is rejected like a failed one.
                    ok = Ed25519Math.verifySignature(publicKey, bytes, Base64.decode(sigRaw.trim(), Base64.DEFAULT))
                } catch (e: Exception) { }
                if (!ok) throw SecurityException("bad signature $url")
                return Pair(url.substringBeforeLast('/') + "/", bytes)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Rethrows the error from the last URL tried; an empty list yields IOException("no urls").
        throw lastError ?: IOException("no urls")
    }

    fun fetchBytes(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 20000
        conn.useCaches = false
        conn.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status other than 200 raises IOException, and the finally block disconnects in
            // every case.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} $url")
            return conn.inputStream.use(InputStream::readBytes)
        } finally {
            conn.disconnect()
        }
    }

    fun getVersionCode(ctx: Context): Int {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // On API 28 and above the long version code is truncated to Int.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    }
}
