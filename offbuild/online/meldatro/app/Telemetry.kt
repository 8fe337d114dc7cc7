/*
 * Builds device and network telemetry snapshots and delivers them to an events endpoint over
 * hand-made HTTPS connections that go around the app's own VPN tunnel. collect gathers build,
 * connectivity, telephony, VPN and caller-supplied probe fields. send wraps a snapshot in an event
 * envelope, skips it when the same signature was delivered within six hours, and otherwise posts
 * it. Envelopes that fail to post go into a capped queue in shared preferences, which flush later
 * drains. rawHttps resolves, connects, runs TLS and writes HTTP/1.1 by hand, and readResponse with
 * dechunk parses the reply.
 */
package online.meldatro.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.NetProbe
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object Telemetry {

    private const val TAG = "CapyTel"
    /**
     * Preferences file holding the cached "did" and "iid" ids and the "queue" array; throttle
     * state lives apart in "capy_telemetry".
     */
    private const val PREFS = "meldatro_tel"
    /**
     * Cap on queued envelopes; enqueue drops the oldest beyond it.
     */
    private const val MAX_QUEUE = 30
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val THROTTLE_MS = 6 * 60 * 60 * 1000L   // не слать чаще 1 снимка / 6ч / сеть
    /**
     * A missing key makes opt return null, so the result is "" rather than the text "null".
     */
    private fun propText(props: JSONObject, key: String): String = props.opt(key)?.toString().orEmpty()

    /** Стабильный анонимный id устройства (никакого raw ANDROID_ID/PII). */
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        // The id is computed once and then served from prefs, so it stays stable across calls.
        p.getString("did", null)?.let { return it }
        val raw = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) { null }
        // 32 hex chars of SHA-256 over "id:package" give a per-app value; the UUID fallback with
        // dashes removed is also 32 hex chars, so both forms have the same shape.
        val did = if (!raw.isNullOrBlank()) sha256("$raw:${ctx.packageName}").take(32)
                  else UUID.randomUUID().toString().replace("-", "")
        p.edit().putString("did", did).apply()
        return did
    }

    /** Стабильный анонимный id установки. */
    private fun installId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("iid", null)?.let { return it }
        // Unlike deviceId this keeps the dashed UUID form and never uses ANDROID_ID; collect
        // reports it as install_id.
        val id = UUID.randomUUID().toString()
        p.edit().putString("iid", id).apply()
        return id
    }


    /** База приёмки: ТОЛЬКО домен. Общий public endpoint /api/app/event. */
    private fun bases(): List<String> {
        // linkedSetOf keeps insertion order and collapses the entry that trimEnd makes equal to
        // the next, so post tries each distinct base once, primary first.
        val bases = linkedSetOf("https://events.example".trimEnd('/'), "https://events.example")
        bases.add("https://events-backup.example")
        return bases.toList()
    }

    /**
     * Отправка одного события на /api/app/event: базы пробуются по очереди.
     * Возвращает true, если на сервер ушло.
     */
    private fun post(ctx: Context, body: String): Boolean =
        bases().any { base -> runCatching { rawHttps(ctx, "$base/api/app/event", "POST", body, 5000)?.code in 200..299 }.getOrDefault(false) }

    private fun eventBody(ctx: Context, props: JSONObject): String {
        // Writes into the caller's props object, so send's argument comes back carrying these ids.
        props.put("device_uuid", DeviceIds.installId(ctx))
        props.put("android_id_sha256", DeviceIds.androidIdSha256(ctx))
        val sub = subCode(ctx); if (sub.isNotBlank()) props.put("sub_code", sub)
        // install_id carries this file's deviceId, while device_id carries DeviceIds.installId;
        // sub_code is added at both levels only when non-blank.
        val out = JSONObject().put("events", JSONArray().put(
            JSONObject().put("event", "device_telemetry").put("build", "1.9.142")
                .put("install_id", deviceId(ctx))
                .put("device_id", DeviceIds.installId(ctx)).also { if (sub.isNotBlank()) it.put("sub_code", sub) }
                .put("props", props)))
        return out.toString()
    }

    /**
     * Reads the session JSON and takes access_code, else sid, trimmed to 64 chars; missing prefs
     * give "{}", and any parse error gives "".
     */
    private fun subCode(ctx: Context): String = try {
        val j = JSONObject(ctx.getSharedPreferences("meldatro_session", Context.MODE_PRIVATE).getString("json", null) ?: "{}")
        (j.optString("access_code").ifBlank { j.optString("sid") }).trim().take(64)
    } catch (_: Throwable) { "" }

    /** Добавить сырое событие в офлайн-очередь (≤ MAX_QUEUE). */
    private fun enqueue(ctx: Context, body: String) {
        val p = prefs(ctx)
        val arr = try { JSONArray(p.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }
        arr.put(body)                          // body уже полный event-конверт
        // E.g. a 31st entry makes the length 31, one removal at index 0 leaves the newest 30.
        while (arr.length() > MAX_QUEUE) arr.remove(0)  // срезаем старое
        p.edit().putString("queue", arr.toString()).apply()
    }

    /**
     * Собрать телеметрию о сети/окружении: тип подключения, оператор, SIM, роуминг,
     * платформа (мобилка), все наши probe-поля из js (has_internet, net_state,
     * world_ms, ru_ms, consent, screen…), статус VPN, app_version/app_code и публичный IP.
     */
    fun collect(ctx: Context, js: JSONObject): JSONObject {
        val out = JSONObject()
        out.put("schema", 1)
        out.put("device_id", deviceId(ctx))
        out.put("install_id", installId(ctx))
        out.put("ts", System.currentTimeMillis())
        out.put("tz", TimeZone.getDefault().id)
        out.put("locale", Locale.getDefault().toLanguageTag())
        out.put("platform", "android")
        out.put("model", Build.MODEL ?: "")
        out.put("manufacturer", Build.MANUFACTURER ?: "")
        out.put("brand", Build.BRAND ?: "")
        out.put("android", Build.VERSION.RELEASE ?: "")
        out.put("sdk", Build.VERSION.SDK_INT)
        out.put("app_version", "1.9.142")
        out.put("app_code", 213)

        // тип сети (через underlying-сеть, а не дефолтную)
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val net = underlying(ctx)
            // Capabilities come from the network outside the tunnel, so a running VPN doesn't
            // report its own transport here.
            val nc = if (net != null && cm != null) cm.getNetworkCapabilities(net) else null
            out.put("net_type", when {
                nc == null -> "none"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            })
            if (nc != null) {
                // NOT_METERED absent means metered, hence the negation.
                out.put("net_metered", !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                out.put("net_validated", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                out.put("link_down_kbps", nc.linkDownstreamBandwidthKbps)
            }
        } catch (_: Throwable) { out.put("net_type", "unknown") }

        // оператор / SIM / роуминг
        try {
            val tm = ctx.getSystemService(TelephonyManager::class.java)
            if (tm != null) {
                out.put("operator", tm.networkOperatorName ?: "")
                out.put("operator_mccmnc", tm.networkOperator ?: "")
                out.put("sim_operator", tm.simOperatorName ?: "")
                out.put("sim_country", tm.simCountryIso ?: "")
                // Caught on its own so a roaming-query failure still keeps the operator fields
                // already written.
                out.put("roaming", try { tm.isNetworkRoaming } catch (_: Throwable) { false })
            }
        } catch (_: Throwable) {}

        // состояние нашего VPN + переданные probe-поля показа
        out.put("vpn_running", CapybaraVpnService.running)
        out.put("vpn_server", CapybaraVpnService.currentLabel)
        // Probe fields are copied only when present, so absent keys stay absent instead of
        // becoming null.
        for (k in listOf("has_internet", "net_state", "world_ms", "ru_ms", "consent", "screen", "ui")) {
            if (js.has(k)) out.put(k, js.get(k))
        }
        // публичный IP (пусто, если не получен)
        out.put("public_ip", runCatching { publicIp(ctx) }.getOrNull() ?: "")
        return out
    }

    /** Публичный IP через https://ipv4-internet.yandex.net/api/v0/ip → "A.B.C.D" (без JSON).
     *  Возвращаем null, если хост недоступен или ответ не похож на адрес — без фейкового значения. */
    private fun publicIp(ctx: Context): String? {
        val resp = rawHttps(ctx, "https://ipv4-internet.yandex.net/api/v0/ip", "GET", null, 3000) ?: return null
        // A non-2xx status is treated like an unreachable host.
        if (resp.code !in 200..299) return null
        // Quotes are stripped in case the body comes back as a JSON string.
        val ip = resp.body.trim().trim('"')
        // грубая валидация IPv4/IPv6
        return if (Pattern.compile("^[0-9a-fA-F:.]{3,45}$").matcher(ip).matches()) ip else null
    }

    /**
     * Отправить текущий снимок телеметрии; если не ушло — кладём в очередь на следующий раз.
     * true — отправлено (или пропущено по throttle).
     */
    fun send(ctx: Context, props: JSONObject): Boolean {
        // 6h throttle: шлём НЕ чаще 1 снимка / 6ч на одну комбинацию сеть+оператор.
        val sig = listOf("public_ip", "net_type", "operator_mccmnc", "net_state", "has_internet", "consent")
            .joinToString("|") { propText(props, it) } + "|1.9.142|" + subCode(ctx).hashCode()
        // Throttle state is kept apart from the queue prefs, so flush never touches it.
        val tp = ctx.getSharedPreferences("capy_telemetry", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Throttled only when the signature matches and 0 ≤ now − last_at < 21,600,000; a clock
        // moved backwards gives a negative gap and sends again.
        if (tp.getString("last_key", null) == sig && now - tp.getLong("last_at", 0) in 0 until THROTTLE_MS) {
            Log.i(TAG, "telemetry throttled (same net, <6h)"); return true
        }
        val body = eventBody(ctx, props)
        val ok = post(ctx, body)
        // The signature is stored only on success, so a failed snapshot is retried on the next
        // send as well as being queued.
        if (!ok) enqueue(ctx, body) else tp.edit().putString("last_key", sig).putLong("last_at", now).apply()
        Log.i(TAG, "telemetry sent=$ok net=${props.optString("net_type")} state=${props.optString("net_state")}")
        return ok
    }

    /** Дренировать очередь. Вернёт число доставленных. */
    fun flush(ctx: Context): Int {
        val p = prefs(ctx)
        // A corrupt queue string is treated as empty.
        val arr = try { JSONArray(p.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return 0
        var sent = 0; val keep = JSONArray()
        for (i in 0 until arr.length()) {
            val body = arr.optString(i)
            // Failed entries keep their order in keep; blank entries are dropped in either case.
            if (body.isNotBlank() && post(ctx, body)) sent++ else if (body.isNotBlank()) keep.put(body)
        }
        // The queue is replaced with just the undelivered bodies.
        p.edit().putString("queue", keep.toString()).apply()
        return sent
    }

    /**
     * A corrupt queue counts as 0.
     */
    fun queued(ctx: Context): Int = try { JSONArray(prefs(ctx).getString("queue", "[]")).length() } catch (_: Exception) { 0 }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Код и тело HTTP-ответа. */
    private data class HttpResponse(val code: Int, val body: String)

    /**
     * Сырой HTTPS GET/POST:
     *  • DNS     — getAllByName underlying-сети (или системный), предпочтительно IPv4
     *  • HTTPS   — вручную через TLS-сокет, защищённый от туннеля (protect) или привязанный к underlying Network (bindSocket)
     *
     * Возвращает код и тело ответа; null — хост недоступен/handshake или проверка имени хоста не прошли.
     */
    private fun rawHttps(ctx: Context, url: String, method: String,
                         body: String?, timeoutMs: Int): HttpResponse? {
        val u = URL(url)
        val host = u.host
        val port = if (u.port > 0) u.port else 443
        val path = (u.path.ifBlank { "/" }) + (u.query?.let { "?$it" } ?: "")
        val net = underlying(ctx)                      // Network, подключённый ВНЕ туннеля
        /**
         * Lookup happens before the try, so resolution errors propagate to the caller; post and
         * collect catch them with runCatching.
         */
        val addrs = (net?.getAllByName(host) ?: InetAddress.getAllByName(host))
        val addr = addrs.firstOrNull { it is Inet4Address }
            ?: (net?.getAllByName(host) ?: InetAddress.getAllByName(host)).first()
        return try {
            val sock = Socket()
            try {
                val svc = CapybaraVpnService.instance
                // While the VPN runs, protect keeps the socket out of the tunnel; otherwise it is
                // bound to the underlying network when there is one.
                if (svc != null && CapybaraVpnService.running) svc.protect(sock) else net?.bindSocket(sock)
                sock.soTimeout = timeoutMs
                sock.connect(InetSocketAddress(addr, port), timeoutMs)
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(sock, host, port, true) as SSLSocket
                ssl.use {
                    // SNI is set explicitly because the connection was made to an address, not the
                    // host name.
                    val sp = it.sslParameters; sp.serverNames = listOf(SNIHostName(host)); it.sslParameters = sp
                    it.soTimeout = timeoutMs; it.startHandshake()
                    // SSLSocket does not check host names on its own, so the default verifier is
                    // run on the session after the handshake.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, it.session)) return null
                    val bodyBytes = body?.toByteArray(Charsets.UTF_8)
                    val req = buildString {
                        append("$method $path HTTP/1.1\r\nHost: $host\r\n")
                        append("User-Agent: Capybara-Android/1.9.142 (${Build.MODEL}; Android ${Build.VERSION.RELEASE})\r\n")
                        append("X-Capy-Platform: android\r\nX-Capy-Version: 1.9.142\r\n")
                        append("X-Capy-Device: ${("${Build.MANUFACTURER} ${Build.MODEL}").replace(Regex("[\\r\\n]"), "").take(60)}\r\n")
                        append("X-Capy-Device-Id: ${DeviceIds.installId(ctx)}\r\n")
                        // Connection: close lets readResponse read the reply until the stream
                        // ends.
                        append("Accept: */*\r\nConnection: close\r\n")
                        // Content-Length uses the UTF-8 byte count, so "é" counts as 2, not 1.
                        if (bodyBytes != null) append("Content-Type: application/json\r\nContent-Length: ${bodyBytes.size}\r\n")
                        append("\r\n")
                    }
                    val os = it.outputStream
                    os.write(req.toByteArray(Charsets.US_ASCII)); if (bodyBytes != null) os.write(bodyBytes); os.flush()
                    readResponse(it.inputStream)
                }
            } finally { runCatching { sock.close() } }
        } catch (e: Exception) {
            Log.d(TAG, "$host: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Простейший HTTP/1.1 разбор ответа (статус + тело, с поддержкой chunked). */
    private fun readResponse(inp: InputStream): HttpResponse {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192); var n: Int
        // Stops at EOF or after passing 256 KiB; since the check follows a write, up to 8191 more
        // bytes may be kept.
        while (inp.read(buf).also { n = it } > 0) { out.write(buf, 0, n); if (out.size() > 256 * 1024) break }
        val data = out.toByteArray()
        // разделяем заголовки/тело по \r\n\r\n
        val sep = indexOf(data, "\r\n\r\n".toByteArray())
        val head = String(data, 0, if (sep >= 0) sep else data.size, Charsets.US_ASCII)
        // The second token of the status line: "HTTP/1.1 204 No Content" gives 204; a malformed
        // line gives 0, which callers treat as failure.
        val code = head.lineSequence().firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: 0
        var body = if (sep >= 0) data.copyOfRange(sep + 4, data.size) else ByteArray(0)
        // Header detection is a case-insensitive substring match on the whole head.
        if (head.lowercase().contains("transfer-encoding: chunked")) body = dechunk(body)
        return HttpResponse(code, String(body, Charsets.UTF_8))
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray): Int {
        // Naive scan; when hay is shorter than needle the range is empty and -1 results.
        outer@ for (i in 0..(hay.size - needle.size)) { for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer; return i }
        return -1
    }

    /** Декодирование Transfer-Encoding: chunked. */
    private fun dechunk(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(); var i = 0
        while (i < data.size) {
            // lineEnd is relative to i, so it is both the size-line length and the offset to the
            // CRLF.
            val lineEnd = indexOf(data.copyOfRange(i, data.size), "\r\n".toByteArray()); if (lineEnd < 0) break
            // Chunk extensions after ';' are ignored.
            val sizeStr = String(data, i, lineEnd, Charsets.US_ASCII).substringBefore(';').trim()
            val size = sizeStr.toIntOrNull(16) ?: break
            val start = i + lineEnd + 2
            // A zero-size chunk or one running past the data ends decoding; trailers are never
            // read.
            if (size == 0 || start + size > data.size) break
            // E.g. "5\r\nhello\r\n0\r\n\r\n": size 5, start 3, writes "hello", then i = 10 where
            // "0" ends the loop.
            out.write(data, start, size); i = start + size + 2
        }
        return out.toByteArray()
    }

    /**
     * Underlying-сеть для raw-запросов телеметрии (из NetProbe).
     * null → идём без привязки к конкретной сети.
     */
    @Suppress("DEPRECATION")
    private fun underlying(ctx: Context): Network? = NetProbe.underlying(ctx)
}
