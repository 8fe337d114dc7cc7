/*
 * Runs a foreground Android VPN whose tunnel is driven by a libbox CommandServer. Callers use the
 * companion's start, which saves the JSON config to a file and sends its path in an intent, or its
 * stop. onStartCommand reposts the foreground notification on each command, then hands starting or
 * stopping to a single-thread executor so those steps run one after another. Starting validates
 * the config, picks an upstream interface, writes that interface into the route section and
 * launches the server with this class as its handler. openTun builds the TUN interface from the
 * TunOptions it receives and keeps the descriptor, and state is reported through volatile
 * companion fields, an optional StatusListener and VpnToggleHelper.
 */
package online.meldatro.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import online.meldatro.app.MainActivity
import org.json.JSONObject

class MeldatroVpnService : VpnService(), CommandServerHandler {

    /**
     * Receives the running state, a message and an error flag after a start, failure or stop; it
     * may be called on the executor thread or on the main thread.
     */
    interface StatusListener {
        fun onVpnStatus(running: Boolean, message: String?, error: Boolean)
    }

    companion object {
        const val ACTION_START = "online.meldatro.app.START"
        const val ACTION_STOP = "online.meldatro.app.STOP"
        const val EXTRA_CONFIG_PATH = "config_path"
        const val EXTRA_LABEL = "label"

        private const val TAG = "MeldatroVpn"
        private const val CHANNEL_ID = "meldatro_vpn"
        private const val NOTIFICATION_ID = 42

        /**
         * Volatile so other threads read current values, while only this class writes them;
         * running becomes true only in startVpnFromPath, after the server accepts the config.
         */
        @Volatile
        var running: Boolean = false
            private set

        @Volatile
        var currentLabel: String = ""
            private set

        @Volatile
        var lastError: String? = null
            private set

        /**
         * Holds at most one listener, and setting null detaches it; each notify reads it with
         * get(), so a swap takes effect on the next event.
         */
        private val statusListener = AtomicReference<StatusListener?>(null)

        fun setStatusListener(listener: StatusListener?) {
            statusListener.set(listener)
        }

        /**
         * Returns null when VPN permission is already granted, otherwise the system consent intent
         * to launch; openTun uses the same check.
         */
        fun prepare(context: Context): Intent? = VpnService.prepare(context)

        /**
         * Fixed path under filesDir; the parent directory is created on each call, and each start
         * overwrites the file.
         */
        fun configFile(context: Context): File =
            File(context.filesDir, "runtime/config.json").also { it.parentFile?.mkdirs() }

        /**
         * The config is written before the intent is built, so an IOException from the write
         * propagates and no start intent is sent; only the file path travels in the intent, not
         * the JSON.
         */
        @Throws(IOException::class)
        fun start(context: Context, configJson: String, label: String = "Meldatro") {
            val file = configFile(context)
            file.writeText(configJson)
            val intent = Intent(context, MeldatroVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_CONFIG_PATH, file.absolutePath)
                putExtra(EXTRA_LABEL, label)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * If the foreground start throws, this falls back to startService; either way
         * onStartCommand receives ACTION_STOP.
         */
        fun stop(context: Context) {
            val intent = Intent(context, MeldatroVpnService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
                context.startService(intent)
            }
        }
    }

    /**
     * Single thread, so a stop queued behind a start runs only after the start finishes; it is
     * shut down in onDestroy, after which further execute calls throw.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * These are replaced in startVpnFromPath and nulled by cleanup, while vpnFd is set by openTun.
     */
    private var commandServer: CommandServer? = null
    private var platform: SingBoxPlatform? = null
    private var vpnFd: ParcelFileDescriptor? = null
    private var label: String = "Meldatro"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command, stop included, posts the foreground notification first, because a service
        // launched with startForegroundService must call startForeground promptly; the text
        // reflects the state before this command.
        createChannel()
        goForeground(notification(if (running) "Подключено · $currentLabel" else "Meldatro VPN"))

        when (intent?.action) {
            ACTION_STOP -> io.execute { stopVpn("Отключено", error = false) }
            ACTION_START -> {
                val path = intent.getStringExtra(EXTRA_CONFIG_PATH)
                label = intent.getStringExtra(EXTRA_LABEL) ?: "Meldatro"
                currentLabel = label
                goForeground(notification("Подключаюсь…"))
                // A missing path fails on the calling thread and stops the service before anything
                // reaches the executor.
                if (path.isNullOrBlank()) {
                    fail("Нет конфига")
                    return START_NOT_STICKY
                }
                io.execute { startVpnFromPath(path) }
            }
        }
        // A null intent or an unknown action only posts the notification and returns START_STICKY.
        return START_STICKY
    }

