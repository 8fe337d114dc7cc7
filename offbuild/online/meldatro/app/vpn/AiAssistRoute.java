/*
 * Rewrites a sing-box JSON config so that traffic to a fixed list of Google AI host suffixes goes
 * through a chosen outbound. It acts only when the proxy tag starts with "ai". When an outbound
 * tagged "residential" is present, patch adjusts it, points its detour at the outbound whose
 * server is AMS_SERVER, and adds rules for two Google app packages. Routing rules are inserted
 * after any leading sniff or hijack-dns rules. A DNS rule sending those hosts to "remote" is put
 * first. On any error the original config string is returned unchanged.
 */
package online.meldatro.app.vpn;

import runtime.Checks;
import text.Affixes;
import text.Texts;
import collections.Lists;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiAssistRoute {
    private static final String AMS_SERVER = "203.0.113.10";
    private static final String TAG = "CapybaraVpn";
    public static final AiAssistRoute INSTANCE = new AiAssistRoute();

    private AiAssistRoute() {
    }

    /**
     * Builds a new array on each call. The array is used as the domain_suffix list in both the
     * route rules and the DNS rule.
     */
    public static final JSONArray hosts() {
        return new JSONArray(Lists.asList(new String[]{"assistant.google.com", "embeddedassistant.googleapis.com", "robinfrontend-pa.googleapis.com", "proactivebackend-pa.googleapis.com", "geller-pa.googleapis.com", "gemini.google", "gemini.google.com", "gemini.gstatic.com", "bard.google.com", "generativelanguage.googleapis.com", "generativelanguage.google.com", "aistudio.google.com", "alkalimakersuite-pa.clients6.google.com", "alkalicore-pa.clients6.google.com", "webchannel-alkalimakersuite-pa.clients6.google.com", "makersuite.google.com", "ai.google.dev", "generativeai.google", "notebooklm.google", "notebooklm.google.com", "notebooklm.googleapis.com", "notebooklm-pa.googleapis.com", "deepmind.google", "deepmind.com", "aitestkitchen.withgoogle.com"}));
    }

    /**
     * Returns config untouched when either argument is null or the trimmed tag does not start with
     * "ai". Otherwise it returns the modified JSON, indented by 2.
     */
    public static final String patch(String config, String proxyTag) {
        JSONArray serverOutbounds;
        int insertAt;
        if (config == null || proxyTag == null) {
            return config;
        }
        String trimmedTag = Texts.trim(proxyTag).toString();
        if (!Affixes.startsWith(trimmedTag, "ai")) {
            return config;
        }
        try {
            JSONObject root = new JSONObject(config);
            String outboundTag = "proxy";
            try {
                JSONObject residential = null;
                JSONObject found = null;
                JSONArray outbounds = root.optJSONArray("outbounds");
                // Each outbound tagged "residential" is forced to TCP with the remote domain
                // resolver. The last such outbound becomes the one used below, and the routing
                // target switches from "proxy" to "residential".
                if (outbounds != null) {
                    int length = outbounds.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject outbound = outbounds.optJSONObject(i2);
                        if (outbound != null && Checks.areEqual(outbound.optString("tag"), "residential")) {
                            outbound.put("network", "tcp");
                            outbound.put("domain_resolver", "remote");
                            outboundTag = "residential";
                            found = outbound;
                        }
                    }
                    residential = found;
                }
                // Only the first outbound whose server equals AMS_SERVER is used. Its tag becomes
                // the residential outbound's detour. Without a match, no detour is set.
                if (residential != null && (serverOutbounds = root.optJSONArray("outbounds")) != null) {
                    int length2 = serverOutbounds.length();
                    for (int i3 = 0; i3 < length2; i3++) {
                        JSONObject candidate = serverOutbounds.optJSONObject(i3);
                        if (candidate != null && Checks.areEqual(candidate.optString("server"), AMS_SERVER)) {
                            residential.put("detour", candidate.optString("tag"));
                            Log.i(TAG, "ai-assist residential detour -> AMS");
                            break;
                        }
                    }
                }
                JSONObject route = root.optJSONObject("route");
                if (route != null) {
                    JSONArray rules = route.optJSONArray("rules");
                    if (rules == null) {
                        rules = new JSONArray();
                    }
                    JSONArray newRules = new JSONArray();
                    // These package rejects (IPv6, and UDP on port 443) go in before the preserved
                    // sniff rules, so they take effect ahead of everything else.
                    if (residential != null) {
                        newRules.put(new JSONObject().put("package_name", pkgs()).put("ip_version", 6).put("action", "reject"));
                        newRules.put(new JSONObject().put("package_name", pkgs()).put("network", "udp").put("port", 443).put("action", "reject"));
                    }
                    // Leading sniff / hijack-dns rules keep their place ahead of the inserted ones
                    int index = 0;
                    while (true) {
                        if (index >= rules.length()) {
                            insertAt = index;
                            break;
                        }
                        JSONObject rule = rules.optJSONObject(index);
                        // A non-object entry also ends the scan. That entry and all later rules
                        // are copied after the inserted rules.
                        if (rule == null) {
                            insertAt = index;
                            break;
                        }
                        String action = rule.optString("action");
                        if (Checks.areEqual(action, "sniff") || Checks.areEqual(action, "hijack-dns")) {
                            newRules.put(rule);
                            index++;
                        } else {
                            insertAt = index;
                            break;
                        }
                    }
                    // QUIC (UDP on port 443) to the AI hosts is rejected, so clients fall back to
                    // TCP, which the outbound rules below handle.
                    newRules.put(new JSONObject().put("domain_suffix", hosts()).put("network", "udp").put("port", new JSONArray().put(443)).put("action", "reject"));
                    if (residential != null) {
                        // With a residential outbound, IPv6 traffic to these hosts still goes to
                        // "proxy", because this rule comes before the next one.
                        newRules.put(new JSONObject().put("domain_suffix", hosts()).put("ip_version", 6).put("outbound", "proxy"));
                    }
                    newRules.put(new JSONObject().put("domain_suffix", hosts()).put("outbound", outboundTag));
                    if (residential != null) {
                        JSONArray matchers = new JSONArray();
                        matchers.put(new JSONObject().put("package_name", pkgs()).put("network", "tcp"));
                        matchers.put(new JSONObject().put("ip_is_private", true).put("invert", true));
                        // Matches TCP from the listed packages to non-private addresses, and sends
                        // it to the residential outbound.
                        newRules.put(new JSONObject().put("type", "logical").put("mode", "and").put("rules", matchers).put("outbound", outboundTag));
                        Log.i(TAG, "ai-assist google-app pkg -> residential (v6/quic rejected pre-sniff)");
                    }
                    // Example: for rules [sniff, hijack-dns, X], insertAt is 2. The new list is
                    // both leading rules, then the inserted rules, then X.
                    int rulesLength = rules.length();
                    for (int i5 = insertAt; i5 < rulesLength; i5++) {
                        newRules.put(rules.opt(i5));
                    }
                    route.put("rules", newRules);
                }
                JSONObject dns = root.optJSONObject("dns");
                if (dns != null) {
                    JSONArray dnsRules = new JSONArray();
                    // Put first, so these hosts resolve through the "remote" DNS server before any
                    // existing DNS rule can match them.
                    dnsRules.put(new JSONObject().put("domain_suffix", hosts()).put("server", "remote"));
                    JSONArray oldDnsRules = dns.optJSONArray("rules");
                    if (oldDnsRules != null) {
                        int length3 = oldDnsRules.length();
                        for (int i6 = 0; i6 < length3; i6++) {
                            dnsRules.put(oldDnsRules.opt(i6));
                        }
                    }
                    dns.put("rules", dnsRules);
                }
                Log.i(TAG, "ai-assist route -> " + outboundTag);
                return root.toString(2);
            } catch (Throwable th) {
                Log.w(TAG, "ai-assist patch failed", th);
                return config;
            }
        } catch (Throwable th2) {
            Log.w(TAG, "ai-assist patch failed", th2);
            return config;
        }
    }

    /**
     * The two Android package names that the package_name matchers use.
     */
    public static final JSONArray pkgs() {
        return new JSONArray(Lists.asList(new String[]{"com.google.android.googlequicksearchbox", "com.google.android.apps.bard"}));
    }
}
