/*
 * Prepares the process at launch: registers the low-importance channel that recording
 * notifications post to, then passes the application to CrashReporter.install.
 */
package ir.jaltalix.avaje

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ir.jaltalix.avaje.util.CrashReporter

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        createRecordingChannel()
        CrashReporter.install(this)
    }

    /**
     * Notification channel used while recording.
     * LOW importance and no badge.
     */
    private fun createRecordingChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists leaves its importance unchanged, so repeating
        // this on every launch is harmless, but later importance edits won't reach existing
        // installs.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RECORDING,
                getString(R.string.channel_recording_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.channel_recording_desc)
                setShowBadge(false)
            }
        )
    }

    companion object {
        const val CHANNEL_RECORDING = "avaje_recording"
    }
}
