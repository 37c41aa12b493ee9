/*
 * Checks that the analytics action passes screens, user properties, the user id and events to
 * FirebaseAnalytics, and turns JSON text into Bundles. Before each test a Mockito mock replaces
 * the action's private analytics field, so each call can be verified without the real service.
 */
package com.meltevel.lib.action

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.shadows.ShadowLog

class AnalActionTest : AppTest() {
    private val anal by lazy { action<AnalAction>("anal") }
    private val analytics = mock(FirebaseAnalytics::class.java)

    @Before
    fun recordAnalytics() {
        // Reflection is needed because the field is private; reading anal here also makes the lazy
        // lookup fetch the action from the page first.
        AnalAction::class.java.getDeclaredField("analytics").apply { isAccessible = true }.set(anal, analytics)
    }

    @Test
    fun viewSendPropAndIdGoToAnalyticsAndTheEventLogger() {
        onPageThread { anal.view("shop") }
        verify(analytics).setCurrentScreen(activity, "shop", "shop")
        anal.prop("level", "3")
        verify(analytics).setUserProperty("level", "3")
        anal.id("user-1")
        verify(analytics).setUserId("user-1")

        anal.send("level_up", "{\"level\":4}")
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        verify(analytics).logEvent(eq("level_up"), bundle.capture())
        assertEquals(4, bundle.value.getInt("level"))
        // An event also reaches the event logger under the "AppEvents" tag, as package name, event
        // name and bundle.
        assertEquals("com.meltevel.lok level_up Bundle[{level=4}]", ShadowLog.getLogsForTag("AppEvents").last().msg)
    }

    @Test
    fun json2bundleKeepsStringIntAndDoubleOnly() {
        // Only string, int and double values survive; the boolean, the long too big for an int
        // (12345678901) and the array are dropped.
        val bundle = anal.json2bundle("{\"a\":\"x\",\"n\":3,\"p\":1.5,\"f\":true,\"l\":12345678901,\"o\":[]}")
        assertEquals(setOf("a", "n", "p"), bundle.keySet())
        assertEquals(3, bundle.getInt("n"))
        // Empty or malformed JSON gives an empty Bundle rather than an exception.
        assertTrue(anal.json2bundle("").isEmpty && anal.json2bundle("{bad").isEmpty)
    }
}
