/*
 * Runs an in-app purchase and an inventory read against a store billing service that is reached by
 * binding to it. Each operation goes through connect, which tries (package, action) pairs on the
 * main thread, waits for the connection, runs one blocking remote call on a background thread,
 * unbinds, and posts the result back to the main thread. When a purchase gets a payment sheet,
 * StoreBillingActivity is started with its IntentSender and the caller's callback is parked in
 * sheetCallback. The onSheet* methods and a fifteen-minute timer compete for that callback:
 * whichever comes first takes it and clears it.
 */
package ir.jaltalix.avaje.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import com.android.vending.billing.IInAppBillingService
import ir.jaltalix.avaje.util.CrashReporter
import org.json.JSONObject

/**
 * خرید درون‌برنامه‌ای از طریق سرویس IInAppBillingService فروشگاه (API نسخهٔ ۳).
 */
internal object StoreBilling {

    /**
     * Passed as the first argument to every getBuyIntent and getPurchases call.
     */
    private const val API_VERSION = 3
    private const val TYPE_INAPP = "inapp"
    /**
     * Bundle keys read from store replies. getInt is called with RESPONSE_OK as its default, so a
     * reply without this key is treated as success.
     */
    private const val KEY_RESPONSE_CODE = "RESPONSE_CODE"
    private const val KEY_BUY_INTENT = "BUY_INTENT"
    private const val KEY_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
    private const val KEY_CONTINUATION = "INAPP_CONTINUATION_TOKEN"

    /**
     * Codes that have their own branch in translateBuyIntent. Any other code becomes a generic
     * store-error that carries the number.
     */
    private const val RESPONSE_OK = 0
    private const val RESPONSE_BILLING_UNAVAILABLE = 3
    private const val RESPONSE_ITEM_UNAVAILABLE = 4
    private const val RESPONSE_DEVELOPER_ERROR = 5
    private const val RESPONSE_ERROR = 6
    private const val RESPONSE_ITEM_ALREADY_OWNED = 7

    /**
     * How long a BindAttempt waits after bindService returns true. When it expires, the attempt
     * unbinds and reports null.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000L
    /** سقف زمانی انتظار برای نتیجهٔ صفحهٔ پرداخت (۱۵ دقیقه). */
    private const val HARD_PURCHASE_TIMEOUT_MS = 15 * 60 * 1_000L
    /**
     * Caps the getPurchases calls at five. If every reply carries a continuation token, pages
     * after the fifth are never requested.
     */
    private const val MAX_CONTINUATIONS = 5

    /**
     * Both timeout runnables run on this handler, and it delivers every onResult.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** نتیجهٔ خرید. */
    sealed class PurchaseOutcome {
        data class Success(
            val purchaseToken: String,
            val orderId: String?,
            val productId: String,
            val payload: String?,
        ) : PurchaseOutcome()

        object Cancelled : PurchaseOutcome()

        // code is a short key such as "timeout" or "store-unavailable". message is the user-facing
        // text.
        data class Failed(val code: String, val message: String) : PurchaseOutcome()
    }

    /** یک خرید ثبت‌شده در inventory فروشگاه. */
    data class InventoryEntry(
        val purchaseToken: String,
        val orderId: String?,
        val productId: String,
        val payload: String?,
    )

    /** نتیجهٔ درخواست صفحهٔ پرداخت از فروشگاه. */
    private sealed class BuyLaunch {
        /**
         * The sender is forwarded to StoreBillingActivity as the "sender" extra.
         */
        data class Sheet(val sender: IntentSender) : BuyLaunch()
        /**
         * The raw code is kept, but resolveAlreadyOwned looks up the owned purchase instead of
         * using it.
         */
        data class AlreadyOwned(val responseCode: Int) : BuyLaunch()
        data class Error(val code: String, val message: String) : BuyLaunch()
    }

    /** context برنامه؛ در هر اتصال تنظیم می‌شود. */
    @Volatile
    internal var appContext: Context? = null

    /**
     * Started on first use. Blocking remote calls are posted to binderHandler, so they run here
     * one at a time, off the main thread.
     */
    private val binderThread: HandlerThread by lazy {
        HandlerThread("avaje-store-billing").apply { start() }
    }
    private val binderHandler: Handler by lazy { Handler(binderThread.looper) }

    /** callback منتظر نتیجهٔ صفحهٔ پرداخت. */
    @Volatile
    private var sheetCallback: ((PurchaseOutcome) -> Unit)? = null

