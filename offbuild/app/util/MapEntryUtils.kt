/*
 * Yields the receiver when its key equals the argument, otherwise null.
 */
package app.util

import d2.e_2
import d2.f

fun e_2.findEntryByKey(key: f): e_2? = if (this.key != key) null else this
