/*
 * Checks the billing action against BillingClient: products cached on connect, buying, checking,
 * consuming, and the page message for each purchase-update code. A private static "paid" flag on
 * BillingClient decides whether a buy succeeds. It is set by reflection and reset after every
 * test, so a paid test cannot leak into the next. Buys take "user^x^sku" text, and owned() lists
 * the skus of the in-app purchases currently held.
 */
package com.meltevel.lib.action

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class BillingActionTest : AppTest() {
    private val billing by lazy { action<BillingAction>("billing") }

    // The billing stand-in answers unpaid; only a test sets it to paid
    private fun setPaid(paid: Boolean) =
        BillingClient::class.java.getDeclaredField("paid").apply { isAccessible = true }.setBoolean(null, paid)

    /**
     * The !! makes the test fail if the purchase list is null rather than treating it as empty.
     */
    private fun owned() = billing.client.queryPurchases(BillingClient.SkuType.INAPP).purchasesList!!.map { it.sku }

    @After
    fun unpaid() = setPaid(false)

    @Test
    fun connectsAndCachesEveryProduct() {
        // After connecting, skuMap holds details for exactly the skus in skuList, no more and no
        // fewer.
        assertEquals(billing.skuList.toSet(), billing.skuMap.keys)
    }

    @Test
    fun buyWhileUnpaidReportsCancel() {
        // An unpaid buy tells the page "cancel" and leaves nothing owned.
        billing.buy("user^x^lok_pkg_1")
        assertEquals("javascript:cancel", page())
        assertEquals(listOf<String>(), owned())
    }

    @Test
    fun paidPurchaseSendsItsTokenAndCheckReportsAndConsumesIt() {
        setPaid(true)
        billing.buy("user^x^lok_pkg_3")
        // A paid buy sends its purchase token as bare script, so stripping the prefix gives the
        // token.
        val token = page().removePrefix("javascript:")
        assertEquals(listOf("lok_pkg_3"), owned())

        // Check reports each owned purchase as "sku^token" and then consumes it, which is why
        // nothing stays owned.
        billing.check()
        assertEquals("javascript:lok_pkg_3^$token", page())
        assertEquals(listOf<String>(), owned())
    }

    @Test
    fun consumeAndConsumeAllRemoveOwnedPurchases() {
        setPaid(true)
        billing.buy("user^x^lok_pkg_1")
        billing.buy("user^x^lok_pkg_2")
        // Consume takes a token; passing the token of the second buy leaves only lok_pkg_1 owned.
        billing.consume(page().removePrefix("javascript:"))
        assertEquals(listOf("lok_pkg_1"), owned())
        // The second product is bought again so that consumeAll has more than one purchase to
        // remove.
        billing.buy("user^x^lok_pkg_2")
        billing.consumeAll()
        assertEquals(listOf<String>(), owned())
    }

    @Test
    fun purchaseUpdateCodes() {
        val errors = listOf(BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.ERROR,
            BillingResponseCode.DEVELOPER_ERROR, BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.ITEM_UNAVAILABLE,
            BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ITEM_NOT_OWNED)
        for (code in errors) {
            // The page is reset before each code, so an "error" left over from an earlier code
            // cannot pass the check.
            activity.web.loadUrl("about:blank")
            billing.onPurchasesUpdated(BillingResult(code), null)
            assertEquals("code $code", "javascript:error", page())
        }
        activity.web.loadUrl("about:blank")
        // ITEM_ALREADY_OWNED and OK with no purchases send nothing, so the page stays blank.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), null)
        assertEquals("about:blank", page())
    }
}
