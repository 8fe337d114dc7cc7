package online.meldatro.app

import android.content.Context
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream

/**
 * OTA обновление веб-интерфейса (HTML/CSS/JS внутри нативного APK) без выкладки
 * новой APK.
 *
 * Как это работает:
 *  1) запрашиваем манифест (несколько зеркал, первый ответивший с валидной
 *     подписью выигрывает);
 *  2) если manifest.version > установленной и minNative ≤ текущего нативного —
 *     качаем zip, проверяем SHA-256, разворачиваем в filesDir/ui-ota/v<VERSION>/;
 *  3) на следующем старте грузится file:// OTA-копия вместо встроенной;
 *  4) если новый UI не подтвердил себя (markGood) за 2 запуска —
 *     авто-rollback к предыдущей OTA или к встроенному UI.
 *
 * Безопасность: ECDSA-P256 подпись самого манифеста, проверка SHA-256 zip'а,
 * whitelist https, лимиты размера, защита от zip-slip при распаковке.
 */
object UiUpdater {

    /** Встроенная версия веб-интерфейса — фоллбэк когда OTA-папки нет. */
    private fun bundledVersion() = 21300

    /** Версия нативной части, с которой сравнивается minNative. */
    private const val NATIVE_VERSION = 213

    private const val PREFS = "meldatro_ui"
    private const val TAG = "UiUpdater"
    private const val MAX_ZIP = 60L * 1024 * 1024        // 60 МБ
    private const val MAX_UNZIPPED = 120L * 1024 * 1024   // защита от zip-bomb

    // ECDSA-P256 публичный ключ для проверки подписи манифеста.
    private const val PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4r6anBGD6G1LTUBcUwZdNT74bN2wHDtXACmFab0J4JzMtmdA48SoHmo8fjsKQQubF9SuVvy0Op5ZTDsIkbzcTg=="

    private val MANIFESTS = listOf(
        "https://ui-mirror-a.example/app-ui/android/manifest.json",
        "https://ui-mirror-b.example/app-ui/android/manifest.json",
        "https://203.0.113.25:8443/app-ui/android/manifest.json"
    )

    /** Результат первого проверочного шага — нужно ли обновиться. */
    class Offer(val version: Int, val minNative: Int, val sha256: String,
                val size: Long, val urls: List<String>)

    // ── Где лежит OTA-папка и как её грузить ───────────────────────────────────
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun root(ctx: Context) = File(ctx.filesDir, "ui-ota")

    /** Сбросить весь OTA-кеш (текущий + предыдущий + флаги) — возврат на
     *  встроенный в APK UI. Идемпотентно. */
    private fun clearAll(ctx: Context) {
        prefs(ctx).edit().remove("ota_dir").remove("ota_ver").remove("ota_minNative")
            .remove("ota_good").remove("ota_boots")
            .remove("ota_prev_dir").remove("ota_prev_ver").remove("ota_prev_minNative")
            .commit()
        root(ctx).deleteRecursively()
    }

    /**
     * Какой URL грузить. Если есть пригодная OTA — её file:// URL с
     * cache-buster'ом по версии. Иначе — переданный bundled URL.
     */
    @Synchronized
    fun startUrl(ctx: Context, bundled: String): String {
        // Reset on every call so markGood() cannot confirm an OTA that this start did not actually
        // load.
        loadedOta = false; loadedVersion = 0   // чистый старт: считаем что грузим bundled
        val def = prefs(ctx)
        val dir = def.getString("ota_dir", null) ?: return bundled
        val ver = def.getInt("ota_ver", 0)
        val minNative = def.getInt("ota_minNative", 0)
        val idx = File(dir, "index.html")
        // OTA непригодна для этой сборки → чистим диск и уходим на bundled.
        if (ver <= bundledVersion() || minNative > NATIVE_VERSION || !idx.isFile) {
            Log.i(TAG, "ota ui $ver not usable with native $NATIVE_VERSION → bundled")
            clearAll(ctx)
            return bundled
        }
        val good = def.getBoolean("ota_good", false)
        val boots = def.getInt("ota_boots", 0)
        // Auto-rollback: новая не подтвердилась после 2 запусков.
        if (!good && boots >= 2) {
            Log.w(TAG, "ota ui $ver failed to confirm after $boots boots → rollback")
            // rollback() rewrites ota_dir, so the recursive call re-evaluates the previous OTA or
            // falls through to bundled.
            rollback(ctx); return startUrl(ctx, bundled)
        }
        // Each unconfirmed start counts a boot; the second unconfirmed start (boots == 2) triggers
        // rollback above.
        if (!good) def.edit().putInt("ota_boots", boots + 1).commit()
        // Фиксируем версию, загруженную на этом старте, для markGood().
        loadedOta = true; loadedVersion = ver
        // The version query string changes the URL per OTA version so the WebView does not serve a
        // cached page from another version.
        return "file://${idx.absolutePath}?v=ota$ver"
    }

