/*
 * Holds a named group together with its list of keys.
 */
package online.meldatro.app.vpn

data class FailoverGroup(
    val name: String,
    val keys: List<String>,
)
