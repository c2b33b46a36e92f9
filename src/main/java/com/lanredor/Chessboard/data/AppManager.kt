/*
 * Holds app-wide session state and helpers in one shared instance. Login data from the server
 * fills the time-zone offsets, lot precision, terms flag and API token. The selected account id
 * and FCM token are kept in preferences. Errors become toasts and callback failures, and dates are
 * shifted between local and server offsets. Open positions in TradesRepository are summed per
 * symbol into buy and sell NetDeal maps and lists. Date and amount formatting read fields that
 * setLoginData fills, so before login they use the defaults (zero offsets, two amount decimals).
 */
package com.lanredor.Chessboard.data

import android.content.ContentValues.TAG
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.NetDeal
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.model.response.LoginResponse
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Only the companion's instance is shared; the constructor is public, so any other instance made
 * elsewhere holds separate state.
 */
class AppManager {
    companion object {
        private val sharedInstance = AppManager()

        /**
         * The instance is built once, when the companion object is initialized; this method only
         * returns it.
         */
        @Synchronized
        fun sharedInstance(): AppManager {
            return sharedInstance
        }
    }

    fun clearData() {
    }

    var jsonServerUrl = "https://www.trading-vendor.example/serials/"
    var baseUrl = ""
    var currentServerName = ""
    var userName = ""
    var password = ""

    // Logged in user scope
    var userTypeId = 1
    /**
     * Offsets are hours and may be fractional; formatSystemDateTime turns the fractional part into
     * minutes.
     */
    var gmtOffSet = 0.0
    var isMultiSession = false
    var serverGmtOffset = 0.0
    /**
     * Decimal places used by formatAmount; replaced by amountScaleValue in setLoginData.
     */
    var validLotsLocation = 2

    var loggedInUserId = ""
    var selectedAccountId: String? = null
    var isJedisRunning = false
    var showSummaryBottom = false
    var toolBarText: TextView? = null

    /**
     * Copies the login response into this shared state and hands the token to RetrofitClient. Date
     * and amount formatting depend on the offsets and scale set here.
     */
    fun setLoginData(response: LoginResponse) {
        RetrofitClient.token = response.data.token
        userTypeId = response.data.userTypeId.toInt()
        gmtOffSet = response.data.gmtOffset.toDouble()
        isMultiSession = response.data.isMultiSession
        serverGmtOffset = response.data.serverGmtOffset.toDouble()
        validLotsLocation = response.data.amountScaleValue
        isTermsAccepted = response.data.termsAccepted
    }

    /**
     * Keeps the stored account id if it belongs to one of the given users, otherwise stores the
     * first user's id. loggedInUserId is then read back from preferences. The list must not be
     * empty when the stored id is absent, or userIds[0] throws.
     */
    fun setSelectedUserId(users: List<User>) {
        val userIds = users.map { it.id }
        if (!userIds.contains(ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", ""))) {
            ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", userIds[0])
        }
        loggedInUserId = ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", "")
    }

    /**
     * A cached FCM_TOKEN is sent at once. Otherwise the token is fetched asynchronously from
     * Firebase and sent in the completion listener. A failed fetch only logs and sends nothing.
     */
    fun fetchDeviceToken() {
        var token = ATraderApp.prefs.pull("FCM_TOKEN", "")
        if (token.isEmpty()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                token = "${task.result}"
                sendDeviceToken(token)
            }
        } else {
            sendDeviceToken(token)
        }
    }

