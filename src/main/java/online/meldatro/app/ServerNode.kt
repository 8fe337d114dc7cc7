/*
 * Holds one server's connection string, labels and Reality flag, with a ping value that starts
 * null.
 */
package online.meldatro.app

data class ServerNode(
    val id: String,
    val city: String,
    val flag: String,
    val title: String,
    val subtitle: String,
    val vless: String,
    val isReality: Boolean,
    var pingMs: Int? = null,
) {
    /**
     * Recomputed on each read; flag and city are joined by two spaces.
     */
    val displayName: String get() = "$flag  $city"
}
