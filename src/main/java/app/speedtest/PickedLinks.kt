/*
 * Holds one primary string, picked and remaining string lists, and a first-group string.
 */
package app.speedtest

data class PickedLinks(val primary: String, val picked: List<String>, val rest: List<String>, val firstGroup: String)
