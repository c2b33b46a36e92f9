// Stand-in for com.google.firebase.messaging.FirebaseMessaging: no Google project or push service is reachable here, so it hands out its own registration token; only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** A random token, made once per run, as the push service registers a device once. */
    private val registrationToken = UUID.randomUUID().toString()

    /** The device's push token, in a task that has succeeded. */
    val token: Task<String>
        get() = Task(registrationToken, null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
