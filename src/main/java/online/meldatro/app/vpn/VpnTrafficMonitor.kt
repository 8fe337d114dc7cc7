/*
 * Subscribes to libbox status messages once a second and turns them into upload and download
 * speeds for up to two listeners, a main one and a side one. writeStatus derives rates from totals
 * when no instant rate is given, then smooths, holds and decays them so the shown speed does not
 * drop straight to zero. Results are posted to the main thread. start connects a command client
 * unless one exists, and it can reset the smoothing state. stop disconnects the client unless the
 * side listener is set while the VPN runs, and it can post a final zero-speed update that carries
 * the last totals.
 */
package online.meldatro.app.vpn

import android.os.Handler
import android.os.Looper
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.DnsQuery
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import online.meldatro.app.CapybaraApp

object VpnTrafficMonitor : CommandClientHandler {
    private const val TAG = "VpnTraffic"
    /**
     * The references let either listener be swapped from any thread while the main-thread dispatch
     * reads them.
     */
    private val listener = AtomicReference<TrafficListener?>(null)
    private val sideListener = AtomicReference<TrafficListener?>(null)
    private val main = Handler(Looper.getMainLooper())
    private var client: CommandClient? = null
    /**
     * Last totals and their time in milliseconds, used to derive rates from totals; they are kept
     * across restarts when resetStats is false.
     */
    private var lastUpTotal = 0L
    private var lastDownTotal = 0L
    private var lastTs = 0L
    /**
     * Smoothed speeds, plus the last nonzero rates, which are held until the holdUntil time in
     * milliseconds.
     */
    private var smoothUp = 0.0
    private var smoothDown = 0.0
    private var holdUp = 0L
    private var holdDown = 0L
    private var holdUntil = 0L

    /** Основной листенер. */
    fun setListener(l: TrafficListener?) {
        listener.set(l)
    }

    /** Второй канал (параллельно основному). */
    fun setSideListener(l: TrafficListener?) {
        sideListener.set(l)
    }

    private fun notifyStopped() {
        listener.get()?.onTrafficUpdate(0L, 0L, lastUpTotal, lastDownTotal)
        sideListener.get()?.onTrafficUpdate(0L, 0L, lastUpTotal, lastDownTotal)
    }

    private fun dispatchStatus(up: Long, down: Long, upTotal: Long, downTotal: Long) {
        listener.get()?.onTrafficUpdate(up, down, upTotal, downTotal)
        sideListener.get()?.onTrafficUpdate(up, down, upTotal, downTotal)
    }

    fun start(resetStats: Boolean = true) {
        // A live client means the monitor is already started, and the early return also skips the
        // reset, so a second start keeps the stats.
        if (client != null) return
        if (resetStats) {
            lastUpTotal = 0L
            lastDownTotal = 0L
            lastTs = 0L
            smoothUp = 0.0
            smoothDown = 0.0
            holdUp = 0L
            holdDown = 0L
            holdUntil = 0L
        }
        // Any failure leaves client null, so a later start can try again.
        try {
            CapybaraApp.instance.ensureLibbox()
            val options = CommandClientOptions()
            options.setStatusInterval(1000L * 1000L * 1000L) // 1 сек в наносекундах
            options.addCommand(1) // статус
            client = Libbox.newCommandClient(this, options)?.also { it.connect() }
        } catch (e: Exception) {
            client = null
        }
    }

    fun stop(dispatchStop: Boolean = true, alwaysDisconnect: Boolean = false) {
        // With the side listener set and the VPN running, stop returns early so the client keeps
        // feeding that listener; alwaysDisconnect, used on screen off, forces the disconnect.
        if (!alwaysDisconnect &&
            sideListener.get() != null &&
            CapybaraVpnService.running
        ) {
            return
        }
        try {
            client?.disconnect()
        } catch (_: Exception) {
        }
        client = null
        if (dispatchStop) {
            // The final update gives zero speeds with the last totals, on the main thread.
            main.post { notifyStopped() }
        }
    }

