/*
 * Stand-in for the Facebook login (the sign-in service, not rebuilt): login starts the login screen
 * for a result, which the system shows. Its result comes back through CallbackManager: RESULT_OK
 * with the extra "access_token" is a success and that token becomes the current one;
 * RESULT_CANCELED is a cancel; anything else is an error.
 */
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.register(REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra("access_token")
            if (resultCode == Activity.RESULT_OK && token != null) {
                val accessToken = AccessToken(token)
                AccessToken.setCurrentAccessToken(accessToken)
                callback.onSuccess(LoginResult(accessToken))
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel()
            } else {
                callback.onError(FacebookException("Login failed"))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
