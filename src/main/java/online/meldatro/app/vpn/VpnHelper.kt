/*
 * Parses tunnel settings out of a link and supervises an external helper process through shared
 * volatile fields. waitForHelper polls those fields until one of four things happens: a stop
 * request, a pending value, the helper exiting, or the deadline passing. stopHelper destroys the
 * process and resets the state.
 */
package online.meldatro.app.vpn

import android.util.Base64
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicReference

object VpnHelper {
    /**
     * Takes the text after "data=" up to the next '&', URL-decodes it, and reads it as URL-safe,
     * unpadded Base64 JSON that holds a "settings" object. Any parse failure, or a blank private
     * key, peer key or address, gives null. A missing mtu becomes 1280, only the first DNS entry
     * is kept ("a, b" keeps "a"), and empty allowed entries are dropped.
     */
    fun parseWgLink(link: String): Wg? {
        return try {
            val raw = link.indexOf("data=").takeIf { it != -1 }?.let { link.substring(it + 5) }.orEmpty()
            val decoded = URLDecoder.decode(raw.substringBefore('&'), "UTF-8")
            val data = JSONObject(String(Base64.decode(decoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            val cfg = data.getJSONObject("settings")
            val privateKey = cfg.getString("privateKey")
            val peerPublicKey = cfg.getString("peerPublicKey")
            val presharedKey = cfg.optString("presharedKey")
            val address = cfg.getString("tunnelAddress")
            val mtu = cfg.optInt("mtu", 1280)
            val dns = cfg.optString("dnsServers", "8.8.8.8").split(',').first().trim().ifBlank { "8.8.8.8" }
            val allowedIps = cfg.optString("allowedIPs", "0.0.0.0/0").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            Wg(
                privateKey = privateKey,
                peerPublicKey = peerPublicKey,
                presharedKey = presharedKey,
                address = address,
                mtu = mtu,
                dns = dns,
                allowedIps = allowedIps,
            ).takeIf { it.privateKey.isNotBlank() && it.peerPublicKey.isNotBlank() && it.address.isNotBlank() }
        } catch (error: Exception) {
            null
        }
    }

    // Returns 0 when stopRequested is set, 1 when a pending value is present,
    // 2 when the helper is missing or has exited, 3 on timeout.
    fun waitForHelper(timeoutMs: Long, requireListener: Boolean): Int {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // A missing process is reported as 2 before any stop request is checked.
            val proc = helperProcess ?: return 2
            if (stopRequested) return 0
            if (!proc.isAlive) {
                // Only the first exit that is seen records an error, so an earlier message is
                // kept.
                if (helperError == null) {
                    val code = try {
                        proc.exitValue()
                    } catch (_: Exception) {
                        -1
                    }
                    helperError = "helper завершился (код $code)"
                }
                return 2
            }
            if (requireListener && pendingValue.get() != null) return 1
            try {
                // Polls every 150 ms, and an interrupt ends the wait with 2.
                Thread.sleep(150)
            } catch (_: InterruptedException) {
                return 2
            }
        }
        return 3
    }

    @Synchronized
    fun stopHelper() {
        try {
            helperProcess?.destroy()
        } catch (_: Exception) {
        }
        helperProcess = null
        // Clearing these fields keeps the next waitForHelper call from returning 0 or 1 at once.
        stopRequested = false
        pendingValue.set(null)
    }

    @Volatile @JvmField var helperProcess: Process? = null
    @Volatile var stopRequested = false
    @Volatile @JvmField var helperGen = 0L
    @Volatile var helperError: String? = null
    val pendingValue = AtomicReference<String>(null)
    @Volatile var ready = false
    @Volatile var statusListener: ((String) -> Unit)? = null
    @Volatile var platformHook: ((Any) -> String)? = null
}
