/*
 * Turns window insets into side padding, a keyboard margin and pixel offsets stored on
 * MainActivity, then calls pushSafeAreaCss so the page picks them up; it also handles the VPN
 * consent result. Every inset dispatch recomputes all offsets from scratch. When consent is
 * refused, the error sent through resolveBridge depends on whether another VPN already holds the
 * network.
 */
package app.speedtest

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.markSlotTaken

import org.json.JSONObject

class MainActivityListener(val activity: MainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsets): WindowInsets {
        val density = activity.resources.displayMetrics.density
        // Below API 30 the older getters: the stable insets are the bars, and the system window's
        // bottom also covers the keyboard.
        val legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        val safeTop = if (legacy) windowInsets.stableInsetTop else windowInsets.getInsets(WindowInsets.Type.statusBars()).top
        val navBars = if (legacy) null else windowInsets.getInsets(WindowInsets.Type.navigationBars())
        val imeBottom = if (legacy) windowInsets.systemWindowInsetBottom else windowInsets.getInsets(WindowInsets.Type.ime()).bottom
        val bottomInset = navBars?.bottom ?: windowInsets.stableInsetBottom
        // Keyboard height is the IME bottom minus the nav bar bottom, floored at 0: IME 900 and
        // bars 126 give 774, and when the IME bottom is at or below the bars the result is 0.
        val keyboardHeight = if (imeBottom - bottomInset < 0) 0 else (imeBottom - bottomInset)

        // Only left and right padding is applied; top and bottom stay 0, and those insets are
        // stored on the activity for pushSafeAreaCss instead.
        view.setPadding(navBars?.left ?: windowInsets.stableInsetLeft, 0, navBars?.right ?: windowInsets.stableInsetRight, 0)

        // Поднимаем view над клавиатурой.
        val params = view.layoutParams as? FrameLayout.LayoutParams
        // Layout params are reassigned only when the margin changes, since assigning them requests
        // a new layout pass.
        if (params != null && params.bottomMargin != keyboardHeight) {
            params.bottomMargin = keyboardHeight
            view.layoutParams = params
        }

        activity.safeTopPx = safeTop
        activity.cityTopPx = (17.0f * density).toInt() + 5
        val pageTopPx = (14.0f * density).toInt()
        val scaledPageTopPx = (activity.safeTopPx * 0.38f).toInt()
        // The page top is the larger of 14dp and 38% of the status bar: at density 3 with a 120px
        // bar, 42 against 45, so 45.
        activity.pageTopPx = if (pageTopPx < scaledPageTopPx) scaledPageTopPx else pageTopPx
        activity.safeBottomPx = bottomInset
        // 3dp plus 22% of the bottom inset, clamped to 4..16dp: density 3 and inset 126 give 9 +
        // 27.72 = 36.72, truncated to 36, inside 12..48.
        activity.navIconBottomPx = (3.0f * density + bottomInset * 0.22f).toInt().coerceIn((4.0f * density).toInt(), (16.0f * density).toInt())

        activity.pushSafeAreaCss()

        return windowInsets
    }

    /** The result of the VPN consent screen that MainActivity started. */
    fun onConsentResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            activity.startVpn()
        } else {
            // Согласие не дано: проверяем, не занят ли слот чужим VPN.
            val otherVpnActive = try {
                val cm = activity.getSystemService(ConnectivityManager::class.java)
                // Another VPN is assumed only when this app's service is not running and some
                // network reports a VPN transport; a missing ConnectivityManager or any exception
                // counts as no other VPN.
                cm != null && !CapybaraVpnService.running && cm.allNetworks.any { network ->
                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
            } catch (e: Exception) {
                false
            }
            if (otherVpnActive) {
                markSlotTaken("consent refused, other VPN active")
                val error = JSONObject().put("error", "slotTaken")
                activity.resolveBridge(error, false)
                return
            }
            val error = JSONObject().put("error", "Нужно разрешить VPN в системе")
            activity.resolveBridge(error, false)
        }
    }
}
