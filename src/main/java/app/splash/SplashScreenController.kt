package app.splash

import android.app.Activity
import android.content.res.Resources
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
        val activity: Activity = this.host as Activity
        val theme : Resources.Theme = activity.getTheme()
        val typedValue  = TypedValue()
        applyTheme(theme, typedValue)
        val decorView = activity.getWindow().getDecorView() as ViewGroup

        // Watching the decor view lets the splash view be seen when it is added. The listener
        // removes itself after that.
        decorView.setOnHierarchyChangeListener(this.hierarchyListener)
    }

    override fun setKeepOnScreenCondition(s: TimeoutCondition) {
        this.keepCondition = s
        val findViewById : View = (this.host as Activity).findViewById(android.R.id.content)
        val viewTreeObserver = findViewById.getViewTreeObserver()
        // The previous listener is removed so repeated calls don't stack listeners. isAlive is
        // checked because a dead ViewTreeObserver throws on removal.
        if (this.preDrawListener != null && viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnPreDrawListener(this.preDrawListener)
        }
        this.preDrawListener = SplashPreDrawListener(this, findViewById, 1)
        viewTreeObserver.addOnPreDrawListener(this.preDrawListener)
    }
}
