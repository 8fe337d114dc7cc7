package app.speedtest

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

// repeatedly downloads from downUrl until the deadline or cancellation, adding the bytes read to a shared counter
class TimedDownloader(val owner: SpeedTester, val downUrl: (Int) -> String) {

    // opens a new connection per round and counts the bytes read until the deadline
    @Throws(IOException::class)
    fun download(slot: Int, total: AtomicLong, deadline: Long) {
        var iter = 0
        while (!owner.cancelled && System.currentTimeMillis() < deadline) {
            // Each round gets a distinct argument, for example slot 2 in round 5 gives 2005. These
            // stay unique per slot only below 1000 rounds.
            val connection = owner.openConnection(downUrl(slot * 1000 + iter++))
            try {
                connection.inputStream.use { stream ->
                    val buffer = ByteArray(65536)
                    // The deadline is checked only between reads, so one blocked read can run past
                    // it.
                    while (!owner.cancelled && System.currentTimeMillis() < deadline) {
                        val read = stream.read(buffer)
                        if (read < 0) {
                            break
                        }
                        total.addAndGet(read.toLong())
                    }
                }
            } finally {
                owner.connections.remove(connection)
                // Before the deadline the connection is not disconnected, and only its stream is
                // closed by use.
                if (System.currentTimeMillis() >= deadline) {
                    try {
                        // disconnect once the deadline has passed
                        connection.disconnect()
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }
}
