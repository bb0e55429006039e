/*
 * Builds a crash report from the app version, device build fields, thread name, exception message
 * and stack trace, then sends it. Afterwards it hands the crash to whichever handler was the
 * default when this reporter was built. Sends are limited per app version by a counter kept in
 * AppSettings.sp under "version" and "log_times". Once that counter drops below zero, the report
 * is only written to the log.
 */
package app.ui

import android.os.Build
import android.util.Log
import com.solvono.yourtv.YourTVApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class CrashReporter(val app: YourTVApplication): Thread.UncaughtExceptionHandler {
    // The handler in place when this one is built; it still gets the crash after the log is sent.
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        // runBlocking holds the crashing thread until reportCrashLog returns, so the report is
        // attempted before the previous handler runs.
        runBlocking {
            val crashLog = ("APP: ${app.getVersionName()}"
                    + ", PRODUCT: ${Build.PRODUCT}"
                    + ", DEVICE: ${Build.DEVICE}"
                    + ", SUPPORTED_ABIS: ${Build.SUPPORTED_ABIS.joinToString(separator = ", " , prefix = "", postfix = "")}"
                    + ", BOARD: ${Build.BOARD}"
                    + ", MANUFACTURER: ${Build.MANUFACTURER}"
                    + ", MODEL: ${Build.MODEL}"
                    + ", VERSION: ${Build.VERSION.SDK_INT}"
                    + "\nThread: ${t.name}"
                    + "\nException: ${e.message}"
                    + "\nStackTrace: ${Log.getStackTraceString(e)}"
                    + "\n")
            reportCrashLog(this@CrashReporter, crashLog)
        }
        previous?.uncaughtException(t, e)
    }

    companion object {
        suspend fun reportCrashLog(reporter: CrashReporter, log: String) {
            val app = reporter.app

            // A new app version resets the number of crash logs that may still be sent
            if (app.getVersionName() != AppSettings.sp.getString("version", "")) {
                AppSettings.sp.edit().putString("version", app.getVersionName()).apply()
                AppSettings.sp.edit().putInt("log_times", 10).apply()
            } else {
                // The crash that detects a new version is sent without decrementing. Later crashes
                // count 9, 8 … 0 and are still sent, and the 11th later crash reaches -1 and goes
                // only to the log. The read below sees the new value because apply updates the
                // in-memory preferences at once.
                val logTimes = AppSettings.sp.getInt("log_times", 10) - 1
                AppSettings.sp.edit().putInt("log_times", logTimes).apply()
                if (AppSettings.sp.getInt("log_times", 10) < 0) {
                    Log.e("YourTVException", log)
                    return
                }
            }

            try {
                // Sending runs on the IO dispatcher. A failure is only printed, so the previous
                // handler still receives the crash.
                withContext(Dispatchers.IO) { SendCrashLogAction(log).invoke() }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
