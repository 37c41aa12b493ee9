/*
 * Lets a web page's script show or hide a banner, show an interstitial and play a rewarded video,
 * and reports rewarded-video results back through activity.call. Building it initializes the ad
 * SDK, starts loading the rewarded and interstitial ads, and attaches the banner to the bottom of
 * the activity's content. Each script-facing method moves its work onto the UI thread. When a show
 * is asked for before the ad has loaded, a load is started instead and nothing is shown, so the
 * page must ask again later.
 */
package com.meltevel.lib.action

import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.meltevel.lib.activity.CallActivity

class AdAction(private val activity: CallActivity) : Action(), RewardedVideoAdListener {

    private val TAG = "ADACTION"

    private val rewardAd: RewardedVideoAd
    private val fullAd: InterstitialAd
    /**
     * Used only for banner loads. It is built once and reused on every banner(true) call.
     */
    internal var request: AdRequest

    protected var bannerView: AdView

    init {
        //ADMOB
        MobileAds.initialize(activity, APP_ID)
        rewardAd = MobileAds.getRewardedVideoAdInstance(activity)
        // The listener is set before the first load so that the outcome of that load reaches this
        // class.
        rewardAd.rewardedVideoAdListener = this
        loadReward()

        fullAd = InterstitialAd(activity)
        fullAd.adUnitId = AD_INTERSTITIAL_ID
        fullAd.loadAd(AdRequest.Builder().build())

        val builder = AdRequest.Builder()
        builder.addTestDevice("YOUR_TEST_DEVICE_ID")
        request = builder.build()

        bannerView = AdView(activity)
        bannerView.adUnitId = AD_BANNER_ID
        bannerView.adSize = AdSize.SMART_BANNER
        // Gravity.BOTTOM with MATCH_PARENT width pins the banner across the bottom edge, over the
        // existing content.
        activity.addContentView(bannerView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    @JavascriptInterface
    fun banner(flag: Boolean) {
        if (flag) {
            Log.d("TTTTT", "showBanner")
            activity.runOnUiThread {
                bannerView.visibility = View.VISIBLE
                bannerView.loadAd(request)
                bannerView.bringToFront()
                bannerView.invalidate()
            }
        } else {
            Log.d("TTTTT", "hideBanner")
            activity.runOnUiThread {
                bannerView.visibility = View.GONE
            }
        }
    }

    @JavascriptInterface
    fun reward() {
        activity.runOnUiThread {
            if (rewardAd.isLoaded) {
                rewardAd.show()
            } else {
                loadReward()
            }
        }
    }

    private fun loadReward() {
        rewardAd.loadAd(AD_REWARD_ID, AdRequest.Builder().build())
    }

    @JavascriptInterface
    fun full() {
        activity.runOnUiThread {
            if (fullAd.isLoaded) {
                Log.d(TAG, "SHOW FULL AD")
                fullAd.show()
            } else {
                Log.d(TAG, "The interstitial wasn't loaded yet.")
                fullAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    override fun onRewardedVideoAdLoaded() {
        Log.d(TAG, "LOADED")
    }

    /**
     * Reloads first so a later reward() call finds an ad ready. Then it sends 3, whether or not 1
     * was sent earlier.
     */
    override fun onRewardedVideoAdClosed() {
        Log.d(TAG, "CLOSED")
        loadReward()
        activity.call("onReward(3)")
    }

    override fun onRewarded(rewardItem: RewardItem) {
        Log.d(TAG, "REWARDED")
        activity.call("onReward(1)")
    }

    /**
     * Sends 2 and ignores the error code i. No retry is made here; the next reward() call starts a
     * new load.
     */
    override fun onRewardedVideoAdFailedToLoad(i: Int) {
        Log.d(TAG, "FAILED")
        activity.call("onReward(2)")
    }

    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoAdOpened() {}
    override fun onRewardedVideoStarted() {}
    override fun onRewardedVideoCompleted() {}

    companion object {
        private val AD_UNITY_ID = "YOUR_UNITY_GAME_ID"
        private val AD_FULL_ID = "YOUR_ADMOB_FULL_AD_UNIT_ID"

        private val APP_ID = "YOUR_ADMOB_APP_ID"
        private val AD_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"
        private val AD_BANNER_ID = "YOUR_ADMOB_BANNER_AD_UNIT_ID"
        private val AD_REWARD_ID = "YOUR_ADMOB_REWARD_AD_UNIT_ID"
    }
}
