/*
 * Adapts Android's connectivity service to the libbox platform interface, so that sing-box can
 * find the device's physical upstream network, resolve names through it and list network
 * interfaces. Networks are ranked by pickUpstream, maybeUpgradeUpstream and the DNS lookup, and
 * all of them accept only non-VPN Wi-Fi, cellular or Ethernet networks with INTERNET and
 * NOT_RESTRICTED. startDefaultInterfaceMonitor stores the libbox listener, publishes the chosen
 * interface and registers a callback for validated internet networks. maybeUpgradeUpstream can
 * publish only while that stored listener exists, and closeDefaultInterfaceMonitor clears both the
 * listener and the callback. The volatile fields hold the current choice, which getInterfaces and
 * lookup read.
 */
package online.meldatro.app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.system.OsConstants

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

/**
 * sing-box platform adapter for Android. Tracks the physical upstream network and reports it to libbox
 * as the default interface; features the app does not use return empty values or throw.
 */
class SingBoxPlatform(private val service: CapybaraVpnService) : PlatformInterface {

    /**
     * Network currently chosen as upstream. prewarmUpstream and maybeUpgradeUpstream set it, and
     * the DNS lookup and the keep-current check in maybeUpgradeUpstream read it.
     */
    @Volatile var underlyingNetwork: Network? = null
        private set
    /**
     * Interface name of underlyingNetwork, read from its link properties. prewarmUpstream can
     * leave it null while underlyingNetwork is set, if the link properties are unavailable.
     */
    @Volatile var upstreamInterfaceName: String? = null
        private set
    /** Interface name last published to the default interface monitor. */
    @Volatile private var publishedIface: String? = null
    /**
     * Set by startDefaultInterfaceMonitor and cleared by closeDefaultInterfaceMonitor. While it is
     * null, maybeUpgradeUpstream returns without changing anything.
     */
    @Volatile private var monitorListener: InterfaceUpdateListener? = null
    /**
     * Non-null only after registerNetworkCallback succeeded, which stops a repeated
     * startDefaultInterfaceMonitor from registering a second callback.
     */
    private var upgradeCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Name of the app's own tun interface, as given to registerMyInterface. getInterfaces skips it
     * so the tunnel itself is never listed as an upstream.
     */
    @Volatile private var myTunName: String? = null

    /**
     * Fetched from the service on every call rather than cached.
     */
    private fun getConnectivity(): ConnectivityManager =
        service.getSystemService(ConnectivityManager::class.java)

    /** True for a VPN network that has no physical transport (Wi-Fi, cellular or Ethernet). */
    private fun isVpn(cm: ConnectivityManager, network: Network): Boolean {
        // A network whose capabilities cannot be read counts as non-VPN here, and callers then
        // reject it through their own capability lookup.
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Has both the INTERNET and NOT_RESTRICTED capabilities. */
    private fun hasInternet(c: NetworkCapabilities): Boolean =
        c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)

