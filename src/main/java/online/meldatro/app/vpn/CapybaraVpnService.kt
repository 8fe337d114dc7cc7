/*
 * Runs the device VPN around a libbox core: start intents go through onStartCommand, which goes
 * foreground, checks access and passes the config path to a single IO thread where
 * startVpnFromPath validates it, picks an upstream network and starts a CommandServer whose core
 * calls back into openTun to build the TUN. The running, blocked, connectedAt and lastError fields
 * in the companion hold the shared state that notifications, broadcasts and other parts of the app
 * read. An unexpected loss of the tunnel goes to abruptFailure, which, with the kill switch on,
 * swaps in a blackhole tunnel and schedules a backoff reconnect on the main handler. stopVpn is
 * the full reset. A verify thread probes URLs through the tunnel and either announces the
 * connection or reports a break.
 */
package online.meldatro.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import app.speedtest.UiMessenger
import app.util.VpnPrefs
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import online.meldatro.app.CapybaraApp
import online.meldatro.app.MainActivity
import online.meldatro.app.R
import org.json.JSONObject

/**
 * Acts as both the VpnService and the CommandServerHandler, so the core's stop, reload and debug
 * callbacks arrive here.
 */
class CapybaraVpnService : VpnService(), CommandServerHandler {

    /**
     * Created fresh on every start and dropped by closeCore; it is also handed to CommandServer.
     */
    private var platform: SingBoxPlatform? = null

    /**
     * Non-null only while a core is up; serviceStop and stopVpn's wasActive read it to tell a live
     * core from an idle service.
     */
    @Volatile
    private var commandServer: CommandServer? = null
    /**
     * Service-owned TUN descriptor: openTun replaces it, and cleanup or abruptFailure close it;
     * libbox works on its own duplicate.
     */
    private var vpnFd: ParcelFileDescriptor? = null

    /**
     * Set in onDestroy so that scheduleReconnect and an already posted reconnect runnable do
     * nothing afterwards.
     */
    @Volatile
    private var destroyed = false
    /**
     * Latest down and up values from the traffic listener, shown in the notification subtext while
     * active.
     */
    @Volatile
    private var liveDown = 0L
    /**
     * Written even when the screen is off, so the next redraw shows current numbers.
     */
    @Volatile
    private var liveUp = 0L
    /**
     * The single pending reconnect runnable; non-null makes the blocked notification say that a
     * reconnect is under way.
     */
    @Volatile
    private var pendingReconnect: Runnable? = null
    /**
     * Number of the reconnect attempt in progress, used to pick the backoff delay; a confirmed
     * connection or stopVpn resets it to 0.
     */
    @Volatile
    private var reconnectAttempts = 0
    /**
     * True while a restore started by restartFromLast is in flight, so that the next
     * startVpnFromPath treats its failures as a restart and blocks instead of stopping.
     */
    @Volatile
    private var restoreExpected = false
    /**
     * Screen on/off receiver registered by attachLive at most once and removed by detachLive.
     */
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Incremented each time a verify thread starts; an older thread sees its token differ and
     * exits.
     */
    @Volatile
    private var verifyGen = 0L
    /**
     * Helper generation captured at start, or 0 when no helper process was alive; 0 sends the
     * start through the probe-based verify path, and teardown stops the helper only while this
     * value still equals VpnHelper.helperGen.
     */
    @Volatile
    @JvmField internal var wlGen: Long = 0L

    // Однопоточный исполнитель: блокирующие операции уходят с main thread.
    private var ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Connection name shown in notifications, taken from EXTRA_LABEL on each start.
     */
    private var label: String = "Capybara"
    /**
     * Main-looper handler for helperWatch and reconnect runnables; removeCallbacks only works when
     * called on this same handler.
     */
    @JvmField internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 5 s after a start that had a live helper, and removed in cleanup and abruptFailure.
     */
    private val helperWatch = WatchdogTask(this)
    /**
     * Last formatted "down|up" pair drawn, so readings that format to the same text cause no
     * redraw.
     */
    private var lastLiveKey = ""

    // Живая скорость в уведомлении; перерисовываем только при включённом экране и смене значений.
    private val liveTraffic = TrafficListener { up, down, _, _ ->
        if (!running) return@TrafficListener
        // Values are stored before the screen check so the numbers are current when the screen
        // comes back on.
        liveUp = up
        liveDown = down
        // If PowerManager is unavailable the screen is treated as on.
        val pm = getSystemService(PowerManager::class.java)
        if (pm != null && !pm.isInteractive) return@TrafficListener
        // Compares formatted strings, not raw numbers: two readings that format to identical text
        // give the same key and are skipped.
        val key = "${VpnUtils.formatSpeed(down)}|${VpnUtils.formatSpeed(up)}"
        if (key == lastLiveKey) return@TrafficListener
        lastLiveKey = key
        // Failures are swallowed so a notification error cannot break the traffic callback.
        try { notify("") } catch (_: Exception) {}
    }

