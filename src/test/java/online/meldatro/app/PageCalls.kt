package online.meldatro.app

import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until condition holds (the app works on its own threads too), then asserts it. */
fun waitFor(condition: () -> Boolean) {
    repeat(600) { if (!condition()) { Thread.sleep(25); ShadowLooper.idleMainLooper() } }
    assertTrue(condition())
}

/** The page's answer to call id: the __capResolve script that the app sent. */
fun answerTo(web: WebView, id: String): String {
    var js = ""
    waitFor { js = shadowOf(web).lastEvaluatedJavascript ?: ""; js.startsWith("window.__capResolve(\"$id\"") }
    return js
}

/** An answer's data object, decoded from the string the page receives. */
fun answerData(js: String) =
    JSONObject(JSONObject("{\"a\":" + js.substringAfter(", ").substringAfter(", ").removeSuffix(");") + "}").getString("a"))
