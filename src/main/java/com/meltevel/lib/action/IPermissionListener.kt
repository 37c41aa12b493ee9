package com.meltevel.lib.action

/**
 * Receives permission results that NativeManager hands on.
 */
interface IPermissionListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
