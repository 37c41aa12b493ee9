/*
 * Stand-in for the OneSignal push service (not served here): the device's push user id is one
 * random id, the same for every call.
 */
package com.onesignal

import java.util.UUID

object OneSignal {
    private val state = OSPermissionSubscriptionState(OSSubscriptionState(UUID.randomUUID().toString()))

    @JvmStatic
    fun getPermissionSubscriptionState() = state
}

class OSPermissionSubscriptionState(val subscriptionStatus: OSSubscriptionState)

class OSSubscriptionState(val userId: String)