    // Загружена ли OTA-копия на этом старте и её версия; markGood() подтверждает только её.
    @Volatile var loadedOta = false
        private set
    @Volatile var loadedVersion = 0
        private set

    /**
     * Подтвердить что текущая OTA-копия загрузилась. Идемпотентно.
     */
    @Synchronized fun markGood(ctx: Context) {
        if (!loadedOta) return   // этот запуск грузил bundled — нечего подтверждать
        val def = prefs(ctx)
        // Подтверждаем только загруженную версию — OTA могла смениться после startUrl.
        if (def.getInt("ota_ver", 0) != loadedVersion) return
        if (!def.getBoolean("ota_good", false)) {
            def.edit().putBoolean("ota_good", true).putInt("ota_boots", 0).commit()
            Log.i(TAG, "ota ui $loadedVersion confirmed")
        }
    }

    /** Откат текущей OTA: её версия помечается как ota_bad; если сохранена
     *  пригодная предыдущая OTA — переключаемся на неё (как на подтверждённую),
     *  иначе — на встроенный UI. Папку текущей OTA удаляем после коммита prefs. */
    @Synchronized fun rollback(ctx: Context) {
        val def = prefs(ctx)
        val curDir = def.getInt("ota_ver", 0)
        val curOtaDir = def.getString("ota_dir", null)
        val prevDir = def.getString("ota_prev_dir", null)
        val prevVer = def.getInt("ota_prev_ver", 0)
        val prevMin = def.getInt("ota_prev_minNative", 0)
        // Recording the rolled-back version as ota_bad makes check() refuse to offer that same
        // version again.
        val ed = def.edit().putInt("ota_bad", curDir)
        val prevUsable = prevDir != null && File(prevDir, "index.html").isFile &&
            prevVer > bundledVersion()
        if (prevUsable) {
            ed.putString("ota_dir", prevDir).putInt("ota_ver", prevVer)
                .putInt("ota_minNative", prevMin).putBoolean("ota_good", true)
                .putInt("ota_boots", 0)
        } else {
            // prev недоступен: сбрасываем current, чтобы startUrl грузил встроенный UI.
            ed.remove("ota_dir").remove("ota_ver").remove("ota_minNative")
                .remove("ota_good").remove("ota_boots")
        }
        // prev обменяли/обнулили в том же коммите — поле больше не нужно.
        ed.remove("ota_prev_dir").remove("ota_prev_ver").remove("ota_prev_minNative")
        ed.commit()
        // Deleted only after the commit, so prefs never point at a removed directory; skipped when
        // the current and previous dirs coincide.
        if (curOtaDir != null && curOtaDir != prevDir) File(curOtaDir).deleteRecursively()
    }

    // ── Check + install ─────────────────────────────────────────────────────────

