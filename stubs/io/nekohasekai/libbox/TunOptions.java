// Stand-in for the sing-box libbox binding (a Go proxy engine that cannot be built here): only the
// members this program calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The tun inbound of a config, in the shape the platform's openTun reads. */
public final class TunOptions {
    /**
     * This stub reads the raw tun inbound JSON again on every getter call, whereas libbox hands
     * the platform options its Go engine has already parsed; so an entry with a malformed prefix
     * throws only when a getter that reaches it runs.
     */
    private final JSONObject tun;
    private final JSONObject dns;

    TunOptions(JSONObject tun, JSONObject dns) {
        this.tun = tun;
        this.dns = dns == null ? new JSONObject() : dns;
    }

    private List<String> strings(JSONObject from, String key) {
        List<String> out = new ArrayList<>();
        JSONArray arr = from.optJSONArray(key);
        if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        else if (from.has(key)) out.add(from.optString(key));
        return out;
    }

    private RoutePrefixIterator prefixes(String key, boolean v6) {
        List<RoutePrefix> out = new ArrayList<>();
        for (String s : strings(tun, key)) if (s.contains(":") == v6) out.add(new RoutePrefix(s));
        return new RoutePrefixIterator(out);
    }

    private static StringIterator iterate(List<String> items) {
        Iterator<String> it = items.iterator();
        int size = items.size();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public int len() { return size; }
            public String next() { return it.next(); }
        };
    }

    public int getMTU() { return tun.optInt("mtu", 9000); }
    public boolean getAutoRoute() { return tun.optBoolean("auto_route", false); }
    public RoutePrefixIterator getInet4Address() { return prefixes("address", false); }
    public RoutePrefixIterator getInet6Address() { return prefixes("address", true); }
    public RoutePrefixIterator getInet4RouteAddress() { return prefixes("route_address", false); }
    public RoutePrefixIterator getInet6RouteAddress() { return prefixes("route_address", true); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes("route_exclude_address", false); }
    public RoutePrefixIterator getInet4RouteRange() { return getInet4RouteAddress(); }
    public RoutePrefixIterator getInet6RouteRange() { return getInet6RouteAddress(); }
    public StringIterator getExcludePackage() { return iterate(strings(tun, "exclude_package")); }
    public StringIterator getIncludePackage() { return iterate(strings(tun, "include_package")); }

    /** The tun address's peer serves DNS inside the tunnel, unless the config has no DNS servers. */
    public StringBox getDNSMode() {
        JSONArray servers = dns.optJSONArray("servers");
        return new StringBox(servers == null || servers.length() == 0 ? "disabled" : "hijack");
    }

    public StringIterator getDNSServerAddress() {
        List<String> out = new ArrayList<>();
        for (String s : strings(tun, "address")) if (!s.contains(":")) out.add(new RoutePrefix(s).address());
        return iterate(out);
    }
}
