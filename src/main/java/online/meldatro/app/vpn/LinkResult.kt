/*
 * Carries a link that may be null, its source and an optional error.
 */
package online.meldatro.app.vpn

data class LinkResult(
    val link: String?,
    val source: String,
    val error: String?,
)
