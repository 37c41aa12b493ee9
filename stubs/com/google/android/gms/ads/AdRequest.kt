/*
 * Stand-in for the Google Mobile Ads service: an ad request and its builder.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        // Test devices matter only to the real ad server
        fun addTestDevice(id: String) = this

        fun build() = AdRequest()
    }
}
