package app.speedtest

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import online.meldatro.app.CapybaraApp

// Пишет stacktrace с потоком и временем в crash.log (от прежнего лога
// остаются последние 20000 символов) и передаёт крэш штатному обработчику.
class CrashLogger(
    val app: CapybaraApp,
    val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val trace = StringWriter()
            e.printStackTrace(PrintWriter(trace))
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val file = File(app.filesDir, "crash.log")
            // Keeps only the last 20000 chars of the old log, e.g. a 25000-char log is cut from
            // index 5000. Shorter logs are kept whole.
            val prev = if (file.exists()) file.readText().let { s ->
                s.substring(s.length - minOf(20_000, s.length))
            } else ""
            // The new entry is added after the cut, so the file can exceed 20000 chars by one
            // entry.
            file.writeText(prev + "\n===== $ts thread=${t.name} =====\n$trace\n")
        } catch (_: Throwable) {
            // Сбой записи лога не должен мешать штатному обработчику.
        }
        // Always forwarded, even if writing failed; with a null handler nothing more happens.
        defaultHandler?.uncaughtException(t, e)
    }
}
