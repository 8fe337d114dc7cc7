/*
 * A Runnable that does one worker's share of a speed test, with the work chosen by mode. Mode 0
 * repeatedly POSTs zero-filled bodies until the deadline or owner.cancelled. It times each round,
 * adds the result to the BandwidthEstimator at index slot, and resizes the next body from the
 * measured rate. Any other mode hands off to TimedDownloader.download with a shared AtomicLong
 * byte counter. payload and other are cast according to mode, so the caller must pass the matching
 * types.
 */
package app.speedtest

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicLong

/**
 * deadline is a wall-clock time in milliseconds, compared against System.currentTimeMillis.
 */
class SpeedTestTask(val payload: Any, val slot: Int, val other: Any, val deadline: Long, val mode: Int) : Runnable {
    override fun run() {
        // mode 0: timed upload rounds whose body size follows the measured round time
        if (mode == 0) {
            val estimators = payload as List<*>
            val owner = other as SpeedTester
            val est = estimators[slot] as BandwidthEstimator

            val zeroes = ByteArray(65536)
            var chunk = 131072
            val margin = 150L
            var round = 0

            while (!owner.cancelled && System.currentTimeMillis() < deadline) {
                // slot*1000+round gives each request a distinct query value across workers, e.g.
                // slot 2 at round 5 gives r=2005.
                val url = "https://speed.cloudflare.com/__up?r=${slot * 1000 + round}"
                round++

                val conn: HttpURLConnection
                try {
                    conn = owner.openConnection(url)
                } catch (e: Exception) {
                    // If no connection can be opened, the worker stops rather than retrying.
                    break
                }

                var succeeded = false
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.readTimeout = 8000
                    // Fixed-length streaming sends the body without buffering it, so exactly chunk
                    // bytes must be written.
                    conn.setFixedLengthStreamingMode(chunk)
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    conn.connect()

                    // Timing starts after connect, so dt covers writing the body and waiting for
                    // the response code.
                    val t0 = System.nanoTime()
                    conn.outputStream.use { out ->
                        var sent = 0
                        while (sent < chunk) {
                            if (owner.cancelled || System.currentTimeMillis() >= deadline) {
                                // Aborting mid-body throws, which marks the round as failed and
                                // skips the estimator update.
                                throw java.io.IOException("deadline")
                            }
                            val n = minOf(65536, chunk - sent)
                            out.write(zeroes, 0, n)
                            sent += n
                        }
                    }
                    val code = conn.responseCode
                    val dt = System.nanoTime() - t0
                    conn.inputStream.use { it.readBytes() }

                    if (code == 200) {
                        succeeded = true
                        synchronized(est) {
                            est.recentBytes += chunk
                            est.recentNanos += dt
                            // The first successful round feeds only the recent totals and is kept
                            // out of totalBytes and totalNanos.
                            if (est.sampleCount > 0) {
                                est.totalBytes += chunk
                                est.totalNanos += dt
                            }
                            est.sampleCount++
                        }
                        val dtMs = dt / 1e6
                        val bytesPerMs = chunk / maxOf(1.0, dtMs)
                        // Steers rounds toward 800 ms: a 200 ms round gives factor 4 and a 1600 ms
                        // round gives 0.5.
                        val factor = (800.0 / maxOf(1.0, dtMs)).coerceIn(0.5, 4.0)
                        var newChunk = (chunk * factor).toLong()
                        val remaining = deadline - System.currentTimeMillis() - margin
                        if (remaining > 0) {
                            // Caps the next body at 85% of what the measured rate can send before
                            // the deadline minus the 150 ms margin; e.g. 1000 bytes/ms with 2150
                            // ms left caps it at 1,700,000 bytes.
                            newChunk = minOf(newChunk, (bytesPerMs * remaining * 0.85).toLong())
                        }
                        // Clamped to between 128 KiB and 32 MiB, which keeps the Int conversion in
                        // range.
                        chunk = newChunk.coerceIn(131072L, 33554432L).toInt()
                    }
                } catch (e: Exception) {
                    // a failed round is retried after a short pause
                } finally {
                    // The connection is always removed from owner.connections, but only failed
                    // rounds are disconnected.
                    owner.connections.remove(conn)
                    if (!succeeded) {
                        try {
                            conn.disconnect()
                        } catch (ignored: Exception) {
                        }
                    }
                }
                if (!succeeded && System.currentTimeMillis() < deadline) {
                    try {
                        // Pauses briefly before the next attempt after a failure; an interrupt
                        // ends the worker.
                        Thread.sleep(100)
                    } catch (e: Exception) {
                        break
                    }
                }
            }
            return
        }

        // other modes: run the download work, ignoring its failures
        val downloader = payload as TimedDownloader
        val bytes = other as AtomicLong
        try {
            // Download failures are swallowed, so the worker simply ends.
            downloader.download(slot, bytes, deadline)
        } catch (ignored: Exception) {
        }
    }
}
