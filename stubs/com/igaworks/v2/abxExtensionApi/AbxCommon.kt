/*
 * Stand-in for the AdBrix attribution SDK (not served here): a purchase is logged under the tag
 * AdBrix.
 */
package com.igaworks.v2.abxExtensionApi

import android.util.Log
import com.igaworks.v2.core.AdBrixRm

object AbxCommon {
    @JvmStatic
    fun purchase(orderId: String, products: List<AdBrixRm.CommerceProductModel>, orderSale: Double, discount: Double,
                 deliveryCharge: Double, paymentMethod: AdBrixRm.CommercePaymentMethod) {
        Log.i("AdBrix", "purchase $orderId $products $orderSale $discount $deliveryCharge $paymentMethod")
    }
}
