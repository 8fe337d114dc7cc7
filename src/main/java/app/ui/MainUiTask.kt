/*
 * Runs one of three UI actions chosen by mode, casting target to the type that mode expects, so a
 * mismatched target throws ClassCastException. Mode 0 shows the keyboard for a View, mode 1
 * applies system bars through CapybaraBridge, and any other mode stores a running state on
 * MainActivity and pushes it to the page. The View-only constructor picks mode 0 with flag false,
 * which goes straight to InputMethodManager.
 */
package app.ui

import I.A0_2
import I.M_2
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import online.meldatro.app.CapybaraBridge
import online.meldatro.app.MainActivity
import app.broadcast.b_2

class MainUiTask(
    val target: Any,
    val flag: Boolean,
    val mode: Int,
) : Runnable {

    constructor(view: View) : this(target = view, flag = false, mode = 0)

    override fun run() {
        val checkApplied = flag
        when (mode) {
            0 -> {
                // Shows the soft keyboard, going through the window insets controller first when the flag is set.
                val currentState = target as View
                if (checkApplied) {
                    var controller: A0_2? = null
                    if (Build.VERSION.SDK_INT < 30) {
                        var ctx: Context? = currentState.context
                        // Walks the ContextWrapper chain through baseContext and stops at the
                        // first Activity; if that Activity has no window, controller stays null
                        // and the keyboard falls back to InputMethodManager.
                        while (ctx is ContextWrapper) {
                            if (ctx is Activity) {
                                val window = ctx.window
                                if (window != null) {
                                    controller = A0_2(window, currentState)
                                }
                                break
                            }
                            ctx = ctx.baseContext
                        }
                    } else {
                        controller = M_2.c(currentState)
                    }
                    // When a controller was found, its call replaces showSoftInput and the method
                    // returns early.
                    if (controller != null) {
                        controller.a.c()
                        return
                    }
                }
                b_2.b(currentState.context, InputMethodManager::class.java)
                    .showSoftInput(currentState, InputMethodManager.SHOW_IMPLICIT)
            }
            1 -> CapybaraBridge.applySystemBars(target as CapybaraBridge, checkApplied)
            else -> {
                val activity = target as MainActivity
                activity.lastRunningState = checkApplied
                // The guard makes a page without the __capNet hook evaluate to a falsy value
                // instead of throwing, and the Boolean is inserted as a literal true or false.
                activity.web.evaluateJavascript("window.__capNet&&window.__capNet($checkApplied)", null)
            }
        }
    }
}
