/*
 * Stand-in for the Facebook event logger (not served here): what it gets is logged under the tag
 * AppEvents.
 */
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

class AppEventsLogger private constructor(private val packageName: String) {
    fun logEvent(name: String, parameters: Bundle) {
        Log.i("AppEvents", "$packageName $name $parameters")
    }

    companion object {
        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger(context.packageName)

        @JvmStatic
        fun activateApp(application: Application) {
            Log.i("AppEvents", "activateApp ${application.packageName}")
        }
    }
}
