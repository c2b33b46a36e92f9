/*
 * Shows the account's open positions and orders in one sticky-header list and turns taps into
 * trade screens or close and cancel requests. setUpViews builds the DealsAdapter, and refreshDeals
 * does nothing until it exists; after that each refresh hands the adapter a new list of rows.
 * Refreshes come from the three TradesRepository LiveData lists, which are tied to the view
 * lifecycle, and from JedisClient, which notifies this fragment only between onResume and onPause.
 * A close or cancel passes through a confirmation dialog, the main activity's progress HUD, a
 * TradesRepository request and resultCallback, which unticks the section header and redraws.
 */
package com.lanredor.Chessboard.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.global.ActionType
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.TradesRepository
import com.lanredor.Chessboard.databinding.DealsFragmentBinding
import com.lanredor.Chessboard.interfaces.DealsItemClickListener
import com.lanredor.Chessboard.interfaces.OrderHeaderClickListener
import com.lanredor.Chessboard.interfaces.PositionHeaderClickListener
import com.lanredor.Chessboard.view.DoTradeActivity
import com.lanredor.Chessboard.view.adapter.DealsAdapter
import com.jay.widget.StickyHeadersLinearLayoutManager
import java.util.Observable
import java.util.Observer

/**
 * Open positions, then pending and SL/TP orders, each under its header, redrawn on every
 * repository load and every price update.
 */
