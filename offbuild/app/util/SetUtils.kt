/*
 * Picks a set by argument count: r_2.g for none, a Java singleton for one, and for more a
 * LinkedHashSet keeping first-seen order and dropping duplicates, presized with s_2.a.
 */
package app.util

import b2.r_2
import b2.s_2
import java.util.LinkedHashSet

fun <T : Any> setOf(vararg elements: T): Set<T> =
    when (elements.size) {
        0 -> r_2.g
        1 -> java.util.Collections.singleton(elements[0])
        else -> elements.toCollection(LinkedHashSet(s_2.a(elements.size)))
    }
