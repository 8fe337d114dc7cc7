package app.tasks

import app.util.VpnPrefs

import android.content.Intent
import android.widget.Toast

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import online.meldatro.app.CapybaraBridge
import online.meldatro.app.MainActivity
import online.meldatro.app.vpn.CapybaraTileService
import online.meldatro.app.vpn.CapybaraVpnService
import online.meldatro.app.vpn.VpnHelper
import online.meldatro.app.vpn.VpnUtils
import online.meldatro.app.vpn.stopService

/** Runnable whose work is selected by [kind] and applied to [target]. */
class RunnableTask(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {

    /**
     * Any kind other than 10 to 12 treats target as a String and sends a logout request with it.
     */
    override fun run() {
        when (kind) {
            10 -> {
                val tileService = target as CapybaraTileService
                // If the VPN is running, the tap stops both the tunnel and the service, then
                // redraws the tile.
                if (CapybaraVpnService.running) {
                    stopService(tileService)
                    tileService.refreshTile()
                } else if (VpnPrefs.hasAccessCredentials(tileService) && !VpnPrefs.isExpired(tileService)) {
                    if (VpnPrefs.getVlessLink(tileService).isNullOrBlank()) {
                        Toast.makeText(tileService, "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0441\u044c \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438", Toast.LENGTH_SHORT).show()
                        return
                    }
                    tileService.launchIntent(VpnUtils.buildPermissionIntent(tileService))
                } else {
                    // Without a usable session, the tap opens MainActivity instead.
                    tileService.launchIntent(Intent(tileService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
            }

            11 -> {
                val file = target as File
                try {
                    // The file is deleted 4000 ms later. An interrupt cuts the wait short but the
                    // delete still happens, and its result is not checked.
                    Thread.sleep(4000L)
                } catch (ignored: InterruptedException) {}
                file.delete()
            }

            12 -> {
                val process = target as Process

                // Reads the helper process output line by line and publishes its status.
                try {
                    // The loop ends when the process closes its output. use() closes the reader,
                    // and any read error ends the loop silently.
                    BufferedReader(InputStreamReader(process.inputStream)).use { bufferedReader ->
                        var readLine: String? = bufferedReader.readLine()

                        while (readLine != null) {
                            if (readLine.startsWith("CAPY_CAPTCHA ")) {
                                VpnHelper.pendingValue.set(readLine.removePrefix("CAPY_CAPTCHA ").trim())
                            } else if (readLine.contains("success_token captured")) {
                                VpnHelper.statusListener?.invoke("solved")
                            } else if (readLine.startsWith("CAPY_READY")) {
                                VpnHelper.ready = true
                                VpnHelper.statusListener?.invoke("ready")
                                VpnHelper.pendingValue.set(null)
                            } else if (readLine.startsWith("CAPY_ERROR ")) {
                                // The stored error text is capped at 200 characters.
                                VpnHelper.helperError = readLine.removePrefix("CAPY_ERROR ").take(200)
                            }

                            readLine = bufferedReader.readLine()
                        }
                    }
                } catch (ignored: Exception) {
                }
            }

            else -> {
                CapybaraBridge.sendLogoutRequest(target as String)
            }
        }
    }
}
