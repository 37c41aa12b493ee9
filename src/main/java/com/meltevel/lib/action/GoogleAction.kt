/*
 * Offers the Play in-app review prompt and Google Sign-In to the web page. The sign-in client is
 * configured at construction to request an ID token and email. login starts the sign-in activity
 * with RC_SIGN_IN, and onActivityResult recognises that code and passes the returned ID token to
 * activity.call. Sign-in failures produce no callback.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.webkit.JavascriptInterface
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.meltevel.lib.activity.CallActivity

class GoogleAction(private val activity: CallActivity) : Action(), IActivityListener {
    var TAG = "GOOGLE"
    var manager: ReviewManager

    // 인증처리
    var RC_SIGN_IN = 10201
    val client: GoogleSignInClient

    init {
        manager = ReviewManagerFactory.create(activity)
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
        builder.requestEmail()
        val gso = builder.build()
        client = GoogleSignIn.getClient(activity, gso)
    }

    ///////////////////////////////////////////////////////////
    //
    // 별점
    //
    ///////////////////////////////////////////////////////////
    @JavascriptInterface
    fun review() {
        val request = manager.requestReviewFlow()
        // The review dialog is launched only if fetching ReviewInfo succeeded; a failed request
        // ends silently.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val info = task.result
                val flow = manager.launchReviewFlow(activity, info)
                flow.addOnCompleteListener { result ->
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////
    //
    // 인증 처리
    //
    ///////////////////////////////////////////////////////////
    @JavascriptInterface
    fun login() {
        val signInIntent = client.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    @JavascriptInterface
    fun logout() {
        // signOut runs asynchronously, and its result is not observed here.
        client.signOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // The requestIdToken call in init is what makes the account carry an ID token. A
            // missing account or token makes the !! on the call below throw.
            if (result!!.isSuccess) {
                var idToken: String? = null
                val account = result.signInAccount
                if (account != null) {
                    idToken = account.idToken
                }
                activity.call(idToken!!)
            } else {
                if (result.status.statusMessage != null && result.status.statusMessage!!.length == 0) {
                    // 에러
                }
            }
        }
    }
}
