package online.meldatro.app.vpn

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object UrlParser {

    /**
     * Only entries made of letters, digits, '_' and '.' survive, and they are merged with
     * userExcludedPackages into the TUN inbound's exclude_package.
     */
    @Volatile var excludedPackages: List<String> = emptyList()
    /**
     * When vpnOnly is set and this list is non-empty after filtering, it becomes include_package.
     * Otherwise it is also excluded from the tunnel.
     */
    @Volatile var userExcludedPackages: List<String> = emptyList()
    /**
     * Read through collectCustomDomainSuffixes, which feeds both a direct route rule and a rule
     * that sends DNS to the local server.
     */
    @Volatile var customDomains: List<String> = emptyList()
    @Volatile var aiFallbackUri: String = ""
    /**
     * Candidate legs for Google traffic. They are read only when an "ai-us" outbound was built.
     */
    @Volatile var ltUris: List<String> = emptyList()
    /**
     * Extra urltest members tagged bk0, bk1 and so on. A backup is dropped when its host equals
     * any primary host, even on another port.
     */
    @Volatile var backupUris: List<String> = emptyList()
    @Volatile var vpnOnly: Boolean = false
    @Volatile var userAppsCustom: Boolean = false

    /**
     * In groupUrisByRegion, links to these hosts on port 443 are rewritten to another port or
     * dropped.
     */
    private val premiumHosts = setOf("203.0.113.10", "server-one.example")
    /**
     * A premiumHosts link lands in the "ams" group only when its port is in this set. Any other
     * port puts it in "other".
     */
    private val specialPorts = setOf(8447, 8450, 2053, 8443)

    /** rank 0 = 8447, 1 = 8450, 2 = 2053, 3 = other. */
    fun portRank(s: String): Int {
        val p = parseHostPort(s)?.second
        return when (p) {
            8447 -> 0
            8450 -> 1
            2053 -> 2
            else -> 3
        }
    }

    /**
     * Matched as domain suffixes, so subdomains also match. In ai mode these go to "ai-us", or to
     * "residential" with a premium override, and QUIC to them is rejected.
     */
    private val aiDomains = listOf(
        "openai.com", "chatgpt.com", "oaistatic.com", "oaiusercontent.com",
        "sora.com",
        "anthropic.com", "claude.ai",
        "perplexity.ai", "pplx.ai",
        "meta.ai",
        "x.ai", "grok.com",
        "midjourney.com",
        "character.ai", "poe.com",
        "gemini.google.com", "aistudio.google.com", "generativelanguage.googleapis.com",
        "alkalimakersuite-pa.clients6.google.com",
        "notebooklm.google.com",
        "deepseek.com",
        "copilot.microsoft.com",
        "cursor.com", "cursor.sh",
        "huggingface.co",
        "suno.com", "runwayml.com", "elevenlabs.io"
    )

    /**
     * In ai mode these and geminiDomains are routed to finalOut and resolved through the "g" DNS
     * server, and QUIC to them is rejected.
     */
    private val googleDomains = listOf(
        "google.com", "googleapis.com", "gstatic.com", "gemini.google",
        "bard.google.com", "g.co", "goo.gl", "withgoogle.com", "google",
        "googleoptimize.com", "recaptcha.net"
    )

    /**
     * Several entries also appear in aiDomains. Because the google+gemini rule comes first in
     * first-match order, a name such as gemini.google.com goes to finalOut, not to "ai-us".
     */
    private val geminiDomains = listOf(
        "gemini.google.com",
        "aistudio.google.com",
        "generativelanguage.googleapis.com",
        "alkalimakersuite-pa.clients6.google.com",
        "notebooklm.google.com",
        "robinfrontend-pa.googleapis.com"
    )

    /**
     * In ai mode these get a proxy rule and remote DNS placed before the broader googleDomains
     * rule, so they bypass finalOut.
     */
    private val googleServiceDomains = listOf(
        "play.googleapis.com", "android.googleapis.com", "mtalk.google.com",
        "connectivitycheck.gstatic.com", "www.gstatic.com",
        "clients3.google.com", "clients4.google.com", "android.clients.google.com"
    )

    /**
     * Keyword rules match these as substrings anywhere in the domain name.
     */
    private val aiKeywords = listOf("openai", "chatgpt", "anthropic", "perplexity", "midjourney")

    /**
     * Always part of the direct list, even in "full" mode. buildRuDirectRules collapses them into
     * the ".local" suffix and the exact "localhost".
     */
    private val localDomains = listOf(
        "localhost", "*.local", "captive.apple.com", "msftconnecttest.com", "www.msftconnecttest.com"
    )

    /**
     * Added to the direct list in every mode except "full". It overlaps russianDomains, and the
     * linked set drops the duplicates.
     */
    private val yandexDomains = listOf(
        "yandex.ru", "*.yandex.ru", "yandex.net", "*.yandex.net", "yandex.com", "*.yandex.com",
        "yastatic.net", "*.yastatic.net", "ya.ru", "ya.cc",
        "dzen.ru", "*.dzen.ru", "kinopoisk.ru", "*.kinopoisk.ru"
    )

    /**
     * Contains "*.ru", so for every non-full mode hasWildcardRu is true in buildRuDirectRules, and
     * plain .ru names fold into the single ".ru" suffix.
     */
    private val russianDomains = listOf(
        "*.ru", "*.su", "*.xn--p1ai",
        "yandex.ru", "*.yandex.ru", "ya.ru", "yandex.com", "*.yandex.com",
        "yandex.net", "*.yandex.net", "yastatic.net", "*.yastatic.net",
        "ya.cc", "dzen.ru", "*.dzen.ru", "kinopoisk.ru", "*.kinopoisk.ru",
        "mail.ru", "*.mail.ru", "vk.com", "*.vk.com", "ok.ru",
        "ozon.ru", "*.ozon.ru", "wildberries.ru", "*.wildberries.ru",
        "wb.ru", "*.wb.ru", "avito.ru", "*.avito.ru",
        "sberbank.ru", "sber.ru", "tinkoff.ru", "tbank.ru", "gosuslugi.ru",
        "ozonusercontent.com", "*.ozonusercontent.com",
        "myschool.edu.ru", "*.myschool.edu.ru",
        "educont.ru", "*.educont.ru", "gdz.work", "*.gdz.work",
        "digitalcaramel.com", "*.digitalcaramel.com",
        "mycdn.me", "*.mycdn.me", "userapi.com", "*.userapi.com",
        "vkuser.net", "*.vkuser.net", "vk-cdn.net", "*.vk-cdn.net",
        "ngenix.net", "*.ngenix.net"
    )

    /**
     * Forced to the proxy and to remote DNS in every mode except "full". In "full" mode the
     * route's final "proxy" still catches them.
     */
    private val proxiedDomains = listOf(
        "youtube.com", "youtu.be", "ytimg.com", "googlevideo.com", "ggpht.com",
        "gvt1.com", "gvt2.com", "youtube-nocookie.com", "youtubekids.com",
        "tiktok.com", "tiktokv.com", "tiktokcdn.com", "ttwstatic.com",
        "byteoversea.com", "musical.ly",
        "telegram.org", "telegram.me", "telegram-cdn.org", "t.me",
        "tdesktop.com", "telesco.pe",
        "instagram.com", "cdninstagram.com", "ig.me",
        "facebook.com", "fb.com", "fbcdn.net", "fbsbx.com", "messenger.com",
        "threads.net", "threads.com",
        "whatsapp.com", "whatsapp.net", "wa.me", "whatsapp-plus.net",
        "twitter.com", "x.com", "twimg.com", "t.co",
        "discord.com", "discord.gg", "discordapp.com", "discordapp.net",
        "signal.org", "signal.art",
        "soundcloud.com",
        "spotify.com", "scdn.co"
    )

    /**
     * Proxied in every mode, including "full", by the first rule of proxiedRules.
     */
    private val proxiedCidrs = listOf(
        "31.13.24.0/21", "31.13.64.0/18", "45.64.40.0/22",
        "66.220.144.0/20", "69.63.176.0/20", "69.171.224.0/19",
        "74.119.76.0/22", "102.132.96.0/20", "103.4.96.0/22",
        "129.134.0.0/16", "157.240.0.0/16", "173.252.64.0/18",
        "179.60.192.0/22", "185.60.216.0/22", "204.15.20.0/22"
    )

    /**
     * Only UDP on these ports is matched, and it always goes to the proxy.
     */
    private val stunPorts = listOf(3478, 3479, 5349)

    /**
     * Used only in "youtube" mode: rejected in routing and answered NXDOMAIN in DNS.
     */
    private val adDomains = listOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "2mdn.net",
        "ads.youtube.com", "googletagservices.com",
        "imasdk.googleapis.com",
        "googleads.g.doubleclick.net", "pubads.g.doubleclick.net",
        "pagead2.googlesyndication.com", "tpc.googlesyndication.com",
        "adservice.google.ru",
        "pagead.l.google.com", "partnerad.l.google.com",
        "video-ad-stats.googlesyndication.com",
        "google-analytics.com", "googletagmanager.com",
        "app-measurement.com",
        "ads.google.com", "admob.com", "adsense.com",
        "googleadapis.com",
        "ads.tiktok.com", "ads-api.tiktok.com", "analytics.tiktok.com"
    )

    /**
     * In "youtube" mode only QUIC to these suffixes is rejected. Other protocols to them follow
     * the later rules.
     */
    private val youtubeDomains = listOf(
        "youtube.com", "googlevideo.com", "ytimg.com", "youtubei.googleapis.com"
    )

    /**
     * Normalizes each entry by stripping an http(s) scheme and any path, then sorts it into
     * suffixes and exact domains. It returns at most two direct rules: domain_suffix first, then
     * domain. localDomains are always processed, and "localhost" fills both sets, so the result
     * always holds both rules. A plain name goes into both sets so it matches itself and its
     * subdomains.
     */
    fun buildRuDirectRules(customDomains: List<String>): ArrayList<JSONObject> {
        // Linked sets keep first-seen order and drop duplicates, so repeated inputs produce one
        // entry each.
        val suffixes = linkedSetOf<String>()
        val domains  = linkedSetOf<String>()
        // Задан ли явно "*.ru" — тогда все домены .ru покрываются общим суффиксом .ru.
        val hasWildcardRu = customDomains.any { d ->
            val c = d.trim().lowercase()
            // Entries are trimmed and lowercased first, so " *.RU " also counts.
            c == "*.ru" || c == ".ru" || c == "ru"
        }

        (localDomains + customDomains).forEach { raw ->
            val d = raw.trim().lowercase()
                .replace(Regex("^https?://"), "")
                .replace(Regex("/.*$"), "")
            if (d.isEmpty()) return@forEach

            when {
                // The name itself is not kept. "printer.local" contributes only ".local" and
                // "localhost".
                d == "localhost" || d.endsWith(".local") || d == "*.local" -> {
                    domains += "localhost"
                    suffixes += ".local"
                }
                // This single-label wildcard branch runs before the general wildcard branch, so
                // "*.su" becomes ".su" and "*.ru" becomes ".ru" whether or not hasWildcardRu is
                // set.
                d.matches(Regex("^\\*\\.([a-z0-9-]+)\$")) -> {
                    suffixes += ".${d.removePrefix("*.")}"
                }
                // A leading-dot entry such as ".example.com" is kept unchanged as a suffix.
                d.startsWith(".") && d.length > 1 -> {
                    suffixes += d
                }
                // A bare zone such as "su" becomes ".su".
                d in setOf("ru", "su", "xn--p1ai") -> {
                    suffixes += ".$d"
                }
                // Multi-label wildcards. With hasWildcardRu, "*.yandex.ru" yields ".ru". Without
                // it, the result is ".yandex.ru".
                d.matches(Regex("^\\*\\.(.+)\$")) -> {
                    val base = d.removePrefix("*.")
                    when {
                        // "*.ru" → только .ru
                        hasWildcardRu && base == "ru" -> suffixes += ".ru"
                        // sub-зоны типа "spb.ru" → общий .ru
                        hasWildcardRu && base.endsWith(".ru") -> suffixes += ".ru"
                        else -> suffixes += ".$base"
                    }
                }
                // With the wildcard present, "mail.ru" adds nothing. Without it, the entry falls
                // to the else branch.
                hasWildcardRu && d.endsWith(".ru") -> {
                    // Просто домен .ru — не добавляем, он покрыт общим .ru
                }
                else -> {
                    // For example, "vk.com" adds the exact "vk.com" and the suffix ".vk.com".
                    domains += d
                    suffixes += ".$d"
                }
            }
        }

        val rules = ArrayList<JSONObject>()
        if (suffixes.isNotEmpty()) {
            rules.add(
                JSONObject()
                    .put("domain_suffix", JSONArray(suffixes.toList()))
                    .put("outbound", "direct")
            )
        }
        if (domains.isNotEmpty()) {
            rules.add(
                JSONObject()
                    .put("domain", JSONArray(domains.toList()))
                    .put("outbound", "direct")
            )
        }
        return rules
    }

    fun buildSingBoxConfig(
        vlessUri: String,
        bypassDomains: List<String>,
        routeModeRaw: String = "smart",
        extraUris: List<String> = emptyList(),
        aiOverride: JSONObject? = null
    ): String {
        // Aliases collapse here, for example "yt" becomes "youtube" and "freedom" becomes "ai".
        // Any unknown value becomes "smart".
        val routeMode = normalizeRouteMode(routeModeRaw)
        val isYoutube = routeMode == "youtube"
        // Premium applies only in ai mode with a non-null override. In that case aiRaw stays null,
        // so none of the ai-us or G-LT rules are built.
        val isAiPremium = routeMode.trim().lowercase() == "ai" && aiOverride != null

        // The primary link is inserted first. Extra links that are not vless are dropped silently,
        // and identical strings collapse.
        val uris = linkedSetOf<String>()
        if (vlessUri.trim().lowercase().startsWith("vless://")) uris.add(vlessUri.trim())
        extraUris.map { it.trim() }
            .filter { it.lowercase().startsWith("vless://") }
            .forEach { uris.add(it) }
        require(uris.isNotEmpty()) { "not vless" }

        // Raw parsed links: (tag, "host:port", outbound).
        val raw = mutableListOf<Triple<String, String, JSONObject>>()
        val seenServer = mutableSetOf<String>()
        var index = 0
        // Tags follow the sorted order, and index only advances for a new host:port. For example,
        // three links whose second repeats the first's server become proxy0 and proxy1.
        uris.toList().sortedWith(ServerComparator(0)).forEach { u ->
            val tag = if (index == 0) "proxy0" else "proxy${index}"
            val parsed = parseVlessUri(u, tag)
            val server = parsed.second
            // A missing server_port counts as 443, so "h" and "h:443" share one key.
            val key = "${parsed.first}:${server.optInt("server_port", 443)}"
            if (seenServer.add(key)) {
                raw.add(Triple(tag, key, server))
                index++
            }
        }
        require(raw.isNotEmpty()) { "not vless" }

        // Backup servers on hosts other than the primary ones.
        val primaryHosts = raw.map { it.second.substringBefore(':') }.toSet()
        var backupCount = 0
        // The bk tag counter advances only for accepted backups, so tags stay consecutive even
        // when some are skipped.
        for (backup in backupUris) {
            if (!backup.trim().lowercase().startsWith("vless://")) continue
            val tag = "bk$backupCount"
            val parsed = try {
                parseVlessUri(backup.trim(), tag)
            } catch (e: Exception) {
                continue
            }
            if (parsed.first in primaryHosts) continue
            val key = "${parsed.first}:${parsed.second.optInt("server_port", 443)}"
            if (seenServer.add(key)) {
                raw.add(Triple(tag, key, parsed.second))
                backupCount++
            }
        }
        // This only changes the "proxy" urltest tolerance: 600 with backups, 80 without.
        val hasBackups = backupCount > 0
        val hasCandidates = raw.isNotEmpty()

        var candidates: List<Triple<String, String, JSONObject>> = raw
        if (!hasCandidates) {
            // Single outbound: prefer Reality, then plain WS, then the first link.
            val picked = uris.firstOrNull { it.contains("security=reality") }
                ?: uris.firstOrNull { u ->
                    val lower = u.lowercase()
                    lower.contains("type=ws") && !lower.contains("security=reality")
                }
                ?: uris.first()
            val parsed = parseVlessUri(picked, "proxy")
            candidates = listOf(Triple("proxy", parsed.first, parsed.second))
        }

        // These addresses and every dotted-quad server host are routed direct, so traffic to the
        // servers does not loop back into the tunnel. Hostname servers do not match the pattern
        // and are not added.
        val directIps = mutableListOf(
            "203.0.113.10/32","203.0.113.20/32","203.0.113.30/32",
            "203.0.113.40/32","203.0.113.50/32",
            "203.0.113.128/25"
        )
        candidates.forEach { (_, server, _) ->
            val srv = server.substringBefore(':')
            if (srv.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}\$"))) directIps.add("$srv/32")
        }


        // Собираем server IP для исключения из TUN — иначе цикл
        val serverIpsForExclude = JSONArray().apply {
            // This is the same server scan without the fixed list. It feeds the TUN
            // route_exclude_address, so the servers are also kept out of the tunnel's routes.
            candidates.forEach { (_, server, _) ->
                val srv = server.substringBefore(':')
                if (srv.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}\$"))) put("$srv/32")
            }
        }
        // This applies when every candidate server is a hostname.
        if (serverIpsForExclude.length() == 0) {
            // Fallback — хотя бы origin VPS, чтобы TUN не маршрутил его через себя
            serverIpsForExclude.put("203.0.113.10/32")
        }

        val aiRaw = if (routeMode == "ai" && !isAiPremium) {
            val src = aiFallbackUri.trim().lowercase()
            val chosen = when {
                src.startsWith("vless://") && src.contains("@203.0.113.10:2064") -> aiFallbackUri.trim()
                else -> uris.firstOrNull { u ->
                    u.contains("@203.0.113.10:2053") &&
                        u.contains("type=ws", true)
                }?.replace("@203.0.113.10:2053", "@203.0.113.10:2064")?.substringBefore('#')?.plus("#ai-us")
            }
            // A parse failure yields null, which turns off all AI routing, DNS servers and
            // outbounds below.
            chosen?.let { runCatching { parseVlessUri(it, "ai-us").second }.getOrNull() }
        } else null

        // G-LT legs: LT servers as alternatives for Google traffic.
        val gLegs = mutableListOf<JSONObject>()
        if (aiRaw != null) {
            val seenLeg = linkedSetOf<String>()
            val legUris = (ltUris + uris.filter { it.contains("@203.0.113.20:") })
                .map { it.trim() }
                .filter { it.lowercase().startsWith("vless://") }
                .distinct()
            for (u in legUris) {
                // The tag number comes from gLegs.size before adding, so skipped links do not
                // leave gaps: g-lt0, g-lt1 and so on.
                val leg = runCatching { parseVlessUri(u, "g-lt" + gLegs.size).second }.getOrNull()
                if (leg == null || !seenLeg.add(leg.optString("server") + ":" + leg.optInt("server_port"))) continue
                gLegs.add(leg)
            }
        }

        // Google traffic's target: "proxy" without AI, "ai-us" with no legs, otherwise the "g-out"
        // urltest over the legs plus ai-us.
        val finalOut: String = when {
            aiRaw == null -> "proxy"
            gLegs.isEmpty() -> "ai-us"
            else -> "g-out"
        }

        val AD_DOMAINS = adDomains
        val YOUTUBE_DOMAINS = youtubeDomains
        val normalized = routeMode
        // In "full" mode the direct list holds only localDomains. Every other mode adds the
        // Yandex, Russian and caller bypass lists in that order.
        val customDirect = linkedSetOf<String>()
        customDirect.addAll(localDomains)
        val customDirectList = when {
            normalized == "full" -> customDirect.toList()
            else -> {
                customDirect.addAll(yandexDomains)
                customDirect.addAll(russianDomains)
                customDirect.addAll(bypassDomains)
                customDirect.toList()
            }
        }

        // These rules come first. The sniff step recovers domains so later domain rules can match.
        // DNS on port 53 or detected as DNS is hijacked, and port 853 (DNS over TLS) is rejected.
        val routeRules = JSONArray()
            .put(JSONObject().put("ip_version", 6).put("action", "reject"))
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            .put(JSONObject().put("port", 53).put("action", "hijack-dns"))
            .put(JSONObject().put("ip_version", 6).put("action", "reject"))
            .put(JSONObject().put("port", 853).put("action", "reject"))

        // In ai mode, traffic to Google's public DNS addresses follows Google traffic, and DoH/DoT
        // ports on the other listed resolvers go through the proxy. This sits before the directIps
        // rule.
        if (aiRaw != null) {
            routeRules
                .put(JSONObject().put("ip_cidr", JSONArray(listOf("8.8.8.8/32","8.8.4.4/32"))).put("outbound", finalOut))
                .put(JSONObject().put("domain_suffix", JSONArray(listOf("dns.google","dns.google.com"))).put("outbound", finalOut))
                .put(JSONObject()
                    .put("ip_cidr", JSONArray(listOf("1.1.1.1/32","1.0.0.1/32","77.88.8.8/32","77.88.8.1/32")))
                    .put("port", JSONArray(listOf(443,853)))
                    .put("outbound", "proxy"))
        }

        // Connectivity-check hosts go through the proxy here, while the DNS section resolves most
        // of them locally. Private ranges go direct.
        routeRules
            .put(JSONObject().put("ip_cidr", JSONArray(directIps)).put("outbound", "direct"))
            .put(JSONObject()
                .put("domain", JSONArray()
                    .put("connectivitycheck.gstatic.com").put("www.gstatic.com")
                    .put("connectivitycheck.android.com")
                    .put("clients3.google.com").put("clients4.google.com")
                    .put("android.clients.google.com"))
                .put("outbound", "proxy"))
            .put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))

        // This comes before the AI and custom rules, so ad domains are rejected even if the user
        // listed them as custom domains.
        if (isYoutube) {
            routeRules.put(JSONObject().put("domain_suffix", JSONArray(AD_DOMAINS)).put("action", "reject"))
            routeRules.put(JSONObject()
                .put("protocol", "quic")
                .put("domain_suffix", JSONArray(YOUTUBE_DOMAINS))
                .put("action", "reject"))
        }

        // The order matters: the Google service rules come before the broad Google rule, and the
        // Google rule comes before the AI rule. QUIC is rejected for both AI and Google names
        // before their outbound rules, so only other protocols reach ai-us or finalOut.
        if (aiRaw != null) {
            routeRules
                .put(JSONObject().put("domain_suffix", JSONArray(googleServiceDomains)).put("outbound", "proxy"))
                .put(JSONObject().put("domain_keyword", JSONArray(listOf("mtalk"))).put("outbound", "proxy"))
                .put(JSONObject().put("protocol", "quic")
                    .put("domain_suffix", JSONArray(aiDomains + googleDomains)).put("action", "reject"))
                .put(JSONObject().put("domain_suffix", JSONArray(googleDomains + geminiDomains)).put("outbound", finalOut))
                .put(JSONObject().put("domain_suffix", JSONArray(aiDomains)).put("outbound", "ai-us"))
                .put(JSONObject().put("domain_keyword", JSONArray(aiKeywords)).put("outbound", "ai-us"))
        }

        // Custom domains go direct ahead of the proxied lists, so a custom entry such as a video
        // domain overrides proxiedDomains. They still lose to the earlier AI and ad rules.
        val customSuffixes = collectCustomDomainSuffixes()
        if (customSuffixes.isNotEmpty()) {
            routeRules.put(JSONObject().put("domain_suffix", JSONArray(customSuffixes)).put("outbound", "direct"))
        }

        // The CIDR and STUN rules apply in every mode. The domain and keyword rules apply only
        // outside "full".
        val routeModeNorm = routeMode.trim().lowercase()
        val proxiedRules = mutableListOf<JSONObject>()
        proxiedRules += JSONObject().put("ip_cidr", JSONArray(proxiedCidrs)).put("outbound", "proxy")
        proxiedRules += JSONObject().put("port", JSONArray(stunPorts)).put("network", "udp").put("outbound", "proxy")
        if (routeModeNorm != "full") {
            proxiedRules += JSONObject().put("domain_suffix", JSONArray(proxiedDomains)).put("outbound", "proxy")
            proxiedRules += JSONObject().put("domain_keyword", JSONArray(
                listOf("youtube", "googlevideo", "ytimg", "tiktok", "telegram", "instagram", "cdninstagram", "whatsapp", "fbcdn")
            )).put("outbound", "proxy")
        }
        proxiedRules.forEach { routeRules.put(it) }

        // The Russian and bypass direct rules come after the proxied rules, so a name matching
        // both is proxied.
        for (r in buildRuDirectRules(customDirectList)) routeRules.put(r)

        // ── Premium route: AI rules (residential) — when premium active AND AI mode ──
        // Add residential as an outbound; rule routes AI domains to it (overrides auto/proxy routing)
        if (isAiPremium) {
            // These are the last rules, so they only take AI names that no earlier rule matched.
            // In this mode no earlier rule targets aiDomains.
            routeRules.put(JSONObject()
                .put("domain_suffix", JSONArray(aiDomains))
                .put("outbound", "residential"))
            routeRules.put(JSONObject()
                .put("domain_keyword", JSONArray(aiKeywords))
                .put("outbound", "residential"))
        }

        // The remote DoH server is given by IP and detoured through "proxy", so resolving it needs
        // no DNS. The "local" UDP server has no detour. In ai mode, "us" resolves through ai-us
        // and "g" through finalOut.
        val dns = JSONObject()
            .put("servers", JSONArray()
                // DoH с явным IP — не зависит от работы DNS для разрешения server.
                // Detour через proxy (VPN-туннель).
                .put(JSONObject()
                    .put("type", "https")
                    .put("tag", "remote")
                    .put("server", "9.9.9.9")
                    .put("detour", "proxy")
                )
                .put(JSONObject().put("type", "udp").put("tag", "local").put("server", "8.8.8.8"))
                .apply {
                    if (aiRaw != null) {
                        put(JSONObject().put("type", "https").put("tag", "us").put("server", "8.8.8.8")
                            .put("detour", "ai-us"))
                        put(JSONObject().put("type", "https").put("tag", "g").put("server", "8.8.8.8")
                            .put("detour", finalOut))
                    }
                }
            )
            .put("rules", JSONArray().apply {
                // YouTube-режим: рекламные домены → NXDOMAIN
                if (isYoutube) {
                    // Ad names get an NXDOMAIN reply, so no connection is attempted.
                    put(JSONObject()
                        .put("domain_suffix", JSONArray(AD_DOMAINS))
                        .put("action", "predefined")
                        .put("rcode", "NXDOMAIN"))
                }
                // Пользовательские домены — через локальный DNS.
                collectCustomDomainSuffixes().takeIf { it.isNotEmpty() }?.let { cs ->
                    put(JSONObject()
                        .put("domain_suffix", JSONArray(cs))
                        .put("server", "local"))
                }
                // Заблокированные ресурсы (Telegram/TikTok/Instagram) — VPN-DNS
                val dnsMode = routeMode.trim().lowercase()
                // Outside "full" mode, names for proxied services are resolved by the remote
                // server.
                if (dnsMode != "full") {
                    put(JSONObject().put("domain_suffix", JSONArray(proxiedDomains)).put("server", "remote"))
                    put(JSONObject().put("domain_keyword", JSONArray(
                        listOf("youtube", "googlevideo", "ytimg", "tiktok", "telegram", "instagram", "cdninstagram", "whatsapp", "fbcdn")
                    )).put("server", "remote"))
                }
                // Проверки связности Android — через локальный DNS.
                put(JSONObject()
                    .put("domain", JSONArray(listOf(
                        "connectivitycheck.gstatic.com","www.gstatic.com",
                        "connectivitycheck.android.com","clients3.google.com","clients4.google.com"
                    )))
                    .put("server", "local"))
                // These DNS rules mirror the AI route rules in the same order, so each name is
                // resolved through the same outbound that carries its traffic.
                if (aiRaw != null) {
                    put(JSONObject().put("domain_suffix", JSONArray(googleServiceDomains)).put("server", "remote"))
                    put(JSONObject().put("domain_suffix", JSONArray(googleDomains + geminiDomains)).put("server", "g"))
                    put(JSONObject().put("domain_suffix", JSONArray(aiDomains)).put("domain_keyword", JSONArray(aiKeywords)).put("server", "us"))
                }
                // The direct rules are rebuilt and only their match fields are copied, with the
                // outbound dropped. Every rule has at least one field, so each gets added with the
                // local server.
                for (r in buildRuDirectRules(customDirectList)) {
                    val ruleDns = JSONObject()
                    r.optJSONArray("domain_suffix")?.let { ruleDns.put("domain_suffix", it) }
                    r.optJSONArray("domain")?.let { ruleDns.put("domain", it) }
                    if (ruleDns.length() > 0) { ruleDns.put("server", "local"); put(ruleDns) }
                }
            })
            .put("final", "remote")
            .put("strategy", "ipv4_only")
            .put("independent_cache", true)

        // "final" sends any unmatched name to remote DNS. ipv4_only matches the IPv6 reject rules.
        val config = JSONObject()
            .put("log", JSONObject().put("level", "warn").put("timestamp", true))
            .put("dns", dns)
            .put("inbounds", JSONArray().apply {
                // The TUN address is a /30 IPv4 and /126 IPv6 pair with MTU 1380.
                put(JSONObject()
                    .put("type", "tun")
                    .put("tag", "tun-in")
                    .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                    .put("mtu", 1380)
                    .put("auto_route", true)
                    .put("strict_route", false)
                    .put("stack", "system")
                    .apply {
                        // Только корректные имена пакетов; «только через VPN» пускает в туннель лишь список пользователя
                        val safeUser = userExcludedPackages.filter { pkg -> pkg.matches(Regex("^[A-Za-z0-9_.]+\$")) }
                        // For example, with excludedPackages ["a.b"] and userExcludedPackages
                        // ["c.d"], exclude_package is ["a.b", "c.d"] unless vpnOnly is set.
                        val safeExcluded = excludedPackages
                            .filter { pkg -> pkg.matches(Regex("^[A-Za-z0-9_.]+\$")) }
                            .plus(safeUser).distinct()
                        // With vpnOnly set and a non-empty user list, only those apps enter the
                        // tunnel and excludedPackages is ignored. With an empty user list, the
                        // code falls back to exclusion.
                        if (vpnOnly && safeUser.isNotEmpty()) {
                            put("include_package", JSONArray(safeUser))
                        } else if (safeExcluded.isNotEmpty()) {
                            put("exclude_package", JSONArray(safeExcluded))
                        }
                    }
                    .put("route_exclude_address", serverIpsForExclude)
                )
            })

        val outbounds = JSONArray()
        // This changes the parsed outbound objects held in candidates.
        candidates.forEach { (_, _, s) ->
            // Адреса серверов резолвятся через local DNS, иначе — круговая зависимость от туннеля.
            s.put("domain_resolver", "local")
            outbounds.put(s)
        }

        // This is the "proxy" urltest that route.final and many rules point to. Its members are
        // the candidate tags in order. The probe URL is ya.ru in "russia" mode and generate_204
        // otherwise.
        if (hasCandidates) {
            outbounds.put(JSONObject()
                .put("type", "urltest")
                .put("tag", "proxy")
                .put("outbounds", JSONArray().apply { candidates.forEach { put(it.first) } })
                .put("url", if (normalized == "russia") "https://ya.ru/" else "https://www.gstatic.com/generate_204")
                .put("interval", "30s")
                .put("tolerance", if (hasBackups) 600 else 80)
                .put("idle_timeout", "24h")
                .put("interrupt_exist_connections", true)
            )
        }

        if (aiRaw != null) {
            outbounds.put(aiRaw)
        }

        gLegs.forEach { g -> outbounds.put(g) }

        // The urltest probes every minute over the g-lt legs plus ai-us, so ai-us stays a
        // fallback.
        if (finalOut == "g-out") {
            outbounds.put(JSONObject()
                .put("type", "urltest")
                .put("tag", "g-out")
                .put("outbounds", JSONArray(gLegs.map { it.optString("tag") } + "ai-us"))
                .put("url", "https://www.gstatic.com/generate_204")
                .put("interval", "1m")
                .put("tolerance", 150)
                .put("idle_timeout", "24h")
                .put("interrupt_exist_connections", true)
            )
        }

        // Residential outbound from the premium override (AI mode only)
        if (isAiPremium && aiOverride != null) {
            // The override is copied through its string form, so the caller's object is not
            // changed. The "residential" rules above need this outbound to carry that tag.
            outbounds.put(JSONObject(aiOverride.toString()))
        }

        outbounds.put(JSONObject()
            .put("type", "direct")
            .put("tag", "direct")
            .put("domain_resolver", "local"))

        config.put("outbounds", outbounds)
        // Unmatched traffic goes to "proxy", and domain outbounds resolve through "local" by
        // default.
        config.put("route", JSONObject()
            .put("auto_detect_interface", true)
            .put("default_domain_resolver", "local")
            .put("rules", routeRules)
            .put("final", "proxy"))
        config.put("experimental", JSONObject()
            .put("cache_file", JSONObject().put("enabled", false)))

        // The output is indented by two spaces.
        return config.toString(2)
    }

    // ─── WireGuard outbound builder ───────────────────────────────────────────
    fun buildWireGuardConfig(cfg: Wg, selfPackage: String): String {
        val allowedIps = JSONArray().apply {
            (cfg.allowedIps.ifEmpty { listOf("0.0.0.0/0") }).forEach { put(it) }
        }
        val peer = JSONObject()
            .put("address", "127.0.0.1")
            .put("port",    WhitelistHelper.LISTEN_PORT)
            .put("public_key", cfg.peerPublicKey)
            .put("allowed_ips", allowedIps)
            .put("persistent_keepalive_interval", 25)

        // The key is added only when non-blank, otherwise the peer has none.
        if (cfg.presharedKey.isNotBlank()) peer.put("pre_shared_key", cfg.presharedKey)

        val endpoint = JSONObject()
            .put("type",        "wireguard")
            .put("tag",         "proxy")
            .put("system",      false)
            .put("mtu",         cfg.mtu)
            .put("address",     JSONArray().put(cfg.address))
            .put("private_key", cfg.privateKey)
            .put("peers",       JSONArray().put(peer))

        // A single UDP DNS server, cfg.dns, is also the default domain resolver below.
        val dns = JSONObject()
            .put("servers", JSONArray().put(
                JSONObject().put("type", "udp").put("tag", "remote").put("server", cfg.dns)
            ))
            .put("final", "remote")
            .put("strategy", "ipv4_only")
            .put("independent_cache", true)

        // Only private ranges get a direct rule. Everything else falls to the "proxy" endpoint.
        val routeRules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("ip_version", 6).put("action", "reject"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            .put(JSONObject().put("port", 53).put("action", "hijack-dns"))
            .put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))

        // The WireGuard endpoint sits under "endpoints". The only regular outbound is "direct".
        val config = JSONObject()
            .put("log",  JSONObject().put("level", "warn").put("timestamp", true))
            .put("dns",  dns)
            .put("inbounds", JSONArray().put(JSONObject()
                .put("type",        "tun")
                .put("tag",         "tun-in")
                .put("address",     JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                .put("mtu",         cfg.mtu)
                .put("auto_route",  true)
                .put("strict_route", false)
                .put("stack",       "system")
                .put("exclude_package", JSONArray().put(selfPackage))
            ))
            .put("endpoints", JSONArray().put(endpoint))
            .put("outbounds", JSONArray().put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject()
                .put("auto_detect_interface", true)
                .put("default_domain_resolver", "remote")
                .put("rules", routeRules)
                .put("final", "proxy")
            )
            .put("experimental", JSONObject().put("cache_file", JSONObject().put("enabled", false)))

        return config.toString(2)
    }

    fun parseHostPort(vlessUri: String): Pair<String, Int>? = try {
        val clean = vlessUri.trim()
        val uri = Uri.parse(clean)
        val host = uri.host ?: return null
        val port = if (uri.port > 0) uri.port else 443
        host to port
    } catch (e: Exception) {
        null
    }

    /**
     * Null or blank input becomes "smart".
     */
    fun normalizeRouteMode(value: String?): String =
        when (value?.trim()?.lowercase().orEmpty()) {
            "global", "all", "full" -> "full"
            "youtube", "yt" -> "youtube"
            "russia", "ru" -> "russia"
            "freedom", "ai" -> "ai"
            else -> "smart"
        }

    /**
     * Группировка URI по серверам для failover.
     * AMS premium-порты → "ams", 203.0.113.30 (RU) → "ru1", 203.0.113.20 (LT) → "lt1".
     * Остальные — "other".
     */
    fun groupUrisByRegion(uris: List<String>): ArrayList<FailoverGroup> {
        val seen = mutableSetOf<String>()
        val ams = mutableListOf<String>()
        val ru1 = mutableListOf<String>()
        val lt1 = mutableListOf<String>()
        val other = mutableListOf<String>()
        for (raw in uris) {
            val u = raw.trim()
            val clean = if (u.startsWith("vless://", true)) {
                val parsed = parseHostPort(u)
                if (parsed != null) {
                    val host = parsed.first.lowercase()
                    val port = parsed.second
                    // DROP 203.0.113.40
                    if (host == "203.0.113.40") {
                        null
                    } else if (host in premiumHosts && port == 443) {
                        when {
                            // These are case-sensitive substring checks. A link with both markers
                            // counts as Reality.
                            u.contains("security=reality") -> replaceUriPort(8450, u)
                            u.contains("type=ws") -> replaceUriPort(8447, u)
                            else -> null
                        }
                    } else u
                } else null
            } else null
            val finalUri = clean ?: continue
            val parsed = parseHostPort(finalUri) ?: continue
            val host = parsed.first.lowercase()
            val port = parsed.second
            val key = "$host:$port"
            // This runs after the rewrite, so a 443 link and an 8447 link to the same premium host
            // collapse to one.
            if (!seen.add(key)) continue
            // Categorize by host for failover groups
            when {
                host == "203.0.113.30" -> ru1.add(finalUri)
                host == "203.0.113.20" -> lt1.add(finalUri)
                // A premium host on a port outside specialPorts lands in "other".
                host in premiumHosts && port in specialPorts -> ams.add(finalUri)
                else -> other.add(finalUri)
            }
        }
        // Sort AMS servers
        if (ams.size > 1) ams.sortWith(ServerComparator(1))
        val groups = ArrayList<FailoverGroup>()
        if (ams.isNotEmpty()) groups.add(FailoverGroup("ams", ams.take(3)))
        if (ru1.isNotEmpty()) groups.add(FailoverGroup("ru1", ru1.take(3)))
        if (lt1.isNotEmpty()) groups.add(FailoverGroup("lt1", lt1.take(3)))
        if (other.isNotEmpty()) groups.add(FailoverGroup("other", other.take(3)))
        return groups
    }

    fun replaceUriPort(port: Int, uri: String): String {
        val a = uri.indexOf('@')
        val q = uri.indexOf('?', if (a >= 0) a else 0)
        if (a < 0 || q < 0) return uri
        val authority = uri.substring(a + 1, q)
        val host = authority.substringBefore(':')
        return uri.substring(0, a + 1) + host + ":" + port + uri.substring(q)
    }

    /**
     * Returns the host and a vless outbound JSON with the given tag. It throws
     * IllegalArgumentException for a non-vless link, a blank uuid or host, or Reality without pbk,
     * and IllegalStateException when the uuid or host is missing.
     */
    fun parseVlessUri(vlessUri: String, tag: String): Pair<String, JSONObject> {
        val clean = vlessUri.trim()
        require(clean.lowercase().startsWith("vless://")) { "not vless" }
        val uri = Uri.parse(clean)
        val uuid = uri.userInfo ?: error("no uuid")
        val host = uri.host ?: error("no host")
        val port = if (uri.port > 0) uri.port else 443

        // Raw query string: Uri.getQueryParameter turns '+' into a space,
        // which would break Reality public_key / short_id values.
        val rawQuery = run {
            // The query runs from the first '?' to the next '#', or to the end.
            val q = clean.indexOf('?')
            if (q < 0) return@run ""
            val h = clean.indexOf('#', q)
            if (h < 0) clean.substring(q + 1) else clean.substring(q + 1, h)
        }
        val params = mutableMapOf<String, String>()
        // Pairs without '=' or with an empty key are skipped. A repeated key keeps its last value.
        rawQuery.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            if (eq <= 0) return@forEach
            val k = Uri.decode(pair.substring(0, eq))
            val v = Uri.decode(pair.substring(eq + 1))
            params[k] = v
        }
        fun p(key: String) = params[key]

        val security = p("security")?.lowercase() ?: "none"
        val type     = p("type")?.lowercase()     ?: "tcp"
        // The SNI falls back from "sni" to the "host" parameter and then to the link's host.
        // wsHost prefers "host" and then this SNI.
        val sni      = p("sni") ?: p("host") ?: host
        val fp       = p("fp")  ?: "chrome"
        val pbk      = p("pbk") ?: ""
        val sid      = p("sid") ?: ""
        val flow     = p("flow") ?: ""
        val path     = p("path") ?: "/"
        val wsHost   = p("host") ?: sni

        require(uuid.isNotBlank()) { "empty uuid" }
        require(host.isNotBlank()) { "empty host" }
        if (security == "reality") require(pbk.isNotBlank()) { "Reality: нет public key" }

        val root = JSONObject()
            .put("type", "vless")
            .put("tag", tag)
            .put("server", host)
            .put("server_port", port)
            .put("uuid", uuid)
        // Every outbound gets xudp packet encoding, whatever its transport or security.
        root.put("packet_encoding", "xudp")

        if (flow.isNotEmpty()) root.put("flow", flow)

        // Any type other than "ws" adds no transport block, so the outbound uses plain TCP.
        if (type == "ws") {
            root.put("transport", JSONObject()
                .put("type", "ws")
                .put("path", path)
                .put("headers", JSONObject().put("Host", wsHost))
            )
        }

        // Reality enables TLS with uTLS and the Reality keys. sid may be empty.
        if (security == "reality") {
            root.put("tls", JSONObject()
                .put("enabled", true)
                .put("server_name", sni)
                .put("utls", JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", fp)
                )
                .put("reality", JSONObject()
                    .put("enabled", true)
                    .put("public_key", pbk)
                    .put("short_id", sid)
                )
            )
        } else if (security == "tls") {
            // Any security value other than "reality" or "tls", including the default "none", adds
            // no tls block.
            root.put("tls", JSONObject()
                .put("enabled", true)
                .put("server_name", sni)
                .put("insecure", false)
                .put("utls", JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", fp)
                )
            )
        }

        return host to root
    }

    /**
     * Split a raw subscription payload into individual vless:// URIs
     * separated by any whitespace.
     */
    fun splitVlessUris(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.startsWith("vless://", true) }
    }

    /**
     * Normalized custom domains as suffixes, at most 300.
     */
    fun collectCustomDomainSuffixes(): List<String> = customDomains
        .map { raw ->
            raw.trim()
                .lowercase()
                .replace(Regex("^https?://"), "")
                .replace(Regex("[/:].*\$"), "")
                .trimStart('.')
                .removePrefix("*.")
        }
        .filter { d -> d.matches(Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+\$")) }
        .distinct()
        .take(300)
}
