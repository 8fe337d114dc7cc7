/*
 * Runs a three-phase speed test (latency, download, upload) on the calling thread, reporting
 * progress JSON to the listener and returning a summary JSON. Latency times eight requests to a
 * Cloudflare endpoint; if the first fails, the test switches to the other server, which also skips
 * upload. Download and upload each start four daemon SpeedTestTask threads and poll every 150 ms
 * until an 8-second deadline. Connections opened through openConnection are registered in a shared
 * queue, so cancel() can disconnect them. The volatile cancelled flag then stops progress reports
 * and all loops. serverBase, when set, rewrites the scheme and host of every URL opened.
 */
package app.speedtest

import online.meldatro.app.vpn.LambdaDispatcher
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max

class SpeedTester(val listener: (JSONObject) -> Unit) {
    /**
     * Volatile so the polling loop and worker threads see a cancel issued from another thread.
     */
    @Volatile
    var cancelled = false
    /** The speed server's scheme and host, e.g. "http://127.0.0.1:8080"; null keeps the built-in ones. */
    var serverBase: String? = null
    /**
     * Every connection opened is added here; the ping loop removes its own after reading, and
     * cancel() disconnects whatever remains.
     */
    val connections = ConcurrentLinkedQueue<HttpURLConnection>()

    fun cancel() {
        cancelled = true
        for (connection in connections) {
            try {
                connection.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    fun reportProgress(phase: String, value: Double, progress: Double) {
        if (this.cancelled) {
            return
        }
        // Progress is clamped to 0..1, and nothing is reported once cancelled.
        this.listener.invoke(
            JSONObject()
                .put("phase", phase)
                .put("value", value)
                .put("progress", progress.coerceIn(0.0, 1.0))
        )
    }

    fun openConnection(url: String): HttpURLConnection {
        val target = serverBase?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connections.add(connection)
        return connection
    }

    fun measure(): JSONObject {
        val json = JSONObject()
        var server = "cloudflare"

        val pings = ArrayList<Double>()
        for (i in 0 until 8) {
            if (cancelled) break
            try {
                val startNs = System.nanoTime()
                val conn = openConnection("https://speed.cloudflare.com/__down?bytes=0&r=$i")
                val code = conn.responseCode
                // RTT is taken once the response headers arrive, before the body is read.
                val rtt = (System.nanoTime() - startNs) / 1_000_000.0
                conn.inputStream.use { it.readBytes() }
                connections.remove(conn)
                // A non-200 goes to the catch; on the first request this switches the server,
                // while on later ones that sample is just skipped.
                if (code != 200) {
                    throw IOException("http $code")
                }
                // the first request only warms up the connection
                if (i > 0) {
                    pings.add(rtt)
                    reportProgress("ping", pings.average(), i / 8.0)
                }
            } catch (ignored: Exception) {
                // A cancel surfaces as an exception from the disconnected connection; breaking
                // here keeps it from being mistaken for a server failure.
                if (cancelled) break
                // first request failed: fall back to the other measurement server
                if (i == 0) {
                    server = "vapn"
                    break
                }
            }
        }
        if (cancelled) {
            return json.put("cancelled", true)
        }
        if (pings.isNotEmpty()) {
            val avg = pings.average()
            var sum = 0.0
            // Jitter is the mean absolute difference of consecutive pings. Pings 20, 30, 25 give
            // diffs 10 and 5, so jitter = round(15/2) = 8 and ping = 25; max(1, …) makes a single
            // sample give 0.
            for (i in 1 until pings.size) {
                sum += abs(pings[i] - pings[i - 1])
            }
            json.put("ping", Math.round(avg))
            json.put("jitter", Math.round(sum / max(1, pings.size - 1)))
        }

        val down = measureDownload(server)
        if (cancelled) {
            return json.put("cancelled", true)
        }
        // measureDownload returns -1 when no bytes arrived at all.
        if (down < 0.0) {
            return json.put("error", "Сервер замера недоступен")
        }
        json.put("down", down)

        if (server == "cloudflare") {
            // Progress is elapsed time since the start (deadline minus 8000) over 8000.
            val upDeadline = System.currentTimeMillis() + 8000L
            val upEstimators = ArrayList<BandwidthEstimator>(4)
            for (i in 0 until 4) {
                upEstimators.add(BandwidthEstimator())
            }
            val upWorkers = ArrayList<Thread>(4)
            for (i in 0 until 4) {
                val t = Thread(
                    SpeedTestTask(upEstimators, i, this, upDeadline, 0),
                    "speed-up-$i"
                )
                t.isDaemon = true
                t.start()
                upWorkers.add(t)
            }
            var lastUpMbps = 0.0
            while (!cancelled) {
                val now = System.currentTimeMillis()
                var curUp = 0.0
                for (est in upEstimators) {
                    curUp += est.estimateMbps(true)
                }
                // !(x > 0) also catches NaN; the last positive sum is shown instead, so the
                // display does not drop to zero between samples.
                if (!(curUp > 0.0)) curUp = lastUpMbps
                if (curUp > 0.0) {
                    reportProgress("up", curUp, (now - (upDeadline - 8000L)).toDouble() / 8000L)
                }
                if (now >= upDeadline) break
                if (upWorkers.isEmpty()) break
                if (!upWorkers.any { it.isAlive }) break
                try {
                    Thread.sleep(150L)
                } catch (ignored: InterruptedException) {
                    break
                }
                lastUpMbps = curUp
            }
            // Past the deadline, connections still registered are disconnected so blocked workers
            // unblock before the joins.
            for (conn in connections) {
                if (System.currentTimeMillis() >= upDeadline) {
                    try {
                        conn.disconnect()
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Each join waits at most 1.5 s.
            for (t in upWorkers) {
                try {
                    t.join(1500L)
                } catch (ignored: Exception) {
                }
            }
            var upFinal = 0.0
            for (est in upEstimators) {
                upFinal += est.estimateMbps(false)
            }
            // If the sum with false is not positive, the sum with true is used; if that is not
            // positive either, -1 means "up" is left out of the result.
            if (!(upFinal > 0.0)) {
                var fallbackUp = 0.0
                for (est in upEstimators) {
                    fallbackUp += est.estimateMbps(true)
                }
                upFinal = fallbackUp
            }
            if (!(upFinal > 0.0)) upFinal = -1.0
            if (cancelled) {
                return json.put("cancelled", true)
            }
            if (upFinal > 0.0) {
                json.put("up", upFinal)
            }
        }

        // "server" is present only on a result that completed without cancel or error.
        return json.put("server", server)
    }

    private fun measureDownload(server: String): Double {
        // The URL source differs by server; the TimedDownloader built from it is shared by the
        // four workers, which add to totalBytes.
        val urlSource = if (server == "cloudflare") LambdaDispatcher(9) else LambdaDispatcher(10)
        val opener = TimedDownloader(this) { urlSource.invoke(it) as String }
        val totalBytes = AtomicLong(0L)
        val startMs = System.currentTimeMillis()
        val downDeadline = startMs + 8000L
        val tasks = ArrayList<Thread>(4)
        for (i in 0 until 4) {
            val task = SpeedTestTask(opener, i, totalBytes, downDeadline, 1)
            val thread = Thread(task, "speed-down-$i")
            thread.isDaemon = true
            thread.start()
            tasks.add(thread)
        }
        // (time, bytes) samples of roughly the last second
        val samples = ArrayDeque<Pair<Long, Long>>()
        var ramp1Ms = 0L
        var ramp1Bytes = -1L
        while (!cancelled) {
            val nowMs = System.currentTimeMillis()
            val curBytes = totalBytes.get()
            samples.addLast(Pair(nowMs, curBytes))
            // At least two samples are kept, and older ones are dropped once past 1 s, so the
            // window spans about the last second.
            while (samples.size > 2 && nowMs - samples.first().first > 1000L) {
                samples.removeFirst()
            }
            // the first second is ramp-up and is left out of the final result
            if (ramp1Bytes < 0L && nowMs - startMs >= 1000L) {
                // Recorded once, at the first poll at or after 1 s.
                ramp1Ms = nowMs
                ramp1Bytes = curBytes
            }
            var windowMbps = 0.0
            val first = samples.first()
            if (nowMs > first.first) {
                // Bytes gained across the window converted to megabits per second: 2,500,000 bytes
                // over 1000 ms gives 2.5e6 × 8 / 1 / 1e6 = 20 Mbps.
                windowMbps =
                    (curBytes - first.second) * 8.0 / ((nowMs - first.first) / 1000.0) / 1_000_000.0
            }
            reportProgress("down", windowMbps, (nowMs - startMs).toDouble() / 8000L)
            if (nowMs >= downDeadline) break
            if (tasks.isEmpty()) break
            if (!tasks.any { it.isAlive }) break
            try {
                Thread.sleep(150L)
            } catch (ignored: InterruptedException) {
                break
            }
        }
        for (t in tasks) {
            try {
                t.join(1500L)
            } catch (ignored: Exception) {
            }
        }
        val endMs = System.currentTimeMillis()
        val endBytes = totalBytes.get()
        if (endBytes <= 0L) {
            return -1.0
        }
        val elapsedMs = endMs - ramp1Ms
        val bits: Double
        val seconds: Double
        // The post-ramp rate is used only if the ramp point exists, over 500 ms have passed since
        // it, and bytes grew. For example, 1,000,000 bytes at the ramp and 15,000,000 bytes 7000
        // ms later give 112e6 bits / 7 s = 16 Mbps. Otherwise the whole-run average is used, with
        // at least 1 ms as the divisor.
        if (ramp1Bytes >= 0L && elapsedMs > 500L && endBytes > ramp1Bytes) {
            bits = (endBytes - ramp1Bytes) * 8.0
            seconds = elapsedMs / 1000.0
        } else {
            bits = endBytes * 8.0
            seconds = max(0.001, (endMs - startMs) / 1000.0)
        }
        return bits / seconds / 1_000_000.0
    }
}
