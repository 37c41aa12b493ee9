/*
 * Bridges analytics calls from the web page to Firebase Analytics and the Facebook app-events
 * logger. Construction creates both loggers, activates app-event tracking and turns Firebase
 * collection on, so the JavaScript-facing methods can log at once. Screen names, user properties
 * and the user ID go only to Firebase. send turns its JSON payload into a Bundle through
 * json2bundle and logs the same event to both services.
 */
package com.meltevel.lib.action

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject

class AnalAction(private val activity: CallActivity) : Action() {
    protected val TAG: String = "ANAL"
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    val pixel: AppEventsLogger

    init {
        pixel = AppEventsLogger.newLogger(activity)
        AppEventsLogger.activateApp(activity.application)
        analytics.setAnalyticsCollectionEnabled(true)
    }

    @JavascriptInterface
    fun view(name: String) {
        // JavascriptInterface calls arrive off the main thread, so the screen update is posted to
        // the UI thread. The name is used as both the screen name and the class override.
        activity.runOnUiThread { analytics.setCurrentScreen(activity, name, name) }
    }

    @JavascriptInterface
    fun send(name: String, json: String) {
        val bundle = json2bundle(json)
        analytics.logEvent(name, bundle)
        pixel.logEvent(name, bundle)
    }

    @JavascriptInterface
    fun prop(name: String, value: String) {
        analytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun id(value: String) {
        analytics.setUserId(value)
    }

    /**
     * Copies only String, Int and Double values into the Bundle. For example,
     * {"a":"x","b":3,"c":1.5,"d":true} yields a, b and c, while d is logged and skipped. Empty
     * input or malformed JSON gives an empty Bundle.
     */
    fun json2bundle(json: String): Bundle {
        if (TextUtils.isEmpty(json)) {
            return Bundle()
        }
        val bundle = Bundle()
        try {
            val obj = JSONObject(json)
            val keys: Iterator<String> = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value: Any = obj.get(key)
                if (value is String) {
                    bundle.putString(key, value)
                } else if (value is Int) {
                    bundle.putInt(key, value)
                } else if (value is Double) {
                    bundle.putDouble(key, value)
                } else {
                    Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]")
                }
            }
        } catch (e: JSONException) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
            return Bundle()
        }
        return bundle
    }
}
