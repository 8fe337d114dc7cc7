/*
 * Reads and writes VPN settings in the private "meldatro_vpn_quick" shared preferences. Some
 * values are encrypted through VpnUtils, and others are stored as plain JSON array strings. A
 * separate session JSON, loaded by VpnUtils.loadSession, supplies credentials, default bypass
 * domains and a server list that act as fallbacks when preference values are missing. UrlParser's
 * fields only reflect saved settings after loadRoutingSettings copies the stored lists into them.
 * The expired flag and credential checks gate the link and candidate getters.
 */
package app.util

import android.content.Context
import java.util.Locale
import online.meldatro.app.vpn.UrlParser
import online.meldatro.app.vpn.VpnUtils
import org.json.JSONArray
import org.json.JSONObject

object VpnPrefs {
    fun getSecureString(context: Context, key: String): String? {
        val prefs = context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
        return VpnUtils.readPref(prefs, key)
    }

    /**
     * routeMode defaults to the stored mode. The AI fallback link and ltUris are filled only when
     * it equals "ai" exactly; any other mode resets them to empty, so earlier AI values are
     * cleared.
     */
    fun loadRoutingSettings(context: Context, routeMode: String = getRouteMode(context)) {
        UrlParser.backupUris = readStringList(context, "backup_vless", true)

        UrlParser.aiFallbackUri =
            if (routeMode == "ai") getSecureString(context, "ai_vless") ?: "" else ""
        UrlParser.ltUris =
            if (routeMode == "ai") readStringList(context, "ai_google", true) else emptyList()

        UrlParser.excludedPackages = readStringList(context, "exclude", false)
        UrlParser.customDomains = readStringList(context, "user_direct", false)
    }

    /**
     * A missing or unparsable session gives false; otherwise either a non-blank access_code or a
     * non-blank sid is enough.
     */
    fun hasAccessCredentials(context: Context): Boolean {
        val json = getConfigJson(context) ?: return false
        val accessCode = json.optString("access_code")
        val sid = json.optString("sid")
        return !accessCode.isBlank() || !sid.isBlank()
    }

