/*
 * A see-through activity that opens the store's payment sheet from the IntentSender in its
 * "sender" extra and hands whatever comes back to StoreBilling: the purchase data, a cancel, an
 * error, or nothing at all when it closes without a result.
 */
package ir.jaltalix.avaje.billing

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle

class StoreBillingActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the sheet is already open and its result still comes here.
        if (savedInstanceState != null) return
        try {
            val sender = intent.getParcelableExtra<IntentSender>(EXTRA_SENDER)!!
            startIntentSenderForResult(sender, REQUEST_SHEET, null, 0, 0, 0)
        } catch (e: Exception) {
            StoreBilling.onSheetResultError(e.message ?: e.javaClass.simpleName)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            StoreBilling.onSheetResultData(data?.getStringExtra(EXTRA_PURCHASE_DATA))
        } else {
            StoreBilling.onSheetCancelled()
        }
        finish()
    }

    override fun onDestroy() {
        // StoreBilling answers once, so after a result or an error this reports nothing.
        if (isFinishing) StoreBilling.onSheetGone()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SENDER = "sender"
        private const val EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        private const val REQUEST_SHEET = 1001
    }
}
