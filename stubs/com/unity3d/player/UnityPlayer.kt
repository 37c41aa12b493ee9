/*
 * Stand-in for Unity's player (the engine, not rebuilt): a message to a Unity GameObject is logged
 * under the tag Unity.
 */
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        Log.i("Unity", "$gameObject.$method($message)")
    }
}
