/*
 * Shows trades in a RecyclerView as position and order rows, alongside header and empty rows, with
 * sticky headers, a symbol-name filter and a select-all toggle for each header. setDeals filters
 * the incoming trades by query, diffs them against copies of the rows last shown and dispatches
 * the changes while keeping the scroll state. getFilter instead replaces filteredTrades and
 * refreshes every row. filteredTrades is what every other method reads: each row's itemType picks
 * its layout and stickiness, and its Trade objects are what the checkboxes and header toggles
 * edit. The nested holders fill each row from one Trade, choosing the position or order layout by
 * which of ticketID and orderId is positive.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.os.Parcelable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.databinding.DealsEmptyItemBinding
import com.lanredor.Chessboard.databinding.OrderHeaderItemBinding
import com.lanredor.Chessboard.databinding.PositionHeaderItemBinding
import com.lanredor.Chessboard.databinding.PositionItemBinding
import com.lanredor.Chessboard.interfaces.DealsItemClickListener
import com.lanredor.Chessboard.interfaces.OrderHeaderClickListener
import com.lanredor.Chessboard.interfaces.PositionHeaderClickListener
import com.jay.widget.StickyHeaders
import java.text.DecimalFormat
import java.util.Locale

/**
 * trades holds the last full, unfiltered list given to setDeals. recyclerView is used here to save
 * and restore its layout manager state around diff dispatches. The three listeners receive row
 * taps and the close taps of the two headers.
 */
