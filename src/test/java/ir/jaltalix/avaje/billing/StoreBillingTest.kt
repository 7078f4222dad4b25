/*
 * Checks that StoreBilling's purchase and fetchPurchases fail when no store is reachable, and that
 * each calls back on the main thread.
 */
package ir.jaltalix.avaje.billing

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreBillingTest {

    @Test
    fun purchaseFailsOnTheMainThreadWithNoStore() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var outcome: StoreBilling.PurchaseOutcome? = null
        StoreBilling.purchase(activity, "credit_100", "payload") {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            outcome = it
        }
        // idle() runs what was posted to the main looper, so a callback delivered by posting has
        // arrived before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("store-unavailable", (outcome as StoreBilling.PurchaseOutcome.Failed).code)
    }

    @Test
    fun fetchPurchasesFailsOnTheMainThreadWithNoStore() {
        var result: Result<List<StoreBilling.InventoryEntry>>? = null
        // This activity is built but never set up, so onCreate has not run when fetchPurchases
        // receives it.
        StoreBilling.fetchPurchases(Robolectric.buildActivity(Activity::class.java).get()) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            result = it
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(result!!.isFailure)
    }
}
