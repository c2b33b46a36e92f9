/*
 * Remembers in currentActivity the activity that most recently went through create, start, resume
 * or pause. The stop, destroy and save-state hooks do nothing, so the field can still point to an
 * activity that has been destroyed.
 */
package com.lanredor.Chessboard.view

import android.app.Activity
import android.app.Application
import android.os.Bundle

class TraderActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    var currentActivity: Activity? = null

    /**
     * Pause also records its activity. When switching from A to B, B's later start and resume
     * overwrite A.
     */
    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
