/*
 * The home screen: the bubble's switch and status, the account's credit pages, the report of the
 * last crash when there is one, and logout.
 */
package ir.jaltalix.avaje.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import ir.jaltalix.avaje.BuildConfig
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.databinding.FragmentHomeBinding
import ir.jaltalix.avaje.service.AvajeAccessibilityService
import ir.jaltalix.avaje.util.CrashReporter

/**
 * The switch and the status line are refreshed together, because the status depends on both the
 * switch and the system's accessibility setting.
 */
class HomeFragment : Fragment() {

    /**
     * Null outside the view's lifetime; refresh returns early then.
     */
    private var binding: FragmentHomeBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHomeBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        val context = requireContext()
        b.txtVersion.text = getString(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // The saved value is set before the listener is attached, so this first assignment does
        // not call setBubbleEnabled.
        b.switchService.isChecked = AvajeAccessibilityService.isBubbleEnabled(context)
        b.switchService.setOnCheckedChangeListener { _, checked ->
            AvajeAccessibilityService.setBubbleEnabled(context, checked)
            refresh()
        }
        // Each page path is joined to the service's base URL by WebPageActivity and loaded with
        // the user's token.
        b.btnAddCredit.setOnClickListener { WebPageActivity.start(context, R.string.title_add_credit, "/credit/add") }
        b.btnManageBalance.setOnClickListener { WebPageActivity.start(context, R.string.title_manage_balance, "/credit/manage") }
        b.btnUsageHistory.setOnClickListener { WebPageActivity.start(context, R.string.title_usage_history, "/credit/usage") }
        b.btnShareCrash.setOnClickListener { shareCrashReport() }
        b.btnLogout.setOnClickListener { (requireActivity() as MainActivity).logout() }
    }

    // The service may have been switched on in the settings meanwhile, and a crash report is only
    // written by an earlier run.
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Accessibility being off comes first: then the status reads that it needs the service,
     * whatever the switch shows.
     */
    private fun refresh() {
        val b = binding ?: return
        val context = requireContext()
        b.txtServiceStatus.setText(
            when {
                !AvajeAccessibilityService.isEnabled(context) -> R.string.service_needs_a11y
                b.switchService.isChecked -> R.string.service_running
                else -> R.string.service_stopped
            }
        )
        // The crash card is shown only while a report file exists.
        b.crashCard.isVisible = CrashReporter.lastReport(context) != null
    }

    private fun shareCrashReport() {
        val context = requireContext()
        val report = CrashReporter.lastReport(context) ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_title))
            .putExtra(Intent.EXTRA_TEXT, report)
        startActivity(Intent.createChooser(send, getString(R.string.crash_report_share)))
        // The report is deleted once the chooser has been opened, and refresh then hides the card.
        CrashReporter.clear(context)
        refresh()
    }
}
