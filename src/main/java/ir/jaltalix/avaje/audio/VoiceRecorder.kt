/*
 * Runs at most one MediaRecorder session and writes each take to a timestamped file under the
 * cache directory. start stores the recorder and file in fields and launches a poller on its own
 * scope. Every 80 ms the poller checks the file size and sends the amplitude or the cap event to
 * the callbacks on the main thread. stop, cancel and cleanup clear those fields, which also ends
 * the poller, and shutdown additionally cancels the scope.
 */
package ir.jaltalix.avaje.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import ir.jaltalix.avaje.util.CrashReporter
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records microphone audio to AAC/M4A and reports live amplitude via polling
 * MediaRecorder.getMaxAmplitude().
 *
 * - Output: AAC / MPEG-4 container, mono, 16 kHz, 48 kbps.
 * - Enforces a hard size cap: once the file reaches it, onSizeExceeded is
 *   called and polling stops.
 */
class VoiceRecorder(
    context: Context,
    private val onAmplitude: (Int) -> Unit,
    private val onSizeExceeded: () -> Unit
) {
    private val appContext = context.applicationContext
    // SupervisorJob so a failed child doesn't cancel the whole scope.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, t ->
                CrashReporter.logNonFatal(appContext, "VoiceRecorder", t)
            }
    )

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var pollJob: Job? = null
    private var startTimeMs: Long = 0

    val isRecording: Boolean get() = recorder != null

    /** Begins recording. Returns the output file, or null on failure. */
    @Suppress("DEPRECATION")
    fun start(): File? {
        // Calling start during a session returns null and leaves that session running.
        if (recorder != null) return null
        return try {
            val dir = File(appContext.cacheDir, "recordings").apply { mkdirs() }
            val file = File(dir, "avaje_${System.currentTimeMillis()}.m4a")

            // The Context constructor exists only from API 31, and the no-arg one is deprecated
            // there, hence the suppression.
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(appContext)
            } else {
                MediaRecorder()
            }
            // Stored at once, so that cleanup releases it if a setter, prepare or start throws.
            recorder = mr
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(16000)
                setAudioEncodingBitRate(48000)
                setAudioChannels(1)
                setOutputFile(file.absolutePath)
                // MediaRecorder requires the source, then the format, then the encoder settings
                // and output before prepare and start, and throws IllegalStateException otherwise.
                prepare()
                start()
            }

            outputFile = file
            startTimeMs = System.currentTimeMillis()
            startPolling()
            file
        } catch (t: Throwable) {
            cleanup()
            null
        }
    }

    /** Stops recording and returns the finished file (or null on failure). */
    fun stop(): File? {
        val mr = recorder ?: return null
        // Polling is cancelled first so nothing reads maxAmplitude while the recorder is being
        // stopped and released.
        pollJob?.cancel()
        pollJob = null
        return try {
            mr.stop()
            recorder = null
            try { mr.release() } catch (_: Throwable) {}
            outputFile
        } catch (t: Throwable) {
            // e.g. stopping immediately after start throws RuntimeException.
            try { mr.release() } catch (_: Throwable) {}
            recorder = null
            // A failed stop leaves an unusable file, so it is deleted.
            outputFile?.delete()
            outputFile = null
            null
        }
    }

    fun cancel() {
        // This discards the take, and cleanup zeroes startTimeMs, which a successful stop leaves
        // set.
        stop()?.delete()
        cleanup()
    }

    /**
     * Example: a session started at 10,000 ms and read at 12,500 ms gives 2,500.
     */
    fun elapsedMs(): Long =
        if (startTimeMs == 0L) 0 else System.currentTimeMillis() - startTimeMs

    private fun startPolling() {
        pollJob = scope.launch {
            while (isActive) {
                delay(80)
                // Null fields mean stop or cleanup ran, which ends the loop even before the
                // cancellation is seen.
                val mr = recorder ?: break
                val file = outputFile ?: break

                // Size cap in bytes.
                if (file.length() >= 4928307L) {
                    // Only polling ends here, and recording goes on until stop or cancel is
                    // called.
                    withContext(Dispatchers.Main) { onSizeExceeded() }
                    break
                }

                // maxAmplitude reports the peak since the previous read, so each value covers
                // about one 80 ms interval, and a failed read reports 0.
                val amp = try { mr.maxAmplitude } catch (_: Throwable) { 0 }

                withContext(Dispatchers.Main) { onAmplitude(amp) }
            }
        }
    }

    private fun cleanup() {
        pollJob?.cancel()
        pollJob = null
        try { recorder?.release() } catch (_: Throwable) {}
        recorder = null
        startTimeMs = 0
    }

    fun shutdown() {
        cleanup()
        // After cleanup releases the recorder, cancelling the scope ends any coroutine still
        // running on it.
        scope.cancel()
    }
}
