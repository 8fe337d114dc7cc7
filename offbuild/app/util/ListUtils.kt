/*
 * Wraps a possibly null value in a one-element Java list.
 */
package app.util

fun <T : Any> singletonList(o: T?) = java.util.Collections.singletonList(o)
