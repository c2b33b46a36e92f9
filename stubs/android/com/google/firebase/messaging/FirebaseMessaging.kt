// Stand-in for com.google.firebase.messaging.FirebaseMessaging: the push service can't be reached here (no Google project, no network); only the members the app calls.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {
    /** The device's push token: the task fails, as no push service is reachable. */
    val token: Task<String>
        get() = Task(null, IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
