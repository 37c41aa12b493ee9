/*
 * Connects to Google Play Billing, loads product details for a fixed list of in-app SKUs, and
 * offers buying, consuming and missed-purchase recovery to the web page. The BillingClient is
 * built and connected at construction. Once setup succeeds, skuMap is filled asynchronously, and
 * buy depends on it holding the requested SKU. Purchase results come back through
 * onPurchasesUpdated, which reports tokens, "cancel" or "error" to activity.call, and the page is
 * expected to pass tokens back to consume. Consume results reach onConsumeResponse and are not
 * forwarded.
 */
package com.meltevel.lib.action

import android.util.Log
import android.webkit.JavascriptInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.meltevel.lib.activity.CallActivity

class BillingAction(private val activity: CallActivity) : Action(),
    ConsumeResponseListener, BillingClientStateListener, PurchasesUpdatedListener {
    private val TAG = "BILLING"
    var client: BillingClient
    var isConnected = false
    val skuList = listOf(
        "lok_pkg_1",
        "lok_pkg_2",
        "lok_pkg_3",
        "lok_pkg_4",
        "lok_pkg_5",
        "lok_pkg_6",
    )
    /**
     * Keyed by SKU string and written only from the querySkuDetailsAsync callback, so it stays
     * empty until both setup and the query succeed.
     */
    val skuMap = HashMap<String, SkuDetails>()

    init {
        client = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Setup completes asynchronously in onBillingSetupFinished, which this object receives as
        // the state listener.
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build()
            // On success, each returned SkuDetails replaces any earlier entry with the same SKU; a
            // failed query leaves skuMap unchanged.
            client.querySkuDetailsAsync(
                params
            ) { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (details in list!!) {
                        skuMap[details.sku] = details
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected()")
    }

    override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {}

    //////////////////////////////////////////////////
    // 컨슘
    //////////////////////////////////////////////////
    @JavascriptInterface
    fun consume(token: String) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        client.consumeAsync(params, this)
    }

    //////////////////////////////////////////////////
    // 구매
    //////////////////////////////////////////////////
    @JavascriptInterface
    fun buy(s: String) {
        // 1. user^hhh^lok_pkg_1
        val split = s.split("^")
        // The input needs at least three caret-separated fields. For "u1^x^lok_pkg_1" the user is
        // "u1", the second field is ignored and the SKU is "lok_pkg_1". The SKU must already be in
        // skuMap, or the !! below throws.
        val user = split[0]
        val sku = split[2]
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuMap[sku]!!)
            .setObfuscatedAccountId(user)
            .build()
        client.launchBillingFlow(activity, params)
    }

    //////////////////////////////////////////////////
    // 놓친 결제들 처리하는가?
    //////////////////////////////////////////////////
    fun consumeAll() {
        // Both in-app and subscription purchases are queried synchronously, and every returned
        // token is passed to consume.
        val inapps = client.queryPurchases(BillingClient.SkuType.INAPP)
        val subs = client.queryPurchases(BillingClient.SkuType.SUBS)
        for (purchase in inapps.purchasesList!!) {
            consume(purchase.purchaseToken)
        }
        for (purchase in subs.purchasesList!!) {
            consume(purchase.purchaseToken)
        }
    }

    //////////////////////////////////////////////////
    // 놓친 결제 확인
    //////////////////////////////////////////////////
    @JavascriptInterface
    fun check() {
        // query purchases
        val result = client.queryPurchases(BillingClient.SkuType.INAPP)
        // Only the first in-app purchase is handled per call: it is reported as "sku^token" and
        // then consumed. An empty list returns without calling the page.
        val purchases = result.purchasesList!!
        if (purchases.size == 0) {
            return
        }

        // found
        val purchase = purchases[0]
        activity.call(purchase.sku + "^" + purchase.purchaseToken)

        // consume
        consume(purchase.purchaseToken)
    }

    //////////////////////////////////////////////////
    // 구글 처리
    //////////////////////////////////////////////////
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // 이미 처리한 결제.
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // check 로 가도 될 수 있다. 결제는 됬다.
            return
        }
        // Each listed failure code maps to one string for the page: user cancellation becomes
        // "cancel" and the rest become "error". ITEM_ALREADY_OWNED returns above with no callback,
        // as does any code not listed here.
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            activity.call("cancel")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.ERROR) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            activity.call("error")
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            activity.call("error")
            return
        }
        // Each purchase token is sent on its own, unlike check, which prefixes the SKU. OK with a
        // null list sends nothing.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // 콜
                activity.call(purchase.purchaseToken)
            }
            return
        }
    }
}
