package online.meldatro.app.diag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Device-side A/B network probe. Drive it over adb:
 *   am broadcast -n online.meldatro.app/.diag.ProbeReceiver \
 *     --es tag baseline --es targets "https://host.example/a,tcp:203.0.113.4:443" --ei rounds 20 --ei parallel 6
 * Logs `S tag host ok=.. p50=.. p95=..`, grep the logcat by tag CapProbe and diff runs.
 */
class ProbeReceiver : BroadcastReceiver() {
    /**
     * Each QA extra is handled alone and returns early, so a broadcast carrying one of them never
     * runs a probe.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // QA: override the UI test manifest. --es uiManifest <url> (blank clears it).
        intent.getStringExtra("uiManifest")?.let { m ->
            context.getSharedPreferences("meldatro_ui", Context.MODE_PRIVATE).edit()
                .putString("testManifest", m.ifBlank { null }).apply()
            Log.i(TAG, "uiManifest=$m")
            return
        }
        // QA: pin the turn mode. --es wlTurn udp|tcp|auto (any other value clears it).
        intent.getStringExtra("wlTurn")?.let { v ->
            context.getSharedPreferences("meldatro_wl", Context.MODE_PRIVATE).edit()
                .putString("turn", if (v in listOf("udp", "tcp", "auto")) v else null).apply()
            Log.i(TAG, "wlTurn=$v")
            return
        }
        // QA: force the network state. --es qaNet wl|dead|poor (any other value clears it).
        intent.getStringExtra("qaNet")?.let { v ->
            context.getSharedPreferences("meldatro_ui", Context.MODE_PRIVATE).edit()
                .putString("qaNet", if (v in listOf("wl", "dead", "poor")) v else null).apply()
            Log.i(TAG, "qaNet=$v")
            return
        }
        // QA: --es qaOnboard reset → clear the onboarding prefs.
        intent.getStringExtra("qaOnboard")?.let { v ->
            if (v == "reset")
                context.getSharedPreferences("meldatro_onboard", Context.MODE_PRIVATE).edit().clear().apply()
            Log.i(TAG, "qaOnboard=$v")
            return
        }
        // QA: override the APK test manifest. --es apkManifest <url> (blank clears it).
        intent.getStringExtra("apkManifest")?.let { m ->
            context.getSharedPreferences("meldatro_ui", Context.MODE_PRIVATE).edit()
                .putString("apkTestManifest", m.ifBlank { null }).apply()
            Log.i(TAG, "apkManifest=$m")
            return
        }
        val tag = intent.getStringExtra("tag") ?: "run"
        // Empty entries from stray commas are dropped; duplicate targets share one counter and
        // latency list.
        val targets = (intent.getStringExtra("targets") ?: DEFAULT)
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Bound the round count, parallelism and timeout so a bad extra cannot spawn huge pools or
        // waits.
        val rounds = intent.getIntExtra("rounds", 10).coerceIn(1, 500)
        val par = intent.getIntExtra("parallel", 4).coerceIn(1, 32)
        val to = intent.getIntExtra("timeout", 8000).coerceIn(1000, 30000)
        // The probe rounds block, so run them off the receiver's thread.
        Thread { run(tag, targets, rounds, par, to) }.start()
    }

    private fun run(tag: String, targets: List<String>, rounds: Int, parallel: Int, timeout: Int) {
        Log.i(TAG, "B $tag rounds=$rounds parallel=$parallel targets=${targets.size}")
        // The pool size caps how many targets in one round are probed at once; rounds themselves
        // run one after another.
        val pool = Executors.newFixedThreadPool(parallel)
        val ok = ConcurrentHashMap<String, AtomicInteger>()
        val results = ConcurrentHashMap<String, MutableList<Long>>()

        for (round in 1..rounds) {
            val tasks = targets.map { t ->
                pool.submit {
                    val t0 = System.nanoTime()
                    var code = 0; var err = ""; var success = false
                    try {
                        if (t.startsWith("tcp:")) {
                            val hp = t.removePrefix("tcp:"); val c = hp.indexOf(':')
                            val host = if (c < 0) hp else hp.substring(0, c)
                            // With no colon, substringAfter returns the whole string, toInt
                            // throws, and the failure is logged as err for that round.
                            val port = hp.substringAfter(':').toInt()
                            Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
                            success = true
                        } else {
                            val conn = (URL(t).openConnection() as HttpURLConnection)
                            try {
                                conn.connectTimeout = timeout; conn.readTimeout = timeout
                                conn.instanceFollowRedirects = false  // a 30x still proves reachability
                                conn.useCaches = false
                                conn.setRequestProperty("User-Agent", UA)
                                conn.setRequestProperty("Cache-Control", "no-cache")
                                code = conn.responseCode
                                // Read up to 2 KiB of the body; for the ipinfo.io target, log a snippet of it.
                                try {
                                    conn.inputStream.use { ins ->
                                        val buf = ByteArray(2048)
                                        // A single read may return fewer than 2048 bytes; only
                                        // that first chunk is inspected.
                                        val n = ins.read(buf)
                                        if (t.contains("ipinfo.io") && n > 0)
                                            Log.i(TAG, "BODY " + t + " " + String(buf, 0, n).replace("\n", " ").take(220))
                                    }
                                } catch (_: IOException) { /* 4xx/5xx read errors still leave code set */ }
                            } finally {
                                conn.disconnect()
                            }
                            // Any HTTP status counts as reachable; transport failures throw before a code is set.
                            success = code in 100..599
                        }
                    } catch (e: Throwable) { err = (e.javaClass.simpleName + ":" + (e.message ?: "")).take(90) }
                    // Elapsed time covers connect plus the first body read for HTTP targets, and
                    // connect only for tcp: targets.
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    if (success) {
                        // Only successful probes are counted and timed, so ok=n/rounds reflects
                        // failures while p50 and p95 use successful latencies only.
                        ok.getOrPut(t) { AtomicInteger() }.incrementAndGet()
                        results.getOrPut(t) { Collections.synchronizedList(mutableListOf<Long>()) }.add(ms)
                    }
                    // Per-probe line: round, target, ok/fail, HTTP code (0 for tcp or a transport
                    // error), ms, and the truncated error.
                    Log.i(TAG, "R $round $t ${if (success) "ok" else "fail"} $code ${ms} $err")
                }
            }
            for (tsk in tasks) {
                // Wait at most the probe timeout plus 5 s per task, so one stuck task cannot stall
                // the run; a timed-out or failed task is dropped silently and the next round
                // starts anyway.
                try { tsk.get(timeout + 5000L, TimeUnit.MILLISECONDS) } catch (_: Exception) { }
            }
        }
        // shutdown lets leftover tasks finish but accepts no new ones; the summary does not wait
        // for them.
        pool.shutdown()

        for (t in targets) {
            // Copy the synchronized list before reading it, because worker tasks may still be
            // adding to it after a timed-out get.
            val lat = results[t]?.let { l -> if (l.size > 1) l.sorted() else l.toList() } ?: emptyList()
            val okN = ok[t]?.get() ?: 0
            // lat is sorted ascending, so index size/2 is the upper median; with 4 samples
            // [10,20,30,40] p50 is 30. An empty list logs -1.
            val p50 = if (lat.isEmpty()) -1L else lat[lat.size / 2]
            // size*95/100 truncates, and minOf keeps the index in range; with 20 samples the index
            // is 19, with 10 samples it is 9, so small runs report the maximum.
            val p95 = if (lat.isEmpty()) -1L else lat[minOf(lat.size - 1, lat.size * 95 / 100)]
            Log.i(TAG, "S $tag $t ok=$okN/$rounds p50=$p50 p95=$p95")
        }
        Log.i(TAG, "E $tag")
    }

    companion object {
        private const val TAG = "CapProbe"
        private const val DEFAULT =
            "https://web.telegram.org/,https://api.telegram.org/,tcp:149.154.167.50:443,tcp:149.154.175.50:443," +
            "https://gemini.google.com/app,https://chatgpt.com/,https://claude.ai/," +
            "https://www.youtube.com/,https://rr1---sn-4g5e6nzs.googlevideo.com/generate_204,https://www.instagram.com/," +
            "https://open.spotify.com/,https://ipinfo.io/ip,https://ya.ru/"

        // Browser-like User-Agent sent with every HTTP probe.
        private const val UA =
            "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0 Mobile Safari/537.36"
    }
}
