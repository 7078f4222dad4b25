/*
 * Runs MainActivity through its login, permissions and home screens under Robolectric. The state
 * that picks a screen is set directly: the token through TokenManager, the microphone through
 * shadow permission grants, and the accessibility service through the
 * ENABLED_ACCESSIBILITY_SERVICES setting. click() drains the main looper so that fragment changes
 * finish before a check, and controller.pause().resume() lets a screen pick up a changed setting.
 */
package ir.jaltalix.avaje.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.net.SttClient
import ir.jaltalix.avaje.service.AvajeAccessibilityService
import ir.jaltalix.avaje.util.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Uses the package/.class short form, and an empty string leaves no service enabled.
     */
    private fun enableService(on: Boolean) = Settings.Secure.putString(app.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, if (on) "ir.jaltalix.avaje/.service.AvajeAccessibilityService" else "")

    private fun loggedInWithPermissions() {
        TokenManager.saveToken(app, "abc")
        grantMic()
        enableService(true)
    }

    @Test
    fun continueTakesTheTokenThatThePageLeft() {
        val activity = launch().get()
        // The login screen loads BASE_URL/login into its WebView.
        assertEquals(SttClient.BASE_URL + "/login", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        click(activity, R.id.btnContinue)
        // With no token cookie, Continue shows a toast and stays on the login screen.
        assertEquals(app.getString(R.string.login_token_missing), ShadowToast.getTextOfLatestToast())
        assertTrue(screen(activity) is LoginFragment)

        // Continue takes the token from the cookie named token at BASE_URL (here abc), saves it
        // and moves on to the permissions screen.
        CookieManager.getInstance().setCookie(SttClient.BASE_URL, "token=abc")
        click(activity, R.id.btnContinue)
        assertEquals("abc", TokenManager.getToken(app))
        assertTrue(screen(activity) is PermissionsFragment)
    }

    @Test
    fun startIsEnabledOnlyOnceBothAreGranted() {
        TokenManager.saveToken(app, "abc")
        val controller = launch()
        val activity = controller.get()
        val start = activity.findViewById<View>(R.id.btnStart)
        assertFalse(start.isEnabled)
        click(activity, R.id.btnGrantMic)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        click(activity, R.id.btnGrantAccessibility)
        // The accessibility button opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        grantMic()
        // The screen shows the new grant only after a pause and resume.
        controller.pause().resume()
        assertEquals(app.getString(R.string.perm_mic_granted), activity.findViewById<TextView>(R.id.statusMic).text)
        // With the microphone alone, Start stays disabled and the waiting text shows.
        assertFalse(start.isEnabled)
        assertTrue(activity.findViewById<View>(R.id.txtWaiting).isShown)

        enableService(true)
        controller.pause().resume()
        assertEquals(app.getString(R.string.perm_a11y_granted), activity.findViewById<TextView>(R.id.statusAccessibility).text)
        assertFalse(activity.findViewById<View>(R.id.txtWaiting).isShown)
        click(activity, R.id.btnStart)
        assertTrue(screen(activity) is HomeFragment)
    }

    @Test
    fun homeSwitchAndStatus() {
        loggedInWithPermissions()
        val controller = launch()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.txtServiceStatus)
        assertEquals(app.getString(R.string.service_running), status.text)
        // Turning the switch off clears the same bubble flag that
        // AvajeAccessibilityService.isBubbleEnabled reads.
        click(activity, R.id.switchService)
        assertEquals(app.getString(R.string.service_stopped), status.text)
        assertFalse(AvajeAccessibilityService.isBubbleEnabled(app))

        enableService(false)
        controller.pause().resume()
        // The switch is still off, yet the status names the missing accessibility service, so that
        // check comes before the switch.
        assertEquals(app.getString(R.string.service_needs_a11y), status.text)
        // Pins the version text to version_format filled with 1.2.1 and 6.
        assertEquals(app.getString(R.string.version_format, "1.2.1", 6), activity.findViewById<TextView>(R.id.txtVersion).text)
    }

    @Test
    fun addCreditOpensItsPageWithTheToken() {
        loggedInWithPermissions()
        click(launch().get(), R.id.btnAddCredit)
        // The intent that Add credit started is used to create the page activity.
        val page = Robolectric.buildActivity(WebPageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.title_add_credit), page.findViewById<Toolbar>(R.id.toolbar).title)
        val web = shadowOf(page.findViewById<WebView>(R.id.webView))
        assertEquals(SttClient.BASE_URL + "/credit/add", web.lastLoadedUrl)
        // The token goes in both headers, which are the two that SttServer's token() accepts.
        assertEquals(mapOf("Authorization" to "Bearer abc", "x-auth-token" to "abc"), web.lastAdditionalHttpHeaders)

        // Back goes back in the page's history first, then leaves.
        web.setCanGoBack(true)
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(page.isFinishing)
        web.setCanGoBack(false)
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun crashReportShowsOnNextHomeAndIsShared() {
        loggedInWithPermissions()
        // An uncaught exception on another thread, joined so the thread has ended before the
        // launch that must show the crash card.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val activity = launch().get()
        val card = activity.findViewById<View>(R.id.crashCard)
        assertTrue(card.isShown)

        click(activity, R.id.btnShareCrash)
        @Suppress("DEPRECATION")
        val report = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, report.action)
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT)!!.contains("IllegalStateException: boom"))
        // Sharing hides the card and clears the stored report, so a crash is shown only once.
        assertFalse(card.isShown)
        assertNull(CrashReporter.lastReport(app))

        val error = RuntimeException("survived")
        // logNonFatal logs the throwable under the tag it is given.
        CrashReporter.logNonFatal(app, "store-bind", error)
        assertEquals(error, ShadowLog.getLogsForTag("store-bind").single().throwable)
    }

    @Test
    fun logoutFromHomeAndPermissionsShowsLogin() {
        // Two rounds: with only a token the launch lands on permissions, with all three on home,
        // and Logout returns to login from each.
        for (granted in listOf(false, true)) {
            TokenManager.saveToken(app, "abc")
            if (granted) loggedInWithPermissions()
            val activity = launch().get()
            assertEquals(if (granted) HomeFragment::class else PermissionsFragment::class, screen(activity)!!::class)
            click(activity, R.id.btnLogout)
            assertFalse(TokenManager.isLoggedIn(app))
            assertTrue(screen(activity) is LoginFragment)
        }
    }
}
