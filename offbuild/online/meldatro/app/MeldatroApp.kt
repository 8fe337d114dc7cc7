/*
 * Sets up libbox once when the app process starts, pointing its base, working and temp paths at
 * app-private storage; a setup failure is only logged, so startup continues.
 */
package online.meldatro.app

import android.app.Application
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File

/** Инициализация libbox. */
class MeldatroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val filesDir = filesDir.absolutePath
        // The sing-box subfolder is created before libbox gets it; the mkdirs result is ignored,
        // so an existing folder is fine.
        val workDir = File(filesDir, "sing-box").apply { mkdirs() }.absolutePath
        val setup = SetupOptions()
        setup.setBasePath(filesDir)
        setup.setWorkingPath(workDir)
        setup.setTempPath(cacheDir.absolutePath)
        setup.setFixAndroidStack(true)
        try {
            Libbox.setup(setup)
        } catch (e: Exception) {
            Log.e("MeldatroApp", "Libbox.setup failed", e)
        }
    }
}
