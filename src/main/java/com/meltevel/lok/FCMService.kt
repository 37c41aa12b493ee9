/*
 * Extends Firebase's messaging service without overriding any callbacks, so inherited behavior
 * applies.
 */
package com.meltevel.lok

import com.google.firebase.messaging.FirebaseMessagingService

class FCMService : FirebaseMessagingService()
