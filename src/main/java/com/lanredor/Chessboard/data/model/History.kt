/*
 * Models one history row; after parsing, callers run the setters to fill display fields.
 * setDateTime reads date and writes dateTime, so it can run again. setOpenDate overwrites its own
 * input. Both pass the text through toLocalTime, which uses AppManager's formatter and the saved
 * hide-milliseconds choice. setSymbol fills symbol and currencyName from the symbol list, for rows
 * that carry only an id.
 */
package com.lanredor.Chessboard.data.model

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One history row: a position opened or closed, a money transaction, an entry order or an SL/TP
 * order (historyType, see HistoryType; 3 is money). Dates come from the server as
 * "yyyy-MM-dd HH:mm:ss.SSS" and are shifted to local time by setOpenDate and setDateTime.
 */
data class History(
    var historyType: Int = 0,
    var ticketID: Long = 0,
    var orderId: Long = 0,
    var currencyId: Int = 0,
    var currencyName: String = "",
    var type: Int = 0,
    var amount: Double = 0.0,
    var openPrice: Double = 0.0,
    var closePrice: Double = 0.0,
    var openDate: String = "",
    var date: String = "",
    var pl: Double = 0.0,
    var commission: Double = 0.0,
    var comment: String = "",
    var dateTime: String = "",
    var symbol: Symbol? = null
) {
    fun setOpenDate() {
        openDate = toLocalTime(openDate)
    }

    fun setDateTime() {
        dateTime = toLocalTime(date)
    }

    /** Entry and SL/TP rows name their symbol by id only. */
    fun setSymbol() {
        // If the id is not in the repository, symbol becomes null and currencyName keeps the
        // server's value.
        symbol = SymbolsRepository.getSymbolById(currencyId)
        symbol?.let { currencyName = it.name }
    }

    private fun toLocalTime(serverTime: String): String {
        return try {
            // A new formatter is made per call; parse throws ParseException on text that does not
            // match, which is caught below.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(serverTime)!!
            AppManager.sharedInstance().formatSystemDateTime(date, 1, 3, ATraderApp.prefs.pull("selectedServerHideMilliSecs", true))
        } catch (e: ParseException) {
            // Unparseable text, including "", is returned unchanged.
            serverTime
        }
    }
}
