/*
 * A single network callback that serves two hosts, chosen by kind. With kind 0 the target is a
 * SingBoxPlatform, and its maybeUpgradeUpstream runs on every availability or capability change.
 * With kind 1 the target is MainActivity: a network stays in host.goodNets only while it has the
 * VALIDATED capability and is removed when lost, and pushGoodNetsState runs after each change. A
 * target of the wrong type for its kind throws ClassCastException.
 */
package online.meldatro.app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import online.meldatro.app.MainActivity

class NetworkWatcher(
    val kind: Int,
    val target: Any,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (kind) {
            0 -> (target as SingBoxPlatform).maybeUpgradeUpstream()
            else -> super.onAvailable(network)
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> (target as SingBoxPlatform).maybeUpgradeUpstream()
            else -> {
                val host = target as MainActivity
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    host.goodNets.add(network.toString())
                } else {
                    host.goodNets.remove(network.toString())
                }
                host.pushGoodNetsState()
            }
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            1 -> {
                val host = target as MainActivity
                host.goodNets.remove(network.toString())
                host.pushGoodNetsState()
            }
            else -> super.onLost(network)
        }
    }
}
