/*
 * Keeps a report of the last uncaught crash in the app's files, so that Home can offer it on the
 * next launch, and logs the errors that the app survives.
 */
package ir.jaltalix.avaje.util

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import ir.jaltalix.avaje.BuildConfig
import java.io.File
import java.util.Date

object CrashReporter {

    private const val REPORT_FILE = "crash_report.txt"

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must not stop the crash from reaching the previous handler, which ends the
            // process.
            try {
                reportFile(app).writeText(
                    "time: ${Date()}\n" +
                        "version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                        "android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                        "thread: ${thread.name}\n\n" +
                        Log.getStackTraceString(error)
                )
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun logNonFatal(context: Context, tag: String, t: Throwable) {
        Log.w(tag, "non-fatal error in ${context.packageName}", t)
    }

    /** The report of the last crash, or null when there is none. */
    fun lastReport(context: Context): String? =
        reportFile(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        reportFile(context).delete()
    }

    private fun reportFile(context: Context) = File(context.filesDir, REPORT_FILE)
}
