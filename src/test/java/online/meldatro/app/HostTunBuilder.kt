package online.meldatro.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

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
