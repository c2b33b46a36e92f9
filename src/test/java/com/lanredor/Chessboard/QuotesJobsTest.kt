/*
 * Tests the quotes screen under Robolectric on a phone-sized screen: live ticks reaching the rows,
 * switching between the advanced, simple and landscape layouts, search, the row popup, editing and
 * reordering the watch list, adding symbols, symbol details, one-click trading and the home-screen
 * widget. Taps and drags are sent as MotionEvents built from the views' on-screen positions, so
 * they go through the list's own touch handling. settle and idleFor move the paused main looper's
 * clock forward so that posted work and delayed work run. The broker's market is shared with its
 * server threads, so tests change it only inside synchronized(market). The watch list is saved in
 * the SYMBOL_IDS preference as ids joined by "|", and most assertions read that string.
 */
package com.lanredor.Chessboard

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.view.AddSymbolActivity
import com.lanredor.Chessboard.view.DetailsActivity
import com.lanredor.Chessboard.view.MainActivity
import com.lanredor.Chessboard.view.adapter.QuotesAdapter
import com.lanredor.Chessboard.view.adapter.QuotesSimpleAdapter
import com.lanredor.Chessboard.view.fragment.SymbolWidgetProvider
import com.lanredor.Chessboard.view.fragment.SymbolWidgetService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Quotes: live prices, the quote views, the watch list, add symbol, details, one-click and the widget. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Robolectric's default leaves the list no height
class QuotesJobsTest {
    /**
     * A getter rather than a stored value, so it reads TestServers.broker each time it is used.
     */
    private val market get() = TestServers.broker.market

    @Before
    fun setUp() {
        // Runs before the subscription check below, so any session left from an earlier test is
        // ended against prepared servers.
        TestServers.prepare()
        // A session an earlier test left subscribed ends as a logout ends it, so this login subscribes again.
        if (JedisClient.isSubscribed) JedisClient.unSubscribe(true)
    }

    /**
     * Logs in and waits until the watch list has rows and mMenu can be read. Reading mMenu is
     * wrapped in runCatching, so a failed read counts as not ready yet.
     */
    private fun quotes(): Pair<MainActivity, RecyclerView> {
        val main = TestServers.loginAsDemo()
        val rv = main.findViewById<RecyclerView>(R.id.rv_symbols)!!
        TestServers.waitFor("the watch-list rows") { rv.childCount > 0 && runCatching { main.mMenu }.isSuccess }
        return main to rv
    }

    /** Runs what the main looper has due, with a frame's time for layout. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * The !! fails when no holder is laid out at that adapter position.
     */
    private fun row(rv: RecyclerView, position: Int) = rv.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(rv: RecyclerView, position: Int, id: Int) = row(rv, position).findViewById<TextView>(id)!!.text.toString()

    /**
     * Uses child indexes as adapter positions, which holds only while the list is scrolled to the
     * top.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { text(rv, it, R.id.tv_symbol) }

    /** Taps [view] (inside a row of [rv]) as a finger would, at its centre, a second after anything before. */
    private fun tap(rv: RecyclerView, view: View) {
        // Moves the looper clock forward one second before the tap, running whatever falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val origin = IntArray(2).also { rv.getLocationOnScreen(it) }
        // The coordinates are relative to rv because they are handed to rv.dispatchTouchEvent. For
        // example, a view at screen x 300 and 100 wide, in a list at x 20, gives x = 300 - 20 + 50
        // = 330.
        val x = at[0] - origin[0] + view.width / 2f
        val y = at[1] - origin[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down and up come 50 ms apart at the same point, so they read as a short tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Drags a row by [handle] in steps until its top passes [target]'s top (inside the list: no scrolling). */
    private fun drag(rv: RecyclerView, handle: View, target: View) {
        val origin = IntArray(2).also { rv.getLocationOnScreen(it) }
        val at = IntArray(2).also { handle.getLocationOnScreen(it) }
        val x = at[0] - origin[0] + handle.width / 2f
        val y = at[1] - origin[1] + handle.height / 2f
        // The distance to drag is from the dragged row's top up to the target's top, plus 4 pixels
        // so the row ends just past it. A row at 300 and a target at 150 give 154.
        val rise = rv.findContainingItemView(handle)!!.top - target.top + 4
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Moves in steps of 10 and then to the exact distance (0, 10, … 150, 154), running the
        // looper after each step. The list's drag handling sees the row move steadily instead of
        // jumping.
        for (dy in (0..rise step 10) + rise) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - dy, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Releases at the final point, so the drop happens where the last move ended.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y - rise, 0))
        // Runs what falls due in the second after the drop, so the reordered list is saved before
        // the test reads the preference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun menu(main: MainActivity, id: Int) {
        // Calls the activity's handler directly with the item from its menu, so the toolbar's view
        // is not needed.
        main.onOptionsItemSelected(main.mMenu.findItem(id))
        settle()
    }

