/*
 * Sends blocking JSON requests to a backend and always returns a JSONObject instead of throwing.
 * The base URL comes from the stored "api_base" preference, else the build config. A bearer token
 * from the same preferences file is attached when auth is requested. Parsed replies get an added
 * "_status" field. Unparsable replies become a message plus the status, and any failure to connect
 * or exchange data becomes status 0 with error "network". withDeviceInfo adds device id, name and
 * platform to a request body.
 */
package app.speedtest

import android.content.Context
import android.os.Build
import android.provider.Settings
import online.meldatro.app.vpn.VpnUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ApiClient {
    /** The backend's address: the "api_base" setting when one is stored, else the built-in one. */
    fun apiBase(ctx: Context): String =
        ctx.getSharedPreferences("meldatro_app_auth", Context.MODE_PRIVATE).getString("api_base", null)
            ?: online.meldatro.app.BuildConfig.API_BASE

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun request(
        ctx: Context,
        method: String?,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true
    ): JSONObject {
        try {
            val connection =
                URL(apiBase(ctx).trimEnd('/') + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            if (auth) {
                val token = authToken(ctx)
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer $token")
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Non-2xx replies are read from the error stream, so a server's JSON error body still
            // reaches the caller; that stream can be null, leaving raw null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }
            return try {
                // A null or empty body makes JSONObject("") throw, so a 502 HTML page or an empty
                // reply yields the fallback message with "(502)" and _status 502.
                JSONObject(raw ?: "").put("_status", status)
            } catch (ignored: Exception) {
                JSONObject()
                    .put("message", "Сервер недоступен ($status)")
                    .put("_status", status)
            }
        } catch (ignored: Exception) {
            return JSONObject()
                .put("_status", 0)
                .put("error", "network")
                .put("message", "Нет связи с сервером")
        }
    }

    fun authToken(ctx: Context): String? {
        val prefs = ctx.getSharedPreferences("meldatro_app_auth", Context.MODE_PRIVATE)
        val token = VpnUtils.readPref(prefs, "token")
        // A blank stored token counts as absent, so no empty "Bearer " header is ever sent.
        return if (token.isNullOrBlank()) null else token
    }

    fun withDeviceInfo(ctx: Context, base: JSONObject): JSONObject {
        val deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        return base
            .put("device_id", deviceId ?: "")
            .put("device_name", deviceName())
            .put("platform", "android")
    }

    fun deviceName(): String {
        // trim drops the trailing space when MODEL is empty; take(60) caps the length.
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(60)
    }
}
