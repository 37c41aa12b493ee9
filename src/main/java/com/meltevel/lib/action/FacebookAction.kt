/*
 * Handles Facebook login, a friend-count query and link sharing for the web page. The type field
 * records what a pending login is for: connect stores it and starts a login. The registered
 * callback then calls process on success or cancel, which either sends the current access token
 * (type 1) or requests the friend list and reports its total count (type 2). Login results reach
 * the callback only when onActivityResult forwards them to callbackManager.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.meltevel.lib.activity.CallActivity

class FacebookAction(private val activity: CallActivity) : Action(), IActivityListener {
    private val callbackManager: CallbackManager
    /**
     * 1 means report the access token and 2 means report the friend count; any other value makes
     * process do nothing.
     */
    var type = 1

    init {
        val context = activity.applicationContext
        FacebookSdk.sdkInitialize(context)
        FacebookSdk.setIsDebugEnabled(true)

        // callback
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // connected
                    process()
                }

                override fun onCancel() {
                    process()
                }

                // On error, the login is retried with only the public_profile permission, keeping
                // the current type.
                override fun onError(exception: FacebookException) {
                    // reconnect
                    LoginManager.getInstance()
                        .logInWithReadPermissions(
                            activity,
                            listOf("public_profile")
                        )
                }
            })
    }

    fun process() {
        // Cancel also routes here, so an existing current token can still be reported. With no
        // current token, nothing is sent.
        val token = AccessToken.getCurrentAccessToken() ?: return
        if (type == 1) {
            activity.call(token.token)
        } else if (type == 2) {
            GraphRequest.newMyFriendsRequest(
                token
            ) { array, response ->
                var i = 0
                try {
                    // Reads summary.total_count from the response. Any missing field or parse
                    // failure leaves the count at 0, so the page receives "onFacebookFriends(0)".
                    i = response?.jsonObject?.getJSONObject("summary")?.getInt("total_count")!!
                } catch (e: Exception) {
                }
                activity.call("onFacebookFriends($i)")
            }.executeAsync()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Requests id, name and email for the given token; the response callback is empty, so the
     * result is not used.
     */
    fun onToken(accessToken: AccessToken?) {
        // request user data
        val request = GraphRequest.newMeRequest(
            accessToken
        ) { `object`, response -> }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email")
        request.setParameters(parameters)
        request.executeAsync()
    }

    @JavascriptInterface
    fun login() {
        connect(1)
    }

    @JavascriptInterface
    fun logout() {
        LoginManager.getInstance().logOut()
        // Clearing the current token as well means a later process call finds no token and sends
        // nothing.
        AccessToken.setCurrentAccessToken(null)
    }

    @JavascriptInterface
    fun friends() {
        connect(2)
    }

    @JavascriptInterface
    fun connect(t: Int) {
        type = t

        // continue
        LoginManager
            .getInstance()
            .logInWithReadPermissions(
                activity,
                listOf("public_profile,email")
            )
    }

    @JavascriptInterface
    fun share(s: String) {
        // 1. url^quote^h
        val split = s.split("^")
        val url = split[0]
        val quote = split[1]
        val h = split[2]
        val hashtag = ShareHashtag.Builder()
            .setHashtag(h)
            .build()
        val content = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .setQuote(quote)
            .setShareHashtag(hashtag)
            .build()
        ShareDialog.show(activity, content)
    }
}