    fun check(ctx: Context, timeoutMs: Int = 5000): Offer? {
        val def = prefs(ctx)
        // Тестовый манифест из prefs вместо списка зеркал.
        val testUrl = def.getString("testManifest", null)
        // A testManifest key in prefs replaces all mirrors with that single URL.
        val candidates = if (testUrl != null) listOf(testUrl) else MANIFESTS
        for (base in candidates) {
            try {
                val raw = String(fetch(base, timeoutMs, null))
                val m = JSONObject(raw)
                val version = m.optInt("version", 0)
                val minNative = m.optInt("minNative", 0)
                val sha = m.optString("sha256").lowercase()
                val size = m.optLong("size", 0)
                val sig = m.optString("sig")
                val urls = ArrayList<String>()
                m.optJSONArray("urls")?.let { a -> for (i in 0 until a.length()) urls.add(a.optString(i)) }
                // A single "url" field is used only when the "urls" array is missing or empty.
                if (urls.isEmpty()) m.optString("url").takeIf { it.isNotBlank() }?.let { urls.add(m.optString("url")) }
                // Только https-зеркала.
                val httpsUrls = urls.filter { it.startsWith("https://") }
                // A SHA-256 hex digest is exactly 64 chars; size must be positive and at most
                // MAX_ZIP (60 MB).
                if (sha.length != 64 || size <= 0 || size > MAX_ZIP || httpsUrls.isEmpty()) {
                    Log.i(TAG, "bad manifest $base")
                    continue
                }
                // Подпись манифеста покрывает версию, minNative, sha256 и размер.
                val signPayload = "capy-ui-v1\n$version\n$minNative\n$sha\n$size"
                if (!verifySig(signPayload, sig)) {
                    Log.w(TAG, "bad signature $base"); continue
                }
                // Once a manifest passes signature checks its verdict is final; later mirrors are
                // not tried.
                if (version <= bundledVersion()) return null      // не новее встроенного
                if (version <= currentVersion(ctx)) return null // уже стоит эта или свежее
                if (version == def.getInt("ota_bad", -1)) return null // эта версия уже откатывалась
                if (minNative > NATIVE_VERSION) {
                    Log.i(TAG, "ui $version needs native $minNative"); return null
                }
                return Offer(version, minNative, sha, size, httpsUrls)
            } catch (e: Exception) {
                Log.i(TAG, "manifest $base: ${e.message}")
            }
        }
        return null
    }

    /** Текущая установленная версия UI (OTA или bundled). */
    fun currentVersion(ctx: Context): Int {
        val ota = prefs(ctx).getInt("ota_ver", 0)
        // ota_ver is 0 when absent or cleared, which falls back to the bundled version.
        return if (ota > 0) ota else bundledVersion()
    }

