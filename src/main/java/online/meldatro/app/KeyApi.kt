/*
 * Fetches a key bundle from an HTTP API by code, turns the VLESS links in its JSON into at most
 * one server node per region (Warsaw or Amsterdam), and measures TCP connect time to a host. fetch
 * reads links from "happ_taps" and then "keys", and prefers Reality links. Other links are held
 * per region and used only where no Reality node was found. Servers come back with Warsaw first,
 * then Amsterdam.
 */
package online.meldatro.app

import android.net.Uri
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import online.meldatro.app.vpn.UrlParser
import org.json.JSONObject

object KeyApi {
    /**
     * The text fields are null when their JSON values are missing or blank.
     */
    data class Bundle(
        val servers: List<ServerNode>,
        val plan: String?,
        val until: String?,
        val username: String?
    )

    fun fetch(apiBase: String, code: String): Bundle {
        val base = apiBase.trimEnd('/')
        /**
         * Encoding the code keeps characters such as & or spaces from breaking the query string.
         */
        val url = URL("$base/api/import-keys?sid=${Uri.encode(code)}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 15000
            requestMethod = "GET"
        }
        /**
         * Reading throws on connection failure or an HTTP error status, and fetch lets that
         * exception reach the caller.
         */
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val o = JSONObject(text)
        val fallbackByRegion = mutableMapOf<String, String>()
        val nodes = mutableMapOf<String, ServerNode>()

        // Reality links become nodes right away; other links are kept as WebSocket fallbacks per region.
        fun addVless(vless: String?, labelHint: String) {
            // optString gives an empty string for a missing key, so the blank check also covers
            // absent fields.
            if (vless.isNullOrBlank() || !vless.startsWith("vless://")) return
            val hp = UrlParser.parseHostPort(vless) ?: return
            val isReality = vless.contains("security=reality")
            // Region is taken from the label, or guessed from the provider name / address prefix.
            val (id, name, flag) = when {
                // Label matches are checked before provider or address guesses. For example, "Aeza
                // Amsterdam" matches Amsterdam here, before the Aeza branch is reached.
                labelHint.contains("Warsaw", true) ||
                    labelHint.contains("Варшав", true) ||
                    labelHint.contains("🇵🇱") -> {
                    Triple("Warsaw", "Warsaw", "🇵🇱")
                }
                labelHint.contains("Amsterdam", true) ||
                    labelHint.contains("Амстердам", true) ||
                    labelHint.contains("🇳🇱") -> {
                    Triple("Amsterdam", "Amsterdam", "🇳🇱")
                }
                labelHint.contains("Aeza", true) || hp.first.startsWith("45.") -> {
                    Triple("Warsaw", "Warsaw", "🇵🇱")
                }
                labelHint.contains("Timeweb", true) || hp.first.startsWith("201.") -> {
                    Triple("Amsterdam", "Amsterdam", "🇳🇱")
                }
                else -> return
            }
            // Links whose region can't be recognised have already returned and are dropped.
            if (isReality) {
                // The first Reality link seen for a region wins, and later ones are ignored.
                if (nodes.containsKey(id)) return
                nodes[id] = ServerNode(id.lowercase(Locale.ROOT), name, flag, "VK Reality", hp.first, vless, true)
            } else {
                // putIfAbsent keeps only the first non-Reality link per region.
                fallbackByRegion.putIfAbsent(id, vless)
            }
        }

        /**
         * happ_taps are read before keys, so their links take precedence.
         */
        o.optJSONArray("happ_taps")?.let { taps ->
            for (i in 0 until taps.length()) {
                val t = taps.getJSONObject(i)
                addVless(t.optString("vless"), t.optString("label"))
            }
        }
        o.optJSONArray("keys")?.let { keys ->
            for (i in 0 until keys.length()) {
                val k = keys.getJSONObject(i)
                val label = k.optString("name")
                // Within each key, the reality link is tried before "v".
                addVless(k.optString("reality"), label)
                addVless(k.optString("v"), label)
            }
        }
        /**
         * Fallbacks fill only regions still lacking a Reality node, and they are marked false.
         */
        for ((id, vless) in fallbackByRegion) {
            if (nodes.containsKey(id)) continue
            val hp = UrlParser.parseHostPort(vless) ?: continue
            val (lid, lname, flag) = if (id == "Warsaw") {
                Triple("warsaw", "Warsaw", "🇵🇱")
            } else {
                Triple("amsterdam", "Amsterdam", "🇳🇱")
            }
            nodes[id] = ServerNode(lid, lname, flag, "WebSocket", hp.first, vless, false)
        }
        val ordered = listOfNotNull(nodes["Warsaw"], nodes["Amsterdam"])
        return Bundle(
            servers = ordered,
            plan = o.optString("plan").takeIf { it.isNotBlank() },
            until = o.optString("until").takeIf { it.isNotBlank() }
                ?: o.optString("expire").takeIf { it.isNotBlank() },
            username = o.optString("username").takeIf { it.isNotBlank() }
                ?: o.optString("user").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Returns the connect time in milliseconds, which includes host resolution. The time is raised
     * to at least 1 so that a success is never 0. Any failure or timeout gives null.
     */
    fun tcpPingMs(host: String, port: Int, timeoutMs: Int = 2500): Int? {
        val start = System.nanoTime()
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
        } catch (_: Exception) {
            null
        }
    }
}