    /**
     * Holds the most recent send call; each sendDeviceToken replaces it.
     */
    private lateinit var mSendTokenCall: Call<BaseResponse>
    private fun sendDeviceToken(token: String) {
        mSendTokenCall =
            RetrofitClient.apiInterface.sendDeviceToken(DataModel.SendDeviceTokenRequestModel(token, "android"))
        mSendTokenCall.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>,
            ) {
                // Retrofit calls onResponse for any HTTP reply, including error status codes. Only
                // transport failures reach onFailure and show a toast.
                Log.d("FCM", "Sent FCM token successfully.")
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                showError(t, null)
            }
        })
    }

    // Error
    fun showError(t: Throwable, callback: RequestCallBack?) {
        // Default text shown when nothing more specific is found.
        var errorText = ATraderApp.appContext.getString(R.string.request_error_msg)

        // A throwable with no message shows the default request error text.
        var errorMessage = t.message ?: errorText

        // Text containing "message" that parses as a JSON object with a "message" field is
        // replaced by that field's value for the checks below; other text is kept as it is.
        if (errorMessage.contains("message")) {
            try {
                // A parse error, a non-object value or a missing "message" field is caught and
                // printed, and errorMessage keeps the raw text.
                val jsonObject = JsonParser().parse(errorMessage).asJsonObject
                errorText = jsonObject.get("message").asString
                errorMessage = errorText
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Matching ignores case. Each check tests the text left by the previous step, so a later
        // match replaces an earlier one.
        if (errorMessage.contains("failed to connect to", true)) {
            errorText = ATraderApp.appContext.getString(R.string.failed_connect_server)
            errorMessage = errorText
        }

        if (errorMessage.contains("not found", true)) {
            errorText = "Something went wrong."
            errorMessage = errorText
        }

        // The callback gets a new Throwable carrying the final display text, not the original t.
        Toast.makeText(ATraderApp.appContext, errorMessage, Toast.LENGTH_SHORT).show()
        callback?.onFailure(t = Throwable(errorMessage))
    }

    /**
     * Takes a raw error body. A null or empty body, or JSON without a string "message", keeps the
     * default text. For example, {"message":"User not found"} yields "User not found", which the
     * "not found" check then turns into "Something went wrong.".
     */
    fun showError(errorJson: String?, callback: RequestCallBack? = null) {
        var errorText = ATraderApp.appContext.getString(R.string.request_error_msg)

        try {
            if (!errorJson.isNullOrEmpty() && errorJson.isNotEmpty()) {
                val jsonObject = JsonParser().parse(errorJson).asJsonObject
                errorText = jsonObject.get("message").asString
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (errorText.contains("failed to connect to", true)) {
            errorText = ATraderApp.appContext.getString(R.string.failed_connect_server)
        }

        if (errorText.contains("not found", true)) {
            errorText = "Something went wrong."
        }

        Toast.makeText(ATraderApp.appContext, errorText, Toast.LENGTH_SHORT).show()
        callback?.onFailure(t = Throwable(errorText))
    }

    // Date format
    fun formatSystemDateTime(
        date: Date,
        fromServerORtoServerORSame: Int,
        formatType: Int,
        hideMilliSecs: Boolean,
    ): String {
        var gmtOffSetDiff = 0.0
        val calender = Calendar.getInstance()
        calender.time = date

        // Mode 1 adds local minus server offset (server time to local), mode 2 subtracts it (local
        // to server). Mode 0 and any other value leave the date unshifted.
        when (fromServerORtoServerORSame) {
            0 -> gmtOffSetDiff = 0.0
            1 -> gmtOffSetDiff = (gmtOffSet - serverGmtOffset)
            2 -> gmtOffSetDiff = (serverGmtOffset - gmtOffSet)
        }

        // Kotlin's % keeps the sign, so hours and minutes move the same way. For example, diff 3.5
        // gives +3 h +30 min, and -3.5 gives -3 h -30 min.
        val min = ((gmtOffSetDiff % 1) * 60).toInt()
        calender.add(Calendar.HOUR_OF_DAY, (gmtOffSetDiff).toInt()) // Change the hours
        calender.add(Calendar.MINUTE, min) // Change the minutes

        // Milliseconds are appended only when hideMilliSecs is false
        val formatter = when (formatType) {
            // No locale or zone is passed, so the device defaults apply. Type 1 is date only, type
            // 2 is time only, and any other value gives both.
            1 -> SimpleDateFormat("yyyy-MM-dd")
            2 -> if (hideMilliSecs) SimpleDateFormat("HH:mm:ss") else SimpleDateFormat("HH:mm:ss.SSS")
            else -> if (hideMilliSecs) SimpleDateFormat("yyyy-MM-dd HH:mm:ss") else SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        }

        return formatter.format(calender.time)
    }

    //Trades logic
    var ntBuyPositions = HashMap<Int, NetDeal>()
    var ntSellPositions = HashMap<Int, NetDeal>()
    /**
     * Filled by initNetDeals from the maps above.
     */
    var buyNetDeals = ArrayList<NetDeal>()
    var sellNetDeals = ArrayList<NetDeal>()

    /**
     * Linear search over open positions; returns null when no ticket matches.
     */
    fun getPositionByTicketId(ticketId: Long): Trade? {
        return TradesRepository.mPositions.firstOrNull { it.ticketID == ticketId }
    }

    /**
     * Locale.US keeps '.' as the decimal separator on every device.
     */
    fun formatMoney(money: Double): String {
        return String.format(Locale.US, "%.2f", money)
    }

    /**
     * For example, with validLotsLocation 2, the value 1.5 becomes "1.50".
     */
    fun formatAmount(amount: Double): String {
        return String.format(Locale.US, "%." + validLotsLocation + "f", amount)
    }

    fun formatPrice(price: Double, symbol: Symbol): String {
        return String.format(Locale.US, "%." + symbol.decimalDigits + "f", price)
    }

    /**
     * Each position's price and P/L are recalculated before its pl is added, so the total uses
     * fresh values. An empty list stores 0.0 as totalPL.
     */
    fun updatePLCurrentPriceForAllPositions(formatTime: Boolean = false) {
        val posList = TradesRepository.mPositions
        var totalPL = 0.0

        posList.forEach {
            it.calculateCurrentPrice(doCalcPL = true)
            totalPL += it.pl
            if (formatTime) {
                it.setPosDateTime()
            }
        }

        FSRepository.mFs.totalPL = totalPL
    }

    /**
     * Same refresh as for positions, but no total is kept.
     */
    fun updatePLCurrentPriceForAllEntryOrders(formatTime: Boolean = false) {
        val posList = TradesRepository.mEntryOrders
        posList.forEach {
            it.calculateCurrentPrice(doCalcPL = true)
            if (formatTime) {
                it.setOrderDateTime()
            }
        }
    }

    fun updatePLCurrentPriceForAllSltpOrders(formatTime: Boolean = false) {
        val posList = TradesRepository.mSltpOrders
        posList.forEach {
            it.calculateCurrentPrice(doCalcPL = true)
            if (formatTime) {
                it.setOrderDateTime()
            }
        }
    }

    /**
     * Rebuilds per-symbol net deals from open positions. A NetDeal from the previous lists is
     * reused for the same symbol and reset with clearData, rather than a new one being made.
     */
    fun initNetDeals() {
        val prev_buyNetDeals = ArrayList(buyNetDeals)
        val prev_sellNetDeals = ArrayList(sellNetDeals)
        sellNetDeals.clear()
        buyNetDeals.clear()
        try {
            // Groups by side, then by symbol id; null when no position of that side exists.
            val symbolBuy = TradesRepository.mPositions.groupBy { it.posType }[PosType.BUY.value]?.groupBy { it.resolvedSymbol.id }
            val symbolSell = TradesRepository.mPositions.groupBy { it.posType }[PosType.SELL.value]?.groupBy { it.resolvedSymbol.id }
            ntBuyPositions.clear()
            ntSellPositions.clear()

            symbolBuy?.forEach { (k, v) ->
                var newNetDeal = prev_buyNetDeals.firstOrNull { it.symbolId == k } ?: NetDeal()
                newNetDeal.clearData()
                // Symbols unknown to SymbolsRepository get no net deal at all.
                SymbolsRepository.getSymbolById(k)?.run {
                    newNetDeal.symbolName = this.name
                    newNetDeal.symbolId = this.id
                    newNetDeal.setType(PosType.BUY, true)
                    // The net current price is taken from the first position in the group.
                    newNetDeal.setCurrentPrice(BigDecimal(v[0].currentPrice))
                    newNetDeal.symbolPipLocation = this.decimalDigits
                    newNetDeal.sourcePositions.addAll(v)
                    newNetDeal.netRequiredMargin = 0.0
                    ntBuyPositions[k] = newNetDeal
                    v.forEach {
                        // Only the still-open part (posAmount minus posClosedAmount) is summed,
                        // together with each position's pl.
                        newNetDeal.setAmount(newNetDeal.getAmount().add(BigDecimal(it.posAmount - it.posClosedAmount)), true)
                        newNetDeal.setProfitLoss(newNetDeal.getProfitLoss().add(BigDecimal(it.pl)))
                    }
                }
            }
            symbolSell?.forEach { (k, v) ->
                var newNetDeal = prev_sellNetDeals.firstOrNull { it.symbolId == k } ?: NetDeal()
                newNetDeal.clearData()
                SymbolsRepository.getSymbolById(k)?.run {
                    newNetDeal.symbolName = this.name
                    newNetDeal.symbolId = this.id
                    newNetDeal.setType(PosType.SELL, true)
                    newNetDeal.setCurrentPrice(BigDecimal(v[0].currentPrice))
                    newNetDeal.symbolPipLocation = this.decimalDigits
                    newNetDeal.sourcePositions.addAll(v)
                    newNetDeal.netRequiredMargin = 0.0
                    ntSellPositions[k] = newNetDeal
                    v.forEach {
                        newNetDeal.setAmount(newNetDeal.getAmount().add(BigDecimal(it.posAmount - it.posClosedAmount)), true)
                        newNetDeal.setProfitLoss(newNetDeal.getProfitLoss().add(BigDecimal(it.pl)))
                    }
                }
            }
            // The average open price is weighted by open amount at scale 10. For example, 1.0 at
            // 1.1000 and 3.0 at 1.2000 gives (1.1 + 3.6) / 4 = 1.175.
            ntBuyPositions.forEach {
                var totalOpenPriceAmount = BigDecimal.ZERO
                var totalClosePriceAmount = BigDecimal.ZERO
                var totalComm = BigDecimal.ZERO
                it.value.sourcePositions.forEach {
                    if (it.posType == PosType.BUY.value) {
                        totalOpenPriceAmount = totalOpenPriceAmount.add(BigDecimal.valueOf(it.posPrice).multiply(BigDecimal.valueOf((it.posAmount - it.posClosedAmount))))
                        totalClosePriceAmount = totalClosePriceAmount.add(BigDecimal.valueOf(it.posAmount - it.posClosedAmount))
                        totalComm = totalComm.add(BigDecimal.valueOf(it.commission))
                    }
                }

                // A zero open total sets the average to 0, because BigDecimal division by zero
                // throws.
                if (totalClosePriceAmount.compareTo(BigDecimal.ZERO) == 0) {
                    it.value.setAverageOpenPrice(BigDecimal.ZERO, true)
                } else {
                    it.value.setAverageOpenPrice(totalOpenPriceAmount.divide(totalClosePriceAmount, 10, RoundingMode.HALF_UP), true)
                }

                // Summed commission is stored with its sign flipped.
                totalComm = totalComm.multiply(BigDecimal.valueOf(-1))
                it.value.setCommission(totalComm)

                // When buy is at least sell, the buy deal's net is buy minus sell; otherwise it is
                // not set here. For example, buy 5 and sell 3 gives net 2.
                if (ntSellPositions.containsKey(it.value.symbolId)) {
                    if (it.value.getAmount().compareTo(ntSellPositions[it.value.symbolId]!!.getAmount()) >= 0) {
                        it.value.setNetHedged(it.value.getAmount().subtract(ntSellPositions[it.value.symbolId]!!.getAmount()))
                    }
                } else {
                    it.value.setNetHedged(it.value.getAmount())
                }

                // Lists are filled in map iteration order, which HashMap does not fix.
                buyNetDeals.add(it.value)
            }
            ntSellPositions.forEach {
                var totalOpenPriceAmount = BigDecimal.ZERO
                var totalClosePriceAmount = BigDecimal.ZERO
                var totalComm = BigDecimal.ZERO
                it.value.sourcePositions.forEach {
                    if (it.posType == PosType.SELL.value) {
                        totalOpenPriceAmount = totalOpenPriceAmount.add(BigDecimal.valueOf(it.posPrice).multiply(BigDecimal.valueOf((it.posAmount - it.posClosedAmount))))
                        totalClosePriceAmount = totalClosePriceAmount.add(BigDecimal.valueOf(it.posAmount - it.posClosedAmount))
                        totalComm = totalComm.add(BigDecimal.valueOf(it.commission))
                    }
                }

                if (totalClosePriceAmount.compareTo(BigDecimal.ZERO) == 0) {
                    it.value.setAverageOpenPrice(BigDecimal.ZERO, true)
                } else {
                    it.value.setAverageOpenPrice(totalOpenPriceAmount.divide(totalClosePriceAmount, 10, RoundingMode.HALF_UP), true)
                }

                totalComm = totalComm.multiply(BigDecimal.valueOf(-1))
                it.value.setCommission(totalComm)

                if (ntBuyPositions.containsKey(it.value.symbolId)) {
                    // Strictly greater here, so equal buy and sell amounts set net only on the buy
                    // side (to 0).
                    if (it.value.getAmount().compareTo(ntBuyPositions[it.value.symbolId]!!.getAmount()) > 0) {
                        // Sell net is negative. For example, sell 5 against buy 3 gives -2.
                        it.value.setNetHedged(it.value.getAmount().subtract(ntBuyPositions[it.value.symbolId]!!.getAmount()).negate())
                    }
                } else {
                    it.value.setNetHedged(it.value.getAmount().negate())
                }

                sellNetDeals.add(it.value)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Maps the server's default frequency choice (0 to 5) to an index into getUpdateFrequency's
     * table; unknown values fall back to 2. A stored "updateFrequencyId" takes precedence over
     * this default.
     */
    fun getUpdateFrequencyId(): Int {
        var defaultFrequencyId = 0
        val selectedServerDefaultFrequency = ATraderApp.prefs.pull("selectedServerDefaultFrequency", defaultFrequencyId)
        when (selectedServerDefaultFrequency) {
            0 -> defaultFrequencyId = 2
            1 -> defaultFrequencyId = 0
            2 -> defaultFrequencyId = 1
            3 -> defaultFrequencyId = 2
            4 -> defaultFrequencyId = 3
            5 -> defaultFrequencyId = 4
            else -> defaultFrequencyId = 2
        }
        return ATraderApp.prefs.pull("updateFrequencyId", defaultFrequencyId)
    }

    /**
     * A stored "updateFrequency" wins. Otherwise the value comes from the table, so the id must
     * lie in 0..4; for example, id 0 gives 100.
     */
    fun getUpdateFrequency(): Int {
        val frequenciesValues = intArrayOf(100, 250, 500, 750, 1000)
        return ATraderApp.prefs.pull("updateFrequency", frequenciesValues[getUpdateFrequencyId()])
    }

    var expandedNetDeal: String = ""
    /**
     * The key is symbol name plus position type text, compared ignoring case.
     */
    fun isExpandedNetDeal(netDeal: NetDeal): Boolean {
        return "${netDeal.symbolName}${netDeal.positionTypeText}".equals(expandedNetDeal, true)
    }

    /**
     * Falls back to "en" when no language is stored.
     */
    fun currentLanguage(): String {
        return ATraderApp.prefs.pull("selectedLanguage", "en")
    }

    // Terms and conditions
    var isTermsAccepted = true
}
