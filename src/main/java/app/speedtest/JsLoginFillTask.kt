/*
 * Runs a script in the web view that may call logout, then fills the code or key input only while
 * the app element is hidden.
 */
package app.speedtest

import online.meldatro.app.MainActivity
import org.json.JSONObject

class JsLoginFillTask(
    val logoutFirst: Boolean,
    val code: String,
    val activity: MainActivity,
) : Runnable {
    override fun run() {
        val js =
            """
                (function(){
                  ${if (logoutFirst) "try{logout()}catch(e){}" else ""}
                  var appHidden=document.getElementById('app')&&document.getElementById('app').classList.contains('hide');
                  if(!appHidden) return;
                  var el=document.getElementById('code')||document.getElementById('key');
                  if(el){ el.value=${JSONObject.quote(code)}; el.dispatchEvent(new Event('input')); }
                })();
            """.trimIndent()
        activity.web.evaluateJavascript(js, null)
    }
}