    private fun goForeground(n: Notification) {
        // From API 34 the foreground service type must be passed explicitly; special use is given
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    /**
     * Calls stopVpn directly on the main thread rather than through the executor, then shutdownNow
     * interrupts any queued or running work.
     */
    override fun onDestroy() {
        try { stopVpn(null, error = false) } catch (_: Exception) {}
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN away, and reported as an error.
     */
    override fun onRevoke() {
        io.execute { stopVpn("VPN отозван системой", error = true) }
    }

    /**
     * Runs on the main thread when the path is missing and on the executor otherwise; removing the
     * foreground notification is wrapped so that its failure cannot prevent stopSelf.
     */
    private fun fail(message: String) {
        lastError = message
        running = false
        cleanup()
        statusListener.get()?.onVpnStatus(false, message, true)
        VpnToggleHelper.notifyUi(this)
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
        stopSelf()
    }

    private fun startVpnFromPath(path: String) {
        // Cleared first so a message from a previous run does not survive a successful start.
        lastError = null
        val config = try {
            File(path).readText()
        } catch (e: Exception) {
            fail("Не читается конфиг: ${e.message}")
            return
        }

        try {
            try {
                Libbox.checkConfig(config)
            } catch (e: Exception) {
                fail("Конфиг: ${e.message ?: "невалидный"}")
                return
            }

            // Closes any server and TUN left by an earlier start, so a restart with a new config
            // does not keep the old ones open; close failures are ignored.
            try {
                commandServer?.closeService()
            } catch (_: Exception) {}
            try {
                commandServer?.close()
            } catch (_: Exception) {}
            try {
                vpnFd?.close()
            } catch (_: Exception) {}
            vpnFd = null

            // A fresh platform is created for each start and passed to the CommandServer below.
            platform = SingBoxPlatform(this)
            platform!!.prewarmUpstream()
            var ifName = platform!!.getUpstreamInterfaceName()

            // The upstream interface may not be known yet; retry once after a short pause.
            if (ifName.isNullOrBlank()) {
                try { Thread.sleep(300) } catch (_: InterruptedException) {}
                platform!!.prewarmUpstream()
                ifName = platform!!.getUpstreamInterfaceName()
            }

            // If there is still no interface after the retry, the start is aborted and the config
            // never reaches the server.
            if (ifName.isNullOrBlank()) {
                fail("Нет Wi‑Fi/LTE для VPN (выключи авиарежим)")
                return
            }

            // Example: ifName wlan0 sets route.default_interface to wlan0 and
            // route.auto_detect_interface to true.
            val routedConfig = injectDefaultInterface(config, ifName)
            Log.i(TAG, "default_interface=$ifName protect=on monitor=once")

            // The server is started before the config is loaded into it; running is set only after
            // startOrReloadService returns without throwing.
            commandServer = CommandServer(this, platform)
            commandServer!!.start()
            commandServer!!.startOrReloadService(routedConfig, OverrideOptions())
            running = true
            // Traffic monitor failures are ignored so they cannot turn a working tunnel into a
            // failed start.
            try {
                VpnTrafficMonitor.start()
            } catch (_: Exception) {}
            notify("Подключено · $label")
            statusListener.get()?.onVpnStatus(true, "VPN активен · $label", false)
            VpnToggleHelper.notifyUi(this)
            Log.i(TAG, "VPN started label=$label if=$ifName")
        } catch (e: Exception) {
            Log.e(TAG, "VPN start failed", e)
            val msg = e.message ?: "Ошибка VPN"
            lastError = msg
            running = false
            try {
                VpnTrafficMonitor.stop()
            } catch (_: Exception) {}
            cleanup()
            statusListener.get()?.onVpnStatus(false, lastError ?: "Ошибка VPN", true)
            VpnToggleHelper.notifyUi(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Parses the config, creates a route object if it is absent, overwrites both keys and returns
     * the result with two-space indentation. For example, {"dns":{}} gains a route object holding
     * the two keys. Invalid JSON is logged and returned unchanged.
     */
    private fun injectDefaultInterface(config: String, ifName: String?): String {
        if (ifName.isNullOrBlank()) return config
        return try {
            val root = JSONObject(config)
            val route = root.optJSONObject("route") ?: JSONObject().also { root.put("route", it) }
            route.put("default_interface", ifName)
            route.put("auto_detect_interface", true)
            root.toString(2)
        } catch (e: Exception) {
            Log.w(TAG, "injectDefaultInterface: ${e.message}")
            config
        }
    }

    private fun stopVpn(message: String?, error: Boolean) {
        // Captured before running is cleared, so the check below still sees whether a tunnel or
        // server existed.
        val wasUp = running || commandServer != null
        running = false
        try {
            VpnTrafficMonitor.stop()
        } catch (_: Exception) {}
        try {
            commandServer?.closeService()
        } catch (_: Exception) {}
        cleanup()
        // Listener and UI are touched only when something was running, so a repeated stop or
        // onDestroy after a stop does not notify twice; the foreground that onStartCommand posts
        // is always removed.
        if (wasUp) {
            if (message != null) statusListener.get()?.onVpnStatus(false, message, error)
            VpnToggleHelper.notifyUi(this)
            Log.i(TAG, "VPN stopped: $message")
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Null fields are skipped and every close error is ignored, so this can run after a partial
     * start or twice in a row.
     */
    private fun cleanup() {
        try {
            commandServer?.close()
        } catch (_: Exception) {}
        try {
            vpnFd?.close()
        } catch (_: Exception) {}
        commandServer = null
        platform = null
        vpnFd = null
    }

    /**
     * Builds the TUN interface and returns its raw file descriptor, while vpnFd keeps ownership so
     * cleanup closes it; error() throws IllegalStateException when permission is missing or
     * establish returns null.
     */
    fun openTun(options: TunOptions): Int {
        if (prepare(this) != null) error("Нет VPN-разрешения")

        // An MTU outside 1280..9000 falls back to 1400: 1500 stays 1500, while 0 or 65535 becomes
        // 1400.
        val mtu = options.getMTU().let { if (it !in 1280..9000) 1400 else it }
        val builder = Builder()
            .setSession("Meldatro")
            .setMtu(mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        var hasV4 = false
        var hasV6 = false

        var it = options.getInet4Address()
        while (it.hasNext()) {
            val p = it.next()
            builder.addAddress(p.address(), p.prefix())
            hasV4 = true
            Log.i(TAG, "tun addr4 ${p.address()}/${p.prefix()}")
        }
        it = options.getInet6Address()
        while (it.hasNext()) {
            val p = it.next()
            builder.addAddress(p.address(), p.prefix())
            hasV6 = true
        }

        // Without auto route, no DNS servers, routes or app filters are added; only addresses, MTU
        // and session are applied.
        if (options.getAutoRoute()) {
            // Two fixed resolvers are always added first, and configured servers follow unless the
            // DNS mode reads as disabled; a failed mode read gives null, so they are still added.
            builder.addDnsServer("8.8.8.8")
            builder.addDnsServer("1.1.1.1")
            val dnsMode = try {
                options.getDNSMode()?.value
            } catch (_: Exception) {
                null
            }
            try {
                if (dnsMode != "disabled") {
                    val dns = options.getDNSServerAddress()
                    while (dns.hasNext()) {
                        val addr = dns.next()
                        // Addresses starting with 172.19. are skipped, and each add failure is
                        // ignored individually.
                        if (!addr.startsWith("172.19.")) {
                            try {
                                builder.addDnsServer(addr)
                            } catch (_: Exception) {}
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "dnsServerAddress: ${e.message}")
            }
            Log.i(TAG, "tun dns 8.8.8.8 / 1.1.1.1")

            var hasRoute = false
            // API 33 and above reads route addresses and can use excludeRoute with IpPrefix; older
            // versions read route ranges instead.
            if (Build.VERSION.SDK_INT >= 33) {
                it = options.getInet4RouteAddress()
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        val p = it.next()
                        builder.addRoute(p.address(), p.prefix())
                        hasRoute = true
                    }
                }
                it = options.getInet6RouteAddress()
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        val p = it.next()
                        builder.addRoute(p.address(), p.prefix())
                    }
                } else if (hasV6) {
                    builder.addRoute("::", 0)
                }
                try {
                    val exclude = options.getInet4RouteExcludeAddress()
                    while (exclude.hasNext()) {
                        val p = exclude.next()
                        builder.excludeRoute(IpPrefix(InetAddress.getByName(p.address()), p.prefix()))
                    }
                } catch (_: Exception) {}
            } else {
                it = options.getInet4RouteRange()
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        val p = it.next()
                        builder.addRoute(p.address(), p.prefix())
                        hasRoute = true
                    }
                }
                it = options.getInet6RouteRange()
                if (it.hasNext()) {
                    while (it.hasNext()) {
                        val p = it.next()
                        builder.addRoute(p.address(), p.prefix())
                    }
                }
            }

            // Any IPv4 address with no IPv4 route given adds the IPv4 default route; an IPv6
            // default is added only on the API 33 branch.
            if (!hasRoute && hasV4) {
                builder.addRoute("0.0.0.0", 0)
                Log.i(TAG, "tun route 0.0.0.0/0")
            }

            // Unknown package names are skipped one by one, while any other failure abandons the
            // rest of that list.
            try {
                val excludePackage = options.getExcludePackage()
                while (excludePackage.hasNext()) {
                    try {
                        builder.addDisallowedApplication(excludePackage.next())
                    } catch (_: PackageManager.NameNotFoundException) {}
                }
            } catch (_: Exception) {}
            try {
                val include = options.getIncludePackage()
                while (include.hasNext()) {
                    try {
                        builder.addAllowedApplication(include.next())
                    } catch (_: PackageManager.NameNotFoundException) {}
                }
            } catch (_: Exception) {}
            // The app's own package is excluded last, and a failure here is ignored.
            try {
                builder.addDisallowedApplication(packageName)
            } catch (_: Exception) {}
        }

        // vpnFd is stored before the fd is read and returned, so a later cleanup closes it.
        vpnFd = builder.establish() ?: error("TUN не создан")
        Log.i(TAG, "TUN established fd=${vpnFd!!.fd} v4=$hasV4 v6=$hasV6")
        return vpnFd!!.fd
    }

    /**
     * CommandServerHandler callback that reports the stop as an error on whichever thread invokes
     * it, not through the executor.
     */
    override fun serviceStop() {
        lastError = "Ядро VPN остановилось"
        stopVpn(lastError, error = true)
    }

    /**
     * These handler callbacks are no-ops or fixed answers: no reload, a default proxy status, no
     * proxy switching and -1 for the agent.
     */
    override fun serviceReload() {}

    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    /**
     * Messages containing error or fatal, in any case, overwrite lastError cut to 200 characters;
     * a 500-character error line keeps its first 200.
     */
    override fun writeDebugMessage(message: String) {
        Log.d(TAG, message)
        if (message.contains("error", ignoreCase = true) || message.contains("fatal", ignoreCase = true)) {
            lastError = message.take(200)
        }
    }

    override fun connectSSHAgent(): Int = -1

    override fun triggerNativeCrash() {}

    /**
     * Called on every command; creating an existing channel id again only updates that channel, so
     * repeated calls add no new channels.
     */
    private fun createChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "Meldatro VPN", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_IMMUTABLE is required
     * from API 31; the stop action sends ACTION_STOP back through onStartCommand.
     */
    private fun notification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, MeldatroVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Meldatro VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openIntent)
            .addAction(0, "Отключить", stopIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Reuses NOTIFICATION_ID, so it replaces the foreground notification instead of adding
     * another.
     */
    private fun notify(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }
}
