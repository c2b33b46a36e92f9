/*
 * End-to-end trading tests that log in as demo2 through the real activities. They drive the
 * ticket, deals, net deals and summary screens by clicks, touches and dialogs, then compare what
 * the app shows with the broker's market. Every read of the market goes through broker, which
 * holds the market's monitor. Every wait goes through TestServers.waitFor, which idles the main
 * looper between checks. Helpers such as ticket, open and dealAction chain the screens in the
 * order the app needs: quotes popup, ticket, submit, then a wait for the app's repositories to
 * catch up.
 */
package com.lanredor.Chessboard

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.ApiInterface
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.DealStatus
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.FSRepository
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.view.DoTradeActivity
import com.lanredor.Chessboard.view.LoginActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.adapter.DealsAdapter
import com.lanredor.Chessboard.view.adapter.NetDealsAdapter
import com.lanredor.Chessboard.view.viewmodel.NetDealsViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.lanredor.broker.Trade as BrokerTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale

/**
 * Trading as demo2 (the other tests trade as demo): the ticket screen, deals, net deals and the
 * account events that follow each trade. The app reads its prices under the quote key the first
 * commit leaves as "", which carries the symbol id, so EURUSD (id 2) trades near 2.0 in the app.
 */
// A tall screen, so that the lists under the account summary get room for their rows.
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class TradingJobsTest {
    /**
     * Before each test, waits out any unsubscribe left by the previous test's session.
     */
    @Before
    fun setUp() = TestServers.prepare()

    /**
     * A getter rather than a stored value, so the broker only starts when a test first reads it.
     */
    private val market get() = TestServers.broker.market

    /**
     * The whole lambda runs while holding the market's lock, so copies made inside, such as the
     * lists of ticket ids, reflect one consistent state.
     */
    private fun <T> broker(read: () -> T): T = synchronized(market) { read() }

    /**
     * Runs every task that is due now on the paused main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The wait needs the symbol list, the summary of demo2's first account, and a dealStatus other
     * than FETCHED_NOTHING. Only then do later steps find rows to tap and figures to compare.
     */
    private fun mainLoggedIn(): MainActivity {
        val main = TestServers.loginAsDemo("demo2")
        TestServers.waitFor("the symbols and positions") {
            SymbolsRepository.mSymbolsList.isNotEmpty() && FSRepository.mFs.accountId == demo2Account() &&
                TradesRepository.dealStatus != DealStatus.FETCHED_NOTHING
        }
        return main
    }

    /** Taps the row at [position] of [rv] as a finger would: down, then up (or held for a long press). */
    private fun tap(rv: RecyclerView, position: Int, long: Boolean = false) {
        // The row must be laid out and bound before its bounds can be read.
        TestServers.waitFor("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's left and top are relative to the RecyclerView, so this centre point is in the
        // coordinates that dispatchTouchEvent expects.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advancing the looper by one second lets the long-press timeout fire while the finger is
        // still down.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The UP event reuses the DOWN time as its down time, so the two events form one gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Takes the next started intent off the queue. A wrong activity fails the assertion before
        // it is built.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun Activity.text(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    /**
     * Idles after the click, so handlers posted by the click have run before the next step.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick().also { idle() }

    /** Picks [item] of the list dialog on screen (the deals row menu). */
    private fun pick(item: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, 0) }
        idle()
    }

    /**
     * Presses the positive button of the newest dialog, such as a close or cancel confirmation.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The trade ticket of the quotes row [row] (0 EURUSD, 1 GBPUSD), opened from its popup. */
    private fun ticket(main: MainActivity, row: Int): DoTradeActivity {
        // Selecting the quotes tab first puts rv_symbols on screen. The tap then opens the popup
        // dialog that holds ll_trade.
        main.click(R.id.item_quotes)
        tap(main.findViewById(R.id.rv_symbols)!!, row)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_trade)!!.performClick()
        return next(main, DoTradeActivity::class.java)
    }

    private fun submit(trade: DoTradeActivity, button: Int) {
        trade.click(button)
        // Callers read the broker's new entries only after the ticket activity has finished.
        TestServers.waitFor("the ticket to close") { trade.isFinishing }
    }

    /** Opens a market position through the ticket and returns it once the app has it. */
    private fun open(main: MainActivity, row: Int, amount: String, sell: Boolean = false): Trade {
        // Ticket ids taken before the trade. After the submit, the difference must be exactly one
        // new ticket, or single() throws.
        val known = broker { market.positions.map { it.ticketID } }
        val trade = ticket(main, row)
        trade.text(R.id.etAmount, amount)
        submit(trade, if (sell) R.id.bSell else R.id.bBuy)
        val ticket = broker { market.positions.map { it.ticketID } - known }.single()
        // The broker can hold the position before the app's repository has fetched it, so the app
        // is awaited separately.
        TestServers.waitFor("position $ticket in the app") { TradesRepository.getPositionById(ticket) != null }
        return TradesRepository.getPositionById(ticket)!!
    }

    private fun deals(main: MainActivity): RecyclerView {
        // Selects the deals tab on every call, which puts rv_deals on screen.
        main.click(R.id.item_deals)
        return main.findViewById(R.id.rv_deals)!!
    }

    /**
     * The rows as currently shown, headers included; the helpers use an index in this list as an
     * adapter position.
     */
    private fun rows(rv: RecyclerView) = (rv.adapter as DealsAdapter).filteredTrades

    /** Taps the deals row of [trade] (a position or an order) and picks [item] of its menu. */
    private fun dealAction(main: MainActivity, trade: Trade, item: Int): DoTradeActivity {
        val rv = deals(main)
        // Matching both ids tells a position row from an order row. If the row is missing,
        // indexOfFirst gives -1 and tap times out waiting for it.
        tap(rv, rows(rv).indexOfFirst { it.ticketID == trade.ticketID && it.orderId == trade.orderId })
        pick(item)
        return next(main, DoTradeActivity::class.java)
    }

    /**
     * Collects, depth first, the text of every TextView under v. Views that are neither a TextView
     * nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /**
     * The open amount as text, or null once the position has left the repository.
     */
    private fun openAmount(trade: Trade) = TradesRepository.getPositionById(trade.ticketID)?.remainingAmount

    /**
     * Null once the broker no longer holds the ticket.
     */
    private fun brokerPosition(ticket: Long): BrokerTrade? = broker { market.positions.find { it.ticketID == ticket } }

    @Test
    fun marketOrderChecksTheAmountAndOpensAPositionThatDealsLists() {
        val main = mainLoggedIn()
        val trade = ticket(main, 0)
        val buy = trade.findViewById<View>(R.id.bBuy)!!
        // Amounts outside the range the hint states, 0.01 to 50.00, leave Buy disabled: 0.005 is
        // below it and 50.01 is above it.
        trade.text(R.id.etAmount, "0.005")
        assertFalse(buy.isEnabled)
        trade.text(R.id.etAmount, "50.01")
        assertFalse(buy.isEnabled)
        trade.click(R.id.bAmountQuestion)
        // The hint is a popup window rather than a dialog, so it is read through the application's
        // shadow.
        val hint = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertEquals(listOf("0.01 < Value < 50.00"), texts(hint.contentView))
        trade.text(R.id.etAmount, "0.02")
        assertTrue(buy.isEnabled)
        val known = broker { market.positions.map { it.ticketID } }
        submit(trade, R.id.bBuy)
        val ticket = broker { market.positions.map { it.ticketID } - known }.single()
        // The broker records the amount exactly as typed: 0.02.
        assertEquals(0.02, brokerPosition(ticket)!!.posAmount, 1e-9)
        val rv = deals(main)
        TestServers.waitFor("the position in Deals") { rows(rv).any { it.ticketID == ticket } }
    }

    @Test
    fun pendingOrderChecksItsPriceAndIsPlaced() {
        val main = mainLoggedIn()
        val trade = ticket(main, 0)
        // Pending mode and the Buy Limit type are chosen before the fields, so their checks apply.
        trade.click(R.id.rPending)
        trade.click(R.id.rBuyLimit)
        val place = trade.findViewById<View>(R.id.bPlace)!!
        trade.text(R.id.etAmount, "0.01")
        // With EURUSD near 2.0, a buy limit at 2.5 keeps Place disabled. At 1.0, an SL of 1.2
        // above the price is refused, while 0.9 below it with a TP of 1.1 above it enables Place.
        trade.text(R.id.etAtPrice, "2.5")
        assertFalse(place.isEnabled)
        trade.text(R.id.etAtPrice, "1.0")
        trade.text(R.id.etSl, "1.2")
        assertFalse(place.isEnabled)
        trade.text(R.id.etSl, "0.9")
        trade.text(R.id.etTp, "1.1")
        assertTrue(place.isEnabled)
        val known = broker { market.entryOrders.map { it.orderId } }
        submit(trade, R.id.bPlace)
        val order = broker { market.entryOrders.filter { it.orderId !in known } }.single()
        // The order's type, price, SL and TP are compared as one list, so a mismatch shows all
        // four values.
        assertEquals(listOf(1, 1.0, 0.9, 1.1), listOf(order.orderType, order.orderPrice, order.orderSLPrice, order.orderTPPrice))
    }

    @Test
    fun positionClosesPartlyThenByHedgeThenFully() {
        val main = mainLoggedIn()
        // A 0.03 buy and a 0.01 sell of EURUSD; the sell later serves as the hedge.
        val long = open(main, 0, "0.03")
        val short = open(main, 0, "0.01", sell = true)
        // The balance before any close, compared at the end with the results booked in history.
        val balance = broker { market.logins.first { it.userName == "demo2" }.accounts[0].balance }

        // Menu item 0 of a position row opens the close ticket with the full open amount filled
        // in.
        var trade = dealAction(main, long, 0)
        assertEquals("0.03", trade.findViewById<EditText>(R.id.etAmount)!!.text.toString())
        trade.text(R.id.etAmount, "0.01")
        submit(trade, R.id.bClose)
        // 0.03 less the 0.01 closed leaves 0.02 open.
        TestServers.waitFor("the partial close") { openAmount(long) == "0.02" }

        // The position is read again from the repository because its amount has changed. Item 2
        // opens the close-by-hedge ticket.
        trade = dealAction(main, TradesRepository.getPositionById(long.ticketID)!!, 2)
        // The ticket list starts on its "N/A" item, which leaves the amount to close as it is.
        assertEquals("0.02", trade.findViewById<EditText>(R.id.etAmount)!!.text.toString())
        // Index 1 is the first ticket listed after the N/A item.
        trade.findViewById<Spinner>(R.id.spTicketSelect)!!.setSelection(1)
        idle()
        submit(trade, R.id.bCloseByHedge)
        // The hedge closes the whole 0.01 sell and 0.01 of the buy, so 0.02 - 0.01 leaves 0.01 of
        // the buy open.
        assertEquals(null, brokerPosition(short.ticketID))
        TestServers.waitFor("the hedge close") { openAmount(long) == "0.01" }

        trade = dealAction(main, TradesRepository.getPositionById(long.ticketID)!!, 0)
        submit(trade, R.id.bClose)
        val rv = deals(main)
        TestServers.waitFor("the position to leave Deals") { rows(rv).none { it.ticketID == long.ticketID } }
        // Sums pl less commission over the type 2 history entries of the two tickets.
        val booked = broker {
            market.histories.filter { it.historyType == 2 && it.ticketID in listOf(long.ticketID, short.ticketID) }.sumOf { it.pl - it.commission }
        }
        // Four such entries: the partial close, both sides of the hedge, and the final close.
        assertEquals(4, broker { market.histories.count { it.historyType == 2 && it.ticketID in listOf(long.ticketID, short.ticketID) } })
        assertEquals(balance + booked, broker { market.logins.first { it.userName == "demo2" }.accounts[0].balance }, 0.011)
    }

    @Test
    fun stopLossTakeProfitAndPendingOrdersAreModified() {
        val main = mainLoggedIn()
        val position = open(main, 0, "0.02")
        // Item 1 of a position row opens the ticket that modifies SL and TP.
        var trade = dealAction(main, position, 1)
        // An SL of 3.0, above a buy near 2.0, keeps Modify disabled.
        trade.text(R.id.etSl, "3.0")
        assertFalse(trade.findViewById<View>(R.id.bModifyMarket)!!.isEnabled)
        trade.text(R.id.etSl, "1.0")
        trade.text(R.id.etTp, "3.0")
        submit(trade, R.id.bModifyMarket)
        // On the broker, SL and TP live in an order of their own, tied to the position by
        // posTicketID. single() fails if there are none or several.
        val sltp = broker { market.sltpOrders.single { it.posTicketID == position.ticketID } }
        assertEquals(listOf(1.0, 3.0), listOf(sltp.orderSLPrice, sltp.orderTPPrice))

        TestServers.waitFor("the SL/TP order in the app") { TradesRepository.getSltpById(sltp.orderId) != null }
        // The SL/TP order has its own row in Deals; item 0 of its menu opens it for modification
        // with the pending button.
        trade = dealAction(main, TradesRepository.getSltpById(sltp.orderId)!!, 0)
        trade.text(R.id.etTp, "3.5")
        submit(trade, R.id.bModifyPending)
        // sltp is the broker's own object, so reading its field under the lock shows the change.
        assertEquals(3.5, broker { sltp.orderTPPrice }, 1e-9)

        trade = ticket(main, 0)
        trade.click(R.id.rPending)
        trade.click(R.id.rSellLimit)
        trade.text(R.id.etAmount, "0.01")
        trade.text(R.id.etAtPrice, "3.0")
        submit(trade, R.id.bPlace)
        // The newest entry order, which is this test's order as long as nothing else placed one in
        // between.
        val order = broker { market.entryOrders.last() }
        TestServers.waitFor("the order in the app") { TradesRepository.getPendingOrderById(order.orderId) != null }
        trade = dealAction(main, TradesRepository.getPendingOrderById(order.orderId)!!, 0)
        trade.text(R.id.etAtPrice, "3.2")
        submit(trade, R.id.bModifyPending)
        assertEquals(3.2, broker { order.orderPrice }, 1e-9)
    }

    @Test
    fun dealsSortSelectAllAndCloseOrCancelTheCheckedRows() {
        val main = mainLoggedIn()
        // One GBPUSD position, then one EURUSD position, so ordering by time and by name give
        // different results.
        open(main, 1, "0.01")
        open(main, 0, "0.01")
        val trade = ticket(main, 0)
        trade.click(R.id.rPending)
        trade.click(R.id.rBuyLimit)
        trade.text(R.id.etAtPrice, "1.0")
        submit(trade, R.id.bPlace)
        val rv = deals(main)
        // The broker's newest entry order is read again on every pass of the wait.
        TestServers.waitFor("the order in Deals") { rows(rv).any { it.orderId == broker { market.entryOrders.last().orderId } } }

        // Positions are the rows with a ticketID above 0; headers and order rows are left out.
        val positions = { rows(rv).filter { it.ticketID > 0 } }
        // By default the newest position comes first. sort_name orders rows by symbol name, and
        // sort_time restores the default order before the checks below.
        assertEquals(positions().sortedByDescending { it.posDate }, positions())
        shadowOf(main).clickMenuItem(R.id.sort_name)
        assertEquals(positions().sortedBy { it.resolvedSymbol.name }, positions())
        shadowOf(main).clickMenuItem(R.id.sort_time)

        val first = positions().first()
        val row = rv.findViewHolderForAdapterPosition(rows(rv).indexOf(first))!!.itemView
        // The P/L cell shows the row's pl in the app's money format.
        assertEquals(AppManager.sharedInstance().formatMoney(first.pl), row.findViewById<TextView>(R.id.tv_pl)!!.text.toString())

        // Position 0 is the positions header; its tv_select checks the position rows.
        val header = rv.findViewHolderForAdapterPosition(0)!!.itemView
        header.findViewById<View>(R.id.tv_select)!!.performClick()
        // An account event re-fetches the positions as new rows: their ticks carry over.
        val ticked = TradesRepository.mPositions.toList()
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"36","AFFECTED_ID":"${demo2Account()}","data":{}}""")
        // Compared by identity with ===, so the wait ends only when no position shown is one of
        // the objects held before the event. The close below then acts on the re-fetched rows.
        TestServers.waitFor("the positions re-fetched") { positions().none { row -> ticked.any { it === row } } }
        // tv_close asks for confirmation, and confirm presses the dialog's positive button.
        header.findViewById<View>(R.id.tv_close)!!.performClick()
        confirm()
        TestServers.waitFor("the positions to close") { broker { market.positions.none { it.accountId == demo2Account() } } }
        // The order header's position is looked up again, because it moves once the positions are
        // gone.
        val orderHeader = rv.findViewHolderForAdapterPosition(rows(rv).indexOfFirst { it.itemType == DealsItemType.TYPE_ORDER_HEADER })!!.itemView
        orderHeader.findViewById<View>(R.id.tv_select)!!.performClick()
        orderHeader.findViewById<View>(R.id.tv_close)!!.performClick()
        confirm()
        TestServers.waitFor("the orders to be cancelled") { broker { market.entryOrders.none { it.accountId == demo2Account() } } }
        // By the end, Deals holds no position or order rows.
        TestServers.waitFor("Deals to empty") { rows(rv).none { it.ticketID > 0 || it.orderId > 0 } }
    }

    @Test
    fun aClosedTicketAndAClearedNetDealsModelHearNoMoreQuotes() {
        val main = mainLoggedIn()
        main.click(R.id.item_quotes)
        tap(main.findViewById(R.id.rv_symbols)!!, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_trade)!!.performClick()
        // Counted after the popup but before the ticket is built, so the one extra observer is the
        // ticket's.
        val observers = JedisClient.countObservers()
        val trade = Robolectric.buildActivity(DoTradeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        assertEquals(observers + 1, JedisClient.countObservers())
        // Taking the ticket through destroy removes its quote observer.
        trade.pause().stop().destroy()
        assertEquals(observers, JedisClient.countObservers())

        val store = ViewModelStore()
        // A NetDealsViewModel built outside any activity adds an observer. Clearing its store
        // calls onCleared, which removes that observer.
        ViewModelProvider(store, ViewModelProvider.NewInstanceFactory()).get(NetDealsViewModel::class.java)
        assertEquals(observers + 1, JedisClient.countObservers())
        store.clear()
        assertEquals(observers, JedisClient.countObservers())
    }

    @Test
    fun aCancelTheServerRefusesReachesItsCallerAsAFailure() {
        mainLoggedIn()
        // The session has ended on the server: it answers 401.
        broker { market.logout(RetrofitClient.token) }
        val answers = mutableListOf<String?>()
        val callback = object : RequestCallBack {
            override fun onSuccess(message: String) { answers += "success $message" }
            override fun onFailure(t: Throwable) { answers += t.message }
        }
        val cancelBoth = { TradesRepository.cancelEntry(arrayListOf(1L), callback); TradesRepository.cancelSltp(arrayListOf(1L), callback) }
        cancelBoth()
        // Each callback appends one answer, so two entries mean both cancels have answered.
        TestServers.waitFor("both answers") { answers.size == 2 }
        // Then no connection at all.
        val closed = ServerSocket(0).use { it.localPort }
        // Swaps the shared API client for one aimed at a port where nothing listens, so both calls
        // fail to connect.
        RetrofitClient.apiInterface = Retrofit.Builder().baseUrl("http://127.0.0.1:$closed/api/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface::class.java)
        try {
            cancelBoth()
            TestServers.waitFor("both failures") { answers.size == 4 }
        } finally {
            // Restored in finally, so later tests get a client built as the app builds it.
            RetrofitClient.apiInterface = RetrofitClient.getRetrofit().build().create(ApiInterface::class.java)
        }
        val failed = ATraderApp.appContext.getString(R.string.failed_connect_server)
        // The two messages within each pair are equal, so the order in which the two cancels
        // answer does not matter; only the order of the pairs is fixed, by the two waits.
        assertEquals(List(2) { "Session expired, please log in again" } + List(2) { failed }, answers)
    }

    /**
     * The id of demo2's first account, read under the market's lock.
     */
    private fun demo2Account() = broker { market.logins.first { it.userName == "demo2" }.accounts[0].id }

    @Test
    fun dealsOpenTheTappedRowAfterASortAndKeepTheSearchAsUpdatesArrive() {
        val main = mainLoggedIn()
        val eurusd = open(main, 0, "0.01")
        open(main, 1, "0.01") // GBPUSD: above it by time, below it by name
        val rv = deals(main)
        val row = { rows(rv).indexOfFirst { it.ticketID == eurusd.ticketID } }
        // Waits until the EURUSD row is both in the data and bound to a view.
        TestServers.waitFor("its row in Deals") { row() >= 0 && rv.findViewHolderForAdapterPosition(row()) != null }
        shadowOf(main).clickMenuItem(R.id.sort_name)
        // row() is evaluated after the sort, so the tap lands on EURUSD at its new position.
        tap(rv, row())
        pick(0)
        shadowOf(main).clickMenuItem(R.id.sort_time)
        // The TicketId extra is read with 0 as the default when it is absent, so it proves the
        // tapped row was opened despite the sort.
        assertEquals(eurusd.ticketID, shadowOf(main).nextStartedActivity.getLongExtra("TicketId", 0))

        // The search box stores its text before its filter's result comes back from a worker
        // thread: an update in between keeps the rows to the search.
        (rv.adapter as DealsAdapter).query = "gbp"
        TestServers.waitFor("an update with the search") { rows(rv).isNotEmpty() && rows(rv).all { it.resolvedSymbol.name == "GBPUSD" } }
    }

    @Test
    fun netDealsSumEachSideSearchExpandAndCloseTheNetPosition() {
        val main = mainLoggedIn()
        // The rows hold only this test's positions: those that earlier tests left open go.
        broker { market.positions.removeAll { it.accountId == demo2Account() } }
        val a = open(main, 1, "0.01")
        // As if the market had moved before the next one: the stand-in's prices stand still.
        broker { brokerPosition(a.ticketID)!!.posPrice += 0.3 }
        val b = open(main, 1, "0.02")
        // A 0.01 GBPUSD sell offsets part of the 0.03 bought, and a EURUSD sell adds a second
        // symbol for the search.
        open(main, 1, "0.01", sell = true)
        open(main, 0, "0.01", sell = true)
        main.click(R.id.item_net_deals)
        val rv = main.findViewById<RecyclerView>(R.id.rv_net_deals)!!
        val adapter = rv.adapter as NetDealsAdapter
        val gbpBuy = { adapter.filteredList.indexOfFirst { it.symbolName == "GBPUSD" && it.type == PosType.BUY } }
        TestServers.waitFor("the GBPUSD buy row") { gbpBuy() >= 0 }
        // Only a and b feed the GBPUSD buy row.
        assertEquals(setOf(a.ticketID, b.ticketID), adapter.filteredList[gbpBuy()].sourcePositions.map { it.ticketID }.toSet())
        // The row: 0.03 bought, 0.02 of it not hedged by the sell, opened on average at the amount-weighted price.
        val row = rv.findViewHolderForAdapterPosition(gbpBuy())!!.itemView
        assertEquals("GBPUSD, ${main.getString(R.string.buy)} 0.03", row.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        assertEquals("0.02", row.findViewById<TextView>(R.id.tv_nh)!!.text.toString())
        // The average is the part of the price cell before the first space.
        val average = row.findViewById<TextView>(R.id.tv_price)!!.text.split(" ").first().toDouble()
        // For example, with a at 2.3 and b at 2.0: (2.3 × 0.01 + 2.0 × 0.02) / 0.03 = 0.063 / 0.03
        // = 2.1.
        assertEquals((brokerPosition(a.ticketID)!!.posPrice * 0.01 + b.posPrice * 0.02) / 0.03, average, 1e-6)

        // The search box stores its text before its filter's result comes back from a worker
        // thread: an update in between keeps the rows to the search.
        adapter.query = "eur"
        TestServers.waitFor("an update with the search") { adapter.filteredList.map { it.symbolName }.distinct() == listOf("EURUSD") }
        val search = main.findViewById<SearchView>(R.id.search_net_deals)!!
        // setQuery with submit set to false filters just as typing would.
        search.setQuery("eur", false)
        idle()
        assertEquals(listOf("EURUSD"), adapter.filteredList.map { it.symbolName }.distinct())
        // Clearing the search brings GBPUSD back, so gbpBuy() finds its row again.
        search.setQuery("", false)
        idle()
        // A long press expands the row. The plain tap after it asks to close the whole net
        // position, which confirm accepts.
        tap(rv, gbpBuy(), long = true)
        assertTrue(adapter.filteredList[gbpBuy()].isExpanded)
        tap(rv, gbpBuy())
        confirm()
        // Closing the net row closes both source positions on the broker.
        TestServers.waitFor("the net position to close") { brokerPosition(a.ticketID) == null && brokerPosition(b.ticketID) == null }
    }

    @Test
    fun accountEventsUpdateTheSummaryAndShowNotes() {
        val main = mainLoggedIn()
        val account = demo2Account()
        // The deposit of 250 must reach the repository first and then tv_balance, formatted with
        // US grouping and two decimals, e.g. 1,250.00.
        val before = FSRepository.mFs.balance
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"11","AFFECTED_ID":"$account","data":{"":"1","trxAmount":250.0}}""")
        TestServers.waitFor("the deposit") { FSRepository.mFs.balance == before + 250 }
        val summary = main.findViewById<TextView>(R.id.tv_balance)!!
        TestServers.waitFor("the summary") { summary.text.trim() == String.format(Locale.US, "%,.2f", before + 250) }
        // A credit taken (type 4), then that transaction reversed (token 13): the credit is back.
        val credit = FSRepository.mFs.credit
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"11","AFFECTED_ID":"$account","data":{"":"4","trxAmount":100.0}}""")
        TestServers.waitFor("the credit taken") { FSRepository.mFs.credit == credit - 100 }
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"13","AFFECTED_ID":"$account","data":{"":"4","trxAmount":100.0}}""")
        TestServers.waitFor("the credit restored") { FSRepository.mFs.credit == credit }
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"34","AFFECTED_ID":"$account","data":{"noteSubject":"Margin","noteBody":"Please top up"}}""")
        // The note's body becomes the dialog's message.
        TestServers.waitFor("the note") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Please top up" }
        // On the screen's window: a dialog of the application context has no window token.
        assertTrue(ShadowDialog.getLatestDialog().window!!.attributes.token != null)
        // Another session of this single-session login took over (the stand-in's logins are all
        // multi-session, so the flag the login reply sets is turned off here).
        AppManager.sharedInstance().isMultiSession = false
        try {
            market.publish("clients_reflection", """{"FUNCTION_TOKEN":"7","AFFECTED_ID":"$account","data":{}}""")
            // The forced logout finishes MainActivity and starts LoginActivity.
            TestServers.waitFor("the forced logout") { main.isFinishing }
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        } finally {
            AppManager.sharedInstance().isMultiSession = true
        }
        // The server drops the connection: a countdown dialog, then the app closes (not awaited).
        mainLoggedIn()
        market.publish("clients_reflection", """{"FUNCTION_TOKEN":"14","AFFECTED_ID":"$account","data":{}}""")
        try {
            TestServers.waitFor("the disconnect alert") { JedisClient.alert?.isShowing == true }
            // Any of the ten countdown texts is accepted, because the countdown may have ticked
            // before the check.
            val countdown = (1..10).map { main.getString(R.string.disconnect_alert).format("$it") }
            assertTrue(JedisClient.alert!!.findViewById<TextView>(android.R.id.message)!!.text.toString() in countdown)
        } finally {
            JedisClient.isSubscribed = false // as after the restart that follows
        }
    }
}
