/*
 * Checks the tracker action, which sends screens, user properties, ids and events to
 * FirebaseAnalytics, sends listed events to AppsFlyer and reports AdBrix purchases; its JSON
 * helpers are checked as well. Before each test the private analytics field is swapped for a mock
 * by reflection. track() wraps each event in a static mock, so AppsFlyerLib.getInstance() returns
 * the mock only for that call, and closing it restores the static method.
 */
package com.meltevel.lib.action

import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.shadows.ShadowLog

class TrackerActionTest : AppTest() {
    private val tracker by lazy { action<TrackerAction>("tracker") }
    private val analytics = mock(FirebaseAnalytics::class.java)
    private val appsFlyer = mock(AppsFlyerLib::class.java)

    @Before
    fun recordAnalytics() {
        TrackerAction::class.java.getDeclaredField("analytics").apply { isAccessible = true }.set(tracker, analytics)
    }

    /**
     * Event data is an event name, optionally followed by ":" and JSON.
     */
    private fun track(data: String) = mockStatic(AppsFlyerLib::class.java).use {
        it.`when`<AppsFlyerLib> { AppsFlyerLib.getInstance() }.thenReturn(appsFlyer)
        tracker.event(data)
    }

    @Test
    fun viewPropertyAndIdGoToAnalytics() {
        onPageThread { tracker.view("shop") }
        verify(analytics).setCurrentScreen(activity, "shop", "shop")
        tracker.property("level", "3")
        verify(analytics).setUserProperty("level", "3")
        tracker.id("user-1")
        verify(analytics).setUserId("user-1")
    }

    @Test
    fun purchaseIsLoggedAndTrackedAtThePriceOfItsCostCode() {
        // A purchase logs its JSON to analytics and, priced by its costCode, is tracked on
        // AppsFlyer as af_purchase at 4.99 USD with content type Package.
        track("purchase:{\"product_id\":\"lok_pkg_2\",\"costCode\":2}")
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        verify(analytics).logEvent(eq("purchase"), bundle.capture())
        assertEquals("lok_pkg_2", bundle.value.getString("product_id"))
        verify(appsFlyer).trackEvent(activity.applicationContext, "af_purchase",
            mapOf("af_revenue" to 4.99f, "af_content_type" to "Package", "af_content_id" to "lok_pkg_2", "af_currency" to "USD"))
    }

    @Test
    fun listedEventsGoToAttributionOthersOnlyToAnalytics() {
        // A listed event like login goes to AppsFlyer with its JSON as a map; open_shop goes to
        // analytics only, which verifyNoMoreInteractions confirms.
        track("login:{\"method\":\"google\"}")
        track("open_shop")
        verify(analytics).logEvent(eq("open_shop"), ArgumentCaptor.forClass(Bundle::class.java).capture())
        verify(appsFlyer).trackEvent(activity.applicationContext, "login", mapOf("method" to "google"))
        verifyNoMoreInteractions(appsFlyer)
    }

    @Test
    fun badPurchaseDataThrowsToTheCaller() {
        // A purchase with no JSON throws NullPointerException, one without costCode throws
        // JSONException, and costCode 10 is outside the price table; each is thrown to the caller
        // before AppsFlyer is reached.
        assertThrows(NullPointerException::class.java) { track("purchase") }
        assertThrows(JSONException::class.java) { track("purchase:{\"product_id\":\"lok_pkg_1\"}") }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { track("purchase:{\"product_id\":\"p\",\"costCode\":10}") }
        verifyNoInteractions(appsFlyer)
    }

    @Test
    fun jsonRules() {
        // Empty text, a JSON array and malformed text all give null instead of throwing.
        assertNull(tracker.str2json(""))
        assertNull(tracker.str2json("[1]"))
        assertNull(tracker.str2json("{bad"))
        val json = tracker.str2json("{\"s\":\"x\",\"i\":1,\"d\":1.5,\"b\":true,\"l\":12345678901,\"o\":{}}")
        val bundle = tracker.json2bundle(json)
        // The Bundle keeps only string, int and double values, while the map keeps all six keys.
        assertEquals(setOf("s", "i", "d"), bundle.keySet())
        assertEquals(1.5, bundle.getDouble("d"), 0.0)
        assertEquals(setOf("s", "i", "d", "b", "l", "o"), tracker.json2map(json).keys)
        // A null JSON gives an empty Bundle and an empty map.
        assertTrue(tracker.json2bundle(null).isEmpty && tracker.json2map(null).isEmpty())
    }

    @Test
    fun adBrixPurchaseIsReported() {
        // The AdBrix purchase is logged with product id, quantity 1, price, the "US_USD" currency
        // and the payment method.
        tracker.trackAdBrixPurchase("lok_pkg_1", 0.99)
        assertEquals("purchase lok_pkg_1 [lok_pkg_1 x1 0.99 US_USD] 0.99 0.0 0.0 MobilePayment",
            ShadowLog.getLogsForTag("AdBrix").last().msg)
    }
}
