/*
 * Checks Google review, sign-in and sign-out. Sign-in starts an activity for a result under the
 * action's RC_SIGN_IN code; the test answers with an "idToken" extra, and the action sends that
 * token to the page as bare script.
 */
package com.meltevel.lib.action

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class GoogleActionTest : AppTest() {
    private val google by lazy { action<GoogleAction>("google") }

    @Test
    fun reviewRunsWithoutTellingThePage() {
        val before = page()
        onPageThread { google.review() }
        // Review must leave the page's last script unchanged.
        assertEquals(before, page())
    }

    @Test
    fun loginSendsTheIdTokenAndAFailureNothing() {
        google.login()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(google.RC_SIGN_IN, signIn.requestCode)
        shadowOf(activity).receiveResult(signIn.intent, RESULT_OK, Intent().putExtra("idToken", "google-id-token"))
        assertEquals("javascript:google-id-token", page())

        activity.web.loadUrl("about:blank")
        google.login()
        // A canceled sign-in with no data sends nothing, so the page stays blank.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertEquals("about:blank", page())
    }

    @Test
    fun logoutSignsOut() {
        google.logout()
        // Sign-out is seen through the "GoogleSignIn" log tag.
        assertEquals("signOut", ShadowLog.getLogsForTag("GoogleSignIn").last().msg)
    }
}
