/*
 * Checks NativeManager, which Unity calls with "action.method" commands. It calls the named method
 * on the registered action and returns the result as text, and on failure it returns stack-trace
 * text. Classes added with addClass are made on first use. Activity and permission results go to
 * every listener, and response and call send messages to Unity.
 */
package com.meltevel.lib.action

import android.app.Activity.RESULT_OK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class NativeManagerTest : AppTest() {
    private val manager by lazy { NativeManager.instance!! }

    /**
     * Probe keeps its request codes in a companion list shared by all instances, so the test sees
     * them whatever instance the manager made; the list outlives tests and is cleared at the start
     * of the one that uses it.
     */
    class Probe : IActivityListener, IPermissionListener {
        fun name() = "probe"

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
            results.add(requestCode)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            results.add(requestCode)
        }

        companion object {
            val results = ArrayList<Int>()
        }
    }

    @Test
    fun requestCallsTheRegisteredAction() {
        // A method with no return value answers "" and still runs, showing the toast.
        assertEquals("", manager.request("system.toast", "From Unity"))
        assertEquals("From Unity", ShadowToast.getTextOfLatestToast())
        manager.request("system.setStringProp", "x")
        // Reading a string property that holds nothing answers "".
        assertEquals("", manager.request("system.getStringProp", "name"))
    }

    @Test
    fun failuresComeBackAsStackTraceText() {
        // Each of these commands fails, and what comes back is stack-trace text that passes
        // through NativeManager.request.
        for (command in listOf("nothing.here", "system.noSuchMethod", "system.getNotify", "system.toast")) {
            val text = manager.request(command)
            assertTrue(text, text.contains("com.meltevel.lib.action.NativeManager.request("))
        }
    }

    @Test
    fun addClassMakesTheActionOnFirstUseAndResultsReachEveryListener() {
        Probe.results.clear()
        // A listener that throws is registered before Probe, which shows that its exceptions do
        // not stop results from reaching later listeners.
        manager.addAction("broken", object : IActivityListener, IPermissionListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) = error("broken")
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
                error("broken")
        })
        manager.addClass("probe", Probe::class.java)
        assertEquals("probe", manager.request("probe.name"))

        // The permission result goes through the activity and the activity result goes straight to
        // the manager; both reach Probe, in the order 7 then 8.
        activity.onRequestPermissionsResult(7, arrayOf(), intArrayOf())
        manager.onActivityResult(8, RESULT_OK, null)
        assertEquals(listOf(7, 8), Probe.results)
    }

    @Test
    fun responseAndCallMessageUnity() {
        // Response goes to Unity as Core.Response(...), and call sends the target method with its
        // parameter; both are read from the "Unity" log tag.
        manager.response("done")
        assertEquals("Core.Response(done)", unity())
        manager.call("Shop.Open", "3")
        assertEquals("Shop.Open(3)", unity())
    }
}
