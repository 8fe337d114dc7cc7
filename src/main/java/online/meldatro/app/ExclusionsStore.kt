package online.meldatro.app

import android.content.Context
import online.meldatro.app.vpn.UrlParser

/**
 * Пользовательские исключения из VPN (per-app split tunneling).
 * Хранятся в SharedPreferences и применяются в UrlParser.
 */
object ExclusionsStore {
    private const val PREFS = "meldatro_exclusions"
    private const val KEY = "packages"

    /** Загружает сохранение в UrlParser. */
    fun init(ctx: Context) {
        // Any failure while reading prefs leaves UrlParser with its previous values instead of
        // crashing startup.
        try {
            UrlParser.userExcludedPackages = load(ctx)
            UrlParser.vpnOnly = vpnOnly(ctx)
            UrlParser.userAppsCustom = custom(ctx)
        } catch (_: Throwable) {}
    }

    /**
     * Загружает сохранённый список package-имён из SharedPreferences.
     * Возвращает пустой список если ничего не сохранено.
     */
    fun load(ctx: Context): List<String> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "") ?: ""
        // Stored as one comma-joined string, so empty segments from a blank value or stray commas
        // are dropped and duplicates collapse.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Сохраняет список package-имён: пустые, собственный пакет и имена с
     * недопустимыми символами отбрасываются.
     * @param packages список package-имён пользователя
     * @param vpnOnlyMode true = «только через VPN» (вайтлист).
     */
    fun save(ctx: Context, packages: List<String>, vpnOnlyMode: Boolean = false) {
        // The app's own package is never stored, and only names made of letters, digits,
        // underscore and dot survive, so no saved name can contain the comma separator.
        val clean = packages.map { it.trim() }
            .filter { it.isNotEmpty() && it != ctx.packageName }
            .filter { it.matches(Regex("^[A-Za-z0-9_.]+$")) }
            .distinct()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Writes are asynchronous via apply(), so UrlParser is updated directly below rather
        // than re-read from prefs.
        prefs.edit()
            .putString(KEY, clean.joinToString(","))
            .putBoolean("vpnOnly", vpnOnlyMode)
            .putBoolean("custom", true)
            .apply()
        UrlParser.userExcludedPackages = clean
        UrlParser.vpnOnly = vpnOnlyMode
        UrlParser.userAppsCustom = true
    }

    /** true если пользователь уже сохранял список (даже пустой). */
    fun custom(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("custom", false)

    /** Текущий режим per-app: true = «только через VPN» (вайтлист). */
    fun vpnOnly(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("vpnOnly", false)
}