    /**
     * Checks that the next started intent targets type, then builds and sets up that activity from
     * the intent.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The user comes back to [main] from another screen. */
    private fun comeBack(main: MainActivity) = InstrumentationRegistry.getInstrumentation().run {
        // Plays the lifecycle of leaving and coming back in order: pause, stop, restart, start,
        // resume. The tests then check that the list shows what changed on the other screen.
        callActivityOnPause(main); callActivityOnStop(main); callActivityOnRestart(main)
        callActivityOnStart(main); callActivityOnResume(main)
        settle()
    }

    @Test
    fun liveQuotesUpdateTheRows() {
        val (main, rv) = quotes()
        // The list holds four symbols, and the first three are checked by name.
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals(listOf("EURUSD", "GBPUSD", "USDJPY"), names(rv).take(3))
        // The broker's next tick carries a new high for EURUSD.
        synchronized(market) { market.symbols.first { it.name == "EURUSD" }.high = 9.5 }
        // Waits until the broker's next tick has reached the row, with the high formatted through
        // symbol_high_format.
        TestServers.waitFor("the tick's high in the row") { text(rv, 0, R.id.tv_high) == main.getString(R.string.symbol_high_format, "9.5") }
        // Id 2 is the EURUSD row, the first entry in the saved watch list.
        val eurusd = SymbolsRepository.getSymbolById(2)!!
        // Bid and ask are shown with the spread applied, to five decimal places.
        assertEquals(String.format("%.5f", eurusd.bidWithSpread), text(rv, 0, R.id.tv_bid))
        assertEquals(String.format("%.5f", eurusd.askWithSpread), text(rv, 0, R.id.tv_ask))
        // The spread shown is the account's currency policy (20 points), not the symbol's own (2).
        assertEquals(main.getString(R.string.spread_format, 20), text(rv, 0, R.id.tv_spread))
    }

    @Test
    fun quoteViewsSearchAndThePopup() {
        val (main, rv) = quotes()
        // Switches the list from the advanced layout to the simple one.
        main.findViewById<View>(R.id.sw_advanced)!!.performClick()
        TestServers.waitFor("the simple rows") { rv.adapter is QuotesSimpleAdapter && rv.childCount == 4 }
        // Portrait simple rows have no high view at all, so the lookup returns null.
        assertEquals(null, row(rv, 0).findViewById<View>(R.id.tv_high))
        // Turned to landscape, the simple view shows the landscape header and rows with high, low and time.
        RuntimeEnvironment.setQualifiers("+land")
        main.onConfigurationChanged(main.resources.configuration) // as the system tells MainActivity (configChanges)
        TestServers.waitFor("the landscape rows") { rv.childCount == 4 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.header_landscape)!!.visibility)
        assertTrue(text(rv, 0, R.id.tv_high).isNotEmpty())
        // Returns to portrait so the later steps work on the portrait rows.
        RuntimeEnvironment.setQualifiers("+port")
        main.onConfigurationChanged(main.resources.configuration)

        // Filters without submitting. "jpy" matches USDJPY alone, so the match ignores case.
        main.findViewById<SearchView>(R.id.search_symbol)!!.setQuery("jpy", false)
        TestServers.waitFor("the search") { names(rv) == listOf("USDJPY") }
        main.findViewById<SearchView>(R.id.search_symbol)!!.setQuery("", false)
        TestServers.waitFor("the whole list") { rv.childCount == 4 }