    /**
     * The pending timeout for the current sheetCallback, kept so that consumeSheetCallback can
     * cancel it.
     */
    @Volatile
    private var hardTimeoutRunnable: Runnable? = null

    /** جفت‌های (بسته، action) سرویس‌های قابل اتصال؛ فهرست خالی است،
     *  پس اتصال همیشه ناموفق گزارش می‌شود. */
    private val serviceCandidates: List<Pair<String, String>>
        get() = emptyList()

    // --- اتصال ----------------------------------------------------------

    class StoreServiceHandle(
        private val context: Context,
        private val conn: ServiceConnection,
        val service: IInAppBillingService,
    ) {
        // Set on the first unbind, so repeated calls do nothing instead of calling unbindService
        // again.
        @Volatile
        private var unbound = false

        // Exceptions from unbindService are swallowed, so callers can call this from a finally
        // block.
        fun unbind() {
            if (unbound) return
            unbound = true
            try {
                context.unbindService(conn)
            } catch (e: Throwable) {
                // no-op
            }
        }
    }

    /**
     * A single bind try. The settled flag makes onReady run at most once, either from the
     * connection or from the timeout. Both of these run on the main thread.
     */
    private class BindAttempt(
        private val context: Context,
        private val onReady: (StoreServiceHandle?) -> Unit,
    ) {
        private var settled = false
        private val timeout = Runnable {
            // The connection already answered, so the timer does nothing.
            if (settled) return@Runnable
            settled = true
            try {
                context.unbindService(conn)
            } catch (e: Throwable) {
                // no-op
            }
            // A null here reports failure for this attempt only. The next candidate is tried only
            // when bindService itself returns false.
            onReady(null)
        }

        private val conn: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // A connection that arrives after the timeout unbinds itself and reports nothing,
                // because onReady already received null.
                if (settled) {
                    try {
                        context.unbindService(this)
                    } catch (e: Throwable) {
                        /* no-op */
                    }
                    return
                }
                settled = true
                // Cancels the pending timer so that onReady is not called a second time with null.
                mainHandler.removeCallbacks(timeout)
                onReady(service?.let {
                    StoreServiceHandle(context, this, IInAppBillingService.Stub.asInterface(it))
                })
            }

