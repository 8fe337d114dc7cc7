/*
 * Keeps a downloadable copy of the bundled web UI under filesDir/ui-ota and tells the app which
 * index.html to load. updateUiFromManifest fetches a manifest through SignedFetcher.fetchVerified
 * and checks the build range and version. It then seeds a tmp directory with the bundled assets
 * and overlays each listed file after a SHA-256 check. Finally it renames tmp to the version
 * number and records version and build in prefs. getUiIndexUrl reads those same prefs and serves
 * the download only for the build that installed it.
 */
package app.util

import android.content.Context
import app.speedtest.SignedFetcher
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONObject

object UiOtaUpdater {

    /**
     * An asset path whose listing is empty is copied as a file, otherwise each child is copied
     * recursively; a null listing ends quietly.
     */
    fun copyAssetTree(context: Context, assetPath: String, target: File) {
        val children = context.assets.list(assetPath) ?: return
        if (children.isEmpty()) {
            // Файл
            target.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            // Каталог
            target.mkdirs()
            children.forEach { child ->
                copyAssetTree(context, "$assetPath/$child", File(target, child))
            }
        }
    }

    fun getUiIndexUrl(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("meldatro_ui_ota", Context.MODE_PRIVATE)
        val v = prefs.getLong("version", 0L)
        val build = prefs.getInt("build", -1)

        // After an app update the stored build differs, so the bundled UI is served until a
        // manifest for the new build is applied; a missing index.html also falls back.
        if (v > 0 && build == SignedFetcher.getVersionCode(ctx)) {
            val index = File(getUiOtaDir(ctx), "$v/index.html")
            if (index.isFile) return "file://${index.absolutePath}"
        }

        return "file:///android_asset/ui/index.html?v=1.9.162-246"
    }

    /**
     * Calls mkdirs on every access, so callers can write into the directory at once.
     */
    fun getUiOtaDir(context: Context): File =
        File(context.filesDir, "ui-ota").apply { mkdirs() }

    fun updateUiFromManifest(context: Context) {
        val prefs = context.getSharedPreferences("meldatro_ui_ota", Context.MODE_PRIVATE)
        // A test manifest set through the diagnostics settings replaces the mirrors; it still has to
        // carry a valid signature.
        val testManifest = context.getSharedPreferences("meldatro_ui", Context.MODE_PRIVATE).getString("testManifest", null)
        val urls = if (!testManifest.isNullOrBlank()) listOf(testManifest)
            else SignedFetcher.baseUrls.map { it + "ui-ota/android/v2/manifest.json" }
        // baseUrl is the source that answered, and every file below is fetched as baseUrl +
        // version + "/" + name.
        val (baseUrl, raw) = SignedFetcher.fetchVerified(urls)
        val manifest = JSONObject(String(raw))

        val currentBuild = SignedFetcher.getVersionCode(context)
        // Missing bounds make the range empty (MAX_VALUE..-1), so such a manifest is ignored; with
        // minBuild 240 and maxBuild 250, build 246 proceeds.
        val minBuild = manifest.optInt("minBuild", Int.MAX_VALUE)
        val maxBuild = manifest.optInt("maxBuild", -1)
        if (currentBuild !in minBuild..maxBuild) return

        if (manifest.optBoolean("rollback")) {
            // Only version is removed, so getUiIndexUrl then sees 0 and serves the bundled UI.
            prefs.edit().remove("version").apply()
            getUiOtaDir(context).deleteRecursively()
            return
        }

        val version = manifest.getLong("version")
        // Сравниваем версию только в рамках текущей сборки приложения.
        val lastBuild = prefs.getInt("build", -1)
        // Example: stored build 245 with version 7, now build 246, so manifest version 3 passes
        // because 3 > 0.
        val lastVersion = if (lastBuild == currentBuild) prefs.getLong("version", 0L) else 0L
        if (version <= lastVersion) return

        val tmp = File(getUiOtaDir(context), "tmp-$version")
        tmp.deleteRecursively()
        // Bundled files fill tmp first, so the manifest needs to list only the files it replaces.
        copyAssetTree(context, "ui", tmp)

        val files = manifest.getJSONObject("files")
        files.keys().forEach { name ->
            if (name.contains("..") || name.startsWith("/") || name.contains('\\')) return@forEach
            val data = SignedFetcher.fetchBytes("$baseUrl$version/$name")
            val expected = files.getString(name).lowercase()
            // Lowercase hex is compared with the lowercased manifest value; any mismatch discards
            // tmp and throws, leaving the active version and prefs unchanged.
            val actual = MessageDigest.getInstance("SHA-256")
                .digest(data).joinToString("") { "%02x".format(it) }
            if (actual != expected) {
                tmp.deleteRecursively()
                throw SecurityException("sha mismatch $name")
            }
            val dst = File(tmp, name)
            dst.parentFile?.mkdirs()
            dst.writeBytes(data)
        }

        val activeDir = File(getUiOtaDir(context), version.toString())
        // Clears a same-named directory so the rename has a free target.
        activeDir.deleteRecursively()
        if (!tmp.renameTo(activeDir)) {
            tmp.deleteRecursively()
            return
        }
        // Prefs change only after the directory is in place, so getUiIndexUrl never points at a
        // version without files.
        prefs.edit()
            .putLong("version", version)
            .putInt("build", currentBuild)
            .apply()
        // GC: удаляем старые версии UI — оставляем только активную.
        getUiOtaDir(context).listFiles()?.filter { it.name != version.toString() }?.forEach {
            it.deleteRecursively()
        }
    }
}
