/*
 * Shows the service's login page. The page leaves the user's token as a cookie on the service's
 * host, and Continue takes it from there, stores it and moves on to Permissions or Home.
 */
package ir.jaltalix.avaje.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.Fragment
import ir.jaltalix.avaje.MainActivity
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.databinding.FragmentLoginBinding
import ir.jaltalix.avaje.net.SttClient

class LoginFragment : Fragment() {

    private var binding: FragmentLoginBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLoginBinding.inflate(inflater, container, false).also { binding = it }.root

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        b.webView.settings.javaScriptEnabled = true
        b.webView.settings.domStorageEnabled = true
        b.webView.webViewClient = object : ProgressWebViewClient(b.progress) {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Google refuses to sign in inside an embedded WebView, so its page is not opened.
                if (request.url.host != GOOGLE_SIGN_IN_HOST) return false
                toast(R.string.login_google_unavailable)
                return true
            }
        }
        b.webView.loadUrl("${SttClient.BASE_URL}/login")
        b.btnContinue.setOnClickListener { onContinue() }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun onContinue() {
        // getCookie gives "name=value; name2=value2" for the host.
        val token = CookieManager.getInstance().getCookie(SttClient.BASE_URL)
            ?.split(';')
            ?.map { it.trim().split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == TOKEN_COOKIE }
            ?.get(1)
        if (token.isNullOrBlank()) {
            toast(R.string.login_token_missing)
            return
        }
        val main = requireActivity() as MainActivity
        TokenManager.saveToken(main, token)
        toast(R.string.login_token_found)
        main.show(if (main.allEssentialPermissionsGranted()) HomeFragment() else PermissionsFragment(), resetStack = true)
    }

    private fun toast(message: Int) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TOKEN_COOKIE = "token"
        private const val GOOGLE_SIGN_IN_HOST = "accounts.google.com"
    }
}
