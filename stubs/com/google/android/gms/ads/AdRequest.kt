/*
 * Stand-in for the Google Mobile Ads service: an ad request and its builder.
 */
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()

        fun addTestDevice(id: String) = apply { testDevices.add(id) }

        fun build() = AdRequest(testDevices)
    }
}