class DealsFragment : Fragment(), DealsItemClickListener, PositionHeaderClickListener,
    OrderHeaderClickListener, Observer {

    companion object {
        /**
         * No arguments are set, because the fragment needs nothing passed in.
         */
        fun newInstance() = DealsFragment()
    }

    private lateinit var binding: DealsFragmentBinding
    private lateinit var mAdapter: DealsAdapter

    /**
     * Reused by every refresh, so their select-all state survives it.
     */
    private val positionHeader = Trade(itemType = DealsItemType.TYPE_POSITION_HEADER)
    /**
     * It is reused in the same way as positionHeader, and resultCallback unticks these exact
     * objects after a request.
     */
    private val orderHeader = Trade(itemType = DealsItemType.TYPE_ORDER_HEADER)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The shared toolbar title changes to this screen's name each time the view is built, and
        // the safe call skips this when no toolbar text view is registered.
        AppManager.sharedInstance().toolBarText?.text = activity?.getString(R.string.deals)
        binding = DealsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setUpViews runs first because the observers call refreshDeals, which needs the adapter.
        setUpViews()
        setUpObservers()
    }

    override fun onResume() {
        super.onResume()
        // Price updates from JedisClient redraw the list only while the fragment is resumed,
        // because onPause removes the observer again.
        JedisClient.addObserver(this)
    }

    override fun onPause() {
        super.onPause()
        JedisClient.deleteObserver(this)
    }

    fun setUpViews() {
        mAdapter = DealsAdapter(
            recyclerView = binding.rvDeals,
            cellClickListener = this,
            positionCloseClickListener = this,
            orderCloseClickListener = this
        )
        with(binding.rvDeals) {
            // The sticky-headers layout manager keeps the adapter's header rows pinned at the top
            // while scrolling.
            layoutManager = StickyHeadersLinearLayoutManager<DealsAdapter>(context)
            adapter = mAdapter
            // Without an item animator, the frequent rebinds on price updates redraw in place with
            // no change animations.
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        binding.searchDeals.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The query is stored on the adapter before the filter runs. A null text leaves
                // the stored query unchanged but still reaches the filter.
                newText?.let { mAdapter.query = it }
                mAdapter.filter.filter(newText)
                return false
            }
        })
    }

    fun setUpObservers() {
        // Any of the three lists triggers a full rebuild, and refreshDeals reads all three back
        // through the repository's sorted getters rather than using the value delivered.
        TradesRepository.mPositionList.observe(viewLifecycleOwner, { refreshDeals() })
        TradesRepository.mEntryList.observe(viewLifecycleOwner, { refreshDeals() })
        TradesRepository.mSltpList.observe(viewLifecycleOwner, { refreshDeals() })
    }

    /**
     * Rebuilds the rows in the sort order stored under "isSortByName". A section with nothing in
     * it shows an empty row under its header.
     */
    fun refreshDeals() {
        // It returns silently when called before setUpViews has built the adapter.
        if (!::mAdapter.isInitialized) return
        val deals = ArrayList<Trade>()
        deals.add(positionHeader)
        val positions = TradesRepository.getSortedPositions()
        // Example: with two open positions and no orders, the rows are the position header, both
        // positions, the order header and one empty row, five in all.
        if (positions.isEmpty()) deals.add(Trade(itemType = DealsItemType.TYPE_EMPTY_ITEM)) else deals.addAll(positions)
        deals.add(orderHeader)
        val orders = TradesRepository.getSortedOrders()
        if (orders.isEmpty()) deals.add(Trade(itemType = DealsItemType.TYPE_EMPTY_ITEM)) else deals.addAll(orders)
        // The adapter gets a new list each time, but the header objects in it are the same
        // instances on every call.
        mAdapter.setDeals(deals)
    }

    override fun update(o: Observable?, arg: Any?) {
        // JedisClient calls this on each notification, and the whole list is rebuilt whatever the
        // argument.
        refreshDeals()
    }

    /**
     * A position offers close, manage (SL/TP) and close by hedge; an order offers modify and
     * cancel.
     */
    override fun onCellClickListener(trade: Trade, position: Int) {
        // Without an attached activity there is no context for a dialog, so the tap is dropped. A
        // row whose ticket id and order id are both at or below zero gets no dialog.
        val context = activity ?: return
        if (trade.ticketID > 0) {
            // The order must match the item labels below: tapping the second item gives which = 1
            // and opens MANAGE_POSITION.
            val actions = arrayOf(ActionType.CLOSE_POSITION, ActionType.MANAGE_POSITION, ActionType.CLOSE_BY_HEDGE)
            AlertDialog.Builder(context)
                .setTitle(trade.resolvedSymbol.name)
                .setItems(arrayOf(getString(R.string.trade_close), getString(R.string.modify_position), getString(R.string.close_by_hedge))) { _, which ->
                    openPositionTrade(trade, actions[which])
                }
                .show()
        } else if (trade.orderId > 0) {
            // which 0 means modify. Any other index is the cancel item, which goes through the
            // same confirmation as a multi-select cancel, with a one-item list.
            AlertDialog.Builder(context)
                .setTitle(trade.resolvedSymbol.name)
                .setItems(arrayOf(getString(R.string.modify_order), getString(R.string.btn_cancel))) { _, which ->
                    if (which == 0) openOrderTrade(trade) else confirmCancel(arrayListOf(trade))
                }
                .show()
        }
    }

    private fun openPositionTrade(trade: Trade, actionType: ActionType) {
        // The extras are keyed by plain strings, so any change to a key has to be matched where
        // the extras are read. ActionType travels as its value, not as the enum.
        val intent = Intent(activity, DoTradeActivity::class.java)
        intent.putExtra("ActionType", actionType.value)
        intent.putExtra("SymbolId", trade.resolvedSymbol.id)
        intent.putExtra("SymbolName", trade.resolvedSymbol.name)
        intent.putExtra("TicketId", trade.ticketID)
        intent.putExtra("BuySell", trade.posType)
        intent.putExtra("Amount", trade.amount)
        startActivity(intent)
    }

    /**
     * Order type 5 is an SL/TP order, whose BuySell is the side of the position it manages; for
     * a pending order BuySell carries its limit type.
     */
    private fun openOrderTrade(order: Trade) {
        val intent = Intent(activity, DoTradeActivity::class.java)
        // LimitType is always 5 in this branch. If the managed position is no longer in the
        // repository, BuySell is left out entirely.
        if (order.orderType == 5) {
            intent.putExtra("ActionType", ActionType.UPDATE_SLTP.value)
            intent.putExtra("IsManagedOrder", true)
            intent.putExtra("LimitType", order.orderType)
            TradesRepository.getPositionById(order.posTicketID)?.let { intent.putExtra("BuySell", it.posType) }
        } else {
            intent.putExtra("ActionType", ActionType.UPDATE_ENTRY.value)
            // For a pending order, the order type itself is sent as BuySell.
            intent.putExtra("BuySell", order.orderType)
        }
        intent.putExtra("SymbolId", order.resolvedSymbol.id)
        intent.putExtra("SymbolName", order.resolvedSymbol.name)
        intent.putExtra("OrderId", order.orderId)
        intent.putExtra("Amount", order.orderAmount)
        intent.putExtra("OpenPrice", order.orderPrice)
        intent.putExtra("SL", order.orderSLPrice)
        intent.putExtra("TP", order.orderTPPrice)
        startActivity(intent)
    }

    /**
     * Closes every ticked position at its current closing price (bid for a buy, ask for a sell).
     */
    override fun onCloseClickListener(trades: ArrayList<Trade>) {
        // Only ticked rows with a ticket id count, so headers and orders in the list are ignored.
        // With no such rows, no dialog is shown.
        val positions = trades.filter { it.ticketID > 0 && it.isChecked }
        val context = activity ?: return
        if (positions.isEmpty()) return
        AlertDialog.Builder(context)
            .setTitle(AppManager.sharedInstance().currentServerName)
            .setMessage("Close ${positions.size} selected position(s)?")
            .setPositiveButton(getString(R.string.btn_yes)) { _, _ ->
                val forms = ArrayList<DataModel.CloseMarketForm>()
                for (trade in positions) {
                    val symbol = trade.resolvedSymbol
                    // Example: a buy position closes at bidShown and a sell at askShown. The
                    // symbol's server time goes into the same form.
                    val price = if (trade.posType == PosType.BUY.value) symbol.bidShown else symbol.askShown
                    forms.add(DataModel.CloseMarketForm(trade.amount, price, "", symbol.serverTime, trade.ticketID))
                }
                // The HUD stays up until resultCallback hides it on success or failure.
                ATraderApp.mainActivity.showProgressHUD()
                // positionHeader is passed so that a successful close unticks the positions
                // section's select-all.
                TradesRepository.closeMarket(forms, resultCallback(positionHeader))
            }
            .setNegativeButton(getString(R.string.btn_no), null)
            .show()
    }

    override fun onOrderCloseClickListener(trades: ArrayList<Trade>) {
        // Orders are selected by the same rule as positions, keyed on orderId. confirmCancel does
        // nothing for an empty result.
        confirmCancel(trades.filter { it.orderId > 0 && it.isChecked })
    }

    /**
     * Cancels pending orders and SL/TP orders (order type 5) through their own requests.
     */
    private fun confirmCancel(orders: List<Trade>) {
        val context = activity ?: return
        if (orders.isEmpty()) return
        AlertDialog.Builder(context)
            .setTitle(AppManager.sharedInstance().currentServerName)
            .setMessage("Cancel ${orders.size} selected order(s)?")
            .setPositiveButton(getString(R.string.btn_yes)) { _, _ ->
                val (sltps, entries) = orders.partition { it.orderType == 5 }
                // SL/TP orders and pending orders go out as separate cancel requests. Each request
                // is sent only when its group has members, and each has its own callback.
                ATraderApp.mainActivity.showProgressHUD()
                if (entries.isNotEmpty())
                    TradesRepository.cancelEntry(ArrayList(entries.map { it.orderId }), resultCallback(orderHeader))
                if (sltps.isNotEmpty())
                    TradesRepository.cancelSltp(ArrayList(sltps.map { it.orderId }), resultCallback(orderHeader))
            }
            .setNegativeButton(getString(R.string.btn_no), null)
            .show()
    }

    /**
     * Shows the server's reply and clears the section's select-all state.
     */
    private fun resultCallback(header: Trade) = object : RequestCallBack {
        // This runs once for each finished request.
        override fun onSuccess(message: String) {
            ATraderApp.mainActivity.hideProgressHUD()
            // Unticking the header object and then rebuilding shows the section unselected after
            // the request.
            header.isChecked = false
            refreshDeals()
            // An empty server message shows no dialog. A reply that arrives after the fragment has
            // left its activity shows none either.
            if (message.isNotEmpty() && activity != null) {
                ATraderApp.mainActivity.commonOkDialog(
                    AppManager.sharedInstance().currentServerName, message, null
                )?.show()
            }
        }

        override fun onFailure(t: Throwable) {
            ATraderApp.mainActivity.hideProgressHUD()
            // A failure only hides the HUD and shows the error: the header stays ticked and the
            // list is not rebuilt.
            AppManager.sharedInstance().showError(t, null)
        }
    }
}
