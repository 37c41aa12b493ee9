/*
 * Stand-in for the Facebook SDK (the sign-in service, not served here): setup, access tokens and
 * results of its login screen.
 */
package com.facebook

import android.content.Context
import android.content.Intent

object FacebookSdk {
    // The stand-in needs no setup
    @JvmStatic
    fun sdkInitialize(context: Context) {
    }

    @JvmStatic
    fun setIsDebugEnabled(enabled: Boolean) {
    }
}

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

class AccessToken(val token: String) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken() = current

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}

/**
 * Hands an activity result to the callback registered for its request code.
 */
class CallbackManager private constructor() {
    private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    internal fun register(requestCode: Int, callback: (Int, Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }
}
