/*
 * Holds an id, a host and a port; equality and copy come from the data class.
 */
package app.speedtest

data class Spec(val id: String, val host: String, val port: Int)
