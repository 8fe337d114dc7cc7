/*
 * A single Function1 class whose behaviour is chosen by kind; each kind casts the argument to the
 * type it expects, so a mismatched argument throws ClassCastException. Kinds 2–5 and 8 print a
 * byte as two hex digits, so 0x0A gives "0a". Kind 6 is false only for a list holding just the
 * "__WL_TURN__" marker.
 */
package online.meldatro.app.vpn

import org.json.JSONObject
import app.speedtest.BandwidthEstimator

class LambdaDispatcher(val kind: Int) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? = when (kind) {
        2, 3, 4, 5, 8 -> String.format("%02x", p as Byte)
        6 -> {
            @Suppress("UNCHECKED_CAST") val list = p as List<String>;
            !(list.size == 1 && list.first() == "__WL_TURN__")
        }
        7 -> {
            p as JSONObject
            Unit
        }
        9 -> "https://speed.cloudflare.com/__down?bytes=25000000&r=${p as Int}"
        10 -> "https://cdn.example/downloads/mascot.png?r=${p as Int}"
        else -> {
            val stats = p as BandwidthEstimator
            // For example, 3 requests, 12_500_000 bytes and 2_340_000_000 ns give "3 req 12.5MB
            // 2.34s".
            String.format("%d req %.1fMB %.2fs", stats.sampleCount, stats.totalBytes / 1e6, stats.totalNanos / 1e9)
        }
    }
}
