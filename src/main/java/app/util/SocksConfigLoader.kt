/*
 * Builds a SOCKS5 outbound JSON object tagged "residential" from proxy credentials. load first
 * tries the JSON string saved under "capy.residentialSocks" in the private "capy_runtime"
 * preferences. If that is missing or invalid, it reads the bundled asset
 * "residential-socks.local.json". Both sources go through parse, which accepts only complete
 * credentials. load returns null when neither source yields usable credentials or the asset cannot
 * be read.
 */
package app.util

import android.content.Context
import online.meldatro.app.vpn.ProxyCredentials
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

internal object SocksConfigLoader {
   public fun load(context: Context): JSONObject? {
      val stored: String? = context.getSharedPreferences("capy_runtime", Context.MODE_PRIVATE)
         .getString("capy.residentialSocks", null)
      val credentials: ProxyCredentials? = parse(stored)
      if (credentials != null) {
         return toOutbound(credentials)
      } else {
         val text: String
         try {
            val reader: BufferedReader = BufferedReader(
               InputStreamReader(
                  context.getAssets().open("residential-socks.local.json"),
                  Charsets.UTF_8
               ),
               8192
            )

            // use closes the reader, and with it the asset stream, even when reading throws.
            text = reader.use { it.readText() }
         } catch (e: Exception) {
            return null
         }

         // Invalid asset JSON gives null, the same as a missing asset.
         return parse(text)?.let { toOutbound(it) }
      }
   }

   public fun toOutbound(credentials: ProxyCredentials): JSONObject {
      // version is written as the string "5", and the outbound is routed through the one tagged
      // "proxy".
      return JSONObject().put("type", "socks").put("tag", "residential")
         .put("server", credentials.server)
         .put("server_port", credentials.port)
         .put("version", "5")
         .put("username", credentials.username)
         .put("password", credentials.password)
         .put("detour", "proxy")
   }

   public fun parse(s: String?): ProxyCredentials? {
      // Null, empty or whitespace-only input is rejected without trying to parse it.
      if (s != null && !s.isBlank()) {
         val json: JSONObject
         try {
            json = JSONObject(s)
         } catch (e: Exception) {
            return null
         }

         // optString returns "" for a missing key, so each absent field fails the blank checks
         // below.
         val server: String = json.optString("server")
         val username: String = json.optString("username")
         val password: String = json.optString("password")
         // optInt also converts numeric strings, so "server_port": "1080" gives 1080, while a
         // missing or non-numeric value gives 0 and is rejected.
         val port: Int = json.optInt("server_port", 0)
         return if (server.isBlank() ||
               username.isBlank() ||
               password.isBlank() ||
               port <= 0)
            null
            else
            ProxyCredentials(server, port, username, password)
      } else {
         return null
      }
   }
}
