/*
 * Stores the session string and other secret preferences in encrypted form, gates and starts the
 * VPN service, and announces the new state to receivers, widgets and the quick-settings tile.
 * Session and preference reads and writes all lock on this object, so a read that re-encrypts an
 * older plain value cannot interleave with a save. The describe and format helpers turn the stored
 * mode, node label and byte rates into short display strings.
 */
package online.meldatro.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.service.quicksettings.TileService
import android.widget.Toast
import app.util.SecureBox
import app.util.SocksConfigLoader
import app.util.VpnPrefs
import app.util.VpnWidgetHelper
import online.meldatro.app.MainActivity
import java.util.Locale

object VpnUtils {
    /**
     * Returns null when nothing is stored or decryption fails. A value that decrypts but lacks the
     * "v1:" prefix is re-encrypted and written back with apply, and the decrypted text is returned
     * at once.
     */
    fun loadSession(context: Context): String? {
        synchronized(this) {
            val store = context.applicationContext.getSharedPreferences("meldatro_session", Context.MODE_PRIVATE)
            val encoded = store.getString("json", null) ?: return null
            val plain = SecureBox.decrypt(encoded) ?: return null
            if (!encoded.startsWith("v1:")) {
                SecureBox.encrypt(plain)?.let { upgraded ->
                    context.applicationContext.getSharedPreferences("meldatro_session", Context.MODE_PRIVATE)
                        .edit().putString("json", upgraded).apply()
                }
            }
            return plain
        }
    }

    /**
     * When overwriteUnreadable is false, a stored value that cannot be decrypted is left in
     * place and the new session is dropped. If encryption fails, the session is stored as plain
     * text.
     */
    fun saveSession(context: Context, session: String, overwriteUnreadable: Boolean) {
        synchronized(this) {
            val store = context.applicationContext.getSharedPreferences("meldatro_session", Context.MODE_PRIVATE)
            if (!overwriteUnreadable) {
                val prior = store.getString("json", null)
                if (prior != null && SecureBox.decrypt(prior) == null) return
            }
            val stored = SecureBox.encrypt(session) ?: session
            store.edit().putString("json", stored).apply()
        }
    }

    /**
     * Writes the plain value if encryption returns null. The caller still has to apply or commit
     * the returned editor.
     */
    fun putEncryptedString(edit: SharedPreferences.Editor, key: String, value: String): SharedPreferences.Editor {
        val enc = SecureBox.encrypt(value)
        return edit.putString(key, enc ?: value)
    }

    // Values without the "v1:" prefix are still plain text and get stored back encrypted.
    fun readPref(prefs: SharedPreferences, key: String): String? {
        synchronized(this) {
            val raw = prefs.getString(key, null) ?: return null
            // For a plain value, storeAs holds its encrypted form to write back. A "v1:" value
            // that fails to decrypt returns null and writes nothing.
            val m = if (raw.startsWith("v1:")) SecretMigration(SecureBox.decrypt(raw), null) else SecretMigration(raw, SecureBox.encrypt(raw))
            m.storeAs?.let { prefs.edit().putString(key, it).commit() }
            return m.plain
        }
    }