    override fun writeStatus(statusMessage: StatusMessage?) {
        if (statusMessage == null) return
        val now = System.currentTimeMillis()
        val ul = statusMessage.uplink
        val dl = statusMessage.downlink
        val ut = statusMessage.uplinkTotal
        val dt = statusMessage.downlinkTotal

        var upRate = ul
        var downRate = dl

        // Нет мгновенной скорости — считаем её по приросту суммарного трафика.
        if ((!statusMessage.trafficAvailable || (ul == 0L && dl == 0L)) && (ut > 0L || dt > 0L)) {
            val prevTs = lastTs
            // Elapsed time is at least 1 ms to avoid division by zero. On the first sample lastTs
            // is 0, so the reported rates stay. Example: totals that grow by 3000 in 1500 ms give
            // 2000 per second.
            val dtMs = (now - prevTs).coerceAtLeast(1L)
            val dtSec = dtMs / 1000.0
            if (prevTs > 0L) {
                // A total that falls gives a rate of zero, not a negative one.
                upRate = ((ut - lastUpTotal).coerceAtLeast(0L) / dtSec).toLong()
                downRate = ((dt - lastDownTotal).coerceAtLeast(0L) / dtSec).toLong()
            }
        }

        lastUpTotal = ut
        lastDownTotal = dt
        lastTs = now

        // A nonzero rate is shown as is, blended in at 65% and held for HOLD_MS. During the hold a
        // zero sample shows the held rate, while smoothing eases down but not below 55% of it.
        // After the hold, smoothing decays by SPEED_DECAY on each sample and snaps to zero under
        // SPEED_FLOOR.
        val shown = if (upRate > 0L || downRate > 0L) {
            holdUp = upRate
            holdDown = downRate
            holdUntil = now + HOLD_MS
            // Example: smoothUp 1000 and upRate 2000 give 350 + 1300 = 1650.
            smoothUp = smoothUp * 0.35 + upRate * 0.65
            smoothDown = smoothDown * 0.35 + downRate * 0.65
            upRate to downRate
        } else if (now < holdUntil) {
            smoothUp = max(smoothUp * 0.88, holdUp * 0.55)
            smoothDown = max(smoothDown * 0.88, holdDown * 0.55)
            holdUp to holdDown
        } else {
            // Example: 100 decays to 62, then 38.44, then 23.8, which is under 24 and becomes 0.
            smoothUp *= SPEED_DECAY
            smoothDown *= SPEED_DECAY
            if (smoothUp < SPEED_FLOOR) smoothUp = 0.0
            if (smoothDown < SPEED_FLOOR) smoothDown = 0.0
            val us = smoothUp.toLong()
            val ds = smoothDown.toLong()
            // Once both smoothed speeds reach zero, the held rates are cleared too.
            if (us == 0L && ds == 0L) {
                holdUp = 0L
                holdDown = 0L
            }
            us to ds
        }
        upRate = shown.first
        downRate = shown.second

        // The larger of the case result and the smoothed value is shown, so a falling rate eases
        // down. Example: smoothUp 1650 and a new rate 200 make smoothUp 577.5 + 130 = 707.5, and
        // 707 is shown.
        val displayUp = maxOf(upRate, smoothUp.toLong())
        val displayDown = maxOf(downRate, smoothDown.toLong())
        // The values are captured before posting, so the main thread gets this sample's numbers
        // even if another status arrives first.
        main.post {
            dispatchStatus(displayUp, displayDown, ut, dt)
        }
    }

    /**
     * Only the status command is requested, so the remaining handler callbacks do nothing.
     */
    override fun initializeClashMode(modes: StringIterator?, current: String?) {}
    override fun updateClashMode(mode: String?) {}
    override fun writeLogs(logs: LogIterator?) {}
    override fun writeGroups(groups: OutboundGroupIterator?) {}
    override fun writeOutbounds(outbounds: OutboundGroupItemIterator?) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}
    override fun writeDNSQuery(query: DnsQuery?) {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun clearLogs() {}
    override fun connected() {}
    override fun disconnected(message: String?) {}

    /**
     * SPEED_DECAY and SPEED_FLOOR act only after the hold ends; HOLD_MS is how many milliseconds a
     * zero sample still shows the last nonzero rate.
     */
    private const val SPEED_DECAY = 0.62
    private const val SPEED_FLOOR = 24.0
    private const val HOLD_MS = 4500L
}
