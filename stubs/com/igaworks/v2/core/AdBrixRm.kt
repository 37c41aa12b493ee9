/*
 * Stand-in for the AdBrix attribution SDK (not served here): the commerce and attribute models
 * that the app fills.
 */
package com.igaworks.v2.core

class AdBrixRm {
    enum class Currency { US_USD }

    enum class CommercePaymentMethod { MobilePayment }

    class CommerceProductModel {
        var productId = ""
        var currency = Currency.US_USD
        var price = 0.0
        var quantity = 0

        fun setProductID(id: String) = apply { productId = id }
        fun setCurrency(value: Currency) = apply { currency = value }
        fun setPrice(value: Double) = apply { price = value }
        fun setQuantity(value: Int) = apply { quantity = value }

        override fun toString() = "$productId x$quantity $price $currency"
    }

    class AttrModel {
        fun setAttrs(key: String, value: String) = this
        fun setAttrs(key: String, value: Int) = this
        fun setAttrs(key: String, value: Double) = this
    }
}