    fun isExpired(context: Context): Boolean {
        return context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE).getBoolean("expired", false)
    }

    fun isWhitelistMode(context: Context): Boolean {
        // Trimming and lowercasing means a stored " WL " counts as whitelist mode; with nothing
        // stored, getRouteMode yields "smart", which is not in the set.
        val mode = getRouteMode(context).trim().lowercase(Locale.ROOT)
        return mode in setOf("whitelist", "wl", "vkturn")
    }

    fun getBypassList(context: Context): List<String> {
        val prefs = context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)

        // A non-blank stored "bypass" value always wins, even when it fails to parse or holds only
        // blanks; both cases return an empty list without consulting the session.
        prefs.getString("bypass", null)?.let { raw ->
            if (!raw.isBlank()) {
                return try {
                    val arr = JSONArray(raw)
                    (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeUnless { it.isBlank() } }
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }

        val json = getConfigJson(context) ?: return emptyList()
        val settings = json.optJSONObject("settings") ?: return emptyList()
        val raw = settings.optString("bypass")
        if (raw.isBlank()) return emptyList()

        // The session form is comma-separated, so "a.com, ,b.org" yields [a.com, b.org].
        return raw.split(',')
            .map { item -> item.trim() }
            .filter { domain -> domain.isNotEmpty() }
    }

    fun getCandidateVlessList(context: Context): List<String> {
        // An expired flag returns empty before anything is decrypted.
        if (isExpired(context)) return emptyList()
        val raw = getSecureString(context, "candidates") ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val candidate = arr.optString(i)
                if (candidate.startsWith("vless://", ignoreCase = false)) candidate else null
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Lookup order is the stored non-blank label, then the label of the first usable session
     * server, then "Quokka".
     */
    fun getLabel(context: Context): String {
        return context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
            .getString("label", null)
            ?.takeUnless { it.isBlank() }
            ?: findServerEntry(context)?.second
            ?: "Quokka"
    }

    fun getRouteMode(context: Context): String {
        context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
            .getString("route_mode", null)
            ?.takeUnless { it.isBlank() }
            ?.let { return it }

        return "smart"
    }

    /**
     * Returns null when credentials are missing or the expired flag is set, even if a link is
     * stored.
     */
    fun getVlessLink(context: Context): String? {
        if (!hasAccessCredentials(context) || isExpired(context)) return null
        getSecureString(context, "vless")
            ?.takeIf { it.startsWith("vless://", ignoreCase = false) }
            ?.let { return it }

        return findServerEntry(context)?.first
    }

    fun saveAiSettings(
        context: Context,
        aiVless: String,
        aiGoogle: List<String>,
        exclude: List<String>
    ) {
        val editor = context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
            .edit()
        // putEncryptedString returns an editor for chaining, so both encrypted values and the
        // plain "exclude" list are written by one apply.
        val aiEditor = VpnUtils.putEncryptedString(editor, "ai_vless", aiVless)
        VpnUtils.putEncryptedString(aiEditor, "ai_google", JSONArray(aiGoogle).toString())
            .putString("exclude", JSONArray(exclude).toString())
            .apply()
    }

    fun saveConfig(
        context: Context,
        vless: String,
        label: String,
        bypass: List<String>,
        routeMode: String?,
        candidates: List<String>?
    ) {
        val editor = context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
            .edit()
        val edit = VpnUtils.putEncryptedString(editor, "vless", vless)
            .putString("label", label)
            .putString("bypass", JSONArray(bypass).toString())
        // A null routeMode or candidates leaves the previously stored value in place rather than
        // removing it.
        if (routeMode != null) {
            edit.putString("route_mode", routeMode)
        }
        if (candidates != null) {
            VpnUtils.putEncryptedString(edit, "candidates", JSONArray(candidates).toString())
        }
        edit.apply()
    }

    fun saveUserDirectDomains(context: Context, domains: List<String>) {
        context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE)
            .edit()
            .putString("user_direct", JSONArray(domains).toString())
            .apply()
    }

    /**
     * Returns null both when no session exists and when it is not a valid JSON object.
     */
    fun getConfigJson(context: Context): JSONObject? {
        val session = VpnUtils.loadSession(context) ?: return null
        return try {
            JSONObject(session)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Blank entries are dropped, so ["a","","b"] gives [a, b]; a missing key or unreadable JSON
     * gives an empty list.
     */
    fun readStringList(context: Context, key: String, encrypted: Boolean): List<String> {
        val raw = if (encrypted) {
            getSecureString(context, key)
        } else {
            context.getSharedPreferences("meldatro_vpn_quick", Context.MODE_PRIVATE).getString(key, null)
        }
        if (raw == null) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeUnless { it.isBlank() } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Scans servers in order and returns the first one that yields a link, paired with its label.
     * The label is the id, else the city, else the name, with "Quokka" used only when name is
     * absent.
     */
    fun findServerEntry(context: Context): Pair<String, String>? {
        val json = getConfigJson(context) ?: return null
        val servers = json.optJSONArray("servers") ?: return null
        for (i in 0 until servers.length()) {
            val server = servers.optJSONObject(i) ?: continue
            val protocols = server.optJSONArray("protocols")
            var fallbackVless: String? = null
            // Prefers the first non-reality protocol link, then the first reality one, then the server's own link.
            val vless = (if (protocols != null) {
                var selected: String? = null
                // With protocols [R, P], where R contains "security=reality" and P does not, P is
                // chosen; with [R] alone, R is chosen.
                for (p in 0 until protocols.length()) {
                    val proto = protocols.optJSONObject(p) ?: continue
                    val v = proto.optString("vless")
                    if (v.startsWith("vless://", ignoreCase = false)) {
                        if (!v.contains("security=reality", ignoreCase = false)) {
                            selected = v
                            break
                        } else if (fallbackVless == null) {
                            fallbackVless = v
                        }
                    }
                }
                selected ?: fallbackVless
            } else {
                null
            }) ?: run {
                val v = server.optString("vless")
                if (v.startsWith("vless://", ignoreCase = false)) v else null
            }
            if (vless != null) {
                val label = server.optString("id").takeUnless { it.isBlank() }
                    ?: server.optString("city").takeUnless { it.isBlank() }
                    ?: server.optString("name", "Quokka")
                return Pair(vless, label)
            }
        }
        return null
    }
}
