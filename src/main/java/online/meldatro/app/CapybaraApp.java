/*
 * Application entry point. It installs a crash logger, publishes the instance in a static field,
 * and initializes the exclusions store and Libbox in that order. Libbox setup is guarded by a
 * synchronized flag, so repeated calls do nothing.
 */
package online.meldatro.app;

import android.app.Application;
import android.util.Log;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class CapybaraApp extends Application {
    public static CapybaraApp instance;
    private boolean libboxReady;

    /**
     * Chains onto any existing default handler. Each uncaught exception is first appended to
     * crash.log in the files directory, then passed on to the previous handler.
     */
    private final void installCrashLog() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override // java.lang.Thread.UncaughtExceptionHandler
            public final void uncaughtException(Thread thread, Throwable error) {
                try {
                    StringWriter stringWriter = new StringWriter();
                    error.printStackTrace(new PrintWriter(stringWriter));
                    // The timestamp uses a fixed US locale, so log headers look the same on every
                    // device.
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    File file = new File(getFilesDir(), "crash.log");
                    // Keep only the tail of the previous log so the file stays bounded
                    FilesKt.writeText(file, (file.exists() ? StringsKt.takeLast(FilesKt.readText(file, Charsets.UTF_8), 20000) : "") + "\n===== " + time + " thread=" + thread.getName() + " =====\n" + stringWriter + "\n", Charsets.UTF_8);
                    Log.e("CapybaraApp", "FATAL on " + thread.getName(), error);
                } catch (Throwable ignored) {
                }
                // Called even when writing the log failed, so the platform's normal crash handling
                // still runs.
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Installed first so that failures in the initialization below are also logged.
        installCrashLog();
        instance = this;
        ExclusionsStore.INSTANCE.init(this);
        ensureLibbox();
    }

    /** Sets up Libbox once per process, before the service or the traffic monitor first calls it. */
    public synchronized void ensureLibbox() {
        // The flag is set before setup runs, so a failed Libbox.setup is logged once and not
        // retried.
        if (libboxReady) return;
        libboxReady = true;
        String absolutePath = getFilesDir().getAbsolutePath();
        // Libbox works in a "sing-box" folder under the files directory. mkdirs makes sure the
        // folder exists before its path is passed on.
        File file = new File(absolutePath, "sing-box");
        file.mkdirs();
        String workingPath = file.getAbsolutePath();
        SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(absolutePath);
        setupOptions.setWorkingPath(workingPath);
        setupOptions.setTempPath(getCacheDir().getAbsolutePath());
        setupOptions.setFixAndroidStack(true);
        setupOptions.setDebug(false);
        // Limits Libbox's retained log to 300 lines.
        setupOptions.setLogMaxLines(300L);
        try {
            Libbox.setup(setupOptions);
        } catch (Exception e) {
            Log.e("CapybaraApp", "Libbox.setup failed", e);
        }
    }
}
