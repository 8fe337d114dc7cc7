/*
 * Runs one of two UI actions chosen by mode, casting target to the type that mode expects, so a
 * mismatched target throws ClassCastException. Mode 1 applies system bars through CapybaraBridge,
 * and any other mode stores whether a validated network exists on MainActivity and pushes it to the page.
 */
package app.ui

import online.meldatro.app.CapybaraBridge
import online.meldatro.app.MainActivity

class MainUiTask(
    val target: Any,
    val flag: Boolean,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            1 -> CapybaraBridge.applySystemBars(target as CapybaraBridge, flag)
            else -> {
                val activity = target as MainActivity
                activity.goodNetsState = flag
                // The guard makes a page without the __capNet hook evaluate to a falsy value
                // instead of throwing, and the Boolean is inserted as a literal true or false.
                activity.web.evaluateJavascript("window.__capNet&&window.__capNet($flag)", null)
            }
        }
    }
}
