/*
 * Stand-in for Google sign-in's entry point (the sign-in service is not rebuilt).
 */
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
