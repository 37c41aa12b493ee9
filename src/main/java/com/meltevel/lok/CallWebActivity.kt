/*
 * Shows the inherited WebView as the whole screen, loads the start page from the url string
 * resource and registers eight native action objects under fixed names. Each object is exposed to
 * page JavaScript under its name and is also added to the shared NativeManager instance under that
 * same name. Pressing volume-down reloads the page.
 */
package com.meltevel.lok

import android.os.Bundle
import android.view.KeyEvent
import com.meltevel.lib.action.AdAction
import com.meltevel.lib.action.AnalAction
import com.meltevel.lib.action.AppleAction
import com.meltevel.lib.action.BillingAction
import com.meltevel.lib.action.FacebookAction
import com.meltevel.lib.action.GoogleAction
import com.meltevel.lib.action.NativeManager
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.WebActivity

class CallWebActivity : WebActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(web)

        web.loadUrl(getString(R.string.url))

        val actions = mapOf("system" to SystemAction(this, web), "tracker" to TrackerAction(this),
                "ad" to AdAction(this), "anal" to AnalAction(this), "apple" to AppleAction(this, web),
                "billing" to BillingAction(this), "facebook" to FacebookAction(this), "google" to GoogleAction(this))
        for ((name, action) in actions) {
            web.addJavascriptInterface(action, name)
            // The !! throws if NativeManager.instance is still null when this activity is created.
            NativeManager.instance!!.addAction(name, action)
        }
    }

    /**
     * Returning true marks the key as handled, so volume-down reloads instead of changing the
     * volume.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                web.reload()
                true
            }
            // Swallow these keys so they don't reach the default handling
            KeyEvent.KEYCODE_D,
            KeyEvent.KEYCODE_F,
            KeyEvent.KEYCODE_J -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