    /**
     * Returns true only when the service start ran without an exception. Missing credentials,
     * expiry or whitelist mode open the main screen instead and return false.
     */
    fun startVpn(context: Context, vless: String, label: String, bypass: List<String>): Boolean {
        if (!VpnPrefs.hasAccessCredentials(context) || VpnPrefs.isExpired(context)) {
            openApp(context)
            return false
        }
        // Whitelist mode can only be switched on inside the app, so this path sends the user
        // there.
        if (VpnPrefs.isWhitelistMode(context)) {
            Toast.makeText(context, "Белые списки включаются в приложении", Toast.LENGTH_SHORT).show()
            openApp(context)
            return false
        }
        // Any exception from building the config, saving or starting is caught, shown as a toast
        // and reported as false.
        return try {
            val mode = VpnPrefs.getRouteMode(context)
            VpnPrefs.loadRoutingSettings(context)
            val candidates = VpnPrefs.getCandidateVlessList(context)
            val config = UrlParser.buildSingBoxConfig(vless, bypass, mode, candidates, SocksConfigLoader.load(context))
            VpnPrefs.saveConfig(context, vless, label, bypass, null, null)
            startService(context, config, label)
            broadcastState(context)
            true
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "VPN fail", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * The intent is limited to this app's package and carries the service's current running flag
     * and label. A widget refresh and a tile listening request follow, and a failure of that
     * request is ignored.
     */
    fun broadcastState(context: Context) {
        val appCtx = context.applicationContext
        appCtx.sendBroadcast(Intent("online.meldatro.app.VPN_STATE")
            .setPackage(appCtx.packageName)
            .putExtra("running", CapybaraVpnService.running)
            .putExtra("label", CapybaraVpnService.currentLabel))
        VpnWidgetHelper.updateAllWidgets(appCtx)
        try {
            TileService.requestListeningState(appCtx,
                ComponentName(appCtx, CapybaraTileService::class.java))
        } catch (_: Exception) {
        }
    }

    /**
     * A missing stored link becomes an empty string. NEW_TASK lets a non-activity context start
     * this intent.
     */
    fun buildPermissionIntent(context: Context): Intent {
        val vless = VpnPrefs.getVlessLink(context) ?: ""
        val label = VpnPrefs.getLabel(context)
        val bypass = VpnPrefs.getBypassList(context)
        val intent = Intent(context, VpnPermissionActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("vless", vless)
        intent.putExtra("label", label)
        intent.putStringArrayListExtra("bypass", ArrayList(bypass))
        return intent
    }

    fun buildMainIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun openApp(context: Context) {
        try {
            context.startActivity(buildMainIntent(context))
        } catch (e: Exception) {
            Toast.makeText(context, "Откройте приложение и войдите", Toast.LENGTH_LONG).show()
        }
    }

    fun describeCurrent(context: Context): String {
        val label = CapybaraVpnService.currentLabel.ifBlank { VpnPrefs.getLabel(context) }
        return describeRoute(context, label)
    }

    fun describeRoute(context: Context, label: String): String {
        val prefs = context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
        // A missing or blank route_mode counts as "smart", which maps to the auto label like any
        // other unknown mode.
        val mode = prefs.getString("route_mode", "smart")?.ifBlank { "smart" } ?: "smart"
        val modeRu = when (mode.trim().lowercase(Locale.ROOT)) {
            "whitelist", "wl", "vkturn" -> "Белые списки"
            "ai" -> "Доступ к ИИ"
            "youtube" -> "YouTube без рекламы"
            "russia" -> "Россия"
            "full" -> "Весь трафик"
            else -> "Авто"
        }
        val node = label.trim().lowercase(Locale.ROOT)
        // Prefixes are tested in order and the first match wins. For example, "DE-2 " becomes
        // "de-2" and gives the Frankfurt name. A label that matches nothing is shown trimmed, in
        // its original case.
        val place = when {
            node.isEmpty() || node == "capybara" || node == "auto" -> "Автовыбор"
            node.startsWith("nl") || node.startsWith("aeza") || node.startsWith("ams") -> "Амстердам"
            node.startsWith("lt") -> "Вильнюс"
            node.startsWith("fi") -> "Хельсинки"
            node.startsWith("ru") || node.startsWith("msk") -> "Москва"
            node.startsWith("de") -> "Франкфурт"
            node.startsWith("pl") -> "Варшава"
            node.startsWith("us") -> "США"
            node.startsWith("wl") || node.contains("whitelist") -> "Амстердам"
            else -> label.trim()
        }
        return "$modeRu · $place"
    }

    /**
     * Units are powers of 1000. Megabytes keep one decimal and kilobytes are truncated, so
     * 1_500_000 gives "1.5 МБ/с" and 2_999 gives "2 КБ/с".
     */
    fun formatSpeed(bytesPerSec: Long): String = when {
        bytesPerSec >= 1_000_000 -> String.format(Locale.ROOT, "%.1f МБ/с", bytesPerSec / 1_000_000.0)
        bytesPerSec >= 1_000 -> "${bytesPerSec / 1_000} КБ/с"
        else -> "$bytesPerSec Б/с"
    }
}
