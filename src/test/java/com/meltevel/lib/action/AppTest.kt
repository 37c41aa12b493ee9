package com.meltevel.lib.action

import android.os.Looper
import com.meltevel.lok.CallWebActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/**
 * Starts the app as its launcher does; the actions are reached as page script reaches them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: CallWebActivity

    @Before
    fun startApp() {
        NativeManager._instance = null
        activity = Robolectric.buildActivity(CallWebActivity::class.java).setup().get()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> action(name: String) = shadowOf(activity.web).getJavascriptInterface(name) as T

    // What the page was sent last
    fun page(): String = shadowOf(activity.web).lastLoadedUrl

    fun unity(): String = ShadowLog.getLogsForTag("Unity").last().msg

    // Page script calls from its own thread; what that posts runs on the UI thread
    fun onPageThread(call: () -> Unit) {
        thread { call() }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