        // Tapping a row opens its popup dialog. Row 1 is GBPUSD.
        tap(rv, row(rv, 1))
        var popup = ShadowDialog.getLatestDialog()
        assertEquals("GBPUSD", popup.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals(main.getString(R.string.quotes_menu_watch_add), popup.findViewById<TextView>(R.id.tv_watch_list)!!.text.toString())
        // Adds GBPUSD to the favourites, so the next popup offers to remove it instead.
        popup.findViewById<View>(R.id.ll_watchlist)!!.performClick()
        tap(rv, row(rv, 1))
        popup = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.quotes_menu_watch_remove), popup.findViewById<TextView>(R.id.tv_watch_list)!!.text.toString())
        popup.findViewById<View>(R.id.ll_details)!!.performClick()
        // Details starts with the symbol's id as SymbolId, and GBPUSD's id is 3.
        assertEquals(3, shadowOf(main).nextStartedActivity.getIntExtra("SymbolId", 0))
    }

    @Test
    fun editTheWatchListAndTheFavouritesFilter() {
        val (main, rv) = quotes()
        // Edit mode shows the done item, along with the sort handles and check boxes used below.
        menu(main, R.id.edit)
        assertTrue(main.mMenu.findItem(R.id.done).isVisible)
        // USDJPY dragged by its handle above GBPUSD.
        drag(rv, row(rv, 2).findViewById(R.id.img_sort)!!, row(rv, 1))
        // USDJPY's id 4 now comes before GBPUSD's 3, so "2|3|4|5" has become "2|4|3|5".
        assertEquals("2|4|3|5", ATraderApp.prefs.pull("SYMBOL_IDS", ""))
        settle()
        // After the move GBPUSD sits at position 2, and unticking it removes id 3 from the string.
        row(rv, 2).findViewById<CheckBox>(R.id.ib_check)!!.performClick() // GBPUSD leaves the list
        assertEquals("2|4|5", ATraderApp.prefs.pull("SYMBOL_IDS", ""))
        menu(main, R.id.uncheckAll)
        // Uncheck all still leaves id 2 saved.
        assertEquals("2", ATraderApp.prefs.pull("SYMBOL_IDS", ""))
        menu(main, R.id.checkAll)
        // Check all gives "2|4|5", still without GBPUSD's 3.
        assertEquals("2|4|5", ATraderApp.prefs.pull("SYMBOL_IDS", ""))
        menu(main, R.id.done)
        // Leaving edit mode shows the three saved symbols in the saved order.
        TestServers.waitFor("the edited list") { names(rv) == listOf("EURUSD", "USDJPY", "XAUUSD") }
        // After a restart the quotes show the saved list.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv2 = again.findViewById<RecyclerView>(R.id.rv_symbols)!!
        TestServers.waitFor("the saved list") { names(rv2) == listOf("EURUSD", "USDJPY", "XAUUSD") }

        menu(again, R.id.favFilter)
        // With no favourites, the filter only shows this toast.
        assertEquals("Please Add Symbols To Watchlist.", ShadowToast.getTextOfLatestToast())
        // Row 2 is XAUUSD. Adding it from the popup makes it the only favourite.
        tap(rv2, row(rv2, 2))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_watchlist)!!.performClick()
        menu(again, R.id.favFilter)
        TestServers.waitFor("the favourites") { names(rv2) == listOf("XAUUSD") }
        // The filter is a toggle, so a second tap brings back all three rows.
        menu(again, R.id.favFilter)
        TestServers.waitFor("the whole list") { rv2.childCount == 3 }
    }

    @Test
    fun addSymbolBrowsesGroupsAndAddsASymbol() {
        val (main, rv) = quotes()
        menu(main, R.id.add_symbol)
        val add = next(main, AddSymbolActivity::class.java)
        val list = add.findViewById<RecyclerView>(R.id.rv_groups)!!
        fun shown() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name)!!.text.toString() }
        // The groups load asynchronously, hence the wait.
        TestServers.waitFor("the groups") { shown() == listOf("Forex", "Metals") }
        list.getChildAt(1).performClick()
        TestServers.waitFor("the metals") { shown() == listOf("XAUUSD") }
        // XAUUSD is already on the list, so tapping it takes it off: "2|3|4|5" becomes "2|3|4".
        list.getChildAt(0).performClick() // off the quotes list
        assertEquals("2|3|4", ATraderApp.prefs.pull("SYMBOL_IDS", ""))
        // The first Up goes from a group back to the group list, and the second finishes the
        // screen.
        shadowOf(add).clickMenuItem(android.R.id.home)
        TestServers.waitFor("the groups again") { shown() == listOf("Forex", "Metals") }
        shadowOf(add).clickMenuItem(android.R.id.home)
        assertTrue(add.isFinishing)
        // After coming back, the quotes list shows three symbols.
        comeBack(main)
        assertEquals(3, rv.adapter!!.itemCount)

        menu(main, R.id.add_symbol)
        val again = next(main, AddSymbolActivity::class.java)
        val list2 = again.findViewById<RecyclerView>(R.id.rv_groups)!!
        again.findViewById<SearchView>(R.id.search_symbol)!!.setQuery("xau", false)
        TestServers.waitFor("the search") { list2.childCount == 1 }
        // Tapping XAUUSD again puts it back on the list, where it becomes the last entry.
        list2.getChildAt(0).performClick() // back on the list, at its end
        again.onBackPressed()
        comeBack(main)
        assertEquals("XAUUSD", (rv.adapter as QuotesAdapter).filteredSymbols.last().name)
        assertEquals(4, rv.adapter!!.itemCount)
    }

    @Test
    fun detailsShowTheSymbolsPolicy() {
        val (main, rv) = quotes()
        // Row 0 is EURUSD, and the popup's details entry opens its details screen.
        tap(rv, row(rv, 0))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_details)!!.performClick()
        val details = next(main, DetailsActivity::class.java)
        fun shown(id: Int) = details.findViewById<TextView>(id)!!.text.toString()
        assertEquals("EURUSD", shown(R.id.toolbar_title))
        assertEquals("USD", shown(R.id.tv_ref_symbol))
        // The factor is shown with thousands separators and two decimals.
        assertEquals("100,000.00", shown(R.id.tv_symbol_factor))
        assertEquals("0.01", shown(R.id.tv_min_amount_per_deal))
        assertEquals("50.00", shown(R.id.tv_max_amount_per_deal))
        assertEquals("100.00", shown(R.id.tv_max_quantity))
        assertEquals("0.0000", shown(R.id.tv_open_commission))
        // The same fields are formatted differently: pip location as a whole number and commission
        // with four decimals.
        assertEquals("10.00", shown(R.id.tv_limit_offset))
        assertEquals("5", shown(R.id.tv_pip_location))
        // The symbol has no expiry date, and the screen shows N/A for it.
        assertEquals("N/A", shown(R.id.tv_expiry_date))
        assertEquals("Euro vs US Dollar", shown(R.id.tv_description))
    }

    @Test
    fun oneClickTradesTheOneClickAmount() {
        val (main, rv) = quotes()
        // One-click mode swaps in rows that have buy and sell boxes.
        main.findViewById<View>(R.id.sw_one_click)!!.performClick()
        TestServers.waitFor("the one-click rows") { rv.childCount > 0 && row(rv, 0).findViewById<View>(R.id.cl_buy) != null }
        // The simple view in landscape: as in portrait, where the bid is in the sell box, the bid sells.
        main.findViewById<View>(R.id.sw_advanced)!!.performClick()
        RuntimeEnvironment.setQualifiers("+land")
        main.onConfigurationChanged(main.resources.configuration)
        // Waits for the landscape simple adapter, whose rows carry a high view.
        TestServers.waitFor("the landscape rows") { rv.adapter is QuotesSimpleAdapter && rv.childCount > 0 && row(rv, 0).findViewById<View>(R.id.tv_high) != null }
        // 0.01 is the symbol's minimum amount per deal.
        ATraderApp.prefs.push("oneClickDefaultAmount", 0.01)
        val sells = market.positions.size
        // Tapping the bid text in a landscape simple row sells.
        tap(rv, row(rv, 0).findViewById(R.id.tv_bid)!!)
        // The wait also ends when an answer dialog appears, so a refusal fails fast on the check
        // that no answer came.
        TestServers.waitFor("the sell") { market.positions.size == sells + 1 || answer() != null }
        assertEquals(null, answer())
        // The position is on currency 2 (EURUSD). Its posType is 2 for this sell and 1 for the buy
        // further down.
        assertEquals(listOf(2, 2), market.positions.last().let { listOf(it.posCurrencyId, it.posType) })
        RuntimeEnvironment.setQualifiers("+port")
        main.onConfigurationChanged(main.resources.configuration)
        TestServers.waitFor("the portrait rows") { rv.childCount > 0 && row(rv, 0).findViewById<View>(R.id.cl_buy) != null }
        // An amount over the policy's maximum: the server's refusal is shown.
        ATraderApp.prefs.push("oneClickDefaultAmount", 60.0)
        // 60 is over the maximum of 50 per deal, so the broker refuses the buy.
        tap(rv, row(rv, 0).findViewById(R.id.cl_buy)!!)
        TestServers.waitFor("the server's answer") { answer() != null }
        // trim removes any whitespace around the server's message.
        assertEquals("Amount must be between 0.01 and 50.0", answer()!!.trim())
        // Dismissing the dialog matters because answer() reads only a dialog that is still
        // showing.
        ShadowDialog.getLatestDialog().dismiss()

        ATraderApp.prefs.push("oneClickDefaultAmount", 0.25)
        val before = market.positions.size
        tap(rv, row(rv, 0).findViewById(R.id.cl_buy)!!)
        TestServers.waitFor("the position") { market.positions.size == before + 1 || answer() != null }
        assertEquals(null, answer())
        val position = market.positions.last()
        // Amount 0.25, currency 2 and type 1: the buy went through with exactly the one-click
        // amount.
        assertEquals(listOf(0.25, 2.0, 1.0), listOf(position.posAmount, position.posCurrencyId.toDouble(), position.posType.toDouble()))
        // The new ticket must also reach TradesRepository's positions, which feed Deals.
        TestServers.waitFor("the position in Deals") { TradesRepository.mPositions.any { it.ticketID == position.ticketID } }
    }

    /** The message of the dialog on top, if it is an answer (a plain message dialog). */
    private fun answer() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.ifEmpty { null }

    @Test
    @Config(shadows = [WidgetHost::class])
    fun widgetListsTheSymbolsWithTheirPricesOnEachTick() {
        // The login is what starts the ticks that refresh the widget.
        quotes()
        val context = ATraderApp.appContext
        // Registers a widget instance for the provider, so a data change has at least one id to
        // report.
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(SymbolWidgetProvider::class.java, R.layout.symbol_widget)
        // Builds the list factory directly from the service, using an empty intent.
        val factory = Robolectric.buildService(SymbolWidgetService::class.java).create().get().onGetViewFactory(Intent())
        // Hands the factory to the shadow, so each data-changed notice reaches it.
        WidgetHost.factory = factory
        // The count becomes 4 only after a tick has made the app call
        // notifyAppWidgetViewDataChanged.
        TestServers.waitFor("a tick to refresh the widget") { factory.count == 4 }
        // Applying the RemoteViews inflates a real row that can be searched by id.
        val row = factory.getViewAt(0).apply(context, FrameLayout(context))
        val eurusd = SymbolsRepository.getSymbolById(2)!!
        assertEquals("EURUSD", row.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        // The widget shows bidShown and askShown, where the quote rows use the prices with spread.
        assertEquals(String.format("%.5f", eurusd.bidShown), row.findViewById<TextView>(R.id.tv_bid)!!.text.toString())
        assertEquals(String.format("%.5f", eurusd.askShown), row.findViewById<TextView>(R.id.tv_ask)!!.text.toString())
    }
}

/** The home screen's side of the widget list (not run under Robolectric): a data-changed notice reloads it. */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    /**
     * For tests configured with this shadow, replaces AppWidgetManager's method and stands in for
     * the home screen reloading the list.
     */
    @Implementation
    fun notifyAppWidgetViewDataChanged(ids: IntArray, viewId: Int) {
        // Only notices for the widget list view that carry at least one id reload the factory.
        if (viewId == R.id.widget_list && ids.isNotEmpty()) factory?.onDataSetChanged()
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the shadow instance itself; the test
         * sets this before any tick arrives.
         */
        var factory: RemoteViewsService.RemoteViewsFactory? = null
    }
}
