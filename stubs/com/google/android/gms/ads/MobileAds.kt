/*
 * Stand-in for the Google Mobile Ads service (not rebuilt): ads load at once and show as a plain
 * placeholder; nothing is fetched.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {
        Log.i("Ads", "initialize $appId")
    }

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}
