package online.meldatro.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import online.meldatro.app.vpn.ProbeConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part of the TUN under Robolectric: the Builder's String overloads need Android's
 * libcore, and establish() gives nothing, so this records what the service asks for and hands out a
 * plain descriptor of a file on the host.
 */
@Implements(VpnService.Builder::class)
class HostTunBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real.also { asked += "address $address/$prefix" }
    @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real.also { asked += "route $address/$prefix" }
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real.also { asked += "dns $address" }
    @Implementation fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { asked += "disallowed $pkg" }
    @Implementation fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { asked += "allowed $pkg" }
    @Implementation fun establish(): ParcelFileDescriptor =
        HostDescriptor(ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE))

    /** A host file's descriptor; dup and detach keep to Java's side of it. */
    class HostDescriptor(private val file: ParcelFileDescriptor) : ParcelFileDescriptor(file) {
        override fun dup(): ParcelFileDescriptor = this
        override fun detachFd(): Int = file.fd
        override fun getFd(): Int = file.fd
        override fun close() = file.close()
    }

    companion object {
        val asked = mutableListOf<String>()
    }
}

/**
 * The rest of the device's network: an active, validated Wi-Fi network with an interface name, and
 * the internet's answer to the verify thread's probe (ProbeConfig.PROBE_URLS) from a server on this
 * machine, which is returned for the caller to stop.
 */
fun hostNetwork(context: Context): HttpServer {
    val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        start()
    }
    ProbeConfig.PROBE_URLS.indices.forEach { ProbeConfig.PROBE_URLS[it] = "http://127.0.0.1:${probe.address.port}/generate_204" }
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "wlan0" })
    return probe
}
