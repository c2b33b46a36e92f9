/*
 * True only when some network is active and reports itself connected; no active network gives
 * false.
 */
package com.lanredor.Chessboard.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    fun isConnectionAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
