/*
 * Name-keyed broadcasts over java.util.Observable: each name gets its own Observable on first
 * addObserver, and posting to a name nobody observed does nothing. setChanged must precede
 * notifyObservers or Observable skips it; observers run synchronously on the posting thread.
 */
package com.lanredor.Chessboard.utils

import java.util.Observable
import java.util.Observer

/** Named notifications: observers added under a name receive each arg posted under it. */
class NotificationService private constructor() {

    private class Notification : Observable() {
        fun post(arg: Any?) {
            setChanged()
            notifyObservers(arg)
        }
    }

    private val notifications = HashMap<String, Notification>()

    fun addObserver(name: String, observer: Observer) {
        notifications.getOrPut(name) { Notification() }.addObserver(observer)
    }

    fun removeObserver(name: String, observer: Observer) {
        notifications[name]?.deleteObserver(observer)
    }

    fun postNotification(name: String, arg: Any?) {
        notifications[name]?.post(arg)
    }

    companion object {
        private val instance = NotificationService()
        fun getInstance(): NotificationService = instance
    }
}
