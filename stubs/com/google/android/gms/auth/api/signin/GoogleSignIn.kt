/*
 * Stand-in for the Google sign-in service (not rebuilt): the client gives the Intent of the sign-in
 * screen, which the system shows; its result Intent carries the account's ID token as the extra
 * "idToken". The account and the status are the real classes of Play services.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONArray
import org.json.JSONObject

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("config", options)

    fun signOut() {
        Log.i("GoogleSignIn", "signOut")
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean
        get() = status.isSuccess
}

class GoogleSignInApi {
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? {
        val idToken = data?.getStringExtra("idToken") ?: return GoogleSignInResult(null, Status(CommonStatusCodes.CANCELED))
        // Play services builds an account from its stored JSON form
        val json = JSONObject().put("tokenId", idToken).put("expirationTime", "0")
            .put("grantedScopes", JSONArray()).put("obfuscatedIdentifier", "stand-in")
        return GoogleSignInResult(GoogleSignInAccount.zaa(json.toString()), Status(CommonStatusCodes.SUCCESS))
    }
}
