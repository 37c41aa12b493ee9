package com.meltevel.lok

import android.os.Bundle
import android.view.KeyEvent
import com.meltevel.lib.action.SystemAction
import com.meltevel.lib.action.TrackerAction
import com.meltevel.lib.activity.WebActivity

class CallWebActivity : WebActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(web)

        web.loadUrl("http://192.168.0.14:8000/dapp/index.html")

        web.addJavascriptInterface(SystemAction(this, web), "system")
        web.addJavascriptInterface(TrackerAction(this), "tracker")
    }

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
