package app.screen

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import app.speedtest.TimeoutCondition
import app.splash.SplashPreDrawListener
import online.meldatro.app.R

/**
 * The splash screen below Android 12 (SplashScreenController extends it for 12 and later): the
 * activity starts in the splash theme, whose window shows the icon until the content first draws.
 */
open class SplashBase(@JvmField val host: Activity) {
    @JvmField
    var keepCondition: TimeoutCondition = TimeoutCondition { false }

    /** Switches the activity from the splash theme to the theme that it names as postSplashScreenTheme. */
    fun applyTheme(theme: Resources.Theme, typedValue: TypedValue) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)) host.setTheme(typedValue.resourceId)
    }

    open fun install() = applyTheme(host.theme, TypedValue())

    open fun setKeepOnScreenCondition(s: TimeoutCondition) {
        keepCondition = s
        val content = host.findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(SplashPreDrawListener(this, content, 1))
    }
}
