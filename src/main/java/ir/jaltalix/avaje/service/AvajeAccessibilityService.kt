/*
 * Shows the floating bubble as an accessibility overlay over other apps and runs each take through
 * it: VoiceRecorder records, SttClient transcribes off the main thread, and the transcript is
 * typed into the editable field that last took focus, or copied to the clipboard where there is
 * none. The bubble shows one panel at a time: idle, recording, upload or a short message.
 */
package ir.jaltalix.avaje.service

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.isVisible
import ir.jaltalix.avaje.App
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.audio.VoiceRecorder
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.databinding.ViewBubbleBinding
import ir.jaltalix.avaje.net.SttClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The service's life runs in three steps: onCreate builds the recorder, onServiceConnected records
 * this instance and shows the bubble if its setting is on, and onDestroy removes the bubble, shuts
 * the recorder down and cancels every coroutine.
 */
class AvajeAccessibilityService : AccessibilityService() {

    /**
     * Main-thread handler for the timer ticks, the return to idle after a message and the upload
     * status lines posted from the IO thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later takes, and
     * Dispatchers.Main lets each result touch the views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var recorder: VoiceRecorder
    /**
     * Null whenever the overlay is not on screen; every method that touches views returns early on
     * null, so late callbacks do nothing once the bubble is gone.
     */
    private var bubble: ViewBubbleBinding? = null
    /**
     * The transcription in flight, or null when none runs; it is cleared when its result arrives
     * and when it is cancelled.
     */
    private var upload: Job? = null

    // Focus events are the one way to the field that works in every app, so the last editable
    // field that took focus is where the transcript goes.
    private var focusedField: AccessibilityNodeInfo? = null

    /**
     * Posted first by startTake and then by itself every 500 ms until endRecording removes it; for
     * example 75400 ms gives 75 s, shown as "01:15".
     */
    private val timerTick = object : Runnable {
        override fun run() {
            val seconds = recorder.elapsedMs() / 1000
            bubble?.txtTimer?.text = "%02d:%02d".format(seconds / 60, seconds % 60)
            handler.postDelayed(this, 500)
        }
    }

    /**
     * bubble is read when this runs, not when it is posted, so a bubble hidden in the meantime is
     * left alone.
     */
    private val backToIdle = Runnable { bubble?.let { it.showPanel(it.bubbleIdle) } }

