/*
 * Checks the web activity at startup. It loads the start page, attaches each action as a
 * JavaScript interface named by its command prefix and registers it with NativeManager. It also
 * handles key-up events, and the push messaging service is declared and can start.
 */
package com.meltevel.lok

import android.content.Intent
import android.view.KeyEvent
import com.meltevel.lib.action.AppTest
import com.meltevel.lib.action.NativeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CallWebActivityTest : AppTest() {
    @Test
    fun startsThePageWithEveryActionAttached() {
        assertEquals("https://localhost:8000/dapp/index.html", page())

        // One method of each action that answers "" through Unity's bridge once it is registered
        val calls = mapOf("system.start" to null, "tracker.id" to "u1", "ad.full" to null, "anal.id" to "u1",
            "apple.logout" to null, "billing.check" to null, "facebook.logout" to null, "google.logout" to null)
        for ((command, param) in calls) {
            // The part of the command before the dot is the name under which the page reaches the
            // action.
            assertNotNull(command, shadowOf(activity.web).getJavascriptInterface(command.substringBefore('.')))
            val manager = NativeManager.instance!!
            // A command is sent with its parameter only when it has one, and each answers ""
            // through NativeManager.
            assertEquals(command, "", if (param == null) manager.request(command) else manager.request(command, param))
        }
    }

    @Test
    fun volumeDownReloadsAndGameKeysAreSwallowed() {
        // Volume down is consumed and reloads the page exactly once.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        for (key in listOf(KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J)) {
            // The D, F and J keys are consumed as well, so they do not reach the system.
            assertTrue(activity.onKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key)))
        }
    }

    @Test
    fun pushServiceIsDeclaredAndStarts() {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.packageName)
        val services = activity.packageManager.queryIntentServices(intent, 0)
        // The messaging intent resolves to FCMService alone; single() fails if no service or more
        // than one is declared.
        assertEquals(FCMService::class.java.name, services.single().serviceInfo.name)
        assertNotNull(Robolectric.buildService(FCMService::class.java).create().get())
    }
}