    /** Скачать+верифицировать+распаковать. progress 0..100. */
    @Synchronized
    fun install(ctx: Context, offer: Offer, progress: (Int) -> Unit): Boolean {
        // 1) Скачать и верифицировать — пробуем зеркала по очереди.
        var bytes: ByteArray? = null
        for (url in offer.urls) {
            try {
                val b = fetch(url, 20000, progress, offer.size)
                val sha = MessageDigest.getInstance("SHA-256").digest(b)
                    .joinToString("") { "%02x".format(it) }
                // Both length and digest must match; otherwise the next mirror is tried.
                if (b.size.toLong() == offer.size && sha == offer.sha256) { bytes = b; break }
                Log.w(TAG, "sha/size mismatch $url")
            } catch (e: Exception) { Log.i(TAG, "download $url: ${e.message}") }
        }
        val data = bytes ?: return false

        // 2) Распаковать в filesDir/ui-ota/v<version>/ — сначала во временную, потом
        //    переименовываем. Защита от zip-slip + лимит на распаковку.
        val base = root(ctx).apply { mkdirs() }
        val tmp = File(base, "tmp-${offer.version}")
        // Clears leftovers from an earlier interrupted install of the same version.
        tmp.deleteRecursively(); tmp.mkdirs()
        try {
            // Appending the separator prevents a sibling like "tmp-5evil" from passing the prefix
            // check for "tmp-5".
            val tmpCanon = tmp.canonicalPath + File.separator
            var total = 0L; var entries = 0
            ZipInputStream(ByteArrayInputStream(data)).use { zis ->
                while (true) {
                    val e = zis.nextEntry ?: break
                    entries++
                    if (entries > 5000) throw IllegalStateException("too many entries")
                    val out = File(tmp, e.name).canonicalFile
                    // Every entry's canonical path must stay inside tmp, so "../" names and
                    // absolute paths abort the install.
                    if (!(out.path + File.separator).startsWith(tmpCanon) && out.path != tmp.canonicalPath)
                        throw IllegalStateException("zip-slip")
                    if (e.isDirectory) { out.mkdirs(); continue }
                    out.parentFile?.mkdirs()
                    out.outputStream().use { os ->
                        val buf = ByteArray(64 * 1024); var n: Int
                        while (zis.read(buf).also { n = it } >= 0) {
                            total += n
                            // Counts decompressed bytes across all entries; over 120 MB aborts,
                            // whatever the entry headers claim.
                            if (total > MAX_UNZIPPED) throw IllegalStateException("too big")
                            os.write(buf, 0, n)
                        }
                    }
                }
            }
            // startUrl needs index.html, so an archive without it is rejected before activation.
            if (!File(tmp, "index.html").isFile) throw IllegalStateException("no index.html")

            // 3) Активировать версию: переименовать tmp → v<N>, обновить prefs.
            val target = File(base, "v${offer.version}")
            target.deleteRecursively()
            // Rename keeps activation all-or-nothing: v<N> either does not exist or holds a
            // complete extraction.
            if (!tmp.renameTo(target)) throw IllegalStateException("rename failed")

            val def = prefs(ctx)
            // Прошлую OTA (если она была подтверждена) запоминаем как fallback
            // в том же коммите, что и замену текущей.
            val oldDir = def.getString("ota_dir", null)
            val oldGood = def.getBoolean("ota_good", false)
            val ed = def.edit()
            // Only a confirmed OTA becomes the fallback; an unconfirmed one is replaced without
            // being kept.
            if (oldDir != null && oldGood) {
                ed.putString("ota_prev_dir", oldDir)
                  .putInt("ota_prev_ver", def.getInt("ota_ver", 0))
                  .putInt("ota_prev_minNative", def.getInt("ota_minNative", 0))
            }
            ed.putString("ota_dir", target.absolutePath)
                .putInt("ota_ver", offer.version)
                .putInt("ota_minNative", offer.minNative)
                .putBoolean("ota_good", false)   // ещё не подтверждена первым запуском
                .putInt("ota_boots", 0)
                .commit()   // синхронно
            // Удаляем всё, кроме текущей и предыдущей копии.
            val keep = setOf(target.absolutePath, def.getString("ota_prev_dir", null))
            root(ctx).listFiles()?.forEach { if (it.absolutePath !in keep) it.deleteRecursively() }
            Log.i(TAG, "ui updated to ${offer.version}")
            // fetch stops at 99, so 100 is reported only after a successful activation.
            progress(100)
            return true
        } catch (e: Exception) {
            Log.w(TAG, "install ui ${offer.version}: ${e.message}")
            // A failure after the rename leaves tmp already moved; this delete then has nothing to
            // remove.
            tmp.deleteRecursively()
            return false
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun verifySig(payload: String, sigB64: String): Boolean = try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBKEY, Base64.DEFAULT)))
        val sg = Signature.getInstance("SHA256withECDSA")
        sg.initVerify(pub); sg.update(payload.toByteArray())
        sg.verify(Base64.decode(sigB64, Base64.DEFAULT))
    } catch (_: Exception) { false }

    /** GET с лимитом размера; onProgress только для крупного zip'а. */
    private fun fetch(url: String, timeoutMs: Int, onProgress: ((Int) -> Unit)?,
                      expectSize: Long = 0): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs; readTimeout = timeoutMs
            // Redirects are followed by HttpURLConnection, which does not cross between http and
            // https.
            useCaches = false; instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode != 200) throw IllegalStateException("http ${conn.responseCode}")
            val declared = if (expectSize > 0) expectSize else conn.contentLengthLong
            // Начальная ёмкость буфера — по объявленному размеру, если он в пределах лимита.
            val cap = if (declared in 1..MAX_ZIP) declared.toInt() else 65536
            val buf = ByteArrayOutputStream(cap)
            conn.inputStream.use { ins ->
                val tmp = ByteArray(64 * 1024); var n: Int; var last = -1
                while (ins.read(tmp).also { n = it } >= 0) {
                    buf.write(tmp, 0, n)
                    // The cap is enforced while reading, so a missing or false Content-Length
                    // cannot grow the buffer past 60 MB plus one chunk.
                    if (buf.size() > MAX_ZIP) throw IllegalStateException("too big")
                    if (onProgress != null && declared > 0) {
                        // Example: 30 MB read of 60 MB declared gives 30*99/60 = 49; the callback
                        // fires only when the percentage changes.
                        val p = (buf.size().toLong() * 99 / declared).toInt().coerceIn(0, 99)
                        if (p != last) { last = p; onProgress(p) }
                    }
                }
            }
            return buf.toByteArray()
        } finally { conn.disconnect() }
    }
}
