/*
 * Application subclass that, when the process starts, fills the companion's shared state: the app
 * context, a Prefs wrapper, the version name and code, and the activity lifecycle callbacks that
 * track the current activity. Other code reads these statics directly, so they hold real values
 * only after onCreate has run. Prefs reads one private preferences file through typed pull
 * overloads. It writes through a single push that picks the editor setter by the value's runtime
 * type.
 */
package com.lanredor.Chessboard

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.TraderActivityLifecycleCallbacks

class ATraderApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // appContext and prefs are lateinit, so reading either before this point throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext
        prefs = Prefs(this)
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
        val info = packageManager.getPackageInfo(packageName, 0)
        versionName = info.versionName ?: ""
        // getLongVersionCode joins versionCodeMajor and versionCode into one long on newer
        // platforms; it is kept here as text.
        versionCode = PackageInfoCompat.getLongVersionCode(info).toString()
    }

    /** Typed access to the app's shared preferences. */
    class Prefs(context: Context) {
        /**
         * The name packageName + "_preferences" is the file that the default shared preferences of
         * the app also use.
         */
        private val sp: SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

        fun pull(key: String, default: String): String = sp.getString(key, default) ?: default
        fun pull(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)
        fun pull(key: String, default: Int): Int = sp.getInt(key, default)
        // Numbers are read back through their text, so a Float pushed as 0.1 reads as 0.1.
        fun pull(key: String, default: Double): Double = sp.all[key]?.toString()?.toDoubleOrNull() ?: default
        fun pull(key: String, default: Float): Float = sp.all[key]?.toString()?.toFloatOrNull() ?: default

        /**
         * Boolean, Int, Long and Float get their own setters. Double, String and everything else
         * are stored as toString text, so push("x", 1.5) stores "1.5" and pull("x", 0.0) parses it
         * back. A null value goes to putString, which removes the key.
         */
        fun push(key: String, value: Any?) {
            val editor = sp.edit()
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                else -> editor.putString(key, value?.toString())
            }
            // apply updates the in-memory map at once and writes to disk in the background,
            // without reporting failure.
            editor.apply()
        }

        fun exists(key: String): Boolean = sp.contains(key)
    }

    companion object {
        lateinit var appContext: Context
        lateinit var prefs: Prefs
        lateinit var mainActivity: MainActivity
        var versionName = ""
        var versionCode = ""
        /**
         * A Boolean property named isDedicatedApp gets a setter named setDedicatedApp. Renaming it
         * on the JVM keeps it from clashing with the function below.
         */
        @set:JvmName("putDedicatedApp")
        var isDedicatedApp = false
        private val lifecycleCallbacks = TraderActivityLifecycleCallbacks()

        fun setDedicatedApp(dedicated: Boolean) {
            isDedicatedApp = dedicated
        }

        /**
         * Returns whatever the registered callbacks last stored, which may be null.
         */
        fun currentActivity(): Activity? = lifecycleCallbacks.currentActivity
    }
}
