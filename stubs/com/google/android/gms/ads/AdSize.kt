/*
 * Stand-in for the Google Mobile Ads service: banner sizes, in dp (-1 is the full width).
 */
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val SMART_BANNER = AdSize(-1, 50)
    }
}
