package app.splash

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import app.speedtest.TimeoutCondition
import app.screen.SplashBase

class SplashScreenController(activity: Activity) : SplashBase(activity) {
    @JvmField
    var preDrawListener: SplashPreDrawListener? = null

    @JvmField
    val hierarchyListener: SplashHierarchyListener = SplashHierarchyListener(this, activity)

    public override fun install() {
        applyTheme(host.theme, TypedValue())
        val decorView = host.window.decorView as ViewGroup

        // Watching the decor view lets the splash view be seen when it is added. The listener
        // removes itself after that.
        decorView.setOnHierarchyChangeListener(this.hierarchyListener)
    }

    override fun setKeepOnScreenCondition(s: TimeoutCondition) {
        this.keepCondition = s
        val content: View = host.findViewById(android.R.id.content)
        val viewTreeObserver = content.viewTreeObserver
        // The previous listener is removed so repeated calls don't stack listeners. isAlive is
        // checked because a dead ViewTreeObserver throws on removal.
        if (this.preDrawListener != null && viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(this.preDrawListener)
        }
        this.preDrawListener = SplashPreDrawListener(this, content, 1)
        viewTreeObserver.addOnPreDrawListener(this.preDrawListener)
    }
}
