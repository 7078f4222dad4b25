/*
 * Shows one of the account's pages on the service (credit, balance, usage), loaded with the
 * user's token in the same headers that SttClient sends.
 */
package ir.jaltalix.avaje.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import ir.jaltalix.avaje.BuildConfig
import ir.jaltalix.avaje.R
import ir.jaltalix.avaje.auth.TokenManager
import ir.jaltalix.avaje.billing.StoreBilling
import ir.jaltalix.avaje.databinding.ActivityWebviewBinding
import ir.jaltalix.avaje.net.SttClient
import org.json.JSONObject

/**
 * The title resource picks both the toolbar text and whether the store bridge is attached, and the
 * path is joined to the service's base URL.
 */
class WebPageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebviewBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 0 when the extra is missing.
        val title = intent.getIntExtra(EXTRA_TITLE, 0)
        binding.toolbar.setTitle(title)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = ProgressWebViewClient(binding.progress)
        // Only the add-credit page, and only in builds with store billing on, gets the AvajeStore
        // object in its JavaScript.
        if (BuildConfig.STORE_BILLING_ENABLED && title == R.string.title_add_credit) {
            binding.webView.addJavascriptInterface(StoreBridge(), "AvajeStore")
        }
        // Back steps through the page's own history before closing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) binding.webView.goBack() else finish()
            }
        })
        // The token goes in both header forms that SttClient uses, and they are passed with this
        // load call.
        val token = TokenManager.getToken(this).orEmpty()
        binding.webView.loadUrl(
            SttClient.BASE_URL + intent.getStringExtra(EXTRA_PATH),
            mapOf("Authorization" to "Bearer $token", "x-auth-token" to token)
        )
    }

    /** The add-credit page buys through the store: purchase(productId, payload), answered to onStorePurchase. */
    private inner class StoreBridge {
        /**
         * Bridge methods are called on a WebView background thread, so the purchase starts on the
         * UI thread.
         */
        @JavascriptInterface
        fun purchase(productId: String, payload: String?) = runOnUiThread {
            // Each outcome becomes one JSON object with a status field; org.json's put with a null
            // value removes the key, so a null payload or message is left out.
            StoreBilling.purchase(this@WebPageActivity, productId, payload) { outcome ->
                val result = when (outcome) {
                    is StoreBilling.PurchaseOutcome.Success -> JSONObject().put("status", "success")
                        .put("purchaseToken", outcome.purchaseToken).put("orderId", outcome.orderId)
                        .put("productId", outcome.productId).put("payload", outcome.payload)
                    is StoreBilling.PurchaseOutcome.Failed -> JSONObject().put("status", "failed")
                        .put("code", outcome.code).put("message", outcome.message)
                    StoreBilling.PurchaseOutcome.Cancelled -> JSONObject().put("status", "cancelled")
                }
                // The page receives the object as a literal, for example
                // window.onStorePurchase({"status":"cancelled"}).
                binding.webView.evaluateJavascript("window.onStorePurchase($result)", null)
            }
        }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_PATH = "path"

        fun start(context: Context, title: Int, path: String) {
            context.startActivity(
                Intent(context, WebPageActivity::class.java).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_PATH, path)
            )
        }
    }
}

/** Shows the progress bar while a page loads. */
open class ProgressWebViewClient(private val progress: View) : WebViewClient() {
    /**
     * Show on each page start, hide on each finish, so redirects and links show progress too.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        progress.isVisible = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        progress.isVisible = false
    }
}
