/*
 * Maps a trading event name to a ToneGenerator tone and plays it for 200 ms on the notification
 * stream at volume 80, unless the mute pref is set. The generator is made on the first sound
 * played and shared through the singleton.
 */
package com.lanredor.Chessboard.utils

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import com.lanredor.Chessboard.ATraderApp

/** Plays a short tone per trading event unless the user muted sounds in settings. */
class SoundManager private constructor() {

    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }

    fun playSound(context: Context?, name: String) {
        if (ATraderApp.prefs.pull("isMuteSounds", false)) return
        // Unknown names return early, so a misspelt event name plays nothing and reports nothing.
        val tone = when (name) {
            "login" -> ToneGenerator.TONE_PROP_ACK
            "logout" -> ToneGenerator.TONE_PROP_NACK
            "selectaccount" -> ToneGenerator.TONE_PROP_BEEP
            "newposition" -> ToneGenerator.TONE_PROP_BEEP2
            "newupdateorder" -> ToneGenerator.TONE_PROP_PROMPT
            "closeposition" -> ToneGenerator.TONE_CDMA_CONFIRM
            "cancelorder" -> ToneGenerator.TONE_CDMA_ABBR_ALERT
            else -> return
        }
        toneGenerator.startTone(tone, 200)
    }

    companion object {
        private var instance: SoundManager? = null

        fun getInstance(): SoundManager? {
            if (instance == null) instance = SoundManager()
            return instance
        }
    }
}
