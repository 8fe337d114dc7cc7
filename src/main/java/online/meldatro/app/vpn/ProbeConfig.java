/*
 * Holds constants: eight backoff delays rising from 2 seconds to 5 minutes, and three public
 * connectivity-check addresses that answer with HTTP 204.
 */
package online.meldatro.app.vpn;

import java.util.Arrays;
import java.util.List;

public abstract class ProbeConfig {
    public static final long[] BACKOFF_DELAYS_MS = {2000, 5000, 10000, 20000, 30000, 60000, 120000, 300000};
    public static final List<String> PROBE_URLS = Arrays.asList("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204", "https://www.google.com/generate_204");
}
