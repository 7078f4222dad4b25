/*
 * Robolectric tests that start MainActivity and check which fragment it shows for a given stored
 * token, microphone permission and accessibility setting. One test starts the app from its launch
 * intent and expects Login with no token. The other stores a token, expects Permissions, grants
 * both permissions, expects Home, and then sends the open-login extra to the running activity and
 * expects Login. texts walks the view tree for the printed view of the first screen.
 */
package ir.jaltalix.avaje

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.ui.HomeFragment
import ir.jaltalix.avaje.ui.LoginFragment
import ir.jaltalix.avaje.ui.PermissionsFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as the launcher does and prints what its first screen shows. */
    @Test
    fun launcherOpensLoginFirst() {
        // The launch intent the package manager gives for the app, as the launcher would use.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        println("First screen: ${screen.javaClass.simpleName}")
        texts(screen.requireView()).forEach { println("  $it") }
        assertTrue(screen is LoginFragment)
    }

    @Test
    fun routesByLoginAndPermissions() {
        // Any non-blank token counts as logged in, so with no permissions the first screen is
        // Permissions.
        TokenManager.saveToken(app, "t")
        assertTrue(firstScreen() is PermissionsFragment)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The short form with a leading dot is expanded against the package by
        // ComponentName.unflattenFromString, so isEnabled matches it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "ir.jaltalix.avaje/.service.AvajeAccessibilityService")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(home.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment)
        // A running instance that gets open_login switches to Login.
        home.newIntent(android.content.Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_LOGIN, true))
        // The switch to Login is not done until the main looper has run what newIntent queued.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment)
    }

    private fun firstScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Text views print their text and web views their URL; groups are walked child by child, and
     * other views print only their class name.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf("${view.javaClass.simpleName}: ${view.text}")
        is WebView -> listOf("WebView: ${view.url}")
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf(view.javaClass.simpleName)
    }
}
