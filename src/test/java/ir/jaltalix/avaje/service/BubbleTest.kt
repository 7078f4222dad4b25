/*
 * Drives the floating bubble of AvajeAccessibilityService under Robolectric. connect() saves a
 * token, grants the microphone, creates the service and runs its onServiceConnected, after which
 * the bubble window is up. Each test taps views in that one window, drains the main looper after
 * each tap, and reads the message shown. Uploads finish off the main thread, so waitFor mixes real
 * sleeps with looper idling, and transcripts take the form SttServer builds. end() destroys the
 * service and requires that no window is left.
 */
package ir.jaltalix.avaje.service

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import ir.jaltalix.avaje.App
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.SttStandIn
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.net.SttClient
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BubbleTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<AvajeAccessibilityService>

    @Before
    fun connect() {
        // SttStandIn.TOKEN is given 1000 credits on the server, so uploads succeed unless a test
        // saves another token.
        TokenManager.saveToken(app, SttStandIn.TOKEN)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        service = Robolectric.buildService(AvajeAccessibilityService::class.java).create()
        // onServiceConnected is protected in AccessibilityService, and create() only runs
        // onCreate, so the method is called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(service.get(), "onServiceConnected")
    }

    @After
    fun end() {
        service.destroy()
        // A window that the service added and did not remove on destroy fails the test here.
        assertTrue(windows().isEmpty())
    }

    private fun windows() =
        Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * single() fails unless exactly one window is up.
     */
    private fun view(id: Int) = windows().single().findViewById<View>(id)

    private fun tap(id: Int) {
        view(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives null while the message panel is hidden, so waitFor { message() != null } waits for a
     * message to be shown, not for leftover text.
     */
    private fun message() = (view(R.id.txtMessage) as TextView).text.toString().takeIf { view(R.id.panelMessage).isShown }

    private fun waitFor(done: () -> Boolean) {
        // Twenty seconds, in nanoseconds. At the deadline the loop ends without failing, and the
        // assertion after each waitFor reports it. Sleeping lets the upload threads run, and
        // idle() then runs what they posted.
        val deadline = System.nanoTime() + 20_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts a take, lets over a second pass with [bytes] of MPEG-4 audio in its file, and returns the file. */
    private fun record(bytes: Int): File {
        tap(R.id.bubbleIdle)
        val file = ReflectionHelpers.getField<File>(ReflectionHelpers.getField(service.get(), "recorder"), "outputFile")
        // A 12-byte header plus filler, so record(2048) writes 2036 filler bytes and the file is
        // exactly 2048 bytes, with the ftyp box that SttServer checks.
        file.writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(bytes - 12))
        Thread.sleep(1100) // VoiceRecorder times a take by the wall clock
        // Runs the callbacks due within 500 ms of looper time, such as the timer update that the
        // first test checks as 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return file
    }

    private fun focus(field: AccessibilityNodeInfo) {
        // A focus event whose source is the given node, so the service takes that node as the
        // focused field.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(field)
        service.get().onAccessibilityEvent(event)
    }

    @Test
    fun transcriptIsTypedAfterTheTextOfTheFocusedField() {
        val typed = mutableListOf<Pair<Int, Bundle?>>()
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; text = "سلام" }
        shadowOf(field).setOnPerformActionListener { action, args -> typed += action to args; true }
        focus(field)

        record(2048)
        assertEquals("00:01", (view(R.id.txtTimer) as TextView).text)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The recording notification is up during the take and must be gone once the transcript is
        // typed, as the end of this test checks.
        assertEquals(App.CHANNEL_RECORDING, notifications.single().channelId)
        tap(R.id.btnSend)
        // Right after the tap the upload is still running, because idle() does not wait for the
        // network.
        assertEquals(app.getString(R.string.upload_processing), (view(R.id.txtUploadStatus) as TextView).text)
        waitFor { message() != null }

        assertEquals(app.getString(R.string.success_inserted), message())
        // Exactly one action: ACTION_SET_TEXT with the field's old text, a space, then the
        // transcript, whose file name is avaje_ followed by digits.
        val (action, args) = typed.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, action)
        assertTrue(args!!.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)!!
            .matches(Regex("سلام received avaje_\\d+\\.m4a, 2048 bytes")))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun transcriptGoesToTheClipboardWithoutAField() {
        // No field was focused in this test, so the transcript goes to the clipboard.
        val file = record(2048)
        tap(R.id.btnSend)
        waitFor { message() != null }
        assertEquals(app.getString(R.string.insert_copied_clipboard), message())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("received ${file.name}, 2048 bytes", clip)
        assertFalse(file.exists())
    }

    @Test
    fun expiredLoginClearsTheTokenAndOpensLogin() {
        // SttServer does not know this token and answers 401, which must clear the saved token and
        // open MainActivity on its login screen.
        TokenManager.saveToken(app, "expired")
        record(2048)
        tap(R.id.btnSend)
        waitFor { message() != null }
        assertEquals(SttClient.ERR_401, message())
        assertNull(TokenManager.getToken(app))
        val login = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(MainActivity.EXTRA_OPEN_LOGIN, false))
    }

    @Test
    fun checksBeforeAndAfterATake() {
        tap(R.id.bubbleIdle)
        tap(R.id.btnSend)
        assertEquals(app.getString(R.string.error_record_too_short), message())

        // Three seconds of looper time pass between checks, so delayed callbacks of the previous
        // step run before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap(R.id.bubbleIdle)
        assertEquals(app.getString(R.string.error_no_mic_permission), message())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The microphone is still denied here, so getting error_need_login shows that a missing
        // login is reported ahead of a missing permission.
        TokenManager.clear(app)
        tap(R.id.bubbleIdle)
        assertEquals(app.getString(R.string.error_need_login), message())
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_OPEN_LOGIN, false))
    }

    /** A microphone that another app holds: prepare fails. */
    @Implements(MediaRecorder::class)
    class BusyMicrophone : ShadowMediaRecorder() {
        /**
         * The failing instance is kept in last, so the test can read its state after the service
         * has handled the error.
         */
        @Implementation
        override fun prepare() {
            last = this
            throw IOException("microphone busy")
        }

        companion object {
            var last: BusyMicrophone? = null
        }
    }

    @Test
    @Config(shadows = [BusyMicrophone::class])
    fun busyMicrophoneIsReportedAndReleased() {
        tap(R.id.bubbleIdle)
        assertEquals(app.getString(R.string.error_record_start), message())
        // The recorder whose prepare failed must end up released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last!!.state)
    }

    @Test
    fun cancelDuringUploadDropsTheLateResult() {
        // 100000 bytes exceed SttServer's 65536-byte direct limit, so the upload becomes a polled
        // job and there is time to cancel it.
        val file = record(100_000)
        tap(R.id.btnSend)
        val status = view(R.id.txtUploadStatus) as TextView
        // The first poll reports 50, shown with the Arabic percent sign.
        waitFor { status.text == "50\u066A" }
        assertEquals("50\u066A", status.text)
        tap(R.id.btnCancelUpload)
        assertEquals(app.getString(R.string.upload_cancelled), message())

        // The take file is deleted once the cancelled work ends, and the following idle runs
        // anything it posted.
        waitFor { !file.exists() }
        shadowOf(Looper.getMainLooper()).idle()
        // The late transcript neither replaces the cancelled message nor reaches the clipboard.
        assertEquals(app.getString(R.string.upload_cancelled), message())
        assertNull(app.getSystemService(ClipboardManager::class.java).primaryClip)
    }

    @Test
    fun bubbleFollowsHomeSwitch() {
        // A take is started and the switch then removes every window. Switched back on, the bubble
        // returns showing its idle view.
        tap(R.id.bubbleIdle)
        AvajeAccessibilityService.setBubbleEnabled(app, false)
        assertTrue(windows().isEmpty())
        AvajeAccessibilityService.setBubbleEnabled(app, true)
        assertTrue(view(R.id.bubbleIdle).isShown)
    }
}
