package app.splash

import android.view.View
import android.view.ViewTreeObserver
import app.screen.SplashBase

/**
 * Kind 1, the only one used: holds the drawing of the content view while the splash's keep
 * condition holds, then removes itself and lets it draw.
 */
class SplashPreDrawListener(@JvmField val owner: SplashBase, @JvmField val view: View, kind: Int) :
    ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (owner.keepCondition.shouldKeepOnScreen()) return false
        view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
