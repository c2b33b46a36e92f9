// Stand-in for the broker's servers: the records kept in memory. Serialized fields carry the JSON
// names of the app's models (data/model); @Transient fields stay on the server.
package com.lanredor.broker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow
import kotlin.math.roundToLong

/** Server time, "yyyy-MM-dd HH:mm:ss.SSS" in UTC (the login reports serverGmtOffset 0). */
fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

fun round(x: Double, digits: Int = 2): Double = 10.0.pow(digits).let { (x * it).roundToLong() / it }

class Fail(val code: Int, message: String) : Exception(message)

class Login(val userName: String, var password: String, val email: String, val firstName: String, val lastName: String) {
    var verified = false
    var verifyToken = ""
    var termsAccepted = false
    var deviceToken = ""
    val accounts = mutableListOf<Account>()
}

class Account(val id: Int, val login: Login, val parentId: Long, val demo: Boolean, var balance: Double) {
    var credit = 0.0
    val currencyPolicyId = 1
    val genericPolicyId = 1
}

/** A symbol (currencyTypeId 1) or a group of symbols (2); bid/ask are the source prices. */
class Symbol(
    val id: Int, val name: String, val description: String, val parentId: Int, val currencyTypeId: Int,
    val decimalDigits: Int = 5, val contractSize: Double = 100000.0, val directCalculation: Boolean = true,
    var bid: Double = 0.0, @Transient val volatility: Double = 3.0
) {
    val amountUnitId = 1
    val referenceCurrencyId = 1
    val refDirectCalculation = false
    val spreadFromBid = false
    val spread = 2.0
    val expiryDate = "9999-12-31"
    val buyOnly = true
    val sellOnly = true
    var ask = if (bid == 0.0) 0.0 else round(bid + spread / 10.0.pow(decimalDigits), decimalDigits)
    var high = bid
    var low = bid
    var time = now()
}

class CurrencyPolicy(
    val currencyId: Int, val spread: Double, val minimumAmountPerDeal: Double = 0.01,
    val maximumAmountPerDeal: Double = 50.0, val maximumQuantity: Double = 100.0,
    val openCommissionValue: Double = 0.0, val closedCommissionValue: Double = 0.0,
    val limitOffset: Double = 10.0, val stopOffset: Double = 10.0,
    val limitOffsetTypeId: Int = 1, val stopOffsetTypeId: Int = 1
)

/** The app reads no field of a generic policy; leverage sets the margin of positions here. */
class GenericPolicy(val id: Int, val name: String, val leverage: Double)

/** A position (ticketID > 0), an entry order (orderType 1-4) or an SL/TP order (orderType 5). */
class Trade(@Transient val accountId: Int) {
    var ticketID = -1L
    var posCurrencyId = 0
    var posDate = ""
    var posOpenAmount = 0.0
    var posAmount = 0.0
    var posClosedAmount = 0.0
    var posPrice = 0.0
    var posType = 0
    var posComment = ""
    var posIsOnHold = false
    var openCommission = 0.0
    var orderSLPrice = 0.0
    var orderTPPrice = 0.0
    var orderType = 0
    var orderComment = ""
    var orderAmount = 0.0
    var orderPrice = 0.0
    var orderDate = ""
    var orderIsHit = false
    var orderCurrencyId = 0
    var orderId = -1L
    var posTicketID = -1L
}

/** historyType: 1 open, 2 close, 3 money, 4 entry order, 5 SL/TP order. */
class History(
    @Transient val accountId: Int, val historyType: Int, val currencyId: Int, val currencyName: String,
    val type: Int, val amount: Double, val comment: String, val ticketID: Long = 0, val orderId: Long = 0,
    val openPrice: Double = 0.0, val closePrice: Double = 0.0, val openDate: String = "",
    val pl: Double = 0.0, val commission: Double = 0.0, val date: String = now()
)

data class Mail(
    @Transient val owner: String, val mailId: Int, val senderUsername: String, val mailSubject: String,
    val mailBody: String, val mailDate: String = now(), var isRead: Boolean = false
)