    override fun onCreate() {
        super.onCreate()
        // The size cap calls send, so a take that hits it goes through the same stop-and-upload
        // path as the Send button.
        recorder = VoiceRecorder(this, onAmplitude = { bubble?.waveform?.addAmplitude(it) }, onSizeExceeded = ::send)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // The setting defaults to on, so a first connection shows the bubble.
        if (isBubbleEnabled(this)) showBubble()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            // Focus moving to a view that is not editable sets the target to null, and insert then
            // falls back to the clipboard.
            focusedField = event.source?.takeIf { it.isEditable }
        }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        // Cleared only while it still points here, so a newer connected instance keeps its place.
        if (instance === this) instance = null
        // The bubble goes first, since hideBubble cancels the take through the recorder before the
        // recorder is shut down.
        hideBubble()
        recorder.shutdown()
        scope.cancel()
        super.onDestroy()
    }

    private fun showBubble() {
        // setBubbleEnabled may call this while the bubble is shown, and this check keeps a second
        // overlay from being added.
        if (bubble != null) return
        val b = ViewBubbleBinding.inflate(LayoutInflater.from(this))
        b.bubbleIdle.setOnClickListener { startTake() }
        b.btnSend.setOnClickListener { send() }
        // Cancel discards the take and goes straight to idle without a message.
        b.btnCancelRecord.setOnClickListener {
            recorder.cancel()
            endRecording()
            b.showPanel(b.bubbleIdle)
        }
        b.btnCancelUpload.setOnClickListener { cancelUpload() }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            // Not focusable, so that the field in the app below keeps its focus.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(b.root, params)
        bubble = b
    }

    private fun hideBubble() {
        val b = bubble ?: return
        // Set to null before the teardown, so ticks and status lines still queued on the handler
        // find no bubble.
        bubble = null
        // A take can't be sent without the bubble.
        recorder.cancel()
        endRecording()
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(b.root)
    }

    /**
     * Checks run in order: login, then the microphone permission, then the recorder itself, where
     * a null from start counts as failure; only when all pass does the record panel open.
     */
    private fun startTake() {
        val b = bubble ?: return
        when {
            !TokenManager.isLoggedIn(this) -> {
                showMessage(getString(R.string.error_need_login), R.drawable.ic_error)
                // Apart from the message, a missing login also opens the app on its login screen.
                MainActivity.start(this, openLogin = true)
            }
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                showMessage(getString(R.string.error_no_mic_permission), R.drawable.ic_error)
            recorder.start() == null -> showMessage(getString(R.string.error_record_start), R.drawable.ic_error)
            else -> {
                b.waveform.clear()
                b.txtTimer.setText(R.string.timer_zero)
                b.showPanel(b.panelRecord)
                // The first tick comes half a second in; the timer already reads zero until then.
                handler.postDelayed(timerTick, 500)
                // An ongoing notification shows while the take runs; endRecording cancels it by
                // the same id.
                val notification = Notification.Builder(this, App.CHANNEL_RECORDING)
                    .setSmallIcon(R.drawable.ic_stat_mic)
                    .setContentTitle(getString(R.string.notif_recording_title))
                    .setContentText(getString(R.string.notif_recording_text))
                    .setOngoing(true)
                    .build()
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_RECORDING, notification)
            }
        }
    }

    /**
     * Every path that ends a take calls this, namely send, the cancel button and hideBubble, so
     * the timer and the notification never outlive the recording.
     */
    private fun endRecording() {
        handler.removeCallbacks(timerTick)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_RECORDING)
    }

    /** Send, or the recorder's size cap: the take stops and, if long enough, goes to the server. */
    private fun send() {
        val b = bubble ?: return
        // Read before stop(); a take of 800 ms is under MIN_TAKE_MS, so its file is deleted and
        // the too-short message shows.
        val longEnough = recorder.elapsedMs() >= MIN_TAKE_MS
        val file = recorder.stop()
        endRecording()
        if (file == null || !longEnough) {
            file?.delete()
            showMessage(getString(R.string.error_record_too_short), R.drawable.ic_error)
            return
        }
        val token = TokenManager.getToken(this).orEmpty()
        b.txtUploadStatus.setText(R.string.upload_processing)
        b.showPanel(b.panelUpload)
        upload = scope.launch {
            // The finally deletes the file after success, after an error and after cancellation
            // alike.
            val result = withContext(Dispatchers.IO) {
                try {
                    // Status updates come from the IO thread, so they are posted to the main
                    // handler, and each one looks up the bubble when it runs.
                    SttClient.transcribe(token, file) { status -> handler.post { bubble?.txtUploadStatus?.text = status } }
                } finally {
                    file.delete()
                }
            }
            // A cancelled upload never gets here: its late result is dropped with the coroutine.
            upload = null
            when (result) {
                is SttClient.SttResult.Success -> insert(result.text)
                is SttClient.SttResult.ApiError -> {
                    showMessage(result.message, R.drawable.ic_error)
                    // Clearing the token makes isLoggedIn false, so the next take asks for login
                    // again as well.
                    if (result.authExpired) {
                        TokenManager.clear(this@AvajeAccessibilityService)
                        MainActivity.start(this@AvajeAccessibilityService, openLogin = true)
                    }
                }
            }
        }
    }

    private fun cancelUpload() {
        // cancelActive stops the network call and cancelling the job drops its result; either way
        // the user sees the cancelled message.
        SttClient.cancelActive()
        upload?.cancel()
        upload = null
        showMessage(getString(R.string.upload_cancelled), R.drawable.ic_info)
    }

    private fun insert(text: String) {
        val field = focusedField
        // The hint is skipped so that it is not kept as text; a field holding "hello" and the
        // transcript "world" become "hello world".
        val before = field?.text?.takeUnless { field.isShowingHintText }?.toString().orEmpty()
        val args = Bundle().apply {
            putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                if (before.isEmpty()) text else "$before $text"
            )
        }
        when {
            // Without a field, or when the field refuses the new text, the transcript goes to the
            // clipboard.
            field?.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) == true ->
                showMessage(getString(R.string.success_inserted), R.drawable.ic_check)
            copyToClipboard(text) -> showMessage(getString(R.string.insert_copied_clipboard), R.drawable.ic_info)
            else -> showMessage(getString(R.string.error_insert_clipboard), R.drawable.ic_error)
        }
    }

    /**
     * Any exception from the clipboard counts as failure, which insert shows as an error message.
     */
    private fun copyToClipboard(text: String): Boolean = try {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        true
    } catch (e: Exception) {
        false
    }

    private fun showMessage(message: String, icon: Int) {
        val b = bubble ?: return
        b.txtMessage.text = message
        b.ivMsgIcon.setImageResource(icon)
        b.showPanel(b.panelMessage)
        // Removing the pending return first gives each new message its full MESSAGE_MS on screen.
        handler.removeCallbacks(backToIdle)
        handler.postDelayed(backToIdle, MESSAGE_MS)
    }

    private fun ViewBubbleBinding.showPanel(panel: View) {
        // Exactly one of the four panels is visible after each call.
        for (p in listOf(bubbleIdle, panelRecord, panelUpload, panelMessage)) p.isVisible = p === panel
    }

    companion object {
        private const val PREFS = "avaje_bubble"
        private const val KEY_BUBBLE = "bubble_enabled"
        private const val NOTIFICATION_RECORDING = 1
        private const val MIN_TAKE_MS = 1000L
        private const val MESSAGE_MS = 3000L

        // The connected service, so that Home's switch reaches the bubble at once.
        private var instance: AvajeAccessibilityService? = null

        /** True when the system settings list this service among the enabled ones. */
        fun isEnabled(context: Context): Boolean {
            val own = ComponentName(context, AvajeAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // The setting holds flattened component names joined by ':', and each is unflattened
            // and compared with this service's own; a null setting gives false.
            return enabled?.split(':')?.any { ComponentName.unflattenFromString(it) == own } == true
        }

        fun isBubbleEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BUBBLE, true)

        fun setBubbleEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_BUBBLE, enabled).apply()
            // The running service shows or hides the bubble at once; with none connected, the
            // saved setting applies at the next onServiceConnected.
            instance?.run { if (enabled) showBubble() else hideBubble() }
        }
    }
}
