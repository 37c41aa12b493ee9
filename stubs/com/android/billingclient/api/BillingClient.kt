/*
 * Stand-in for the Play billing service (not served here). It answers unpaid: a purchase flow ends
 * USER_CANCELED and nothing is owned. Only code among the tests may set it to paid; then a
 * purchase flow makes an owned purchase with a new token. Answers come at once, on the calling
 * thread.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Does nothing here, so build() works without it, unlike Play Billing, whose build()
         * throws if this call is missing.
         */
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    private val owned = ArrayList<Purchase>()

    fun startConnection(listener: BillingClientStateListener) {
        // Setup reports OK at once on the caller's thread, unlike Play Billing, which binds to a
        // service and answers later.
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Every requested SKU comes back as found, even unknown ones, unlike Play Billing, which
        // returns only configured products.
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it, params.type) })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            return BillingResult(BillingResponseCode.USER_CANCELED)
        }
        val purchase = Purchase(params.skuDetails.sku, UUID.randomUUID().toString(), params.skuDetails.type)
        owned.add(purchase)
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(owned.filter { it.type == skuType })

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = owned.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    companion object {
        private var paid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
