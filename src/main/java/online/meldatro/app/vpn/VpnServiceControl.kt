/*
 * Starts and stops the VPN service by intent and manages static fields shared through
 * CapybaraVpnService. startService first writes the config to a fixed file under filesDir and
 * passes only its path, so the service reads the config from disk.
 */
package online.meldatro.app.vpn

import android.content.Context
import android.content.Intent
import java.io.File

/** Закрыть blackhole-дескриптор. Идемпотентно. */
fun closeBlackhole() {
  val fd = CapybaraVpnService.blackholeFd
  // The field is cleared before closing, so a second call finds null and does nothing; errors from
  // close are ignored.
  CapybaraVpnService.blackholeFd = null
  if (fd != null) {
    try { fd.close() } catch (_: Exception) {}
  }
}

fun configFile(context: Context): File = File(context.filesDir, "runtime/config.json").apply { parentFile?.mkdirs() }

fun markSlotTaken(reason: String) {
  // The pending flag is set before the callback runs, so it stays set even when no callback is
  // registered or the callback throws.
  CapybaraVpnService.slotTakenPending = true
  try {
    CapybaraVpnService.onSlotTaken?.invoke()
  } catch (_: Throwable) {
  }
}

fun startService(context: Context, json: String?, label: String) {
  val cfg = configFile(context)
  cfg.writeText(json.orEmpty())
  val intent = Intent(context, CapybaraVpnService::class.java).apply {
    action = CapybaraVpnService.ACTION_START
    putExtra(CapybaraVpnService.EXTRA_CONFIG_PATH, cfg.absolutePath)
    putExtra(CapybaraVpnService.EXTRA_LABEL, label)
  }
  context.startForegroundService(intent)
}

fun stopService(context: Context) {
  val intent = Intent(context, CapybaraVpnService::class.java).apply { action = CapybaraVpnService.ACTION_STOP }
  try {
    // If the foreground start throws, a plain startService is tried; if both fail, the error is
    // swallowed.
    context.startForegroundService(intent)
  } catch (_: Exception) {
    try {
      context.startService(intent)
    } catch (_: Exception) {
    }
  }
}
