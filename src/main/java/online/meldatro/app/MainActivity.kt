package online.meldatro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import app.screen.SplashBase
import app.speedtest.ActivityActionTask
import app.speedtest.CodeDialogClickListener
import app.speedtest.DialogDismissListener
import app.speedtest.IdPatterns
import app.speedtest.JsLoginFillTask
import app.speedtest.MainActivityListener
import app.speedtest.SheetDialog
import app.speedtest.StartupTask
import app.speedtest.ViewHider
import app.speedtest.WebClient
import app.splash.SplashScreenController
import app.ui.MainUiTask
import app.ui.UiRunnable
import app.util.SocksConfigLoader
import app.util.UiOtaUpdater
import app.util.VpnPrefs
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.LambdaDispatcher
import online.meldatro.app.vpn.NetworkWatcher
import online.meldatro.app.vpn.TrafficForwarder
import online.meldatro.app.vpn.UrlParser
import online.meldatro.app.vpn.VpnHelper
import online.meldatro.app.vpn.VpnTrafficMonitor
import online.meldatro.app.vpn.VpnUtils
import online.meldatro.app.vpn.WhitelistStartTask
import online.meldatro.app.vpn.startService
import online.meldatro.app.vpn.stopService
import org.json.JSONObject
import ui.SplashCondition
import ui.VpnStatusHandler

class MainActivity : Activity() {
    lateinit var web: WebView
    @Volatile var finishing = false
    @Volatile var destroyed = false
    var dialog: AlertDialog? = null
    /**
     * Identifier of the bridge request waiting for a connect result. resolveBridge clears it
     * before resolving, so only the first result reaches the page, and tryFallback does nothing
     * while it is null.
     */
    var lastLink: String? = null
    lateinit var bridge: CapybaraBridge
    var pendingConnectId: String? = null
    var pendingRestart = false
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set true in onStart when the service is already running, and reset in onDestroy whether or
     * not the service still runs.
     */
    val vpnStarted = AtomicBoolean(false)
    /**
     * At most one timeout is pending: connectVpn cancels the previous one before arming a new one.
     */
    var timeoutRunnable: Runnable? = null
    /**
     * Ordered fallback groups, each a list of links. connectVpn appends the single-entry
     * "__WL_TURN__" list last, so it is reached only after every region group has been tried.
     */
    val wlQueue = ArrayDeque<List<String>>()
    /**
     * While true, connectVpn skips regrouping and builds the config with "smart" routing instead
     * of routingMode.
     */
    var whitelistActive = false
    /**
     * Reset by loadWhitelistAsync. On a failed result, resolveBridge checks it to decide whether
     * to close the dialog silently instead of showing an error.
     */
    @Volatile var wlFailed = false
    var progressDialogHelper: SheetDialog? = null
    var profileName = "Capybara"
    var defaultServers: List<String> = emptyList()
    /**
     * Thread-safe set; pushGoodNetsState only reports whether it is non-empty.
     */
    val goodNets = ConcurrentHashMap.newKeySet<String>()
    /**
     * These inset values, in device pixels, are written into the page by pushSafeAreaCss;
     * safeTopPx and safeBottomPx are also converted to CSS pixels there.
     */
    var safeTopPx = 0
    var cityTopPx = 0
    var pageTopPx = 0
    var safeBottomPx = 0
    var navIconBottomPx = 0
    /**
     * Last handled connect URI, so the same link delivered twice is acted on once; onNewIntent
     * resets it to allow a fresh delivery.
     */
    var lastIntentUri: String? = null
    var lastAuthUri: String? = null
    var networkCallback: NetworkWatcher? = null
    var goodNetsState: Boolean? = null
    @Volatile var reconnecting = false
    var pageShown = false

    /** Handles the VPN consent result; the consent screen is started with request code 3. */
    val vpnLauncher = MainActivityListener(this)

    var accessKey: String? = null
    var routingMode = "smart"
    var wlList: List<String> = emptyList()

    val vpnStatusListener = VpnStatusHandler(this)

