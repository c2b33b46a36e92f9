/*
 * Serves the server picker. It reads the servers that ServersRepository last fetched, filters them
 * by company name, and records the chosen server's name and URL in preferences. It keeps no list
 * of its own, so each call sees the latest fetch.
 */
package com.lanredor.Chessboard.view.viewmodel

import androidx.lifecycle.ViewModel
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.data.repository.ServersRepository

class ServerListViewModel : ViewModel() {

    /**
     * Read afresh on each access, so it shows whatever the last server fetch stored.
     */
    val serverList: List<Server>
        get() = ServersRepository.getInstance().allServers.value ?: emptyList()

    /**
     * Servers whose company name contains the text, ignoring case.
     */
    fun getSearchedServersList(text: String): List<Server> {
        return serverList.filter { it.companyName.contains(text, ignoreCase = true) }
    }

    fun addServerToSharedPref(server: Server) {
        // The name and the URL are stored under separate keys, with one push each.
        ATraderApp.prefs.push("SERVER_NAMES", server.companyName)
        ATraderApp.prefs.push("SERVER_URLS", server.serverUrl)
    }
}
