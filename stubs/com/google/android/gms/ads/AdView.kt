/*
 * Stand-in for the Google Mobile Ads service's banner: a loaded banner shows as a plain solid bar
 * of its size.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize = AdSize.SMART_BANNER
    private var loaded = false

    fun loadAd(request: AdRequest) {
        loaded = true
        setBackgroundColor(Color.DKGRAY)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = if (loaded) (adSize.height * resources.displayMetrics.density).toInt() else 0
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }
}
