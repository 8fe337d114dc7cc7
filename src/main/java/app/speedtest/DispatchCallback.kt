/*
 * The kind selects the behaviour. Kind 0 passes a scanned barcode's raw value, with a null error,
 * to a two-string callback. Any other kind posts a SheetRunnable with the string to the
 * MainActivity's main handler.
 */
package app.speedtest

import online.meldatro.app.MainActivity

class DispatchCallback(
    val kind: Int,
    val target: Any
) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        when (this.kind) {
            0 -> {
                val result = o as scanner.CodeScanner.Barcode
                @Suppress("UNCHECKED_CAST")
                val callback = this.target as (String?, String?) -> Unit
                callback.invoke(result.rawValue, null)
                return Unit
            }
            else -> {
                val s = o as String
                val activity = this.target as MainActivity
                activity.mainHandler.post(SheetRunnable(s, activity))
                return Unit
            }
        }
    }
}
