package app.tasks

import app.activity.RecreateReflection
import app.activity.RecreateWatcher
import app.compat.FontResult
import app.compat.IndexedRunnable
import app.emoji.EmojiMetadata
import app.graphics.TypefaceLoader
import app.textfield.DropdownIconController
import app.textfield.EndIconController
import app.util.BufferUtils
import app.util.MetadataReader
import app.util.VpnPrefs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.k_2
import androidx.activity.q_2
import androidx.emoji2.text.s_2
import androidx.lifecycle.D_2
import androidx.lifecycle.l_2
import androidx.lifecycle.t_2

import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e_2

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.nio.MappedByteBuffer

import online.meldatro.app.CapybaraBridge
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraTileService
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.TunnelControl
import online.meldatro.app.vpn.VpnHelper
import online.meldatro.app.vpn.VpnLauncher

/** Runnable whose work is selected by [kind] and applied to [target]. */
class RunnableTask(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {

    /**
     * Any kind outside 0 to 14 treats target as a String and sends a logout request with it.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val tracker: SettleTracker = target as SettleTracker
                // The pending flag is cleared before settling goes on, so the tracker no longer
                // counts this run as queued.
                tracker.pending = false
                val behavior: SideSheetBehavior<*> = tracker.behavior as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // While the drag helper still reports motion, settling continues toward the same
                // target state. Only when it has stopped and h is 2 is r applied.
                if (dragHelper != null && dragHelper.settle()) {
                    tracker.continueSettling(tracker.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(tracker.targetState)
                }
            }

            1 -> {
                (target as EndIconController).animateIcon(true)
            }

            2 -> {
                val controller: DropdownIconController = target as DropdownIconController
                val showFilterDropDown: Boolean = controller.autoCompleteView.isPopupShowing
                controller.setIconChecked(showFilterDropDown)
                controller.iconChecked = showFilterDropDown
            }

            3 -> {
                (target as TextInputLayout).j_3.requestLayout()
            }

            4 -> {
                val view: View = target as View
                (view.context.getSystemService("input_method") as InputMethodManager).showSoftInput(view, 0)
            }

            5 -> {
                val executor: k_2 = target as k_2
                val runnable: Runnable? = executor.h

                // The stored runnable runs at most once. It is cleared only after it returns, so
                // if it throws it stays set.
                if (runnable != null) {
                    runnable.run()
                    executor.h = null
                }
            }

            6 -> {
                q_2.a(target as q_2)
            }

            7 -> {
                val loader: s_2 = target as s_2

                // With no callback n registered, this returns early: fonts are not fetched and a()
                // is not called.
                synchronized(loader.j) {
                    if (loader.n == null) return
                }

                try {
                    val result: FontResult = loader.c()
                    val resultCode: Int = result.resultCode

                    if (resultCode == 2) {
                        synchronized(loader.j) {}
                    }

                    // Any non-zero result code goes to the catch below and is reported through
                    // onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    // The two trace sections are nested. Each finally closes one, so begin and end
                    // stay paired even when the file cannot be opened.
                    val metadata: EmojiMetadata = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context: Context = loader.g
                        val typeface: Typeface? = TypefaceLoader.impl.createFromFonts(context, arrayOf(result), 0)
                        val byteBuffer: MappedByteBuffer? = BufferUtils.mapFile(loader.g, result.uri)
                        if (byteBuffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadata(typeface, MetadataReader.read(byteBuffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }

                    // The callback is read again under lock j. If it became null after the first
                    // check, no one is notified.
                    synchronized(loader.j) {
                        loader.n?.onLoaded(metadata)
                    }
                    // a() runs after both success and failure.
                    loader.a()
                } catch (th: Throwable) {
                    synchronized(loader.j) {
                        loader.n?.onFailed(th)
                    }
                    loader.a()
                }
            }

            8 -> {
                val dispatcher: D_2 = target as D_2
                val registry: t_2 = dispatcher.l
                // ON_PAUSE is sent only when h is zero. ON_STOP also needs i, which is set when
                // pause is sent, so this task never sends stop before pause.
                if (dispatcher.h == 0) {
                    dispatcher.i = true
                    registry.d(l_2.ON_PAUSE)
                }
                if (dispatcher.g == 0 && dispatcher.i) {
                    registry.d(l_2.ON_STOP)
                    dispatcher.j = true
                }
            }

            9 -> {
                (target as e_2).f()
            }

            10 -> {
                val tileService: CapybaraTileService = target as CapybaraTileService
                // If the VPN is running, the tap stops both the tunnel and the service, then
                // redraws the tile.
                if (CapybaraVpnService.running) {
                    TunnelControl.stop(tileService)
                    VpnLauncher.stop(tileService)
                    tileService.refreshTile()
                } else if (VpnPrefs.hasAccessCredentials(tileService) && !VpnPrefs.isExpired(tileService)) {
                    val str: String? = VpnPrefs.getVlessLink(tileService)
                    if (str == null || str.isBlank()) {
                        Toast.makeText(tileService, "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0441\u044c \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438", 0).show()
                        return
                    }
                    tileService.launch(VpnLauncher.buildStartIntent(tileService))
                } else {
                    // Without a usable session, the tap opens MainActivity instead.
                    tileService.launch(Intent(tileService, MainActivity::class.java).addFlags(335544320))
                }
            }

            11 -> {
                val f: File = target as File
                try {
                    // The file is deleted 4000 ms later. An interrupt cuts the wait short but the
                    // delete still happens, and its result is not checked.
                    Thread.sleep(4000L)
                } catch (ignored: InterruptedException) {}
                f.delete()
            }

            12 -> {
                val process: Process = target as Process

                // Reads the helper process output line by line and publishes its status.
                try {
                    // The loop ends when the process closes its output. use() closes the reader,
                    // and any read error ends the loop silently.
                    BufferedReader(InputStreamReader(process.getInputStream())).use { bufferedReader ->
                        var readLine: String? = bufferedReader.readLine()

                        while (readLine != null) {
                            if (readLine.startsWith("CAPY_CAPTCHA ")) {
                                VpnHelper.pendingCaptcha.set(readLine.removePrefix("CAPY_CAPTCHA ").trim().toString())
                            } else if (readLine.contains("success_token captured")) {
                                VpnHelper.statusListener?.invoke("solved")
                            } else if (readLine.startsWith("CAPY_READY")) {
                                VpnHelper.ready = true
                                VpnHelper.statusListener?.invoke("ready")
                                VpnHelper.pendingCaptcha.set(null)
                                readLine.removePrefix("CAPY_READY").trim().toString()
                            } else if (readLine.startsWith("CAPY_ERROR ")) {
                                // The stored error text is capped at 200 characters.
                                VpnHelper.lastError = readLine.removePrefix("CAPY_ERROR ").take(200)
                            }

                            readLine = bufferedReader.readLine()
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            13 -> {
                (target as CarouselLayoutManager).i0()
            }

            14 -> {
                val activity: Activity = target as Activity
                // An activity that is already finishing is not recreated.
                if (activity.isFinishing) return

                val sdk: Int = Build.VERSION.SDK_INT
                // From API 28 on, a plain recreate is used.
                if (sdk >= 28) {
                    activity.recreate()
                    return
                }

                // API 26 and 27 relaunch through the activity thread directly.
                val needsRelaunch: Boolean = sdk == 26 || sdk == 27
                val relaunch: Method? = RecreateReflection.relaunchMethod
                // The reflective path needs a stop method in either signature, plus the relaunch
                // method on API 26 and 27. Otherwise the code falls through to a plain recreate.
                if ((!needsRelaunch || relaunch != null) &&
                    (RecreateReflection.stopMethodTwoArgs != null || RecreateReflection.stopMethodThreeArgs != null)
                ) {
                    try {
                        val token: Any? = RecreateReflection.tokenField.get(activity)
                        if (token != null) {
                            val activityThread: Any? = RecreateReflection.mainThreadField.get(activity)
                            if (activityThread != null) {
                                val application: Application = activity.application
                                val watcher = RecreateWatcher(activity)
                                application.registerActivityLifecycleCallbacks(watcher)
                                val handler: Handler = RecreateReflection.mainHandler
                                // The watcher is posted with the token before recreating. Both
                                // posts go to the same handler, so this one runs before the
                                // cleanup post.
                                handler.post(IndexedRunnable(watcher, 15, token))
                                try {
                                    if (sdk != 26 && sdk != 27) {
                                        activity.recreate()
                                    } else {
                                        // needsRelaunch is true here, so the check above ensured
                                        // relaunch is not null.
                                        relaunch!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                    }
                                } finally {
                                    // The cleanup post sits in finally so it is queued even if the
                                    // recreate call throws.
                                    handler.post(IndexedRunnable(application, 16, watcher))
                                }
                                return
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                }
                activity.recreate()
            }

            else -> {
                CapybaraBridge.sendLogoutRequest(target as String)
            }
        }
    }
}