    /** Upstream = a non-VPN Wi-Fi, cellular or Ethernet network with internet. */
    private fun isUpstream(cm: ConnectivityManager, network: Network): Boolean {
        // A network with the VPN transport that also reports Wi-Fi, cellular or Ethernet is not
        // treated as VPN, so it can still qualify here.
        if (isVpn(cm, network)) return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!hasInternet(caps)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** An upstream network whose connectivity has been validated (NET_CAPABILITY_VALIDATED). */
    private fun isValidatedUpstream(cm: ConnectivityManager, network: Network): Boolean =
        isUpstream(cm, network) &&
            cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

    /**
     * Pick the upstream network, in order: validated Wi-Fi, any validated upstream, Wi-Fi, any upstream.
     * At each step the active network is tried first. null if none matches.
     */
    private fun pickUpstream(cm: ConnectivityManager): Network? {
        cm.activeNetwork?.takeIf { validatedWifi(cm, it) }?.let { return it }
        cm.allNetworks.firstOrNull { validatedWifi(cm, it) }?.let { return it }
        cm.activeNetwork?.takeIf { isValidatedUpstream(cm, it) }?.let { return it }
        cm.allNetworks.firstOrNull { isValidatedUpstream(cm, it) }?.let { return it }
        cm.activeNetwork?.takeIf { hasWifi(cm, it) }?.let { return it }
        cm.allNetworks.firstOrNull { hasWifi(cm, it) }?.let { return it }
        cm.activeNetwork?.takeIf { isUpstream(cm, it) }?.let { return it }
        cm.allNetworks.firstOrNull { isUpstream(cm, it) }?.let { return it }
        return null
    }

    /** A non-VPN network with Wi-Fi transport. */
    private fun hasWifi(cm: ConnectivityManager, n: Network): Boolean {
        // A network with no readable capabilities is rejected before isVpn runs.
        val caps = cm.getNetworkCapabilities(n) ?: return false
        return !isVpn(cm, n) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Requires Wi-Fi plus everything isValidatedUpstream checks: not VPN, INTERNET, NOT_RESTRICTED
     * and VALIDATED.
     */
    private fun validatedWifi(cm: ConnectivityManager, n: Network): Boolean =
        hasWifi(cm, n) && isValidatedUpstream(cm, n)

    /**
     * Switches the published default interface to the best validated upstream. A non-Wi-Fi candidate
     * does not replace a current upstream that is still validated.
     */
    internal fun maybeUpgradeUpstream() {
        // Returns early until startDefaultInterfaceMonitor has stored a listener, so calls made
        // before the monitor starts or after it closes change nothing.
        val cm = getConnectivity()
        val l = monitorListener ?: return
        val current = upstreamInterfaceName
        // Best = a validated Wi-Fi; otherwise any validated upstream.
        val best = run {
            var w: Network? = null
            // Unlike pickUpstream, the active network gets no preference here; the first match in
            // allNetworks order wins.
            for (n in cm.allNetworks) { if (validatedWifi(cm, n)) { w = n; break } }
            w ?: run {
                for (n in cm.allNetworks) { if (isValidatedUpstream(cm, n)) { w = n; break } }
                w
            }
        } ?: return
        // If the best network reports no interface name, the current choice stays as it is.
        val name = cm.getLinkProperties(best)?.interfaceName ?: return
        // When the best interface is already the published one, no update is sent to the listener.
        if (name == current) return

        val bestIsWifi = cm.getNetworkCapabilities(best)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // Not Wi-Fi → keep the current upstream while it is still validated.
        if (!bestIsWifi) {
            // Example: current is "rmnet0" on validated cellular and best is a validated Ethernet
            // "eth0". currentUp is true, and curName "rmnet0" equals current, so the method
            // returns and "rmnet0" stays. If "rmnet0" had lost validation, "eth0" would be
            // published.
            val currentNet = underlyingNetwork
            val currentUp = currentNet != null && isValidatedUpstream(cm, currentNet)
            if (currentUp) {
                val curName = currentNet?.let { cm.getLinkProperties(it)?.interfaceName }
                // If the current network's interface name no longer matches the published name,
                // control falls through and the method switches to best.
                if (curName == current) return
            }
        }
        // All three fields are updated before the listener is notified, so getInterfaces and
        // lookup already see the new choice during the callback.
        underlyingNetwork = best
        upstreamInterfaceName = name
        publishedIface = name
        // The index passed here is 0 whenever getInterfaceIndex cannot resolve the name.
        l.updateDefaultInterface(name, getInterfaceIndex(name), false, false)
    }

    /** Records the preferred upstream network and its interface name; no-op if none is found. */
    fun prewarmUpstream() {
        // Notifies no listener; startDefaultInterfaceMonitor publishes the stored name itself
        // after calling this.
        val cm = getConnectivity()
        val net = pickUpstream(cm) ?: return
        underlyingNetwork = net
        upstreamInterfaceName = cm.getLinkProperties(net)?.interfaceName
    }

    /**
     * Returns 0 for an empty name, for a name java.net does not know, or when the lookup throws.
     */
    private fun getInterfaceIndex(name: String): Int =
        try {
            if (name.isEmpty()) {
                0
            } else {
                java.net.NetworkInterface.getByName(name)?.index ?: 0
            }
        } catch (_: Exception) {
            0
        }

    /**
     * Passes each socket fd that libbox asks about to the service's protect; libbox calls this
     * because usePlatformAutoDetectInterfaceControl returns true.
     */
    override fun autoDetectInterfaceControl(fd: Int) { service.protect(fd) }
    override fun cancelNotification(identifier: String, typeID: Int) {}
    override fun checkPlatformShell() {}
    override fun clearDNSCache() {}

    /**
     * Unregister failures are swallowed and both fields are cleared anyway, so a later start
     * registers a fresh callback. The listener argument is not compared with the stored one.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        upgradeCallback?.let {
            try {
                getConnectivity().unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        upgradeCallback = null
        monitorListener = null
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun createBridge(options: BridgeOptions): BridgeSession =
        throw UnsupportedOperationException("bridge not supported")

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        val owner = ConnectionOwner()
        // getConnectionOwnerUid exists from Android Q on. Older versions get an empty owner, and
        // useProcFS returns true for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val uid = getConnectivity().getConnectionOwnerUid(
                    ipProtocol,
                    java.net.InetSocketAddress(sourceAddress, sourcePort),
                    java.net.InetSocketAddress(destinationAddress, destinationPort),
                )
                // If the package lookup or the uid query throws, the owner is returned with
                // whatever was set before the exception.
                owner.setUserId(uid)
                val pkgs = service.packageManager.getPackagesForUid(uid)
                if (pkgs != null) owner.setAndroidPackageNames(StringArray(pkgs.iterator()))
            } catch (_: Exception) {}
        }
        return owner
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getConnectivity()
        // java.net supplies index, MTU and addresses, while ConnectivityManager supplies the
        // transport, DNS servers and the filtering.
        val javaInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
            ?.let { java.util.Collections.list(it) }.orEmpty()
        val result = mutableListOf<NetworkInterface>()

        fun addFromNetwork(network: Network) {
            if (isVpn(cm, network)) return
            val lp = cm.getLinkProperties(network) ?: return
            val caps = cm.getNetworkCapabilities(network) ?: return
            if (!hasInternet(caps)) return
            val name = lp.interfaceName ?: return
            if (myTunName != null && name == myTunName) return
            // A network whose interface name is not visible to java.net is skipped entirely.
            val javaInterface = javaInterfaces.firstOrNull { it.name == name } ?: return
            val ni = NetworkInterface()
            ni.setName(name)
            ni.setIndex(javaInterface.index)
            try { ni.setMTU(javaInterface.mtu) } catch (_: Exception) {}
            // The type codes are set here: Wi-Fi 0, cellular 1, Ethernet 2, anything else 3. The
            // cellular filter below compares against 0 and 1.
            ni.setType(
                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                },
            )
            // Interface flags reported to libbox: up and running.
            ni.setFlags(OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
            // DNS servers come from the link properties, and entries without a host address string
            // are dropped.
            ni.setDNSServer(StringArray(lp.dnsServers.mapNotNull { it.hostAddress }.iterator()))
            ni.setAddresses(
                StringArray(
                    javaInterface.interfaceAddresses.map { ia ->
                        if (ia.address is java.net.Inet6Address) {
                            // Rebuilding the address from its raw bytes yields, for example,
                            // "fe80::1/64" rather than "fe80::1%wlan0/64".
                            val pre = java.net.InetAddress.getByAddress(ia.address.address).hostAddress
                            "$pre/${ia.networkPrefixLength.toInt()}"
                        } else {
                            "${ia.address.hostAddress}/${ia.networkPrefixLength.toInt()}"
                        }
                    }.iterator(),
                ),
            )
            result.add(ni)
        }

        for (network in cm.allNetworks) {
            addFromNetwork(network)
        }
        // When a Wi-Fi interface is present, drop the cellular ones.
        if (result.any { it.type == 0 }) result.removeAll { it.type == 1 }
        // Fall back to the last published or upstream interface when no network reported it.
        val pinnedIface = publishedIface ?: upstreamInterfaceName
        // Example: "wlan0" was published, but its network lost NOT_RESTRICTED, so addFromNetwork
        // skipped it. It is still listed here from java.net data alone, so libbox keeps seeing the
        // published default interface.
        if (pinnedIface != null && !pinnedIface.isBlank() &&
            result.none { it.name == pinnedIface }
        ) {
            try {
                val javaInterface = java.net.NetworkInterface.getByName(pinnedIface)
                if (javaInterface != null) {
                    val ni = NetworkInterface()
                    ni.setName(pinnedIface)
                    ni.setIndex(javaInterface.index)
                    ni.setType(0)
                    // Same flags as in [addFromNetwork].
                    ni.setFlags(OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                    // No link properties are consulted on this path, so the entry carries an empty
                    // DNS list.
                    ni.setDNSServer(StringArray(emptyList<String>().iterator()))
                    ni.setAddresses(
                        StringArray(
                            javaInterface.interfaceAddresses.map { ia ->
                                // Rebuilt from the raw bytes, as in [addFromNetwork], so no IPv6 scope is kept.
                                val pre = java.net.InetAddress.getByAddress(ia.address.address).hostAddress
                                "$pre/${ia.networkPrefixLength.toInt()}"
                            }.iterator(),
                        ),
                    )
                    result.add(ni)
                }
            } catch (_: Exception) {}
        }
        // Entries come out in insertion order: the network-derived ones first, then the pinned
        // fallback.
        return InterfaceListIterator(result)
    }

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport = object : LocalDNSTransport {
        // exchange and the catch in lookup report the same error code.
        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            // Raw DNS exchange is not supported (raw() is false).
            ctx.errorCode(3)
        }
        // A network is used only when it still passes isUpstream at call time, so a saved network
        // that has degraded is replaced by a freshly picked one.
        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            try {
                val cm = getConnectivity()
                // First try the saved underlying network while it is still upstream, then a freshly
                // picked upstream, then the system default resolver.
                val up = underlyingNetwork?.takeIf { isUpstream(cm, it) }
                    ?: pickUpstream(cm)
                // Network.getAllByName resolves through that network's DNS rather than through the
                // VPN.
                val addrs = if (up != null) up.getAllByName(domain) else java.net.InetAddress.getAllByName(domain)
                ctx.success(addrs.mapNotNull { it.hostAddress }.joinToString("\n"))
            } catch (_: Exception) {
                // Any failure, including an unknown host, ends the exchange with this error code
                // instead of throwing back into libbox.
                ctx.errorCode(3)
            }
        }
        override fun raw(): Boolean = false
    }

    override fun lookupSFTPServer(): String = ""
    override fun lookupUser(username: String): PlatformUser = PlatformUser()
    override fun openShellSession(user: PlatformUser, command: String, args: StringIterator, cwd: String, columns: Int, rows: Int): ShellSession = throw UnsupportedOperationException("shell not supported")

    /**
     * Creating the tun fd is delegated to the service, which receives libbox's options unchanged.
     */
    override fun openTun(options: TunOptions): Int = service.openTun(options)

    override fun readSystemSSHHostKey(): String = ""
    override fun readWIFIState(): WIFIState? = null

    override fun registerMyInterface(name: String) {
        // Until this is called, getInterfaces filters no interface by name.
        myTunName = name
    }

    override fun sendNotification(notification: Notification) {}

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Stored first, so maybeUpgradeUpstream can publish as soon as the callback below fires.
        monitorListener = listener
        // If no upstream is known yet, pick one now instead of waiting for the first network callback.
        if (upstreamInterfaceName.isNullOrBlank()) prewarmUpstream()
        // When no upstream could be found, nothing is published here, and the first publication
        // waits for maybeUpgradeUpstream.
        val iface = upstreamInterfaceName
        if (!iface.isNullOrBlank()) {
            publishedIface = iface
            listener.updateDefaultInterface(
                iface,
                getInterfaceIndex(iface),
                false,
                false,
            )
        }
        // If registration throws, upgradeCallback stays null and a later start tries again.
        if (upgradeCallback == null) {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()
            // The callback is handed this adapter instance.
            val cb = NetworkWatcher(0, this)
            try {
                getConnectivity().registerNetworkCallback(req, cb)
                upgradeCallback = cb
            } catch (_: Exception) {
            }
        }
    }

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun tailscaleHostname(): String = ""
    override fun underNetworkExtension(): Boolean = false
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun usePlatformBridge(): Boolean = false
    override fun usePlatformShell(): Boolean = false

    /**
     * On versions before Q, where getConnectionOwnerUid is missing, libbox is told to use procfs
     * instead.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** [StringIterator] over a Kotlin iterator; the length is not reported. */
    class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun len(): Int = 0
        override fun next(): String = iterator.next()
    }

    /**
     * Single pass over a fixed list with no reset; each call to getInterfaces builds a new
     * iterator.
     */
    private class InterfaceListIterator(private val items: List<NetworkInterface>) : NetworkInterfaceIterator {
        private var idx = 0
        override fun hasNext(): Boolean = idx < items.size
        override fun next(): NetworkInterface = items[idx++]
    }

    companion object {
        private const val TAG = "SingBoxPlatform"
    }
}
