package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import app.speedtest.SignedFetcher
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object AppUpdater {

    /** SHA-256 сертификатов подписи пакета в hex; пустое множество, если подписей нет. */
    @Suppress("DEPRECATION")
    fun signerDigests(pi: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.signingInfo?.apkContentsSigners else pi.signatures
        // The result is a set, so the order of signers and any duplicates do not affect the
        // comparison.
        return sigs?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }?.toSet() ?: emptySet()
    }

    /** Загружает подписанный манифест и проверяет срок годности (exp) и номер выпуска (seq) против уже принятого. */
    fun fetchManifest(context: Context): Pair<ByteArray, Long> {
        val prefs = context.getSharedPreferences("meldatro_app_update", Context.MODE_PRIVATE)
        // A test manifest set through the diagnostics settings replaces the mirrors; it still has to
        // carry a valid signature.
        val testManifest = context.getSharedPreferences("meldatro_ui", Context.MODE_PRIVATE).getString("apkTestManifest", null)
        val urls = if (!testManifest.isNullOrBlank()) listOf(testManifest)
            else SignedFetcher.baseUrls.map { "${it}app-update/android/${context.packageName}.json" }
        val bytes = SignedFetcher.fetchVerified(urls).second

        val manifest = JSONObject(bytes.toString(Charsets.UTF_8))
        val exp = manifest.optLong("exp", -1).takeIf { it > 0 }
        val seq = manifest.optLong("seq", -1).takeIf { it >= 0 }
        // The value is read through all so that a stored non-Long or a negative number rejects the
        // update rather than being coerced. A missing key means no manifest has been accepted yet,
        // so the floor is 0.
        val stored = prefs.all["manifest_seq"]
        val minSeq = when (stored) {
            null -> 0L
            is Long -> stored.takeIf { it >= 0 } ?: throw SecurityException("Хранилище номера выпуска повреждено — обновление отклонено")
            else -> throw SecurityException("Хранилище номера выпуска повреждено — обновление отклонено")
        }
        val nowSec = System.currentTimeMillis() / 1000
        val reason = when {
            exp == null || exp <= 0 -> "нет срока годности (exp)"
            seq == null || seq < 0 -> "нет номера выпуска (seq)"
            // exp is in seconds and the check is inclusive: with exp=1000, the manifest is already
            // rejected at nowSec=1000.
            nowSec >= exp -> "манифест просрочен (exp=$exp, now=$nowSec)"
            // Only a lower seq is rejected. An equal seq passes, so the manifest that was already
            // accepted can be fetched again.
            seq < minSeq -> "откат версии манифеста (seq=$seq < принятого $minSeq)"
            else -> null
        }
        if (reason != null) {
            throw SecurityException("Манифест обновления отклонён: $reason")
        }
        // seq is non-null here, because a null seq always produces a reason above.
        return Pair(bytes, seq!!)
    }

    /** Возвращает {available, current, versionCode, versionName, changelog, force, size} для текущей сборки. */
    fun checkForUpdate(ctx: Context): JSONObject {
        val prefs = ctx.getSharedPreferences("meldatro_app_update", Context.MODE_PRIVATE)
        val payload = fetchManifest(ctx)
        val m = JSONObject(payload.first.toString(Charsets.UTF_8))
        prefs.edit()
            .putLong("last_check", System.currentTimeMillis())
            .putString("manifest", payload.first.toString(Charsets.UTF_8))
            .apply()
        val current = SignedFetcher.getVersionCode(ctx)
        // find also matches inside "capy-N.apk.part", so the partial download of a newer build
        // survives. Names without a number are deleted.
        File(ctx.cacheDir, "updates").listFiles()?.forEach { f ->
            val code = Regex("""capy-(\d+)\.apk""").find(f.name)?.groupValues?.get(1)?.toIntOrNull()
            if (code == null || code <= current) f.delete()
        }
        val apk = selectApk(m)
        val available = m.optString("package") == ctx.packageName &&
            m.optInt("versionCode", 0) > current &&
            current >= m.optInt("minBuild", 0) &&
            apk.first.startsWith("https://") && apk.second.length == 64
        // A result with no update carries only available and current.
        if (!available) return JSONObject().put("available", false).put("current", current)
        return JSONObject()
            .put("available", true)
            .put("current", current)
            .put("versionCode", m.getInt("versionCode"))
            .put("versionName", m.optString("versionName"))
            .put("changelog", m.optString("changelog"))
            .put("force", m.optBoolean("force"))
            .put("size", apk.third)
    }

    /** Качает APK, сверяет по sha256 из манифеста и отдаёт инсталлятору.
     *  [onProgress] получает долю (0.0–1.0); [isCancelled] позволяет прервать загрузку.
     *  Возвращает "permission" — нет «установки из неизвестных источников» (откроет настройки),
     *  "installer" — открыт системный установщик. Бросает Exception при несоответствии хэша/URL. */
    fun installUpdate(ctx: Context, onProgress: (Double) -> Any?, isCancelled: () -> Any?): String {
        val prefs = ctx.getSharedPreferences("meldatro_app_update", Context.MODE_PRIVATE)
        val payload = fetchManifest(ctx)
        val manifest = JSONObject(payload.first.toString(Charsets.UTF_8))
        val code = manifest.getInt("versionCode")
        if (manifest.optString("package") != ctx.packageName || code <= SignedFetcher.getVersionCode(ctx)) error("Новой версии нет")
        val apk = selectApk(manifest)
        val apkUrl = apk.first
        val sha256 = apk.second
        val expectedSize = apk.third
        if (!apkUrl.startsWith("https://")) throw SecurityException("apkUrl not https")
        if (sha256.length != 64) throw SecurityException("sha256 missing")

        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // открываем настройки «установка из этого источника» и уходим
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // The method returns before any download, so the caller has to start the install again
            // once permission is granted.
            return "permission"
        }

        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Everything except the final name for this build is removed, including .part files of
        // other builds.
        dir.listFiles()?.filter { it.name != "capy-$code.apk" }?.forEach { it.delete() }
        val out = File(dir, "capy-$code.apk")

        // Уже скачанный файл с совпадающим хэшем повторно не качаем.
        val resumable = out.isFile && out.inputStream().use { ins ->
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(128 * 1024)
            while (true) { val r = ins.read(buf); if (r < 0) break; md.update(buf, 0, r) }
            md.digest().joinToString("") { "%02x".format(it) } == sha256
        }
        if (!resumable) {
            // Постоянное имя не до скачивания: иначе stale capy-$code.apk подсунули бы
            // инсталлятору без проверки хэша. .part → только после сошедшегося sha256 — out.
            val partial = File(dir, "capy-$code.apk.part").also { it.delete() }
            val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
            }
            try {
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                // Without a manifest size, Content-Length is used. It can be -1, and then no
                // intermediate progress is reported.
                val total = if (expectedSize > 0) expectedSize else conn.contentLengthLong
                val md = MessageDigest.getInstance("SHA-256")
                var done = 0L
                var lastTick = 0L
                conn.inputStream.use { ins ->
                    partial.outputStream().use { os ->
                        val buf = ByteArray(128 * 1024)
                        while (true) {
                            // Cancellation is checked before each read and leaves the .part file
                            // behind. The next attempt deletes it before downloading again.
                            if (isCancelled.invoke() == true) throw InterruptedException("cancelled")
                            val r = ins.read(buf); if (r < 0) break
                            os.write(buf, 0, r); md.update(buf, 0, r); done += r
                            val now = System.currentTimeMillis()
                            // Progress is reported at most once per 150 ms, not once per 128 KB
                            // chunk.
                            if (total > 0 && now - lastTick > 150) {
                                onProgress.invoke(done.toDouble() / total); lastTick = now
                            }
                        }
                    }
                }
                // selectApk lowercases the expected hash, and "%02x" produces lowercase, so case
                // cannot cause a mismatch.
                if (md.digest().joinToString("") { "%02x".format(it) } != sha256) { partial.delete(); throw SecurityException("sha256 mismatch") }
                // Size is enforced only when the manifest gives one. A hash match alone accepts
                // the file otherwise.
                if (expectedSize > 0 && done != expectedSize) {
                    partial.delete(); throw SecurityException("size mismatch")
                }
                if (!partial.renameTo(out)) throw IOException("rename failed")
            } finally {
                conn.disconnect()
            }
        }
        onProgress.invoke(1.0)

        // Перед установкой сверяем пакет, versionCode и подпись APK с манифестом и установленным приложением.
        val apkInfo = ctx.packageManager.let {
            it.getPackageArchiveInfo(
                out.absolutePath,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                else PackageManager.GET_SIGNATURES
            )
        } ?: throw SecurityException("APK не читается")
        if (apkInfo.packageName != ctx.packageName) throw SecurityException("чужой пакет ${apkInfo.packageName}")
        // toInt keeps only the low 32 bits of longVersionCode, which is compared against the Int
        // versionCode from the manifest.
        val got = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) apkInfo.longVersionCode.toInt()
        else @Suppress("DEPRECATION") apkInfo.versionCode
        if (got != code) throw SecurityException("versionCode APK $got != манифест $code")
        // подпись APK должна совпасть с установленной.
        val installed = ctx.packageManager.getPackageInfo(
            ctx.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES
        )
        val installedSig = signerDigests(installed)
        // Two empty sets would compare equal, so an installed package with no signers is rejected
        // on its own.
        if (signerDigests(apkInfo) != installedSig || installedSig.isEmpty())
            throw SecurityException("APK подписан другим ключом — Android не установит его поверх")

        // content:// URI из FileProvider, объявленного в манифесте с путями xml/update_paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", out)
        // READ grant, чтобы установщик мог прочитать content:// URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        // Ставим маркер только после открытия инсталлера.
        prefs.edit().putInt("installing", code).apply()
        // Запоминаем наибольший принятый seq манифеста: манифест с меньшим seq будет отклонён.
        // The floor is raised only after the installer opens, and max keeps it from ever
        // decreasing. A plain check never raises it.
        prefs.edit().putLong(
            "manifest_seq",
            Math.max(prefs.getLong("manifest_seq", 0L), payload.second),
        ).apply()
        return "installer"
    }

    /** Выбирает APK для первой поддерживаемой ABI из "apks", иначе общие apkUrl/sha256/size манифеста. */
    fun selectApk(manifest: JSONObject): Triple<String, String, Long> {
        manifest.optJSONObject("apks")?.let { apks ->
            for (abi in Build.SUPPORTED_ABIS) {
                // SUPPORTED_ABIS is in device preference order, and the first entry with a
                // non-blank url and a 64-character hash wins.
                val abiApk = apks.optJSONObject(abi) ?: continue
                val u = abiApk.optString("url"); val s = abiApk.optString("sha256")
                if (!u.isBlank() && s.length == 64) return Triple(u, s.lowercase(), abiApk.optLong("size", 0))
            }
        }
        // These fallback fields may be empty. The callers still require an https URL and a
        // 64-character hash.
        return Triple(manifest.optString("apkUrl"), manifest.optString("sha256").lowercase(), manifest.optLong("size", 0))
    }
}
