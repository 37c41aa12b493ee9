package com.meltevel.lib.action

import android.content.Intent

/**
 * Receives activity results that NativeManager hands on.
 */
interface IActivityListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
