/*
 * Checks for a saved session, asks for the system VPN permission when it is needed, then starts
 * the tunnel from intent extras and closes itself. Without a session it opens MainActivity
 * instead. A denied permission or a missing key shows a toast and finishes.
 */
package online.meldatro.app.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import online.meldatro.app.MainActivity
import org.json.JSONObject

/**
 * Запрашивает системное разрешение VPN и, если получено,
 * запускает поднятие туннеля в фоне (без запуска MainActivity).
 *
 * Если сессии нет (не вошёл) — открывает MainActivity.
 */
class VpnPermissionActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionJson = VpnUtils.loadSession(this)
        val session = try { sessionJson?.let { JSONObject(it) } } catch (e: Exception) { null }
        // The user counts as logged in when the session JSON parses and has a non-blank
        // access_code or sid; JSON that fails to parse is treated as no session.
        val loggedIn = session != null &&
            (!session.optString("access_code").isBlank() || !session.optString("sid").isBlank())
        if (!loggedIn) {
            try {
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } catch (_: Exception) {
                Toast.makeText(this, "Откройте приложение и войдите", Toast.LENGTH_LONG).show()
            }
            finish(); return
        }
        // prepare returns null when permission is already granted, so the connection starts at
        // once; otherwise the dialog's answer arrives in onActivityResult under request code 42.
        val intent = VpnService.prepare(this)
        if (intent != null) startActivityForResult(intent, 42) else startVpnConnection()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled dialog, falls to the toast branch and finishes
        // the activity.
        if (requestCode == 42 && resultCode == RESULT_OK) startVpnConnection()
        else { Toast.makeText(this, "Нужно разрешить VPN", Toast.LENGTH_SHORT).show(); finish() }
    }

    fun startVpnConnection() {
        val vless = intent.getStringExtra("vless").orEmpty()
        val label = intent.getStringExtra("label") ?: "Capybara"
        val bypass = intent.getStringArrayListExtra("bypass") ?: arrayListOf()
        if (vless.startsWith("vless://")) VpnUtils.startVpn(this, vless, label, bypass)
        else Toast.makeText(this, "Нет сохранённого ключа", Toast.LENGTH_SHORT).show()
        finish() // сразу закрываем, не открывая MainActivity
    }
}
