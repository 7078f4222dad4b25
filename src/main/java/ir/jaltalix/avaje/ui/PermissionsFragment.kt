/*
 * Asks for what the bubble needs, the microphone and the accessibility service, and shows which of
 * the two is still missing. Start opens Home once both are granted.
 */
package ir.jaltalix.avaje.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.databinding.FragmentPermissionsBinding
import ir.jaltalix.avaje.service.AvajeAccessibilityService

/**
 * Start stays disabled until MainActivity reports every essential permission granted, and the
 * statuses are re-read after the microphone request and on each resume.
 */
class PermissionsFragment : Fragment() {

    private var binding: FragmentPermissionsBinding? = null

    /**
     * Registered as the fragment is built, before it starts, as registerForActivityResult
     * requires; refresh runs whether the request was granted or refused.
     */
    private val micRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentPermissionsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        val main = requireActivity() as MainActivity
        b.btnGrantMic.setOnClickListener { micRequest.launch(Manifest.permission.RECORD_AUDIO) }
        // The accessibility service can only be switched on in the system settings, so this opens
        // them.
        b.btnGrantAccessibility.setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        // resetStack drops this screen, so Back from Home does not return here.
        b.btnStart.setOnClickListener { main.show(HomeFragment(), resetStack = true) }
        b.btnLogout.setOnClickListener { main.logout() }
    }

    // The accessibility service is switched on in the system's settings, so coming back from there
    // is the moment to look again.
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun refresh() {
        val b = binding ?: return
        val main = requireActivity() as MainActivity
        val mic = ContextCompat.checkSelfPermission(main, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        val a11y = AvajeAccessibilityService.isEnabled(main)
        b.statusMic.setText(if (mic) R.string.perm_mic_granted else R.string.perm_mic_missing)
        b.statusAccessibility.setText(if (a11y) R.string.perm_a11y_granted else R.string.perm_a11y_missing)
        // Readiness comes from MainActivity's own check, not from the two values above; until it
        // passes, the warning and the waiting text show.
        val ready = main.allEssentialPermissionsGranted()
        b.txtWarningA11y.isVisible = !ready
        b.txtWaiting.isVisible = !ready
        b.btnStart.isEnabled = ready
    }
}
