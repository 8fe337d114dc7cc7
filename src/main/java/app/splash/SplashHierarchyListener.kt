package app.splash

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.window.SplashScreenView

class SplashHierarchyListener(
    @JvmField val owner: SplashScreenController,
    @JvmField val activity: Activity
) : ViewGroup.OnHierarchyChangeListener {

    override fun onChildViewAdded(parent: View?, child: View?) {
        // Only the platform splash view matters. The listener then detaches itself from the decor
        // view, so it acts once.
        if (child is SplashScreenView) {
            val insets: WindowInsets = WindowInsets.Builder().build()
            // This rect covers the full Int range.
            val rect = Rect(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
            if (insets === child.getRootView().computeSystemWindowInsets(insets, rect)) {
                rect.isEmpty()
            }
            (activity.getWindow().getDecorView() as ViewGroup).setOnHierarchyChangeListener(null)
        }
    }

    override fun onChildViewRemoved(parent: View?, child: View?) {
    }

}
