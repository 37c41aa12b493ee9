/*
 * Checks the ad action the way page script drives it: the banner, the rewarded video and the
 * full-screen ad. Each test calls through onPageThread, so any work the action posts to the UI
 * thread has run before the asserts. Results are read from the "ADACTION" and "Ads" log tags and
 * from the last script loaded into the page.
 */
package com.meltevel.lib.action

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AdActionTest : AppTest() {
    private val ad by lazy { action<AdAction>("ad") }

    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun bannerShowsAtTheBottomHidesAndShowsAgain() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The banner is the single AdView child of the content frame, and it is docked at the
        // bottom; single() fails the test if there are none or several.
        val banner = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>().single()
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity)

        // Two rounds prove that a hidden banner can be shown again, not only the first time.
        for (round in 1..2) {
            onPageThread { ad.banner(true) }
            // Only after an exact 320x480 measure does the banner have a measured height to check;
            // unmeasured, it stays 0.
            content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
            assertEquals(View.VISIBLE, banner.visibility)
            assertTrue(banner.measuredHeight > 0)

            onPageThread { ad.banner(false) }
            assertEquals(View.GONE, banner.visibility)
        }
    }

    @Test
    fun rewardShowsTheLoadedAdAndReportsRewardThenClose() {
        ShadowLog.clear()
        onPageThread { ad.reward() }
        // Showing the reward logs rewarded, then closed, then loaded, so the next ad is ready
        // after the close.
        assertEquals(listOf("REWARDED", "CLOSED", "LOADED"), log("ADACTION"))
        assertEquals("javascript:onReward(3)", page())

        // A later load failure replaces the page message, moving it from onReward(3) to
        // onReward(2).
        ad.onRewardedVideoAdFailedToLoad(3)
        assertEquals("javascript:onReward(2)", page())
    }

    @Test
    fun fullShowsALoadedAdElseLoadsOne() {
        ShadowLog.clear()
        onPageThread { ad.full() }
        onPageThread { ad.full() }
        onPageThread { ad.full() }
        // The first call shows the loaded ad, the second finds none loaded yet, and the third
        // shows the one loaded since; only two "shown" lines reach the "Ads" tag.
        assertEquals(listOf("SHOW FULL AD", "The interstitial wasn't loaded yet.", "SHOW FULL AD"), log("ADACTION"))
        assertEquals(2, log("Ads").count { it.endsWith("shown") })
    }
}