            // Disconnections are ignored, because each handle serves one call and is then unbound.
            override fun onServiceDisconnected(name: ComponentName?) {
                // no-op
            }
        }

        /**
         * The timer is armed only when bindService accepts the intent. If bindService throws, the
         * exception is logged and the call counts as false, so tryBindNext moves on to the next
         * candidate.
         */
        fun start(intent: Intent): Boolean {
            var bound = false
            try {
                bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                if (bound) mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
            } catch (e: Throwable) {
                CrashReporter.logNonFatal(context, "store-bind", e)
            }
            return bound
        }
    }

    /**
     * Stores the application context in appContext, where onSheetResultData later uses it for
     * logging. The bind is posted to the main looper.
     */
    private fun connect(context: Context, onReady: (StoreServiceHandle?) -> Unit) {
        val app = context.applicationContext
        appContext = app
        mainHandler.post { tryBindNext(app, serviceCandidates, 0, onReady) }
    }

    /**
     * Walks the candidates from index, recursing whenever bindService refuses. Example: with two
     * candidates, if the first returns false, index 1 is tried. If that one binds, its BindAttempt
     * alone decides the result, even if it later times out. With an empty list, 0 >= 0 at once and
     * onReady gets null.
     */
    private fun tryBindNext(
        context: Context,
        candidates: List<Pair<String, String>>,
        index: Int,
        onReady: (StoreServiceHandle?) -> Unit,
    ) {
        if (index >= candidates.size) {
            onReady(null)
            return
        }
        val (pkg, action) = candidates[index]
        val attempt = BindAttempt(context, onReady)
        // setPackage restricts the intent to that one package.
        val intent = Intent(action).setPackage(pkg)
        if (!attempt.start(intent)) {
            tryBindNext(context, candidates, index + 1, onReady)
        }
    }

    // --- خرید ----------------------------------------------------------

    /**
     * خرید محصول از فروشگاه. [onResult] روی main thread فراخوانی می‌شود.
     */
    fun purchase(
        activity: Activity,
        productId: String,
        payload: String?,
        onResult: (PurchaseOutcome) -> Unit,
    ) {
        // Binding uses the application context. The activity itself is only used to start the
        // sheet.
        val context = activity.applicationContext
        connect(context) { handle ->
            if (handle == null) {
                onResult(
                    PurchaseOutcome.Failed(
                        "store-unavailable",
                        "اتصال به سرویس پرداخت فروشگاه ممکن نشد؛ فروشگاه نصب است و وارد حساب شده‌اید؟",
                    ),
                )
                return@connect
            }
            // getBuyIntent blocks, so it runs on the binder thread rather than the main thread.
            binderHandler.post {
                val launch = try {
                    val buyIntent = handle.service.getBuyIntent(
                        API_VERSION, context.packageName, productId, TYPE_INAPP, payload ?: "",
                    )
                    translateBuyIntent(buyIntent)
                } catch (e: Throwable) {
                    CrashReporter.logNonFatal(context, "store-getBuyIntent", e)
                    BuyLaunch.Error("remote-error", "خطای سرویس فروشگاه: ${e.message ?: e.javaClass.simpleName}")
                } finally {
                    // The handle is unbound whether the call returned or threw, because only the
                    // returned bundle is needed afterwards.
                    handle.unbind()
                }
                // Returns to the main thread to start the sheet or to answer.
                mainHandler.post { startSheetOrAnswer(activity, productId, payload, launch, onResult) }
            }
        }
    }

    /** پاسخ getBuyIntent فروشگاه را به [BuyLaunch] نگاشت می‌کند. */
    private fun translateBuyIntent(bundle: Bundle?): BuyLaunch {
        if (bundle == null) {
            return BuyLaunch.Error("empty-response", "پاسخ فروشگاه خالی بود")
        }
        // A missing response code counts as OK, so a bundle that only holds BUY_INTENT still opens
        // the sheet.
        return when (val responseCode = bundle.getInt(KEY_RESPONSE_CODE, RESPONSE_OK)) {
            RESPONSE_OK -> {
                // A value that is not a PendingIntent fails the cast and gives no-buy-intent.
                val buyIntent = bundle.getParcelable<Parcelable>(KEY_BUY_INTENT) as? PendingIntent
                if (buyIntent != null) {
                    BuyLaunch.Sheet(buyIntent.intentSender)
                } else {
                    BuyLaunch.Error("no-buy-intent", "فروشگاه صفحهٔ پرداخت ارائه نکرد")
                }
            }

            RESPONSE_ITEM_ALREADY_OWNED -> BuyLaunch.AlreadyOwned(responseCode)

            RESPONSE_BILLING_UNAVAILABLE -> BuyLaunch.Error(
                "billing-unavailable",
                "پرداخت درون‌برنامه‌ای در دسترس نیست؛ فروشگاه را نصب کرده و وارد شوید",
            )

            RESPONSE_ITEM_UNAVAILABLE -> BuyLaunch.Error("item-unavailable", "این محصول در فروشگاه یافت نشد")

            else -> BuyLaunch.Error("store-error", "پاسخ فروشگاه: کد $responseCode")
        }
    }

    /**
     * Runs on the main thread, posted by purchase.
     */
    private fun startSheetOrAnswer(
        activity: Activity,
        productId: String,
        payload: String?,
        launch: BuyLaunch,
        onResult: (PurchaseOutcome) -> Unit,
    ) {
        when (launch) {
            is BuyLaunch.Sheet -> {
                try {
                    val intent = Intent(activity, StoreBillingActivity::class.java)
                    // The sheet's outcome comes back only through the onSheet* methods, which pick
                    // up the callback registered below.
                    intent.putExtra("sender", launch.sender)
                    activity.startActivity(intent)
                } catch (e: Throwable) {
                    CrashReporter.logNonFatal(activity, "store-startSheet", e)
                    onResult(PurchaseOutcome.Failed("launch-failed", "باز کردن صفحهٔ پرداخت ممکن نشد"))
                    return
                }
                // Registered only after startActivity returned. A launch failure answers directly
                // and leaves no pending callback or timer.
                registerSheetCallback(onResult)
            }

            is BuyLaunch.AlreadyOwned ->
                resolveAlreadyOwned(activity, productId, payload, onResult)

            is BuyLaunch.Error -> onResult(PurchaseOutcome.Failed(launch.code, launch.message))
        }
    }

    /** برای محصولی که قبلاً خریداری شده، خرید موجود را از inventory می‌خواند. */
    private fun resolveAlreadyOwned(
        context: Context,
        productId: String,
        payload: String?,
        onResult: (PurchaseOutcome) -> Unit,
    ) {
        // Opens a second, separate connection to read the inventory.
        fetchPurchases(context) { result ->
            result.fold(
                onSuccess = { entries ->
                    // اول خریدی با همین محصول و همین payload، وگرنه هر خریدی از همین محصول.
                    val match = entries.firstOrNull {
                        // An exact payload match is preferred, and entries with a null or empty
                        // payload are excluded from it. Example: with entries (p1,"a") and
                        // (p1,"b"), payload "b" picks the second. A null payload falls through to
                        // the first p1 entry.
                        it.productId == productId && !it.payload.isNullOrEmpty() && it.payload == payload
                    }
                        ?: entries.firstOrNull { it.productId == productId }
                    if (match != null) {
                        onResult(
                            PurchaseOutcome.Success(
                                match.purchaseToken,
                                match.orderId,
                                match.productId,
                                match.payload,
                            ),
                        )
                    } else {
                        // Reached when no inventory entry has this product id, including when the
                        // entry sits beyond the pages that fetchPurchases reads.
                        onResult(
                            PurchaseOutcome.Failed(
                                "item-already-owned",
                                "این محصول قبلاً خریداری شده ولی توکن آن در دسترس نیست؛ دوباره تلاش کنید",
                            ),
                        )
                    }
                },
                onFailure = { e ->
                    onResult(
                        PurchaseOutcome.Failed(
                            "inventory-error",
                            e.message ?: "خواندن خریدهای قبلی ممکن نشد",
                        ),
                    )
                },
            )
        }
    }

    // --- نتیجهٔ شیت -----------------------------------------------------

    private fun registerSheetCallback(onResult: (PurchaseOutcome) -> Unit) {
        // An earlier purchase still waiting is answered with "replaced", and its timer is
        // cancelled first. This keeps at most one callback waiting.
        consumeSheetCallback()?.invoke(
            PurchaseOutcome.Failed("replaced", "خرید قبلی رها شد"),
        )
        sheetCallback = onResult
        // The timeout also goes through consumeSheetCallback. If a sheet result already took the
        // callback, the timeout finds null and does nothing.
        val timeout = Runnable {
            consumeSheetCallback()?.invoke(
                PurchaseOutcome.Failed("timeout", "مهلت تکمیل پرداخت به پایان رسید"),
            )
        }
        hardTimeoutRunnable = timeout
        mainHandler.postDelayed(timeout, HARD_PURCHASE_TIMEOUT_MS)
    }

    /**
     * Take-and-clear removes the timer and the callback together, so only the caller that gets a
     * non-null value answers the purchase.
     */
    private fun consumeSheetCallback(): ((PurchaseOutcome) -> Unit)? {
        hardTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        hardTimeoutRunnable = null
        val callback = sheetCallback
        sheetCallback = null
        return callback
    }

    /**
     * نتیجهٔ صفحهٔ پرداخت (JSON دادهٔ خرید) را به callback منتظر می‌رساند.
     */
    fun onSheetResultData(purchaseDataJson: String?) {
        // With no waiting callback (it timed out, was replaced or was already answered), the data
        // is dropped.
        val callback = consumeSheetCallback() ?: return
        if (purchaseDataJson.isNullOrEmpty()) {
            callback(
                PurchaseOutcome.Failed(
                    "bad-purchase-data",
                    "دادهٔ خرید از فروشگاه دریافت نشد",
                ),
            )
            return
        }
        try {
            val data = JSONObject(purchaseDataJson)
            // Uses the first of three key names whose value is present, non-null and non-empty.
            // Example: {"tokenId":"","token":"x"} gives "x", because the empty tokenId is skipped.
            val token = sequenceOf("purchaseToken", "tokenId", "token")
                .map { key -> data.takeIf { it.has(key) && !it.isNull(key) }?.optString(key) }
                .firstOrNull { !it.isNullOrEmpty() }
            val productId = data.optString("productId", "")
            // Both a token and a productId are required. Missing either one fails the purchase
            // instead of returning a partial Success.
            if (token.isNullOrEmpty() || productId.isEmpty()) {
                callback(
                    PurchaseOutcome.Failed(
                        "bad-purchase-data",
                        "دادهٔ خرید فروشگاه ناقص بود",
                    ),
                )
                return
            }
            callback(
                PurchaseOutcome.Success(
                    purchaseToken = token,
                    orderId = if (data.has("orderId") && !data.isNull("orderId")) {
                        data.optString("orderId")
                    } else {
                        null
                    },
                    productId = productId,
                    payload = if (data.has("developerPayload") && !data.isNull("developerPayload")) {
                        data.optString("developerPayload")
                    } else {
                        null
                    },
                ),
            )
        } catch (e: Throwable) {
            // appContext is null if connect never ran, and then the log is skipped. The callback
            // is still answered.
            appContext?.let { CrashReporter.logNonFatal(it, "store-parsePurchase", e) }
            callback(
                PurchaseOutcome.Failed(
                    "bad-purchase-data",
                    "خواندن دادهٔ خرید ممکن نشد",
                ),
            )
        }
    }

    /**
     * Does nothing when no purchase is waiting.
     */
    fun onSheetCancelled() {
        consumeSheetCallback()?.invoke(PurchaseOutcome.Cancelled)
    }

    /**
     * Also does nothing if the purchase was already answered, so a late close after a result has
     * no effect.
     */
    fun onSheetGone() {
        consumeSheetCallback()?.invoke(
            PurchaseOutcome.Failed("sheet-closed", "پنجرهٔ پرداخت بدون نتیجه بسته شد"),
        )
    }

    /**
     * Reports the message under the same launch-failed code used when startActivity throws.
     */
    fun onSheetResultError(message: String) {
        consumeSheetCallback()?.invoke(PurchaseOutcome.Failed("launch-failed", message))
    }

    // --- inventory ------------------------------------------------------

    /**
     * خواندن کل خریدهای in-app (با صفحه‌بندی). روی [onResult] در رشتهٔ
     * main برگردانده می‌شود.
     */
    fun fetchPurchases(context: Context, onResult: (Result<List<InventoryEntry>>) -> Unit) {
        // Like purchase, this binds through connect and replies on the main thread.
        val app = context.applicationContext
        connect(app) { handle ->
            if (handle == null) {
                onResult(Result.failure(IllegalStateException("اتصال به سرویس فروشگاه ممکن نشد")))
                return@connect
            }
            // The paging loop blocks, so it runs on the binder thread and unbinds in finally.
            binderHandler.post {
                val entries = mutableListOf<InventoryEntry>()
                var continuation: String? = null
                var failure: Throwable? = null
                try {
                    var page = 0
                    do {
                        // continuation is null on the first page, which asks for the first page.
                        val bundle = handle.service.getPurchases(API_VERSION, app.packageName, TYPE_INAPP, continuation)
                        if (bundle == null) {
                            failure = IllegalStateException("پاسخ فروشگاه خالی بود")
                            break
                        }
                        val code = bundle.getInt(KEY_RESPONSE_CODE, RESPONSE_OK)
                        if (code != RESPONSE_OK) {
                            failure = IllegalStateException("پاسخ فروشگاه: کد $code")
                            break
                        }
                        // Entries that do not parse are skipped, so one bad entry does not fail
                        // the whole read.
                        bundle.getStringArrayList(KEY_PURCHASE_DATA_LIST)?.forEach { json ->
                            parseInventoryEntry(json)?.let { entries.add(it) }
                        }
                        // An empty or missing token ends the loop, as does reaching
                        // MAX_CONTINUATIONS.
                        continuation = bundle.getString(KEY_CONTINUATION)
                        page++
                    } while (!continuation.isNullOrEmpty() && page < MAX_CONTINUATIONS)
                } catch (e: Throwable) {
                    CrashReporter.logNonFatal(app, "store-getPurchases", e)
                    failure = e
                } finally {
                    handle.unbind()
                }
                // Any failure discards entries from earlier pages. Example: page 1 returns three
                // entries and page 2 returns code 6, so the result is a failure with no entries.
                val result = failure?.let { Result.failure<List<InventoryEntry>>(it) }
                    ?: Result.success(entries)
                mainHandler.post { onResult(result) }
            }
        }
    }

    /**
     * Uses the same token and field rules as onSheetResultData, but returns null instead of
     * reporting an error.
     */
    private fun parseInventoryEntry(json: String?): InventoryEntry? {
        if (json.isNullOrEmpty()) return null
        return try {
            val data = JSONObject(json)
            val token = sequenceOf("purchaseToken", "tokenId", "token")
                .map { key -> data.takeIf { it.has(key) && !it.isNull(key) }?.optString(key) }
                .firstOrNull { !it.isNullOrEmpty() }
                ?: return null
            InventoryEntry(
                purchaseToken = token,
                orderId = if (data.has("orderId") && !data.isNull("orderId")) data.optString("orderId") else null,
                productId = data.optString("productId", "").ifEmpty { return null },
                payload = if (data.has("developerPayload") && !data.isNull("developerPayload")) {
                    data.optString("developerPayload")
                } else {
                    null
                },
            )
        } catch (e: Throwable) {
            null
        }
    }
}
