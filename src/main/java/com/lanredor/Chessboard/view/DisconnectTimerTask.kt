/*
 * Logs the session out when the timer fires, by posting to the handler so the work runs on that
 * handler's thread rather than the timer's.
 */
package com.lanredor.Chessboard.view

import android.os.Handler
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.RedisReflection
import java.util.TimerTask

class DisconnectTimerTask(private val handler: Handler, val activity: MainActivity) : TimerTask() {
    override fun run() {
        handler.post(Runnable {
            try {
                // The activity's disconnect timer is cancelled first, then both logged-out flags
                // are set around the unsubscribe.
                activity.disconTimer.cancel()
                activity.isLoggedOut = true

                JedisClient.unSubscribe(true)
                RedisReflection.isLoggedOut = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }
}
