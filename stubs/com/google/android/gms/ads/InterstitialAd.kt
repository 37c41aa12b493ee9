/*
 * Stand-in for the Google Mobile Ads service's full-screen ad: a load makes it loaded at once;
 * show logs it and unloads it.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

class InterstitialAd(context: Context) {
    var adUnitId = ""
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        Log.i("Ads", "interstitial $adUnitId shown")
        isLoaded = false
    }
}
