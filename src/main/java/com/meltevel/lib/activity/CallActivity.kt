package com.meltevel.lib.activity

import android.app.Activity
import android.content.Intent
import com.meltevel.lib.action.NativeManager

/**
 * An activity that takes script calls and hands its activity and permission results to the
 * actions registered in NativeManager.
 */
abstract class CallActivity : Activity() {
    abstract fun call(func: String)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        NativeManager.instance?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        NativeManager.instance?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
