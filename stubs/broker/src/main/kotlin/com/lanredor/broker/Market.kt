// Stand-in for the broker's servers: accounts, symbols and policies, trading, history and mail, in
// memory. Every change is announced through [publish] (channel, JSON) with the tokens the app reads.
package com.lanredor.broker

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.Random
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

/**
 * All state lives in memory only, so a restart brings back the seeded logins and loses trades,
 * mail and sessions. Calls are not synchronized here; Broker wraps each request and each tick in
 * this object's lock.
 */
class Market(val publish: (String, String) -> Unit) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var nextId = 1000L
    private val random = Random()
    val logins = mutableListOf<Login>()
    private val sessions = mutableMapOf<String, Login>()
    val symbols = listOf(
        Symbol(100, "Forex", "Currencies", 0, 2), Symbol(101, "Metals", "Precious metals", 0, 2),
        Symbol(2, "EURUSD", "Euro vs US Dollar", 100, 1, bid = 1.08500),
        Symbol(3, "GBPUSD", "Pound vs US Dollar", 100, 1, bid = 1.26500),
        Symbol(4, "USDJPY", "US Dollar vs Yen", 100, 1, 3, directCalculation = false, bid = 151.200),
        Symbol(5, "XAUUSD", "Gold vs US Dollar", 101, 1, 2, 100.0, bid = 2350.00, volatility = 8.0)
    )
    private val currencyPolicies = mapOf(1 to listOf(CurrencyPolicy(2, 20.0), CurrencyPolicy(3, 24.0),
        CurrencyPolicy(4, 20.0), CurrencyPolicy(5, 40.0, maximumAmountPerDeal = 10.0)))
    private val genericPolicies = mapOf(1 to GenericPolicy(1, "Standard", 100.0))
    val positions = mutableListOf<Trade>()
    val entryOrders = mutableListOf<Trade>()
    val sltpOrders = mutableListOf<Trade>()
    val histories = mutableListOf<History>()
    val mails = mutableListOf<Mail>()

    init {
        val demo = addLogin("demo", "demo123", "demo@example.com", "Demo", "Trader", 10000.0)
        addAccount(demo, 1, 5000.0)
        addLogin("demo2", "demo123", "demo2@example.com", "Second", "Trader", 10000.0)
        // Seeded logins start verified and with terms accepted, so they can log in at once.
        // Signed-up logins must first send back the printed token.
        logins.forEach { it.verified = true; it.termsAccepted = true }
        mails += Mail("demo", (++nextId).toInt(), "system", "Welcome", "Your demo accounts are ready.")
    }

    private fun addLogin(user: String, pw: String, email: String, first: String, last: String, deposit: Double) =
        Login(user, pw, email, first, last).also { logins += it; addAccount(it, 1, deposit) }

    private fun addAccount(login: Login, parentId: Long, deposit: Double) {
        val account = Account((++nextId).toInt(), login, parentId, true, deposit)
        login.accounts += account
        histories += History(account.id, 3, 0, "", 1, deposit, "Deposit")
        event("11", account.id, mapOf("" to "1", "trxAmount" to deposit))
    }

    private fun event(token: String, accountId: Int, data: Any) = publish("clients_reflection",
        gson.toJson(mapOf("FUNCTION_TOKEN" to token, "AFFECTED_ID" to accountId.toString(), "data" to data)))

    fun reply(data: Any?, message: String = "") = mapOf("message" to message, "data" to data)

    // ---- sessions and accounts ----

    fun session(token: String?) = sessions[token] ?: throw Fail(401, "Session expired, please log in again")

    fun login(b: JsonObject): Any {
        val login = logins.find { it.userName.equals(b.s("userName"), true) && it.password == b.s("password") }
            ?: throw Fail(401, "Wrong user name or password")
        if (!login.verified) throw Fail(403, "Email not verified")
        val token = UUID.randomUUID().toString()
        // Sessions here never expire: a token stays valid until logout or a restart.
        sessions[token] = login
        return reply(mapOf("token" to token, "userTypeId" to 1, "gmtOffset" to 0.0, "serverGmtOffset" to 0.0,
            "isMultiSession" to true, "amountScaleValue" to 2, "termsAccepted" to login.termsAccepted))
    }

    fun logout(token: String?): Any = reply(null, "Logged out").also { sessions.remove(token) }

    fun signUp(b: JsonObject): Any {
        if (logins.any { it.userName.equals(b.s("userName"), true) }) throw Fail(400, "User name is taken")
        if (logins.any { it.email.equals(b.s("email"), true) }) throw Fail(400, "E-mail is already registered")
        if (b.s("userName").isEmpty() || b.s("password").isEmpty()) throw Fail(400, "User name and password are required")
        val login = Login(b.s("userName"), b.s("password"), b.s("email"), b.s("firstName"), b.s("lastName"))
        logins += login
        addAccount(login, b.get("parentId")?.asLong ?: 1, b.d("deposit"))
        sendToken(login)
        return reply(null, "Account created, a verification token was sent to ${login.email}")
    }

    /** Stands for the e-mail: the token is printed and kept on the login. */
    private fun sendToken(login: Login) {
        // The code is a six-digit number, from 100000 to 999999.
        login.verifyToken = (100000 + random.nextInt(900000)).toString()
        println("verification token for ${login.email}: ${login.verifyToken}")
    }

    private fun byEmail(email: String) = logins.find { it.email.equals(email, true) } ?: throw Fail(404, "Unknown e-mail")

    fun verifyEmail(b: JsonObject): Any {
        val login = byEmail(b.s("email"))
        if (login.verifyToken.isEmpty() || login.verifyToken != b.s("token")) throw Fail(400, "Invalid token")
        login.verified = true
        login.verifyToken = ""
        return reply(null, "E-mail verified")
    }

    fun resendToken(email: String): Any {
        val login = byEmail(email)
        if (login.verified) throw Fail(400, "E-mail is already verified")
        sendToken(login)
        return reply(null, "A new token was sent to ${login.email}")
    }

    fun changePassword(login: Login, b: JsonObject): Any {
        if (b.s("currentPassword") != login.password) throw Fail(400, "Current password is wrong")
        if (b.s("newPassword").isEmpty() || b.s("newPassword") != b.s("confirmPassword")) throw Fail(400, "New passwords do not match")
        login.password = b.s("newPassword")
        return reply(true, "Password changed")
    }

    fun acceptTerms(login: Login): Any = reply(true, "Terms accepted").also { login.termsAccepted = true }

    fun deviceToken(login: Login, b: JsonObject): Any = reply(true, "Device token saved").also { login.deviceToken = b.s("token") }

    fun users(login: Login): Any = reply(login.accounts.map {
        mapOf("parentId" to it.parentId.toString(), "firstName" to login.firstName, "lastName" to login.lastName,
            "genericPolicyId" to it.genericPolicyId.toString(), "accountId" to it.id.toString(), "userType" to "1",
            "locked" to false, "currencyPolicyId" to it.currencyPolicyId.toString(), "userName" to login.userName,
            "whiteLabel" to false, "demo" to it.demo, "id" to it.id.toString())
    })

    fun account(login: Login, id: Any?): Account =
        login.accounts.find { it.id.toString() == id.toString() } ?: throw Fail(403, "Not your account: $id")

    // ---- symbols, policies and money ----

    fun symbolsReply(): Any = reply(symbols)

    fun currencyPolicy(id: String): Any = reply(currencyPolicies[id.toIntOrNull()] ?: throw Fail(404, "No currency policy $id"))

    fun genericPolicy(id: String): Any = reply(genericPolicies[id.toIntOrNull()] ?: throw Fail(404, "No generic policy $id"))

    private fun symbol(id: Int) = symbols.find { it.id == id && it.currencyTypeId == 1 } ?: throw Fail(400, "Unknown symbol $id")
    private fun policy(a: Account, s: Symbol) = currencyPolicies[a.currencyPolicyId]?.find { it.currencyId == s.id }
    /**
     * The policy's spread is in points, so dividing by 10^decimalDigits gives a price. For
     * example, 20 points with 4 digits is 0.0020; without a policy, the symbol's own spread is
     * used.
     */
    private fun points(a: Account, s: Symbol) = (policy(a, s)?.spread ?: s.spread) / 10.0.pow(s.decimalDigits)

    /** The prices the client sees: the policy's spread split around the source prices. */
    fun clientBid(a: Account, s: Symbol) = round(if (s.spreadFromBid) s.bid else s.bid - points(a, s) / 2, s.decimalDigits + 1)
    fun clientAsk(a: Account, s: Symbol) = round(if (s.spreadFromBid) s.bid + points(a, s) else s.ask + points(a, s) / 2, s.decimalDigits + 1)
    private fun closePrice(a: Account, p: Trade) = symbol(p.posCurrencyId).let { if (p.posType == 1) clientBid(a, it) else clientAsk(a, it) }

    /** Profit of [amount] of [p] closed at [price], converted as the app's Trade.calculatePL does. */
    private fun profit(a: Account, p: Trade, price: Double, amount: Double): Double {
        val s = symbol(p.posCurrencyId)
        val ref = if (s.referenceCurrencyId == 1) 1.0 else symbols.find { it.id == s.referenceCurrencyId }
            ?.let { if (p.posType == 2) clientAsk(a, it) else clientBid(a, it) } ?: 0.0
        var (current, open) = price to p.posPrice
        if (!s.directCalculation && current != 0.0) { current = 1 / current; open = 1 / open }
        val pl = (current - open) * (if (!s.refDirectCalculation && ref != 0.0) 1 / ref else ref) * amount * s.contractSize
        return round(if (p.posType == 2) -pl else pl)
    }

    private fun accountOf(id: Int) = logins.flatMap { it.accounts }.first { it.id == id }

    /** The notional in dollars over the leverage of the account's generic policy. */
    private fun margin(p: Trade) = symbol(p.posCurrencyId).let {
        p.posOpenAmount * it.contractSize * (if (it.directCalculation) p.posPrice else 1.0) /
            genericPolicies.getValue(accountOf(p.accountId).genericPolicyId).leverage
    }

    private fun standing(a: Account): Map<String, Any> {
        val open = positions.filter { it.accountId == a.id }
        val pl = round(open.sumOf { profit(a, it, closePrice(a, it), it.posOpenAmount) })
        val used = round(open.sumOf { margin(it) })
        return mapOf("accountId" to a.id, "balance" to round(a.balance), "credit" to a.credit, "usedMargin" to used,
            "margin" to used, "totalPL" to pl, "currentPL" to pl, "clientCurrencyPolicyId" to a.currencyPolicyId,
            "clientGenericPolicyId" to a.genericPolicyId)
    }

    fun financialStanding(a: Account): Any = reply(standing(a))

    private fun freeMargin(a: Account) = standing(a).let { (it["balance"] as Double) + a.credit + (it["totalPL"] as Double) - (it["usedMargin"] as Double) }

    // ---- trading ----

    fun positionsOf(a: Account): Any = reply(positions.filter { it.accountId == a.id })
    fun entryOrdersOf(a: Account): Any = reply(entryOrders.filter { it.accountId == a.id })
    fun sltpOrdersOf(a: Account): Any = reply(sltpOrders.filter { it.accountId == a.id })

    private fun checkAmount(a: Account, s: Symbol, amount: Double) {
        val p = policy(a, s) ?: throw Fail(400, "No policy for ${s.name}")
        if (amount < p.minimumAmountPerDeal || amount > p.maximumAmountPerDeal)
            throw Fail(400, "Amount must be between ${p.minimumAmountPerDeal} and ${p.maximumAmountPerDeal}")
    }

    /** Runs [work] for each form of the list [key]; a refused form gets its reason as message. */
    private fun forms(b: JsonObject, key: String, work: (JsonObject) -> Unit) = reply(b.getAsJsonArray(key).map {
        val form = it.asJsonObject
        try { work(form); form.addProperty("message", "") } catch (e: Fail) { form.addProperty("message", e.message) }
        form
    })

    private fun open(a: Account, s: Symbol, type: Int, amount: Double, price: Double, comment: String): Trade {
        if (type !in 1..2) throw Fail(400, "Unknown position type $type")
        checkAmount(a, s, amount)
        val p = Trade(a.id).apply {
            ticketID = ++nextId; posCurrencyId = s.id; posDate = now(); posOpenAmount = amount; posAmount = amount
            posPrice = price; posType = type; posComment = comment
            openCommission = round((policy(a, s)?.openCommissionValue ?: 0.0) * amount)
        }
        // The new position must leave free margin at or above zero. Free margin is balance plus
        // credit plus open P/L, less used margin, less this position's margin.
        if (freeMargin(a) - margin(p) < 0) throw Fail(400, "Not enough free margin")
        positions += p
        histories += History(a.id, 1, s.id, s.name, type, amount, comment, p.ticketID, openPrice = price, openDate = p.posDate)
        return p
    }

    fun newMarket(login: Login, b: JsonObject): Any = forms(b, "positions") {
        val a = account(login, it.d("userId").toInt())
        val s = symbol(it.d("posCurrencyId").toInt())
        val p = open(a, s, it.d("posType").toInt(), it.d("posAmount"), it.d("clientPrice"), it.s("posComment"))
        event("35", a.id, mapOf("ticketId" to p.ticketID))
    }

    private fun position(login: Login, ticket: Long) =
        positions.find { it.ticketID == ticket && login.accounts.any { a -> a.id == it.accountId } } ?: throw Fail(404, "No open position $ticket")

    private fun close(p: Trade, amount: Double, price: Double, comment: String) {
        // The 1e-9 slack lets an amount equal to the open amount pass despite rounding.
        if (amount <= 0 || amount > p.posOpenAmount + 1e-9) throw Fail(400, "Amount must be between 0 and ${p.posOpenAmount}")
        val a = accountOf(p.accountId)
        val s = symbol(p.posCurrencyId)
        val pl = profit(a, p, price, amount)
        val commission = round(p.openCommission * amount / p.posAmount + (policy(a, s)?.closedCommissionValue ?: 0.0) * amount)
        a.balance = round(a.balance + pl - commission)
        p.posClosedAmount = round(p.posClosedAmount + amount, 8)
        p.posOpenAmount = round(p.posAmount - p.posClosedAmount, 8)
        histories += History(a.id, 2, s.id, s.name, p.posType, amount, comment, p.ticketID, openPrice = p.posPrice,
            closePrice = price, openDate = p.posDate, pl = pl, commission = commission)
        if (p.posOpenAmount <= 0) {
            positions -= p
            sltpOrders.removeAll { it.posTicketID == p.ticketID }
        }
    }

    /** Both request forms: with a clientPrice the position closes at it, without one at the market. */
    fun closeMarket(login: Login, b: JsonObject): Any = forms(b, "positions") {
        val p = position(login, it.l("ticketID"))
        val a = account(login, p.accountId)
        // A clientPrice of zero or below, or a missing one, closes at the current client price.
        close(p, it.d("amount"), it.d("clientPrice").takeIf { price -> price > 0 } ?: closePrice(a, p), it.s("comment"))
        event("38", a.id, mapOf("openTicketId" to p.ticketID))
    }

    /** The position closes at the hedge's open price, the hedge at its own: the spread is booked once. */
    fun closeByHedge(login: Login, b: JsonObject): Any = forms(b, "positions") {
        val p = position(login, it.l("ticketID"))
        val h = position(login, it.l("hedgeTicketID"))
        if (p.accountId != h.accountId || p.posCurrencyId != h.posCurrencyId || p.posType == h.posType)
            throw Fail(400, "Ticket ${h.ticketID} does not hedge ticket ${p.ticketID}")
        val amount = it.d("amount")
        if (amount > min(p.posOpenAmount, h.posOpenAmount) + 1e-9) throw Fail(400, "Amount exceeds the open amounts")
        close(p, amount, h.posPrice, it.s("comment"))
        close(h, amount, h.posPrice, it.s("comment"))
        event("43", p.accountId, mapOf("openTicketId1" to p.ticketID, "openTicketId2" to h.ticketID))
    }

    private fun checkEntry(a: Account, s: Symbol, type: Int, price: Double, amount: Double) {
        checkAmount(a, s, amount)
        val ok = when (type) {
            1 -> price < clientAsk(a, s); 2 -> price > clientAsk(a, s)
            3 -> price > clientBid(a, s); 4 -> price < clientBid(a, s)
            else -> throw Fail(400, "Unknown order type $type")
        }
        if (!ok) throw Fail(400, "The price is on the wrong side of the market")
    }

    private fun orderHistory(o: Trade, historyType: Int, action: String) = symbol(o.orderCurrencyId).let {
        histories += History(o.accountId, historyType, it.id, it.name, o.orderType, o.orderAmount, action, o.posTicketID.coerceAtLeast(0), o.orderId, o.orderPrice)
    }

    fun newEntry(login: Login, b: JsonObject): Any = forms(b, "orders") {
        val a = account(login, it.d("userId").toInt())
        val s = symbol(it.d("orderCurrencyId").toInt())
        checkEntry(a, s, it.d("orderType").toInt(), it.d("orderPrice"), it.d("orderAmount"))
        val o = Trade(a.id).apply {
            orderId = ++nextId; orderCurrencyId = s.id; orderType = it.d("orderType").toInt(); orderPrice = it.d("orderPrice")
            orderAmount = it.d("orderAmount"); orderSLPrice = it.d("orderSLPrice"); orderTPPrice = it.d("orderTPPrice")
            orderComment = it.s("orderComment"); orderDate = now()
        }
        entryOrders += o
        orderHistory(o, 4, "New")
        event("47", a.id, mapOf("orderID" to o.orderId))
    }

    private fun order(login: Login, list: List<Trade>, id: Long) =
        list.find { it.orderId == id && login.accounts.any { a -> a.id == it.accountId } } ?: throw Fail(404, "No order $id")

    fun updateEntry(login: Login, id: String, b: JsonObject): Any {
        val o = order(login, entryOrders, id.toLong())
        val a = account(login, o.accountId)
        checkEntry(a, symbol(o.orderCurrencyId), o.orderType, b.d("orderPrice"), b.d("orderAmount"))
        o.orderPrice = b.d("orderPrice"); o.orderAmount = b.d("orderAmount"); o.orderComment = b.s("comment")
        o.orderSLPrice = b.d("orderSLPrice"); o.orderTPPrice = b.d("orderTPPrice")
        orderHistory(o, 4, "Updated")
        event("48", a.id, mapOf("orderID" to o.orderId))
        return reply(o, "Order ${o.orderId} updated")
    }

    private fun cancel(login: Login, b: JsonObject, list: MutableList<Trade>, historyType: Int, token: String) =
        reply(b.getAsJsonArray("orderIds").map { it.asLong }.map { id ->
            val o = list.find { it.orderId == id && login.accounts.any { a -> a.id == it.accountId } }
            if (o != null) {
                list -= o
                orderHistory(o, historyType, "Cancelled")
                event(token, o.accountId, mapOf("orderID" to id))
            }
            mapOf("orderID" to id, "message" to if (o != null) "Cancelled" else "Not found")
        })

    fun cancelEntry(login: Login, b: JsonObject) = cancel(login, b, entryOrders, 4, "49")
    fun cancelSltp(login: Login, b: JsonObject) = cancel(login, b, sltpOrders, 5, "52")

    /** SL below and TP above the closing price of a buy, the reverse for a sell; 0 means none. */
    private fun checkSltp(a: Account, p: Trade, sl: Double, tp: Double, amount: Double) {
        if (sl == 0.0 && tp == 0.0) throw Fail(400, "Give a stop loss or a take profit")
        if (amount <= 0 || amount > p.posOpenAmount + 1e-9) throw Fail(400, "Amount must be between 0 and ${p.posOpenAmount}")
        val price = closePrice(a, p)
        val buy = p.posType == 1
        if (sl != 0.0 && (sl < price) != buy) throw Fail(400, "Stop loss is on the wrong side of the market")
        if (tp != 0.0 && (tp > price) != buy) throw Fail(400, "Take profit is on the wrong side of the market")
    }

    private fun addSltp(p: Trade, sl: Double, tp: Double, amount: Double, comment: String) = Trade(p.accountId).apply {
        orderId = ++nextId; orderType = 5; orderCurrencyId = p.posCurrencyId; posTicketID = p.ticketID; orderAmount = amount
        orderSLPrice = sl; orderTPPrice = tp; orderComment = comment; orderDate = now()
        sltpOrders += this
        orderHistory(this, 5, "New")
        event("50", accountId, mapOf("orderID" to orderId))
    }

    fun createSltp(login: Login, b: JsonObject): Any = forms(b, "orders") {
        val p = position(login, it.l("posTicketID"))
        checkSltp(account(login, p.accountId), p, it.d("orderSLPrice"), it.d("orderTPPrice"), it.d("orderAmount"))
        addSltp(p, it.d("orderSLPrice"), it.d("orderTPPrice"), it.d("orderAmount"), it.s("comment"))
    }

    fun updateSltp(login: Login, b: JsonObject): Any {
        val o = order(login, sltpOrders, b.l("orderId"))
        val p = position(login, o.posTicketID)
        checkSltp(account(login, p.accountId), p, b.d("orderSLPrice"), b.d("orderTPPrice"), b.d("orderAmount"))
        o.orderSLPrice = b.d("orderSLPrice"); o.orderTPPrice = b.d("orderTPPrice"); o.orderAmount = b.d("orderAmount")
        o.orderComment = b.s("comment")
        orderHistory(o, 5, "Updated")
        event("51", o.accountId, mapOf("orderID" to o.orderId))
        return reply(o, "Order ${o.orderId} updated")
    }

    /** Rows whose date lies in [from, to] ("yyyy-MM-dd HH:mm:ss"), newest first. */
    fun historiesOf(a: Account, from: String, to: String): Any =
        reply(histories.filter { it.accountId == a.id && it.date.take(19) in from..to }.reversed())

    // ---- quotes ----

    /** Moves every symbol, fills the orders the new prices reach, and returns the ticks to publish. */
    fun tick(): List<Map<String, Any>> {
        val moved = symbols.filter { it.currencyTypeId == 1 }.onEach {
            val point = 1 / 10.0.pow(it.decimalDigits)
            // Each tick moves the bid by a Gaussian step of volatility points. The ask is then
            // kept exactly the symbol's spread above the bid.
            it.bid = round(it.bid + random.nextGaussian() * it.volatility * point, it.decimalDigits)
            it.ask = round(it.bid + it.spread * point, it.decimalDigits)
            it.high = maxOf(it.high, it.bid)
            it.low = minOf(it.low, it.bid)
            it.time = now()
        }
        fillOrders()
        // The app reads the symbol id (and the prices it takes with the same key) from "".
        return moved.map { mapOf("" to it.id, "High" to it.high, "TickTime" to it.time) }
    }

    private fun fillOrders() {
        // Filled entry orders open at their own order price, not at the price that reached them. A
        // fill that open refuses, as for lack of margin, drops the order and announces it as
        // cancelled with token 49.
        for (o in entryOrders.toList()) {
            val a = accountOf(o.accountId)
            val s = symbol(o.orderCurrencyId)
            val hit = when (o.orderType) {
                1 -> clientAsk(a, s) <= o.orderPrice; 2 -> clientAsk(a, s) >= o.orderPrice
                3 -> clientBid(a, s) >= o.orderPrice; else -> clientBid(a, s) <= o.orderPrice
            }
            if (!hit) continue
            entryOrders -= o
            o.orderIsHit = true
            try {
                val p = open(a, s, if (o.orderType <= 2) 1 else 2, o.orderAmount, o.orderPrice, o.orderComment)
                orderHistory(o, 4, "Executed")
                event("41", a.id, mapOf("ticketId" to p.ticketID))
                if (o.orderSLPrice != 0.0 || o.orderTPPrice != 0.0) addSltp(p, o.orderSLPrice, o.orderTPPrice, p.posAmount, o.orderComment)
            } catch (e: Fail) {
                orderHistory(o, 4, "Cancelled: ${e.message}")
                event("49", a.id, mapOf("orderID" to o.orderId))
            }
        }
        for (o in sltpOrders.toList()) {
            val p = positions.find { it.ticketID == o.posTicketID } ?: continue
            val a = accountOf(o.accountId)
            val price = closePrice(a, p)
            val buy = p.posType == 1
            val sl = o.orderSLPrice != 0.0 && (price <= o.orderSLPrice) == buy
            val tp = o.orderTPPrice != 0.0 && (price >= o.orderTPPrice) == buy
            if (!sl && !tp) continue
            sltpOrders -= o
            // If both levels are reached in one tick, the comment says stop loss. The close never
            // takes more than the amount still open.
            close(p, min(o.orderAmount, p.posOpenAmount), price, if (sl) "Stop loss" else "Take profit")
            orderHistory(o, 5, "Executed")
            event("42", a.id, mapOf("openTicketId" to p.ticketID))
        }
    }

    // ---- mail ----

    private fun mailOf(login: Login, id: String) =
        mails.find { it.mailId.toString() == id && it.owner == login.userName } ?: throw Fail(404, "No mail $id")

    fun mailsOf(a: Account, from: String, to: String): Any =
        reply(mails.filter { it.owner == a.login.userName && it.mailDate.take(19) in from..to }.reversed().map { it.copy(mailBody = "") })

    fun mailBody(login: Login, id: String): Any = reply(mailOf(login, id))

    fun readMail(login: Login, id: String): Any {
        mailOf(login, id).isRead = true
        login.accounts.forEach { event("61", it.id, mapOf("mailId" to id.toInt())) }
        return reply(true, "Mail read")
    }

    fun deleteMail(login: Login, id: String): Any {
        mails -= mailOf(login, id)
        login.accounts.forEach { event("62", it.id, mapOf("mailId" to id.toInt())) }
        return reply(id.toInt(), "Mail deleted")
    }

    fun newMail(login: Login, b: JsonObject): Any {
        // One unknown user name refuses the whole mail. A name given twice still gets a single
        // copy, through distinct.
        val to = b.getAsJsonArray("usernames").map { name -> logins.find { it.userName.equals(name.asString, true) } ?: throw Fail(400, "Unknown user ${name.asString}") }
        if (to.isEmpty()) throw Fail(400, "No receiver")
        return reply(to.distinct().map { r ->
            Mail(r.userName, (++nextId).toInt(), login.userName, b.s("mailSubject"), b.s("mailBody")).also { mail ->
                mails += mail
                r.accounts.forEach { event("60", it.id, mail) }
            }
        }, "Mail sent")
    }
}

fun JsonObject.s(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
fun JsonObject.d(key: String): Double = get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
fun JsonObject.l(key: String): Long = get(key)?.takeUnless { it.isJsonNull }?.asLong ?: 0L