class DealsAdapter(
    private var trades: ArrayList<Trade> = ArrayList(),
    var recyclerView: RecyclerView,
    private val cellClickListener: DealsItemClickListener,
    private val positionCloseClickListener: PositionHeaderClickListener,
    private val orderCloseClickListener: OrderHeaderClickListener,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable,
    StickyHeaders {
    /**
     * Holds the layout manager state only for the span of one dispatch in setDeals.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * Copies of the rows as last shown, used as the old side of the next DiffUtil pass. Rows are
     * edited in place (isChecked, isExpanded), so holding the live objects here would let those
     * edits change the old side too.
     */
    private var oldTrades = ArrayList<Trade>()
    /**
     * Rows as displayed, in order. Positions, view types and sticky headers are all read from this
     * list.
     */
    var filteredTrades = ArrayList<Trade>()
    /**
     * Text that setDeals matches against symbol names, ignoring case. The empty default keeps
     * every row, since any name contains it. getFilter uses its own constraint and neither reads
     * nor changes this field.
     */
    var query: String = ""
    /**
     * setDeals sets this to the index of the last TYPE_ORDER_HEADER row in filteredTrades. If no
     * such row exists, the previous value is kept.
     */
    var order_header_position = 2;

    init {
        // A list of its own: setDeals clears and refills filteredTrades and trades in turn.
        filteredTrades = ArrayList(trades)

        // Seeds the diff baseline with copies, so the first setDeals compares against the starting
        // rows.
        filteredTrades.forEach { trade ->
            oldTrades.add(trade.copy())
        }
    }

    /**
     * viewType is the itemType ordinal returned by getItemViewType, so each DealsItemType value
     * maps to one layout and holder. An ordinal not listed here throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.e("CreateView: ", viewType.toString())
        return when (viewType) {
            DealsItemType.TYPE_ITEM.ordinal -> {
                val binding =
                    PositionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                PositionViewHolder(binding)
            }
            DealsItemType.TYPE_POSITION_HEADER.ordinal -> {
                val binding =
                    PositionHeaderItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                PositionHeaderHolder(binding)
            }
            DealsItemType.TYPE_ORDER_HEADER.ordinal -> {
                val binding =
                    OrderHeaderItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                OrderHeaderHolder(binding)
            }
            DealsItemType.TYPE_EMPTY_ITEM.ordinal -> {
                val binding =
                    DealsEmptyItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                EmptyViewHolder(binding)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * A row's click reads its position when tapped, as rows inserted or moved above it shift it
     * without a rebind. The range check skips a row that has left the list.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The holder type always matches the row's itemType, because onCreateViewHolder chose it
        // from that same value.
        if (viewHolder is PositionViewHolder) {
            viewHolder.bind(filteredTrades[position])
            viewHolder.itemView.setOnClickListener {
                val position = viewHolder.adapterPosition
                if (position < filteredTrades.size && position >= 0) {
                    cellClickListener.onCellClickListener(filteredTrades[position], position)
                }
            }
        } else if (viewHolder is PositionHeaderHolder) {
            viewHolder.bind(filteredTrades[position])
            // Flips the header's own flag, then copies it to every row with ticketID > 0, so all
            // positions are checked or unchecked together. This listener uses the position
            // captured at bind time.
            viewHolder.itemBinding.tvSelect.setOnClickListener {
                filteredTrades[position].isChecked = !filteredTrades[position].isChecked

                filteredTrades.forEach { trade ->
                    if (trade.ticketID > 0) {
                        trade.isChecked = filteredTrades[position].isChecked
                    }
                }
                viewHolder.bind(filteredTrades[position])
                // A full refresh makes every position row rebind and show the new flag; changing
                // the items alone does not redraw their checkboxes.
                notifyDataSetChanged()
            }

            viewHolder.itemBinding.tvClose.setOnClickListener {
                // Passes the whole shown list, header and order rows included, with each row's
                // isChecked as set by the toggles and checkboxes.
                positionCloseClickListener.onCloseClickListener(filteredTrades)
            }


        } else if (viewHolder is OrderHeaderHolder) {
            viewHolder.bind(filteredTrades[position])
            // Same select-all toggle as the position header, applied to rows with orderId > 0. The
            // header's position is read when tapped: positions opened above it move it.
            viewHolder.itemBinding.tvSelect.setOnClickListener {
                // adapterPosition is -1 (RecyclerView.NO_POSITION) once the header is no longer in
                // the adapter, and in that case the tap is dropped.
                val position = viewHolder.adapterPosition.takeIf { it >= 0 } ?: return@setOnClickListener
                filteredTrades[position].isChecked = !filteredTrades[position].isChecked

                filteredTrades.forEach { trade ->
                    if (trade.orderId > 0) {
                        trade.isChecked = filteredTrades[position].isChecked
                    }
                }
                viewHolder.bind(filteredTrades[position])
                notifyDataSetChanged()
            }

            viewHolder.itemBinding.tvClose.setOnClickListener {
                // As with positions, the listener receives the full shown list.
                orderCloseClickListener.onOrderCloseClickListener(filteredTrades)
            }


        } else if (viewHolder is EmptyViewHolder) {
            viewHolder.bind(filteredTrades[position])
        }
    }

    override fun getItemCount(): Int {
        return filteredTrades.size
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal of itemType serves as the view type and is matched back in
        // onCreateViewHolder.
        return filteredTrades[position].itemType.ordinal
    }

    /**
     * Replaces the rows with trades whose symbol name contains query and animates the change. For
     * example, query "eur" keeps a row named "EURUSD" and drops "GBPUSD". Header and empty rows go
     * through the same name test.
     */
    fun setDeals(trades: List<Trade>) {

        filteredTrades.clear()
        trades.forEach { trade ->
            if (trade.resolvedSymbol.name.lowercase().contains(query.lowercase())) {
                filteredTrades.add(trade)
            }
        }

        // Must run before oldTrades is cleared below. The diff reads oldTrades as the old list and
        // the just-refilled filteredTrades as the new one.
        val result = DiffUtil.calculateDiff(TradeDiffCallback(oldTrades, filteredTrades))
        this.trades.clear()
        oldTrades.clear()
        // trades keeps the full unfiltered list, which getFilter copies as its source.
        this.trades.addAll(trades)

        // Rebuilds the baseline from the rows now shown, so the next call diffs against this
        // state.
        filteredTrades.forEachIndexed { index, trade ->
            oldTrades.add(trade.copy())
            if (trade.itemType == DealsItemType.TYPE_ORDER_HEADER) {
                order_header_position = index
            }
        }

        // The layout manager state is saved before the dispatch and restored after it, so the list
        // keeps the scroll position it had.
        recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
        result.dispatchUpdatesTo(this)
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
    }

    override fun getFilter(): Filter {
        // Copied here, on the main thread: performFiltering runs on a worker thread while setDeals
        // refills trades and the rows are bound from filteredTrades.
        val snapshot = ArrayList(trades)
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                // A null constraint becomes the text "null" here and is matched like any other
                // text.
                val charString = constraint.toString()
                val filtered = if (charString.isEmpty()) {
                    // An empty constraint keeps the whole copy.
                    snapshot
                } else {
                    val matches = ArrayList<Trade>()
                    for (trade in snapshot) {
                        // Same case-insensitive symbol-name test as setDeals, applied to header
                        // and empty rows as well.
                        if (trade.resolvedSymbol.name.lowercase()
                                .contains(charString.lowercase())
                        ) matches.add(trade)
                    }
                    matches
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The list from performFiltering replaces filteredTrades. For an empty constraint
                // this is the snapshot itself, which is still a separate list from trades.
                filteredTrades = results?.values as ArrayList<Trade>
                // No diff is computed here: every row is rebound. The baseline is rebuilt
                // afterwards, so the next setDeals diffs against the filtered rows.
                notifyDataSetChanged()

                oldTrades.clear()
                filteredTrades.forEach { trade ->
                    oldTrades.add(trade.copy())
                }
            }
        }
    }

    /**
     * Position and order header rows stick to the top. A position at or past the end returns false
     * instead of throwing.
     */
    override fun isStickyHeader(position: Int): Boolean {
        return if (position >= filteredTrades.size) {
            false
        } else if (filteredTrades[position].itemType == DealsItemType.TYPE_POSITION_HEADER) {
            true
        } else filteredTrades[position].itemType == DealsItemType.TYPE_ORDER_HEADER
    }

    /**
     * Binds one position or order row. A holder is reused across rows, so bind sets the checkbox,
     * the expansion state and the listeners afresh for each item.
     */
    class PositionViewHolder(val itemBinding: PositionItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        private val moneyFormat = "#,###.00"

        private val decimalFormat = "#.000000"

        fun bind(item: Trade) {
            // ticketID > 0 marks a position and orderId > 0 an order; the position test comes
            // first.
            if (item.ticketID > 0) {
                fillPositionCell(item)
            } else if (item.orderId > 0) {
                fillOrderCell(item)
            }

            // The old listener is removed first because it still writes to the item this view
            // showed before; setting isChecked would otherwise copy the new flag into that item.
            itemBinding.cbPosition.setOnCheckedChangeListener(null)
            itemBinding.cbPosition.isChecked = item.isChecked
            // Writes the tick back into the same Trade object held in filteredTrades, which the
            // header toggles and close listeners read.
            itemBinding.cbPosition.setOnCheckedChangeListener { _, isChecked ->
                item.isChecked = isChecked
            }
            // In night mode the checkbox drawable is tinted light blue.
            if (ATraderApp.prefs.pull("is_night_mode", false)) {
                val tintBtn = DrawableCompat.wrap(itemBinding.cbPosition.buttonDrawable!!)
                DrawableCompat.setTint(
                    tintBtn,
                    ATraderApp.appContext.getColor(R.color.light_blue)
                )
                itemBinding.cbPosition.buttonDrawable = tintBtn
            }

            // This runs after the fill methods, so when the reference currency id is not 1 and
            // refSymbol is null, REF0 overrides the P/L text and colour they set.
            if (item.resolvedSymbol.referenceCurrencyId != 1 && item.resolvedSymbol.refSymbol == null) {
                itemBinding.tvPl.text = "REF0"
                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
            }
            // The commission label is renamed only when the current server counts commission as
            // premium.
            if (ServersRepository.currentServer.commissionAsPremium) {
                itemBinding.labelComm.text =
                    ATraderApp.appContext.getString(R.string.premium)
            }

            // isExpanded is compared with true, so a null value counts as collapsed.
            if (item.isExpanded == true) {
                itemBinding.layoutBottom.visibility = View.VISIBLE
            } else {
                itemBinding.layoutBottom.visibility = View.GONE
            }

            // A long press toggles the detail section and records the state in isExpanded, so a
            // rebind restores it. Returning true consumes the press.
            itemBinding.root.setOnLongClickListener {
                if (itemBinding.layoutBottom.visibility == View.GONE) {
                    itemBinding.layoutBottom.visibility = View.VISIBLE
                    item.isExpanded = true
                } else {
                    itemBinding.layoutBottom.visibility = View.GONE
                    item.isExpanded = false
                }
                true
            }
        }

        @SuppressLint("SetTextI18n")
        fun fillPositionCell(trade: Trade) {
            val symbol = trade.resolvedSymbol
            // If the symbol or its name is null, the no_privilege text is shown instead of
            // "name,".
            var strSymName: String =
                symbol?.name?.plus(",") ?: ATraderApp.appContext.getString(R.string.no_privilege)
            // Size is printed with validLotsLocation decimals in Locale.US, so the separator is
            // always '.'. For example, 2 decimals and 0.5 give "0.50", and the side text becomes
            // positionType followed by " 0.50".
            var strAmount = trade.posOpenAmount.let { s ->
                String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance()
                        .validLotsLocation + "f", s
                )
            }

            var strPosType: String = trade.positionType

            strPosType += " $strAmount"
            var strAmountColor: Int
            // Sell positions are red; any other posType is light blue.
            strAmountColor = if (trade.posType == PosType.SELL.value) ATraderApp.appContext.getColor(R.color.color_red_200) else
                ATraderApp.appContext.getColor(R.color.light_blue)
            val spannable = SpannableStringBuilder()
            val symSpan = SpannableString("$strSymName ")
            var color = 0
            color = if (ATraderApp.prefs.pull("is_night_mode", false)) {
                ATraderApp.appContext.getColor(R.color.white)
            } else {
                ATraderApp.appContext.getColor(R.color.black)
            }
            // Only the name is coloured by theme; the trailing space added in symSpan lies outside
            // the span.
            symSpan.setSpan(ForegroundColorSpan(color), 0, strSymName.length, 0)
            spannable.append(symSpan)
            val amountSpan = SpannableString(strPosType)
            amountSpan.setSpan(ForegroundColorSpan(strAmountColor), 0, amountSpan.length, 0)
            spannable.append(amountSpan)
            // For Arabic, the whole text is aligned to the opposite side.
            if (AppManager.sharedInstance().currentLanguage()
                    .equals("ar", ignoreCase = true)
            ) {
                spannable.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0,
                    spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            itemBinding.tvName.setText(spannable, TextView.BufferType.SPANNABLE)

            var pattern = "#,###.00"
            var decimalFormat = DecimalFormat(pattern)


            // A nonzero commission is shown negated, so 2.5 becomes formatMoney(-2.5). Zero is
            // shown as it is, because -1 * 0.0 would give -0.0.
            if (trade.commission == 0.0) {
                itemBinding.tvCommission.text =
                    AppManager.sharedInstance().formatMoney(trade.commission)
            } else if ((trade.commission) > -1 && (trade.commission) < 1) {
                itemBinding.tvCommission.text =
                    AppManager.sharedInstance().formatMoney(-1 * trade.commission)
            } else {
                itemBinding.tvCommission.text =
                    AppManager.sharedInstance().formatMoney(-1 * trade.commission)
            }

            if ((trade.pl) > -1 && (trade.pl) < 1) {
                itemBinding.tvPl.text = AppManager.sharedInstance().formatMoney(trade.pl)
            } else {
                itemBinding.tvPl.text = AppManager.sharedInstance().formatMoney(trade.pl)
            }

            // Only a P/L above zero is light blue; zero and losses are red.
            if (trade.pl > 0) {
                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.light_blue))
            } else {
                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.color_red_200))
            }

            // Shows open price ⇢ current price, both with the symbol's decimalDigits. A buy is
            // paired with bidWithSpread and any other posType with askWithSpread. For example, 5
            // digits and a posPrice of 1.1 give "1.10000 ⇢ …".
            itemBinding.tvPrice.text = String.format(
                Locale.US,
                "%." + trade.resolvedSymbol.decimalDigits + "f",
                trade.posPrice
            ) + " ⇢ " + String.format(
                Locale.US,
                "%." + trade.resolvedSymbol.decimalDigits + "f",
                if (trade.posType == PosType.BUY.value) symbol.bidWithSpread else symbol.askWithSpread
            )

            itemBinding.tvTicket.text = trade.ticketID.toString()
            itemBinding.tvTime.text = trade.posDate

            // SL and TP come from strSL and strTP only when mManageOrdersList has entries;
            // otherwise each shows "---".
            if (trade.mManageOrdersList.isNotEmpty()) {
                itemBinding.tvSl.text = trade.strSL
            } else {
                itemBinding.tvSl.text = "---"
            }
            if (trade.mManageOrdersList.isNotEmpty()) {
                itemBinding.tvTp.text = trade.strTP
            } else {
                itemBinding.tvTp.text = "---"
            }


        }

        /**
         * Fills an order row. Limit/stop orders and SL/TP orders differ in side colour, live price
         * and price line.
         */
        @SuppressLint("SetTextI18n")
        fun fillOrderCell(order: Trade) {
            val symbol = order.resolvedSymbol
            var strSymName: String =
                symbol?.name?.plus(",") ?: ATraderApp.appContext.getString(R.string.no_privilege)

            // Order type 5 is an SL/TP order attached to a position
            var strPosType =
                if (order.orderType != 5) order.stringFromLimitType else "SL/TP"

            var mNameColor: Int = ATraderApp.appContext.getColor(R.color.light_blue)

            // SL and TP come from getSL and getTP, formatted with the symbol's decimalDigits.
            itemBinding.tvSl.text =
                String.format(Locale.US, "%." + symbol.decimalDigits + "f", order.getSL())

            itemBinding.tvTp.text =
                String.format(Locale.US, "%." + symbol.decimalDigits + "f", order.getTP())

            // Buy limits and stops show the ask with its change colour, and sell ones the bid. Any
            // other type, SL/TP included, takes its colour and price from the position that
            // posTicketID names.
            when (order.orderType) {
                LimitType.BUY_LIMIT.value,
                LimitType.BUY_STOP.value -> {
                    mNameColor = ATraderApp.appContext.getColor(R.color.light_blue)
                    itemBinding.tvPl.text = AppManager.sharedInstance().formatPrice(
                        order.resolvedSymbol.askWithSpread, symbol
                    )
                    itemBinding.tvPl.setTextColor(
                        order.resolvedSymbol
                            .getTextColor(order.resolvedSymbol.askChangeStatus)
                    )
                }
                LimitType.SELL_LIMIT.value,
                LimitType.SELL_STOP.value -> {
                    mNameColor = ATraderApp.appContext.getColor(R.color.color_red_200)
                    itemBinding.tvPl.text = AppManager.sharedInstance().formatPrice(
                        order.resolvedSymbol.bidWithSpread, symbol
                    )
                    itemBinding.tvPl.setTextColor(
                        order.resolvedSymbol
                            .getTextColor(order.resolvedSymbol.bidChangeStatus)
                    )
                }
                else -> {
                    // If posTicketID is not positive or no position is found, the P/L text and
                    // colour are left unset here and mNameColor stays light blue.
                    if (order.posTicketID > 0) {
                        val position: Trade? =
                            AppManager.sharedInstance().getPositionByTicketId(order.posTicketID)

                        position?.let {
                            when (it.posType) {
                                // A buy position gives blue and the bid; a sell position gives red
                                // and the ask, matching the sides used in fillPositionCell.
                                PosType.BUY.value -> {
                                    mNameColor = ATraderApp.appContext.getColor(R.color.light_blue)
                                    itemBinding.tvPl.text = AppManager.sharedInstance().formatPrice(
                                        order.resolvedSymbol.bidWithSpread, symbol
                                    )
                                    itemBinding.tvPl.setTextColor(
                                        order.resolvedSymbol
                                            .getTextColor(order.resolvedSymbol.bidChangeStatus)
                                    )
                                }
                                PosType.SELL.value -> {
                                    mNameColor =
                                        ATraderApp.appContext.getColor(R.color.color_red_200)
                                    itemBinding.tvPl.text = AppManager.sharedInstance().formatPrice(
                                        order.resolvedSymbol.askWithSpread, symbol
                                    )
                                    itemBinding.tvPl.setTextColor(
                                        order.resolvedSymbol
                                            .getTextColor(order.resolvedSymbol.askChangeStatus)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Order rows show no commission.
            itemBinding.tvCommission.text = "---"

            // For SL/TP orders the price line names the position ticket, e.g. "0.50
            // <order_at_ticketID text> 12345". Other orders show size and order price, e.g. "0.50
            // <trade_at text> 1.10000".
            if (order.orderType == 5) {
                var strAmount = order.orderAmount.let { s ->
                    String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f",
                        s
                    )
                }

                itemBinding.tvPrice.text =
                    "$strAmount ${ATraderApp.appContext.getString(R.string.order_at_ticketID)} ${order.posTicketID}"
            } else {
                var strAmount = order.orderAmount.let { s ->
                    String.format(
                        Locale.US,
                        "%." + AppManager.sharedInstance().validLotsLocation + "f",
                        s
                    )
                }
                var strPrice = order.orderPrice.let { s ->
                    String.format(
                        Locale.US,
                        "%." + order.resolvedSymbol.decimalDigits + "f",
                        s
                    )
                }
                itemBinding.tvPrice.text =
                    "$strAmount ${ATraderApp.appContext.getString(R.string.trade_at)} $strPrice"
            }
            // Ticket and time come from the order fields, not the position ones.
            itemBinding.tvTicket.text = order.orderId.toString()
            itemBinding.tvTime.text = order.orderDate

            // Builds the same name-and-type text as fillPositionCell, with the type coloured by
            // mNameColor.
            val spannable = SpannableStringBuilder()
            val symSpan = SpannableString("$strSymName ")
            var color: Int = if (ATraderApp.prefs.pull("is_night_mode", false)) {
                ATraderApp.appContext.getColor(R.color.white)
            } else {
                ATraderApp.appContext.getColor(R.color.black)
            }
            symSpan.setSpan(ForegroundColorSpan(color), 0, strSymName.length, 0)
            spannable.append(symSpan)
            val amountSpan = SpannableString(strPosType)
            amountSpan.setSpan(ForegroundColorSpan(mNameColor), 0, amountSpan.length, 0)
            spannable.append(amountSpan)
            if (AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true)) {
                spannable.setSpan(
                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                    0,
                    spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            itemBinding.tvName.setText(spannable, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Header of the positions section. Its own isChecked chooses the select-all or unselect-all
     * label, and the adapter flips that flag on tap.
     */
    class PositionHeaderHolder(val itemBinding: PositionHeaderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(item: Trade) {
            if (item.isChecked) {
                itemBinding.tvSelect.text =
                    ATraderApp.appContext.getString(R.string.un_select_all)
            } else {
                itemBinding.tvSelect.text =
                    ATraderApp.appContext.getString(R.string.select_all)
            }
        }
    }

    /**
     * Header of the orders section, labelled the same way from its isChecked.
     */
    class OrderHeaderHolder(val itemBinding: OrderHeaderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(item: Trade) {
            if (item.isChecked) {
                itemBinding.tvSelect.text =
                    ATraderApp.appContext.getString(R.string.un_select_all)
            } else {
                itemBinding.tvSelect.text =
                    ATraderApp.appContext.getString(R.string.select_all)
            }
        }
    }

    /**
     * Placeholder row whose layout needs no data, so bind sets nothing.
     */
    class EmptyViewHolder(val itemBinding: DealsEmptyItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(item: Trade) {
        }
    }
}
