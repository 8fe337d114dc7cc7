/*
 * Holds the keys, address, MTU, DNS and allowed ranges that VpnHelper.parseWgLink produces.
 */
package online.meldatro.app.vpn

data class Wg(
    val privateKey: String,
    val peerPublicKey: String,
    val presharedKey: String,
    val address: String,
    val mtu: Int,
    val dns: String,
    val allowedIps: List<String>,
)
