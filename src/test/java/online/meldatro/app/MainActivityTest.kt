/*
 * Two checks on a freshly set-up MainActivity. The first checks that the app class is CapybaraApp,
 * that the WebView loaded the bundled index page and that the WebView exposes the activity's own
 * bridge object. The second checks that a pre-draw listener on the content view holds the first
 * frame until the WebView client reports the page visible.
 */
package online.meldatro.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndLoadsTheBundledPageWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is CapybaraApp)
        val web = shadowOf(activity.web)
        assertTrue(web.lastLoadedUrl.startsWith("file:///android_asset/ui/index.html"))
        assertSame(activity.bridge, web.getJavascriptInterface("AndroidBridge"))
    }

    @Test
    fun theSplashHoldsTheContentUntilThePageHasShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.View>(android.R.id.content)
        // dispatchOnPreDraw answers whether the draw is cancelled.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        // onPageCommitVisible releases the splash, so the pre-draw after it no longer cancels the
        // draw.
        activity.web.webViewClient.onPageCommitVisible(activity.web, shadowOf(activity.web).lastLoadedUrl)
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    }
}
