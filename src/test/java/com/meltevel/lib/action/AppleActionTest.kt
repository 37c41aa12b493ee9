/*
 * Checks that Apple login, called from the page's thread, shows the hidden web view and loads the
 * Apple login page into it.
 */
package com.meltevel.lib.action

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class AppleActionTest : AppTest() {
    @Test
    fun loginShowsTheAppleLoginPage() {
        activity.web.visibility = View.GONE
        onPageThread { action<AppleAction>("apple").login() }
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals("https://play.studio.example/apple/login.html", page())
    }
}
