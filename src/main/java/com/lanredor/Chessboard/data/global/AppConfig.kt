/*
 * Applies saved display preferences and exposes the device id, or "" when the platform returns
 * none. Night mode is set process-wide through AppCompatDelegate, defaulting to off.
 * Keep-screen-on is a flag on one activity's window, so it must be applied to each activity.
 */
package com.lanredor.Chessboard.data.global

import android.app.Activity
import android.provider.Settings
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import com.lanredor.Chessboard.ATraderApp

object AppConfig {
    val androidId: String
        get() = Settings.Secure.getString(ATraderApp.appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Applies the saved display settings to an activity: night mode and keep-screen-on. */
    fun setActivityModes(activity: Activity) {
        AppCompatDelegate.setDefaultNightMode(
            if (ATraderApp.prefs.pull("is_night_mode", false)) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO
        )
        // A missing key counts as on, so the screen stays awake until the user turns it off.
        if (ATraderApp.prefs.pull("isAlwaysOn", true)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
