/*
 * Gives page JavaScript a login call that reveals the WebView and loads an Apple login page into
 * it; logout takes no action.
 */
package com.meltevel.lib.action

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.meltevel.lib.activity.CallActivity

class AppleAction(private val activity: CallActivity, private val web: WebView) : Action(), IActivityListener {

    @JavascriptInterface
    fun login() {
        // JavaScript interface calls arrive off the main thread, and views may only be changed on
        // the UI thread.
        activity.runOnUiThread {
            web.visibility = View.VISIBLE
            web.loadUrl("https://play.studio.example/apple/login.html")
        }
    }

    @JavascriptInterface
    fun logout() {
    }
}
