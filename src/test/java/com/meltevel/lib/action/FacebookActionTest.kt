/*
 * Checks Facebook login, friend count, logout and sharing through the activity-result path. The
 * action starts the login screen for a result, and answerLogin plays back that screen's answer
 * through the activity, which hands it to the action by way of NativeManager. Each test starts
 * logged out, so a token from one test cannot carry into the next.
 */
package com.meltevel.lib.action

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_FIRST_USER
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.facebook.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class FacebookActionTest : AppTest() {
    private val facebook by lazy { action<FacebookAction>("facebook") }

    @Before
    fun loggedOut() = AccessToken.setCurrentAccessToken(null)

    // The login screen, which the system shows, answers
    private fun answerLogin(resultCode: Int, token: String? = null): Intent {
        // Taking the next started-for-result intent and checking its action makes sure the login
        // screen was what the action opened.
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.facebook.LOGIN", login.action)
        // A token, when given, travels as the "access_token" extra; without one the result carries
        // no data.
        shadowOf(activity).receiveResult(login, resultCode, token?.let { Intent().putExtra("access_token", it) })
        return login
    }

    @Test
    fun loginSendsTheAccessToken() {
        facebook.login()
        answerLogin(RESULT_OK, "fb-token")
        assertEquals("javascript:fb-token", page())
    }

    @Test
    fun friendsSendsTheFriendCount() {
        facebook.friends()
        answerLogin(RESULT_OK, "fb-token")
        // After login the page is told the friend count, 0 here.
        assertEquals("javascript:onFacebookFriends(0)", page())
    }

    @Test
    fun cancelReportsTheHeldTokenAndAnErrorRetries() {
        facebook.login()
        answerLogin(RESULT_OK, "fb-token")
        activity.web.loadUrl("about:blank")
        facebook.login()
        // A canceled login sends the token still held from the first login again.
        answerLogin(RESULT_CANCELED)
        assertEquals("javascript:fb-token", page())

        facebook.login()
        // A result code that is neither OK nor canceled starts the login again, this time asking
        // only for public_profile.
        answerLogin(RESULT_FIRST_USER)
        val retry = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf("public_profile"), retry.getStringArrayListExtra("permissions"))
    }

    @Test
    fun logoutDropsTheToken() {
        facebook.login()
        answerLogin(RESULT_OK, "fb-token")
        facebook.logout()
        assertNull(AccessToken.getCurrentAccessToken())
        activity.web.loadUrl("about:blank")
        facebook.login()
        // After logout a canceled login sends nothing, because no token is held any more.
        answerLogin(RESULT_CANCELED)
        assertEquals("about:blank", page())
    }

    @Test
    fun shareShowsTheShareDialog() {
        facebook.share("https://example.com/lok^Come play^#lok")
        // The share text is split on ^ into link, quote and hashtag, and the "ShareDialog" tag
        // shows the three parts.
        assertEquals("https://example.com/lok \"Come play\" #lok", ShadowLog.getLogsForTag("ShareDialog").last().msg)
    }
}