    /**
     * Any throwable from the real handler ends in fail and START_NOT_STICKY, so a start that
     * crashed is not restarted by the system.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            onStartCommandInner(intent)
        } catch (t: Throwable) {
            try {
                // fail itself is guarded, because it touches notifications and system services
                // that can throw again.
                fail(t.message ?: "Не удалось запустить VPN")
            } catch (_: Throwable) {}
            START_NOT_STICKY
        }
    }

    /**
     * Order matters: the channel and foreground notification come first, then the action is
     * handled; an intent that is neither START nor STOP, or a null one, is a system start that
     * either restores the last tunnel or shuts down.
     */
    private fun onStartCommandInner(intent: Intent?): Int {
        // The channel must exist before any notification in it is posted.
        createChannel()
        // Сначала уходим в foreground, долгие операции — потом.
        val fgOk = goForeground(notification(if (running) "Подключено · $currentLabel" else "CAPY"))

        // A null action is a sticky restart; restoreOrBlock later tags it "sticky", and any other
        // non-null action "always-on".
        val action = intent?.action
        when (action) {
            ACTION_START -> {
                // Checks run in order: credentials, expiry, then foreground success.
                // ERR_NO_SESSION matches no humanizeVpnError pattern, so lastError ends up exactly
                // "no_session" for callers to compare against.
                if (!VpnPrefs.hasAccessCredentials(this)) {
                    fail(ERR_NO_SESSION)
                    return START_NOT_STICKY
                }
                if (VpnPrefs.isExpired(this)) {
                    fail("Подписка закончилась — продлите доступ в приложении")
                    return START_NOT_STICKY
                }
                // A start without a foreground notification is refused instead of running the
                // tunnel unannounced.
                if (!fgOk) {
                    fail("Не удалось запустить VPN в фоне. Открой приложение и подключись снова")
                    return START_NOT_STICKY
                }
                // A missing label falls back to "Capybara"; currentLabel keeps a copy visible
                // through the companion.
                val configPath = intent.getStringExtra(EXTRA_CONFIG_PATH)
                label = intent.getStringExtra(EXTRA_LABEL) ?: "Capybara"
                currentLabel = label
                // Replaces the first foreground notification with the connecting text.
                goForeground(notification("Подключаю…"))
                if (!configPath.isNullOrBlank()) {
                    // Returns at once; success or failure is reported later from the IO thread by
                    // startVpnFromPath.
                    runIo { startVpnFromPath(configPath) }
                    return START_STICKY
                }
                fail("Нет конфига")
                return START_NOT_STICKY
            }
            // stopVpn calls stopSelf, so the STICKY result here does not keep a stopped service
            // alive.
            ACTION_STOP -> {
                runIo { stopVpn("Отключено", false) }
                return START_STICKY
            }
        }
        // Системный старт (always-on или sticky-рестарт) без сохранённой сессии — поднимать нечего.
        if (!running) {
            // A missing session and unparsable JSON are handled the same way: nothing to restore.
            val session = VpnUtils.loadSession(this)
            val prefs = if (session != null) {
                try { JSONObject(session) } catch (_: Exception) { null }
            } else {
                null
            }
            // The session counts only if access_code or sid is non-blank, e.g. {"sid":""} with no
            // access_code shuts the service down.
            if (prefs == null ||
                (prefs.optString("access_code").isBlank() && prefs.optString("sid").isBlank())
            ) {
                // Drops any leftover blackhole and the blocked flag so nothing keeps blocking
                // traffic when there is nothing to restore.
                closeBlackhole()
                blocked = false
                // The app is opened only when an action was delivered, not for a plain sticky
                // restart with a null intent.
                if (action != null) {
                    try { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                }
                try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // When already running, the system start does nothing beyond keeping START_STICKY.
        if (!running) {
            // The source tag only tells an action-driven start from a sticky one.
            restoreOrBlock(if (action != null) "always-on" else "sticky")
        }
        return START_STICKY
    }

    /**
     * restarting is the caller's flag: a tunnel that was up goes to the blackhole path, a fresh
     * start stops the service.
     */
    private fun failStart(msg: String, restarting: Boolean) {
        if (restarting) {
            abruptFailure(msg)
        } else {
            fail(msg)
        }
    }

    /**
     * Full stop with an error: clears connection state, closes core and TUN, reports, and stops
     * the service; unlike stopVpn it leaves blocked and blackholeFd unchanged.
     */
    private fun fail(msg: String) {
        // Only lastError is humanized; the listener receives the raw message.
        lastError = humanizeVpnError(msg)
        running = false
        connectedAt = 0L
        resumeSince = 0L
        detachLive()
        try { VpnTrafficMonitor.stop() } catch (_: Exception) {}
        cleanup()
        statusListener.get()?.postMessage(false, msg, true)
        VpnUtils.broadcastState(this)
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    /**
     * If the last tunnel cannot even be dispatched, abruptFailure runs on the IO thread, which
     * with the kill switch on blocks traffic instead of leaving it open.
     */
    private fun restoreOrBlock(source: String) {
        val restored = restartFromLast(source)
        if (!restored) {
            // Cleared so later starts are not mistaken for restarts.
            restoreExpected = false
            runIo {
                abruptFailure("Туннель не восстановлен после перезапуска")
            }
        }
    }

    /**
     * Returns false without side effects when access has expired or no saved link exists;
     * otherwise it sets restoreExpected before calling VpnUtils.startVpn, so a startVpnFromPath
     * that runs while it is set treats its failures as a restart.
     */
    private fun restartFromLast(source: String): Boolean {
        if (VpnPrefs.isExpired(this)) return false
        val lastVless = VpnPrefs.getVlessLink(this)?.takeIf { it.isNotBlank() } ?: return false
        restoreExpected = true
        return try {
            val started = VpnUtils.startVpn(
                this,
                lastVless,
                VpnPrefs.getLabel(this),
                VpnPrefs.getBypassList(this)
            )
            // Whether startVpn returns false or throws, the flag is cleared again.
            if (!started) {
                restoreExpected = false
            }
            started
        } catch (_: Exception) {
            restoreExpected = false
            false
        }
    }

    /**
     * All blocking work runs one block at a time on a single thread, in the order it was
     * submitted, which keeps starts, stops and failures from overlapping. An executor found shut
     * down is replaced, and a rejected submission is dropped silently.
     */
    fun runIo(block: () -> Unit) {
        try {
            if (ioExecutor.isShutdown) {
                ioExecutor = Executors.newSingleThreadExecutor()
            }
            ioExecutor.execute {
                try {
                    block()
                } catch (t: Throwable) {
                    try {
                        val message = t.message ?: "Внутренняя ошибка VPN"
                        // A throwable with no tunnel and no block pending stops the service;
                        // otherwise it goes through abruptFailure. Example: a throw during a
                        // reconnect, while blocked is true, keeps the blackhole and schedules the
                        // next attempt.
                        if (!running && !blocked) {
                            fail(message)
                        } else {
                            abruptFailure(message)
                        }
                    } catch (_: Throwable) {}
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * markSlotTaken runs before the stop is queued so listeners hear about it at once; the stop
     * message is posted with notifyOk true.
     */
    override fun onRevoke() {
        markSlotTaken("onRevoke")
        runIo { stopVpn("VPN отозван системой", true) }
    }

    /**
     * destroyed is set first so that an abruptFailure queued below cannot schedule another
     * reconnect.
     */
    override fun onDestroy() {
        destroyed = true
        cancelReconnect()
        // Под блэкхолом сервис не трогаем: защита должна пережить пересоздание.
        if (!blocked) {
            // A live tunnel goes through abruptFailure, which blocks traffic with the kill switch
            // on; an idle service is torn down silently with no message.
            if (running) {
                runIo { abruptFailure("Сервис VPN остановлен системой") }
            } else {
                runIo {
                    try { stopVpn(null, false) } catch (_: Exception) {}
                }
            }
        }
        // Queued work still runs; the worker thread ends after it.
        ioExecutor.shutdown()
        super.onDestroy()
    }

    /** Общий сброс состояния с безусловной очисткой защитного блэкхола. */
    private fun stopVpn(notifyMsg: String?, notifyOk: Boolean) {
        // Captured before the flags are cleared; it gates the message and broadcast, so stopping
        // an idle service stays silent.
        val wasActive = running || commandServer != null || blocked
        running = false
        blocked = false
        reconnectAttempts = 0
        cancelReconnect()
        connectedAt = 0L
        detachLive()
        try { VpnTrafficMonitor.stop() } catch (_: Exception) {}
        cleanup()
        closeBlackhole()
        if (wasActive && notifyMsg != null) {
            statusListener.get()?.postMessage(false, notifyMsg, notifyOk)
        }
        if (wasActive) {
            VpnUtils.broadcastState(this)
        }
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    /**
     * Неожиданный обрыв ядра. При включённом kill switch трафик держит блэкхол-туннель
     * до переподключения, иначе сервис останавливается.
     */
    internal fun abruptFailure(msg: String) {
        // The kill switch is read from settings.killSwitch in the saved session; a missing
        // session, bad JSON or a missing key all default to true. Example:
        // {"settings":{"killSwitch":false}} gives CLOSE and a plain fail.
        val session = VpnUtils.loadSession(this)
        val prefs = if (session != null) {
            try { JSONObject(session) } catch (_: Exception) { null }
        } else {
            null
        }
        val kill = prefs?.optJSONObject("settings")?.optBoolean("killSwitch", true) ?: true
        val mode = if (kill) TunMode.BLACKHOLE else TunMode.CLOSE
        if (mode == TunMode.CLOSE) {
            fail(msg)
            return
        }
        // The blackhole is built before the old TUN and the previous blackhole are closed; if it
        // cannot be built the service stops through fail.
        val fd = establishBlackhole()
        if (fd == null) {
            fail(msg)
            return
        }
        val oldFd = vpnFd
        vpnFd = null
        try { oldFd?.close() } catch (_: Exception) {}
        // Any earlier blackhole is closed before the new one is stored, so only one is held.
        closeBlackhole()
        blackholeFd = fd
        // The steps below repeat cleanup inline, because vpnFd was already closed above and the
        // blackhole must stay open.
        closeCore()
        mainHandler.removeCallbacks(helperWatch)
        try {
            val gen = wlGen
            // The helper is stopped only if its generation still matches the one captured at
            // start.
            if (gen != 0L && gen == VpnHelper.helperGen) {
                VpnHelper.stopHelper()
            }
        } catch (_: Exception) {}
        wlGen = 0L
        try { VpnTrafficMonitor.stop() } catch (_: Exception) {}
        detachLive()
        running = false
        connectedAt = 0L
        resumeSince = 0L
        // blocked must be true before scheduleReconnect, because the reconnect runnable fires only
        // while blocked and not running.
        blocked = true
        lastError = humanizeVpnError(msg)
        statusListener.get()?.postMessage(false, "Не защищено · $msg", true)
        VpnUtils.broadcastState(this)
        // Each failure moves the attempt count up: the first break uses attempt 1, i.e. the first
        // backoff delay, and a failed reconnect at attempt 1 schedules attempt 2.
        scheduleReconnect(reconnectAttempts + 1, msg)
        // Posted last so the notification shows the unprotected title and the reconnecting body.
        notify("")
    }

    /** Туннель без выхода наружу: весь трафик уходит в него и отбрасывается. */
    private fun establishBlackhole(): ParcelFileDescriptor? {
        // The blackhole has no DNS and no app filters; addresses and default routes for both
        // families send all traffic into it. Any exception, including a null from establish,
        // yields null.
        return try {
            Builder().setSession("Capybara · защита")
                .setBlocking(true).setMtu(1280)
                .addAddress("10.255.255.2", 32).addAddress("fd00:cafe:cafe::2", 128)
                .addRoute("0.0.0.0", 0).addRoute("::", 0).establish()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Maps raw core errors to UI text by lowercase substring; null or blank gives "Ошибка VPN".
     * Example: "listen tcp: address already in use" becomes the busy message, and the no-network
     * text from startVpnFromPath matches "lte" and is returned unchanged.
     */
    private fun humanizeVpnError(raw: String?): String {
        val msg = raw?.trim().orEmpty()
        if (msg.isEmpty()) return "Ошибка VPN"
        val l = msg.lowercase()
        return when {
            l.contains("address already in use") || l.contains("mixed-in") ->
                "VPN занят — подожди 2 сек и нажми снова"
            l.contains("start or reload") ->
                "VPN не запустился — нажми Подключить ещё раз"
            l.contains("no wi") || l.contains("lte") || l.contains("авиарежим") ->
                msg
            l.contains("permission") || l.contains("разрешен") ->
                "Нужно разрешить VPN в системе"
            else -> msg
        }
    }

    /**
     * iface only gates the change: a null or blank value returns the config untouched; otherwise
     * route.default_interface is removed and route.auto_detect_interface set to true, creating
     * "route" if missing. Invalid JSON returns the input, and the output is re-serialized with
     * indent 2.
     */
    private fun injectDefaultInterface(config: String, iface: String?): String {
        if (iface.isNullOrBlank()) return config
        return try {
            val root = JSONObject(config)
            val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
            route.remove("default_interface")
            route.put("auto_detect_interface", true)
            root.toString(2)
        } catch (_: Exception) {
            config
        }
    }

    /**
     * Reports every network with VPN transport as having working connectivity; it is called once,
     * after the first successful probe, and all errors are swallowed.
     */
    private fun markVpnValidated() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    cm.reportNetworkConnectivity(net, true)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun startVpnFromPath(configPath: String, recovering: Boolean = false) {
        // При перезапуске уже работавшего туннеля ошибки уводят в блэкхол, а не гасят сервис.
        val restarting = recovering || running || blocked || restoreExpected
        // Consumed here, so only the first start after a restore counts as the expected one.
        restoreExpected = false
        // Cleared so that lastError afterwards only reflects this attempt.
        lastError = null
        val helper = VpnHelper.helperProcess
        // A live helper sets wlGen and takes the immediate-announce path below; otherwise wlGen is
        // 0 and the verify thread decides.
        wlGen = if (helper != null && helper.isAlive) VpnHelper.helperGen else 0L
        // Runs before any Libbox call, including checkConfig.
        CapybaraApp.instance.ensureLibbox()
        val configContent: String = try {
            File(configPath).readText()
        } catch (e: Exception) {
            failStart("Не читается конфиг: ${e.message}", restarting)
            return
        }
        try {
            try {
                // The config is validated before the running core is closed.
                Libbox.checkConfig(configContent)
            } catch (e: Exception) {
                failStart("Конфиг: ${e.message ?: "невалидный"}", restarting)
                return
            }
            // The old core is closed and a short pause follows before the new one is created; the
            // sleep blocks the IO thread and everything queued behind it.
            closeCore()
            try { Thread.sleep(350) } catch (_: InterruptedException) {}

            // The upstream interface is queried after a prewarm and, if still blank, once more
            // after 300 ms.
            platform = SingBoxPlatform(this)
            platform!!.prewarmUpstream()
            var upstream = platform!!.upstreamInterfaceName
            if (upstream.isNullOrBlank()) {
                // Второй заход, если сеть ещё не определилась.
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                platform!!.prewarmUpstream()
                upstream = platform!!.upstreamInterfaceName
            }
            if (upstream.isNullOrBlank()) {
                failStart("Нет Wi\u2011Fi/LTE для VPN (выключи авиарежим)", restarting)
                return
            }

            val patched = injectDefaultInterface(configContent, upstream)
            // The server gets this service as its handler, so serviceStop and writeDebugMessage
            // come back here.
            commandServer = CommandServer(this, platform)
            commandServer!!.start()
            // Throws after three failed attempts; the catch below then decides between blocking
            // and stopping.
            startOrReloadWithRetry(patched)

            // connectedAt is kept when already running with a value; otherwise resumeSince is used
            // if it is positive and not in the future, else now. Example: resumeSince = now − 30
            // 000 makes the chronometer start at 30 s.
            if (!running || connectedAt == 0L) {
                val since = resumeSince
                connectedAt = if (since <= 0L || since > System.currentTimeMillis()) {
                    System.currentTimeMillis()
                } else {
                    since
                }
            }
            resumeSince = 0L
            // From here on the notification counts as active and the core can no longer be failed
            // silently.
            running = true
            blocked = false
            try { VpnTrafficMonitor.start() } catch (_: Exception) {}
            attachLive()
            // Without a helper, success is announced only after a probe succeeds; with one, it is
            // announced at once and helperWatch is posted for 5 s later.
            if (wlGen == 0L) {
                notify("Подключаем · $label")
                verifyTunnelAsync()
                return
            }
            reconnectAttempts = 0
            notify("Подключено · $label")
            statusListener.get()?.postMessage(true, "VPN активен · $label", false)
            VpnUtils.broadcastState(this)
            mainHandler.removeCallbacks(helperWatch)
            mainHandler.postDelayed(helperWatch, 5000)
        } catch (e: Exception) {
            // A restart keeps protection via abruptFailure; a fresh start is torn down like fail,
            // with the humanized text sent to the listener.
            val msg = e.message ?: "Ошибка VPN"
            if (restarting) {
                abruptFailure(msg)
                return
            }
            lastError = humanizeVpnError(msg)
            running = false
            connectedAt = 0L
            try { VpnTrafficMonitor.stop() } catch (_: Exception) {}
            cleanup()
            statusListener.get()?.postMessage(false, lastError ?: "Ошибка VPN", true)
            VpnUtils.broadcastState(this)
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
    }

    /**
     * Attempts run at 0, 250 and 500 ms of extra delay, 750 ms in total; the last exception is
     * rethrown, or an IllegalStateException if none was recorded.
     */
    private fun startOrReloadWithRetry(configContent: String) {
        // До трёх попыток с растущей паузой.
        var last: Exception? = null
        for (attempt in 0..2) {
            try {
                if (attempt > 0) Thread.sleep(250L * attempt)
                commandServer!!.startOrReloadService(configContent, OverrideOptions())
                return
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: IllegalStateException("start or reload service")
    }

    /**
     * Tears down helper watch, helper, core and TUN in that order; it leaves the flags, the
     * blackhole and notifications to the caller.
     */
    private fun cleanup() {
        mainHandler.removeCallbacks(helperWatch)
        try {
            val gen = wlGen
            if (gen != 0L && gen == VpnHelper.helperGen) {
                VpnHelper.stopHelper()
            }
        } catch (_: Exception) {
        }
        wlGen = 0L
        closeCore()
        try { vpnFd?.close() } catch (_: Exception) {}
        vpnFd = null
    }

    /**
     * Fields are cleared before the server is closed, so a serviceStop callback fired during
     * closeService sees commandServer null and is not taken as an abrupt failure.
     */
    private fun closeCore() {
        val server = commandServer
        commandServer = null
        platform = null
        try { server?.closeService() } catch (_: Exception) {}
        try { server?.close() } catch (_: Exception) {}
    }

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct.
     */
    private fun notification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, CapybaraVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // While active the title is always "Защищено" whatever text is passed; text becomes the
        // title only when neither active nor blocked and it is not blank or "CAPY".
        val active = running && connectedAt > 0L && !blocked
        val title = when {
            active -> "Защищено"
            blocked -> "Не защищено"
            text.isBlank() || text == "CAPY" -> "CAPY"
            else -> text
        }
        // The blocked body depends on whether a reconnect is pending; otherwise it describes the
        // route for label, or currentLabel if label is blank.
        val body = if (blocked && reconnectPending()) "Трафик заблокирован · переподключаем…"
            else if (blocked) "Трафик заблокирован · нажми «Подключить»"
            else VpnUtils.describeRoute(this, label.ifBlank { currentLabel })
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_capy)
            .setContentTitle(title)
            .setContentText(body)
            .setColor(0xFF3DDC9F.toInt())
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_power),
                    "Отключить",
                    stopIntent
                ).build()
            )

        // Пока туннель активен — хронометр с момента подключения и текущая скорость.
        if (active) {
            // The chronometer counts up from connectedAt, so a restored resumeSince carries over
            // the elapsed time.
            builder.setWhen(connectedAt)
                .setShowWhen(true)
                .setUsesChronometer(true)
            builder.setSubText("↓ ${VpnUtils.formatSpeed(liveDown)}  ↑ ${VpnUtils.formatSpeed(liveUp)}")
        } else {
            builder.setShowWhen(false)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Shows the foreground notification immediately instead of letting the system delay
            // it.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }

        // Android 16+: запрос продвинутого постоянного уведомления.
        if (Build.VERSION.SDK_INT >= 36) {
            // Any failure of these newer calls is ignored so the notification still builds.
            try {
                val extras = Bundle()
                extras.putBoolean("android.requestPromotedOngoing", true)
                // Notification.EXTRA_SHORT_CRITICAL_TEXT: setShortCriticalText is API 36, above
                // the SDK this builds against.
                if (!active) {
                    extras.putString("android.shortCriticalText", "VPN")
                }
                builder.addExtras(extras)
            } catch (_: Throwable) {
            }
        }
        return builder.build()
    }

    /**
     * Blank text becomes a title based on running, and notification() may replace it again by the
     * active or blocked state.
     */
    private fun notify(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        val title = if (text.isBlank()) {
            if (running) "Защищено" else "CAPY"
        } else {
            text
        }
        nm.notify(NOTIFICATION_ID, notification(title))
    }

    /** startForeground без исключений наружу: false, если уйти в foreground не удалось. */
    private fun goForeground(notification: Notification): Boolean {
        // On Android 14+ the foreground start goes through VpnCompat; any exception turns into
        // false instead of escaping.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                VpnCompat.startForegroundCompat(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun createChannel() {
        // Low importance keeps the ongoing notification quiet; calling this again with the same id
        // is harmless.
        val channel = NotificationChannel(CHANNEL_ID, "CAPY", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun writeDebugMessage(message: String) {
        // Only lines containing "error" or "fatal", case-insensitively, are kept, truncated to 200
        // characters; each such line overwrites the previous one.
        if (message.contains("error", true) || message.contains("fatal", true)) {
            lastError = message.take(200)
        }
    }

    override fun serviceStop() {
        // Ядро остановилось само при живом туннеле — считаем это обрывом.
        if (commandServer != null && running) {
            // lastError is set at once, before the queued abruptFailure runs.
            lastError = "Ядро VPN остановилось"
            runIo { abruptFailure("Ядро VPN остановилось") }
        }
    }

    /**
     * The remaining handler callbacks are no-ops; connectSSHAgent always returns -1.
     */
    override fun serviceReload() = Unit
    override fun getSystemProxyStatus() = SystemProxyStatus()
    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit
    override fun connectSSHAgent(): Int = -1
    override fun triggerNativeCrash() = Unit

    /**
     * Builds the TUN from the core's TunOptions and returns a descriptor for libbox. It throws
     * when VPN permission is missing or establish returns null, after marking the slot as taken.
     */
    fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) {
            throw IllegalStateException("Нет VPN-разрешения")
        }
        val rawMtu = options.getMTU()
        // An MTU outside 1280–9000 is replaced: 1500 is kept, while 0 or 65535 becomes 1400.
        val mtu = if (rawMtu in 1280..9000) rawMtu else 1400
        val builder = Builder().setSession("Capybara").setMtu(mtu)
        builder.setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnCompat.applyUnmetered(builder)
        }

        // inet4Set records whether any IPv4 address was given; it later decides whether an IPv4
        // default route is added.
        var inet4Set = false
        var inet6Set = false
        val r4 = options.getInet4Address()
        while (r4.hasNext()) {
            val ip = r4.next()
            builder.addAddress(ip.address(), ip.prefix())
            inet4Set = true
        }
        val r6 = options.getInet6Address()
        while (r6.hasNext()) {
            val ip6 = r6.next()
            builder.addAddress(ip6.address(), ip6.prefix())
            inet6Set = true
        }
        // Without an IPv6 address from the core, a fixed one is added; the "::/0" routes below are
        // added in either case.
        if (!inet6Set) {
            builder.addAddress("fd00:cafe:cafe::1", 126)
        }

        // Everything below applies only with auto route; without it the TUN gets just addresses
        // and MTU.
        if (options.getAutoRoute()) {
            // Two fixed servers are always added first, then those from the config.
            builder.addDnsServer("8.8.8.8")
            builder.addDnsServer("1.1.1.1")

            // DNS из конфига ядра, кроме внутренних адресов 172.19.*.
            var dnsMode: String? = null
            // If the mode cannot be read it stays null, which counts as enabled.
            try { dnsMode = options.getDNSMode()?.value } catch (_: Exception) {}
            try {
                if (dnsMode != "disabled") {
                    val dns = options.getDNSServerAddress()
                    while (dns.hasNext()) {
                        val s = dns.next()
                        if (s.startsWith("172.19.")) continue
                        try {
                            builder.addDnsServer(s)
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {
            }

            // Android 13+ uses the route and exclude lists; older versions use route ranges. Both
            // add "::/0" whatever the lists hold.
            var inet4Routed = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val s4 = options.getInet4RouteAddress()
                while (s4.hasNext()) {
                    val r = s4.next()
                    builder.addRoute(r.address(), r.prefix())
                    inet4Routed = true
                }
                val s6 = options.getInet6RouteAddress()
                while (s6.hasNext()) {
                    val r = s6.next()
                    builder.addRoute(r.address(), r.prefix())
                }
                builder.addRoute("::", 0)
                try {
                    val ex4 = options.getInet4RouteExcludeAddress()
                    while (ex4.hasNext()) {
                        val r = ex4.next()
                        builder.excludeRoute(
                            IpPrefix(InetAddress.getByName(r.address()), r.prefix())
                        )
                    }
                } catch (_: Exception) {
                }
            } else {
                val s4 = options.getInet4RouteRange()
                while (s4.hasNext()) {
                    val r = s4.next()
                    builder.addRoute(r.address(), r.prefix())
                    inet4Routed = true
                }
                val s6 = options.getInet6RouteRange()
                while (s6.hasNext()) {
                    val r = s6.next()
                    builder.addRoute(r.address(), r.prefix())
                }
                builder.addRoute("::", 0)
            }
            // An IPv4 default route is added only when IPv4 addresses exist but no IPv4 routes
            // were given.
            if (!inet4Routed && inet4Set) {
                builder.addRoute("0.0.0.0", 0)
            }

            // Unknown package names are skipped. excludedAny turns off the include list, because
            // the Builder does not accept both allowed and disallowed apps.
            var excludedAny = false
            try {
                val excluded = options.getExcludePackage()
                while (excluded.hasNext()) {
                    val pkg = excluded.next()
                    try {
                        builder.addDisallowedApplication(pkg)
                        excludedAny = true
                    } catch (_: PackageManager.NameNotFoundException) {}
                    catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }

            try {
                // Список разрешённых приложений применяется, только если исключений нет.
                val included = options.getIncludePackage()
                while (included.hasNext()) {
                    val pkg = included.next()
                    if (excludedAny) continue
                    try {
                        builder.addAllowedApplication(pkg)
                    } catch (_: PackageManager.NameNotFoundException) {}
                    catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
        }

        // A null here means another VPN holds or took the slot, so the slot loss is marked before
        // throwing.
        val pfd = builder.establish() ?: run {
            markSlotTaken("establish=null")
            throw IllegalStateException("TUN не создан")
        }
        // The new descriptor is stored before the old one is closed, and the blackhole is dropped
        // now that a real tunnel exists.
        val oldFd = vpnFd
        vpnFd = pfd
        try { oldFd?.close() } catch (_: Exception) {}
        closeBlackhole()
        // libbox gets a detached duplicate it owns, while pfd stays with the service; if dup
        // fails, pfd's own fd is returned and remains owned by vpnFd.
        return try {
            // libbox получает собственный дубликат дескриптора.
            val dup = pfd.dup()
            dup.detachFd()
        } catch (_: Exception) {
            pfd.getFd()
        }
    }

    private fun reconnectPending(): Boolean = pendingReconnect != null

    /**
     * Reconnects only outside whitelist mode, with attempt ≥ 1 and a saved config file; the delay
     * index is clamped, so attempt 1 uses the first delay and any attempt past the list end reuses
     * the last one. Otherwise a final message asks the user to connect by hand. An expired account
     * is not reconnected either.
     */
    private fun scheduleReconnect(attempt: Int, msg: String) {
        cancelReconnect()
        if (destroyed) return
        val whitelist = VpnPrefs.isWhitelistMode(this)
        if (!whitelist && !VpnPrefs.isExpired(this) && attempt >= 1 && lastConfigFile(this).exists()) {
            val delays = ProbeConfig.BACKOFF_DELAYS_MS
            val delay = delays[(attempt - 1).coerceIn(0, delays.size - 1)]
            val task = Runnable {
                pendingReconnect = null
                // Re-checked when it fires, because a stop or a manual start may have happened
                // during the delay.
                if (!destroyed && !running && blocked) {
                    reconnectAttempts = attempt
                    // recovering = true makes any failure of this start return to abruptFailure,
                    // which schedules the next attempt.
                    runIo { startVpnFromPath(lastConfigFile(this).absolutePath, true) }
                }
            }
            pendingReconnect = task
            mainHandler.postDelayed(task, delay)
            // Redraws so the blocked body shows the reconnecting text.
            notify("")
            return
        }
        val fallback = "Не защищено · $msg. Переподключиться не вышло, нажми «Подключить»"
        lastError = fallback
        statusListener.get()?.postMessage(false, fallback, true)
        notify("")
    }

    private fun cancelReconnect() {
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
    }

    /**
     * Counters and the last key are reset so the first reading always redraws; the screen receiver
     * is registered only once and kept only if registration succeeds.
     */
    private fun attachLive() {
        liveUp = 0L
        liveDown = 0L
        lastLiveKey = ""
        VpnTrafficMonitor.setSideListener(liveTraffic)
        if (screenReceiver == null) {
            val r = ScreenStateReceiver()
            try {
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                }
                registerReceiver(r, filter, RECEIVER_NOT_EXPORTED)
                screenReceiver = r
            } catch (_: Exception) {}
        }
    }

    /**
     * Unregistering errors are ignored; the field is cleared in either case.
     */
    private fun detachLive() {
        VpnTrafficMonitor.setSideListener(null)
        screenReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        screenReceiver = null
    }

    /**
     * The thread runs only while connectedAt, the token and running stay the same, so any new
     * start, stop or failure ends it. Example: failures at 0, 16 and 32 s are all within 60 s and
     * trigger abruptFailure; a success in between clears the window.
     */
    private fun verifyTunnelAsync() {
        val verifyAt = connectedAt
        val verifyLabel = label
        verifyGen++
        val token = verifyGen
        Thread {
            // Обрыв фиксируем по трём провалам проверки в скользящем окне 60 с.
            val failWindow = ArrayDeque<Long>()
            var reported = false
            // Each probe can take up to 14 s, so the state is checked again after it returns.
            while (running && connectedAt == verifyAt && token == verifyGen) {
                val ok = isTunnelReachable()
                if (!running || connectedAt != verifyAt || token != verifyGen) break
                if (ok) {
                    failWindow.clear()
                    // Announced only once per thread; later successes just keep polling every 15
                    // s.
                    if (!reported) {
                        reported = true
                        reconnectAttempts = 0
                        markVpnValidated()
                        notify("Подключено · $verifyLabel")
                        statusListener.get()?.postMessage(true, "VPN активен · $verifyLabel", false)
                        VpnUtils.broadcastState(this)
                    }
                    try { Thread.sleep(15_000) } catch (_: InterruptedException) { break }
                } else {
                    val now = System.currentTimeMillis()
                    failWindow.addLast(now)
                    while (failWindow.isNotEmpty() && now - failWindow.first() > 60_000) {
                        failWindow.removeFirst()
                    }
                    if (failWindow.size >= 3) {
                        // The message depends on whether the tunnel had ever passed a probe.
                        if (running && connectedAt == verifyAt && token == verifyGen) {
                            runIo {
                                abruptFailure(
                                    if (reported) "Сервер перестал отвечать — переподключаем"
                                    else "Туннель поднят, но трафик не идёт — узел недоступен"
                                )
                            }
                        }
                        // The thread ends after reporting; only a new successful start launches
                        // another one.
                        return@Thread
                    }
                    try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
                }
            }
        }.apply { isDaemon = true; name = "capy-verify" }.start()
    }

    /** Параллельно опрашивает проверочные адреса; true — если хоть один ответил 2xx/3xx. */
    private fun isTunnelReachable(): Boolean {
        // One daemon thread per URL; a thread skips its request if another already succeeded. The
        // caller polls every 100 ms and returns as soon as one succeeds, all have finished, or 14
        // s pass. Redirects are not followed, so a 3xx response counts as success. An empty URL
        // list gives false at once.
        val ok = AtomicBoolean(false)
        val sites = ProbeConfig.PROBE_URLS
        val latch = CountDownLatch(sites.size)
        for (site in sites) {
            Thread {
                try {
                    if (!ok.get()) {
                        val conn = URL(site).openConnection() as HttpURLConnection
                        conn.connectTimeout = 12_000
                        conn.readTimeout = 12_000
                        conn.instanceFollowRedirects = false
                        val code = conn.responseCode
                        conn.disconnect()
                        if (code in 200..399) ok.set(true)
                    }
                } catch (_: Exception) {
                } finally {
                    latch.countDown()
                }
            }.apply { isDaemon = true; name = "capy-verify-probe" }.start()
        }
        val deadline = System.currentTimeMillis() + 12_000 + 2_000
        try {
            while (!ok.get() && latch.count > 0 && System.currentTimeMillis() < deadline) {
                latch.await(100, TimeUnit.MILLISECONDS)
            }
        } catch (_: InterruptedException) {}
        return ok.get()
    }

    companion object {
        /**
         * The channel and notification ids must stay stable so updates replace the same
         * notification.
         */
        private const val TAG = "CapybaraVpn"
        private const val CHANNEL_ID = "meldatro_vpn"
        private const val NOTIFICATION_ID = 42

        /**
         * Extras and actions that start and stop this service through intents.
         */
        const val EXTRA_CONFIG_PATH = "config_path"
        const val EXTRA_LABEL = "label"
        const val ACTION_START = "online.meldatro.app.START"
        const val ACTION_STOP = "online.meldatro.app.STOP"
        /** lastError для попытки подключения без учётных данных. */
        const val ERR_NO_SESSION = "no_session"

        /** Защитный туннель, удерживающий трафик после обрыва ядра. */
        @Volatile
        @JvmField
        internal var blackholeFd: ParcelFileDescriptor? = null

        /**
         * True while the blackhole holds traffic after a failure; it selects the blocked
         * notification text and how runIo handles errors.
         */
        @Volatile
        private var blocked = false

        /** Время, когда туннель реально поднялся; 0 — неактивен. */
        @Volatile
        @JvmField
        var connectedAt: Long = 0L

        @Volatile
        @JvmField
        var currentLabel: String = ""

        @Volatile
        @JvmField
        var lastError: String? = null

        /**
         * Called by markSlotTaken whenever the VPN slot is lost.
         */
        @Volatile
        @JvmField
        var onSlotTaken: (() -> Unit)? = null

        /**
         * Earlier connection time to resume the chronometer from; used once by startVpnFromPath
         * and then reset to 0.
         */
        @Volatile
        var resumeSince = 0L

        /**
         * True only between a successful core start and the next stop or failure.
         */
        @Volatile
        @JvmField
        var running = false

        /**
         * Stays true after markSlotTaken even when no callback is registered, so the loss can
         * still be seen later.
         */
        @Volatile
        @JvmField
        var slotTakenPending = false

        /**
         * UI receiver for status messages; a null value means messages are dropped.
         */
        @JvmField
        val statusListener = AtomicReference<UiMessenger?>(null)

        /**
         * Close errors are ignored and the field is cleared in either case.
         */
        private fun closeBlackhole() {
            try { blackholeFd?.close() } catch (_: Exception) {}
            blackholeFd = null
        }

        /** Файл последнего запущенного конфига, из которого идёт переподключение. */
        fun lastConfigFile(context: Context): File = configFile(context)

        /** VPN-слот отобран системой или другим приложением. */
        fun markSlotTaken(reason: String) {
            // The flag is set before the callback runs, so the callback sees it as true.
            slotTakenPending = true
            onSlotTaken?.invoke()
        }
    }
}
