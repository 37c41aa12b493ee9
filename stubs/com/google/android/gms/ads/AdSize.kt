/*
 * Stand-in for the Google Mobile Ads service: banner sizes; a banner is as wide as its place and
 * this high, in dp.
 */
package com.google.android.gms.ads

class AdSize(val height: Int) {
    companion object {
        @JvmField
        val SMART_BANNER = AdSize(50)
    }
}