    /**
     * The portrait lock is applied again, and the insets and night mode are pushed to the page
     * again. The JS guard skips the call if the page has not defined __capyNight yet.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (::web.isInitialized) {
            pushSafeAreaCss()
            web.requestApplyInsets()
            val nightYes = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            web.evaluateJavascript("window.__capyNight&&window.__capyNight($nightYes)", null)
        }
    }

    /**
     * Startup order: the splash is installed and given its start time before super.onCreate, and
     * the bridge is created before setupWebView registers it. The OTA task runs on a daemon thread
     * while the current UI index loads. The two delayed tasks are posted only when
     * registerNetworkCallback returns true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splash: SplashBase = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreenController(this)
        } else {
            SplashBase(this)
        }
        splash.install()
        val splashStarted = SystemClock.uptimeMillis()
        splash.setKeepOnScreenCondition(SplashCondition(this, splashStarted))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // Below API 30 the layout flags that let the page draw under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        WebView.setWebContentsDebuggingEnabled(false)
        bridge = CapybaraBridge(this, web)
        setupWebView()
        // The thread is a daemon, so it does not keep the process alive.
        thread(isDaemon = true, name = "ui-ota", block = { StartupTask(1, applicationContext).invoke() })
        web.loadUrl(UiOtaUpdater.getUiIndexUrl(this))
        if (registerNetworkCallback()) {
            web.postDelayed(ActivityActionTask(this, 0), 1500)
            web.postDelayed(ActivityActionTask(this, 1), 4000)
        }
    }

    /**
     * File access stays on so the local UI can load, while cross-origin access from file URLs
     * stays off. The bridge must already exist, because it is exposed to page scripts as
     * AndroidBridge.
     */
    fun setupWebView() {
        web.setOnApplyWindowInsetsListener(MainActivityListener(this))
        web.isLongClickable = false
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            saveFormData = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            offscreenPreRaster = false
        }
        web.webChromeClient = WebChromeClient()
        web.webViewClient = WebClient(1, this)
        web.addJavascriptInterface(bridge, "AndroidBridge")
    }

    @Deprecated("Platform back handling; the page's own history goes first.")
    override fun onBackPressed() {
        if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    @Deprecated("Platform result delivery for the VPN consent screen.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 3) vpnLauncher.onConsentResult(resultCode)
    }

    /**
     * Accepts bundled pages under android_asset/ui/ or files under filesDir/ui-ota. Example:
     * ".../files/ui-ota/index.html" passes, ".../files/ui-ota/../x" fails because of "..", and
     * null or blank URLs fail.
     */
    fun isAllowedUrl(url: String?): Boolean {
        if (url == null) return false
        if (url.isBlank()) return false
        if (url.startsWith("file:///android_asset/ui/")) return true
        val otaRoot = "file://${File(filesDir, "ui-ota").absolutePath}/"
        return url.startsWith(otaRoot) && !url.contains("..")
    }

    /**
     * Both handlers see the same intent; the connect path runs only when the code is valid.
     * Afterwards the stored intent is replaced with an empty one, so later getIntent calls no
     * longer return the link.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        lastIntentUri = null
        val code = extractConnectCode(intent)
        if (code != null) handleConnectIntent(intent, code)
        handleAuthIntent(intent)
        setIntent(Intent())
    }

    /**
     * Asks the page whether the #app element is visible. evaluateJavascript returns the result
     * JSON-encoded, so a visible app yields the string "true".
     */
    fun handleConnectIntent(intent: Intent?, code: String) {
        if (finishing) return
        val uri = intent?.data ?: return
        val uriStr = uri.toString()
        if (uriStr == lastIntentUri) return
        lastIntentUri = uriStr

        val js = "(function(){var a=document.getElementById('app');return !!a&&!a.classList.contains('hide')})()"
        web.evaluateJavascript(js) { appVisible ->
            // Signed in: ask before the code replaces the account. Signed out: fill the login form.
            if (appVisible == "true") {
                dialog?.dismiss()
                dialog = AlertDialog.Builder(this)
                    .setMessage("Войти по коду $code? Текущий аккаунт будет заменён.")
                    .setPositiveButton("Войти", CodeDialogClickListener(this, code, 0))
                    .setNegativeButton("Отмена", null)
                    .setOnDismissListener(DialogDismissListener(this))
                    .show()
            } else {
                web.post(JsLoginFillTask(false, code, this))
            }
        }
    }

    /**
     * Builds a JSON payload from the auth link's query and posts it to the page. Nothing is posted
     * for a repeated URI or when no parameter survives the checks.
     */
    fun handleAuthIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "meldatro" || uri.host != "auth") return
        val uriStr = uri.toString()
        if (uriStr == lastAuthUri) return
        lastAuthUri = uriStr

        // The range is half-open: with (8, 65), lengths 8 to 64 pass, and 7 or 65 return null.
        fun limited(param: String?, minLen: Int, maxLen: Int): String? {
            val value = param ?: return null
            return if (value.length in minLen until maxLen) value else null
        }

        val payload = JSONObject()
        limited(uri.getQueryParameter("key"), 8, 65)?.let { payload.put("key", it) }
        limited(uri.getQueryParameter("ticket"), 8, 129)?.let { payload.put("ticket", it) }
        // state is never rejected, only cut to its first 64 characters.
        uri.getQueryParameter("state")?.let { payload.put("state", it.take(64)) }
        if (uri.getQueryParameter("linked") == "1") payload.put("linked", true)
        if (payload.length() == 0) return

        web.post(UiRunnable(this, 7, payload))
    }

    /**
     * Writes the inset values into CSS variables on the root element. The device-pixel values are
     * written as they are, and the top and bottom are also converted to CSS pixels. Example:
     * safeTopPx 72 at density 2.75 gives "26.2". Locale.US keeps a dot as the decimal mark, which
     * CSS needs, and density is clamped to at least 1.
     */
    fun pushSafeAreaCss() {
        val density = maxOf(1f, resources.displayMetrics.density)
        val safeTopCss = String.format(Locale.US, "%.1f", safeTopPx / density)
        val safeBottomCss = String.format(Locale.US, "%.1f", safeBottomPx / density)
        val js = """
            (function(){
              var r=document.documentElement;
              if(!r) return;
              r.style.setProperty('--safe-top','${safeTopPx}px');
              r.style.setProperty('--page-top','${pageTopPx}px');
              r.style.setProperty('--safe-bottom','${safeBottomPx}px');
              r.style.setProperty('--nav-icon-bottom','${navIconBottomPx}px');
              r.style.setProperty('--safe-left','0px');
              r.style.setProperty('--safe-right','0px');
              r.style.setProperty('--city-top','${cityTopPx}px');
              r.style.setProperty('--css-safe-top','${safeTopCss}px');
              r.style.setProperty('--css-safe-bottom','${safeBottomCss}px');
              var o=document.querySelector('.city-overlay');
              if(o) o.style.removeProperty('padding-top');
              if(typeof layoutServerScrolls==='function') layoutServerScrolls();
            })();
        """.trimIndent()
        web.evaluateJavascript(js, null)
    }

    // Возвращает false, если ConnectivityManager недоступен.
    fun registerNetworkCallback(): Boolean {
        // The callback is stored only if registration succeeds. The method still returns true when
        // registration throws, leaving networkCallback null. NOT_VPN keeps the app's own tunnel
        // out of the watched networks.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        val cb = NetworkWatcher(1, this)
        try {
            cm.registerNetworkCallback(request, cb)
            networkCallback = cb
        } catch (_: Exception) {}
        return true
    }

    /**
     * The page is told only whether any entry exists, not which networks they are.
     */
    fun pushGoodNetsState() {
        val hasGood = goodNets.isNotEmpty()
        web.post(MainUiTask(this, hasGood, 2))
    }

    /**
     * All four conditions must hold: a code parameter, the meldatro scheme, the connect host, and
     * a code matching the whole pattern (Regex.matches needs a full match).
     */
    fun extractConnectCode(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        val code = uri.getQueryParameter("code") ?: return null
        if (uri.scheme != "meldatro" || uri.host != "connect") return null
        return code.takeIf { CONNECT_CODE_REGEX.matches(it) }
    }

    /**
     * Attaches this activity to the service's static hooks on every start. If the service is
     * already running, the page is told at once and the traffic monitor starts. A pending
     * slot-taken flag is handled after 800 ms.
     */
    override fun onStart() {
        super.onStart()
        CapybaraVpnService.onSlotTaken = { web.post(ActivityActionTask(this, 3)) }
        if (CapybaraVpnService.slotTakenPending) {
            web.postDelayed(ActivityActionTask(this, 5), 800)
        }
        CapybaraVpnService.statusListener.set(vpnStatusListener)
        VpnTrafficMonitor.setListener(TrafficForwarder(this, 1))
        if (CapybaraVpnService.running) {
            bridge.pushStatus(true, "VPN активен")
            vpnStarted.set(true)
            VpnTrafficMonitor.start(false)
        }
    }

    /**
     * Detaches the traffic listener and stops the monitor while hidden; onStart attaches them
     * again.
     */
    override fun onStop() {
        VpnTrafficMonitor.setListener(null)
        VpnTrafficMonitor.stop(false)
        super.onStop()
    }

    /**
     * Three cases. If the service runs with no whitelist mode and no live helper process,
     * connectVpn is called directly without a stop. If it runs in any other case, resumeSince
     * keeps the original connectedAt, the service is stopped, and ActivityActionTask with 6 runs
     * on a new thread. If it is not running, connectVpn is called.
     */
    fun startVpn() {
        val key = accessKey
        if (key.isNullOrBlank()) {
            resolveBridge(JSONObject().put("error", "Нет ключа"), false)
            return
        }

        val isWlMode = isWhitelistMode(routingMode)
        val wlAlive = isWlMode || VpnHelper.helperProcess?.isAlive == true
        if (CapybaraVpnService.running && !wlAlive) {
            connectVpn()
            return
        }
        if (CapybaraVpnService.running) {
            CapybaraVpnService.resumeSince = CapybaraVpnService.connectedAt
            stopService(this)
            Thread(ActivityActionTask(this, 6)).start()
            return
        }
        connectVpn()
    }

    /**
     * Example: if the key and wlList group into ams, X and Y, then accessKey becomes the first ams
     * link, wlList the ams links, and wlQueue becomes [X, Y, [__WL_TURN__]]. With no ams links, it
     * loads the whitelist asynchronously and returns without starting the service.
     */
    fun connectVpn() {
        val key = accessKey
        if (key.isNullOrBlank()) {
            resolveBridge(JSONObject().put("error", "Нет ключа"), false)
            return
        }

        // Режим белых списков: сначала группа «ams», остальные группы — в очередь запасных вариантов.
        if (isWhitelistMode(routingMode) && !whitelistActive) {
            val keyLinks = UrlParser.splitVlessUris(key)
            val groups = UrlParser.groupUrisByRegion(keyLinks + wlList)
            val ams = groups.firstOrNull { it.name == "ams" }
            val amsLinks = ams?.keys
            if (amsLinks.isNullOrEmpty()) {
                loadWhitelistAsync()
                return
            }
            whitelistActive = true
            wlQueue.clear()
            groups.filter { it.name != "ams" }.forEach { spec ->
                wlQueue.addLast(spec.keys)
            }
            wlQueue.addLast(listOf("__WL_TURN__"))
            bridge.pushWl("ams")
            accessKey = amsLinks.first()
            wlList = amsLinks
        }

        try {
            // accessKey may have been replaced by the first ams link above; key is used only if it
            // is null.
            val link = accessKey ?: key
            val config = UrlParser.buildSingBoxConfig(link, defaultServers,
                if (whitelistActive) "smart" else routingMode, wlList, SocksConfigLoader.load(this))
            VpnPrefs.saveConfig(this, link, profileName, defaultServers,
                UrlParser.normalizeRouteMode(if (whitelistActive) "smart" else routingMode), wlList)
            startService(this, config, profileName)
            // The previous timeout is removed first, so a new connect attempt gets a full 30000
            // ms.
            cancelTimeout()
            timeoutRunnable = ActivityActionTask(this, 2)
            mainHandler.postDelayed(timeoutRunnable!!, 30000)
        } catch (e: Exception) {
            // A failing build, save or start settles the request with the exception message, or
            // "VPN fail" when it has none.
            resolveBridge(JSONObject().put("error", e.message ?: "VPN fail"), false)
        }
    }

    /**
     * The identifier is access_code, then sid if access_code is blank, and "" when the session is
     * null or not valid JSON. The start task runs on its own "wl-start" thread.
     */
    fun loadWhitelistAsync() {
        wlFailed = false
        val session = VpnUtils.loadSession(this)
        val sid = try {
            val meta = JSONObject(session ?: "{}")
            val key = meta.optString("access_code")
            if (key.isBlank()) meta.optString("sid") else key
        } catch (_: Exception) { "" }
        Thread(WhitelistStartTask(applicationContext, sid, this, 2), "wl-start").start()
    }

    /**
     * When a progress dialog is open: on success it shows a confirmation and hides after 1400 ms;
     * on a failure without wlFailed it shows the error, or a retry hint when the error is blank,
     * and hides after 3200 ms; otherwise it is simply dismissed. The pending bridge request is
     * then settled once.
     */
    fun resolveBridge(payload: JSONObject, ok: Boolean) {
        val helper = progressDialogHelper
        if (helper != null) {
            val wl = wlFailed
            progressDialogHelper = null
            VpnHelper.statusListener = null
            if (ok) {
                helper.showState("Белые списки включены",
                    "Резервный канал через ВК, скорость низкая",
                    helper.textColor, "✓")
                helper.handler.postDelayed(ViewHider(helper, 1), 1400)
            } else if (!wl) {
                val err = payload.optString("error")
                helper.showState("Не получилось",
                    if (err.isBlank()) "Попробуйте ещё раз" else err,
                    helper.errorColor, "!")
                helper.handler.postDelayed(ViewHider(helper, 0), 3200)
            } else {
                helper.dismiss()
            }
        }
        val link = lastLink ?: return
        lastLink = null
        cancelTimeout()
        bridge.resolve(link, ok, payload)
    }

    fun cancelTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Only works while a request is pending. Entries for which LambdaDispatcher(6) returns true
     * are dropped first. Then the next entry is taken: the marker turns whitelist mode off and
     * reloads the whitelist, and a vless link list becomes the new key and list and restarts. Any
     * other entry is consumed and false is returned.
     */
    fun tryFallback(): Boolean {
        if (lastLink == null) return false
        wlQueue.removeAll { LambdaDispatcher(6).invoke(it) as Boolean }
        if (wlQueue.isNotEmpty()) {
            val next = wlQueue.removeFirst()
            cancelTimeout()
            if (next.size == 1 && next.first() == "__WL_TURN__") {
                whitelistActive = false
                bridge.pushWl("fallback")
                loadWhitelistAsync()
                return true
            }
            if (next.isNotEmpty() && next.first().startsWith("vless://")) {
                whitelistActive = true
                accessKey = next.first()
                wlList = next
                bridge.pushWl("fallback")
                startVpn()
                return true
            }
        }
        return false
    }

    /**
     * Teardown order: the network callback and service listeners are detached, then the timeout
     * and dialog are cleared. The monitor is stopped only when the service is not running, so a
     * running tunnel outlives the activity. finishing is set before all posted work is removed and
     * the bridge and WebView are released.
     */
    override fun onDestroy() {
        try { networkCallback?.let {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm?.unregisterNetworkCallback(it)
        }} catch (_: Exception) {}
        networkCallback = null

        CapybaraVpnService.statusListener.set(null)
        VpnTrafficMonitor.setListener(null)
        cancelTimeout()
        dialog?.dismiss()
        dialog = null
        if (!CapybaraVpnService.running) {
            vpnStarted.set(false)
            VpnTrafficMonitor.stop(true)
        } else {
            vpnStarted.set(false)
        }
        finishing = true
        mainHandler.removeCallbacksAndMessages(null)
        bridge.release()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private val CONNECT_CODE_REGEX = IdPatterns.idPattern
        private val WL_MODES = setOf("whitelist", "wl", "vkturn")

        /**
         * Trims and lowercases before looking up the mode: " WL " is a match, while null becomes a
         * null lookup and returns false.
         */
        fun isWhitelistMode(mode: String?): Boolean =
            mode?.trim()?.lowercase(Locale.ROOT) in WL_MODES

        /**
         * The start task receives the target, the activity and LambdaDispatcher(7) as its
         * completion.
         */
        fun scheduleStart(target: String?, activity: MainActivity) {
            val completion = LambdaDispatcher(7)
            // The helper is reset before the start task is posted to the main thread.
            VpnHelper.stopHelper()
            activity.mainHandler.post(WhitelistStartTask(activity, target, completion, 4))
        }
    }
}
