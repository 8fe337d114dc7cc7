package app.splash

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.window.SplashScreenView

class SplashHierarchyListener(
    @JvmField val owner: SplashScreenController,
    @JvmField val activity: Activity
) : ViewGroup.OnHierarchyChangeListener {

    override fun onChildViewAdded(parent: View?, child: View?) {
        // Only the platform splash view matters. The listener then detaches itself from the decor
        // view, so it acts once.
        if (child is SplashScreenView) {
            (activity.window.decorView as ViewGroup).setOnHierarchyChangeListener(null)
        }
    }

    override fun onChildViewRemoved(parent: View?, child: View?) {
    }

}
