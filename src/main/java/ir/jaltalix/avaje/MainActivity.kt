/*
 * Hosts every screen in one container and chooses the first one from the launch intent, the stored
 * login and the granted permissions. These are checked in that order, so a login request wins over
 * everything else. onCreate routes only on a fresh start, while onNewIntent sends an already
 * running instance to login. Each switch replaces the container without a back stack entry.
 */
package ir.jaltalix.avaje

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.service.AvajeAccessibilityService
import ir.jaltalix.avaje.ui.HomeFragment
import ir.jaltalix.avaje.ui.LoginFragment
import ir.jaltalix.avaje.ui.PermissionsFragment

/**
 * Single-activity host. Selects the first destination by inspecting state:
 * - "open_login" extra -> LoginFragment (forced login)
 * - not logged in -> LoginFragment
 * - essential permissions missing -> PermissionsFragment
 * - everything in place -> HomeFragment
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the current screen, and routing again would
        // replace it.
        if (savedInstanceState == null) {
            navigateToInitialDestination()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current so later reads see these extras, not the launch ones.
        setIntent(intent)
        // Opened again while already running with the login extra -> jump to login.
        if (intent.getBooleanExtra(EXTRA_OPEN_LOGIN, false)) {
            show(LoginFragment(), resetStack = true)
        }
    }

    private fun navigateToInitialDestination() {
        when {
            intent.getBooleanExtra(EXTRA_OPEN_LOGIN, false) ->
                show(LoginFragment(), resetStack = true)

            !TokenManager.isLoggedIn(this) ->
                show(LoginFragment(), resetStack = true)

            !allEssentialPermissionsGranted() ->
                show(PermissionsFragment(), resetStack = true)

            else -> show(HomeFragment(), resetStack = true)
        }
    }

    /** Microphone + the avaje accessibility service. */
    fun allEssentialPermissionsGranted(): Boolean {
        val mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        // No result is cached here, so each call queries again.
        return mic && AvajeAccessibilityService.isEnabled(this)
    }

    fun show(fragment: Fragment, resetStack: Boolean) {
        val tx = supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
        // All callers pass true, so Back leaves the activity instead of returning to the replaced
        // screen.
        if (!resetStack) tx.addToBackStack(null)
        // Allowing state loss lets onNewIntent switch screens even after state was saved, at the
        // risk of the change being dropped on restore.
        tx.commitAllowingStateLoss()
    }

    /** Home and Permissions log out here: the token goes, and Login shows. */
    fun logout() {
        TokenManager.clear(this)
        show(LoginFragment(), resetStack = true)
    }

    companion object {
        const val EXTRA_OPEN_LOGIN = "open_login"

        fun start(context: Context, openLogin: Boolean = false) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                if (openLogin) putExtra(EXTRA_OPEN_LOGIN, true)
                // This flag is needed when context is not an Activity, such as a service, because
                // startActivity would throw otherwise.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
