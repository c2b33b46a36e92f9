/*
 * Shows a list of net trading deals in a RecyclerView, with deal rows and empty placeholder rows
 * chosen by each deal's cellType. setDeals refilters incoming deals by query and diffs them
 * against copies of the rows shown last time, so only changed rows animate. getFilter searches a
 * copy of the full list on a worker thread and swaps in the result. Each deal row builds a
 * coloured name, side and amount label plus formatted prices, commission and P/L. A long click
 * toggles a row's bottom section through the deal's isExpanded flag.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.NetDeal
import com.lanredor.Chessboard.data.repository.ServersRepository
import com.lanredor.Chessboard.databinding.DealsEmptyItemBinding
import com.lanredor.Chessboard.databinding.NetDealItemBinding

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Locale

/**
 * filteredList starts as a copy of the list passed in, so setDeals can clear and refill each in
 * turn.
 */
class NetDealsAdapter(private val netDeals: ArrayList<NetDeal> = arrayListOf(),
                      var recyclerView : RecyclerView ): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Holds copies of the rows last shown, used as the old side of the next DiffUtil pass. The
     * copies let changes to the shown NetDeal objects, such as toggling isExpanded, still show up
     * as differences.
     */
    private var oldNetDeals = ArrayList<NetDeal>()
    /**
     * Layout manager state saved just before a diff is dispatched and restored right after, so
     * inserted or removed rows do not move the scroll position.
     */
    private var recyclerViewState: Parcelable? = null

    /**
     * The rows actually on screen; getItemCount, getItemViewType and every bind index into this
     * list, not netDeals.
     */
    var filteredList= arrayListOf<NetDeal>()
    init {
        // The filtered list starts out as a copy of netDeals, not the same list
        filteredList = ArrayList(netDeals)
        for(d in filteredList){
            oldNetDeals.add(d.copy())
        }
    }

    /**
     * Search text used by setDeals. A deal is kept when its symbolName contains this text, both
     * lowercased with Locale.ROOT; the empty default keeps every deal whose symbolName is not
     * null.
     */
    var query = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The view type is the ordinal of the row's cellType, as returned by getItemViewType. An
        // ordinal other than TYPE_ITEM or TYPE_EMPTY_ITEM throws.
        if (viewType == DealsItemType.TYPE_ITEM.ordinal) {
            val viewItems: NetDealItemBinding = NetDealItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return NetDealItemHolder(viewItems)
        } else if (viewType == DealsItemType.TYPE_EMPTY_ITEM.ordinal) {
            val viewItems = DealsEmptyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return EmptyViewHolder(viewItems)
        } else {
            throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is NetDealItemHolder -> {
                with(viewHolder) {
                    viewHolder.bind(filteredList[position])
                }
            }
            is EmptyViewHolder -> {
                with(viewHolder) {
                    viewHolder.bind(filteredList[position])
                }
            }

        }
    }

    /**
     * Deal rows are marked not recyclable while they are on screen.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // If the view type is TYPE_ITEM, set it to not recyclable
        if (holder is NetDealItemHolder) {
            holder.setIsRecyclable(false)
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        // If the view type is TYPE_ITEM, set it back to recyclable
        if (holder is NetDealItemHolder) {
            holder.setIsRecyclable(true)
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payloads this falls through to the full bind above. With a payload, only deal
        // rows are rebound from their filteredList entry, and empty rows are left as they are.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // The first payload must be a Bundle or the cast throws; its contents are never read.
            val bundle = payloads.get(0) as Bundle;
            when (holder) {
                is NetDealItemHolder -> {
                    with(holder) {
                        holder.bind(filteredList[position])
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun getItemViewType(position: Int): Int {

        // For example, a deal whose cellType is TYPE_EMPTY_ITEM yields that ordinal, which
        // onCreateViewHolder turns into an EmptyViewHolder.
        return  filteredList[position].cellType.ordinal
    }


    /**
     * Refilters the incoming deals into filteredList, diffs the result against the previous
     * copies, stores the full list in netDeals for getFilter, then refreshes the copies. It
     * changes adapter data and dispatches updates, so it belongs on the main thread.
     */
    fun setDeals(netDeals: List<NetDeal>) {

      filteredList.clear()
           for(deal in netDeals) {
            // A deal with a null symbolName is dropped whatever the query is.
            if (deal.symbolName != null) {
                   if (deal.symbolName!!.lowercase(Locale.ROOT)
                           .contains(query.lowercase(Locale.ROOT))
                    )
                       filteredList.add(deal)
            }
        }

          // The diff is taken before oldNetDeals is cleared because it is the old side; clearing
          // it first would report every row as newly inserted.
          val diffResult = DiffUtil.calculateDiff(NetDealDiffCallback(oldNetDeals, filteredList))

          this.netDeals.clear()

          oldNetDeals.clear()

            this.netDeals.addAll(netDeals.toMutableList())
            for(d in filteredList){
                oldNetDeals.add(d.copy())
            }

            recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
            diffResult.dispatchUpdatesTo(this)
             recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
     }

    /**
     * Binds one deal row. nd keeps the bound deal so onLongClickItem can flip its isExpanded flag.
     */
    class NetDealItemHolder(val itemBinding: NetDealItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        private val moneyFormat = "#,###.00"
        init { setIsRecyclable(false) }
        lateinit var nd: NetDeal
        fun bind(netDeal: NetDeal) {
            this.nd = netDeal

             var name = ""
             // A deal without a symbol shows the no-privilege text in place of a name.
             if (netDeal.symbol != null)
               name  = netDeal.symbol!!.name
            else
               name  =  ATraderApp.appContext.getString(R.string.no_privilege)

           var type = netDeal.positionTypeText

            // The lot decimals come from validLotsLocation. For example, with 2 an amount of 1.5
            // shows as 1.50, and Locale.US forces a dot as the decimal separator.
            var amountText = String.format(
                    Locale.US,
                    "%." + AppManager.sharedInstance().validLotsLocation + "f",
                    netDeal.getAmount()
            )

            var typeAndAmount = type + " " + amountText
            val ssBuilder = SpannableStringBuilder()

            var n2 = SpannableString("$name, ")


            // The name is white in night mode and black otherwise, so it contrasts with the
            // background.
            val main_back = if(ATraderApp.prefs.pull("is_night_mode", false))
                ATraderApp.appContext.getColor(R.color.white)
            else ATraderApp.appContext.getColor(R.color.black)


            n2.setSpan(ForegroundColorSpan(main_back), 0, name.length, 0)

            val sellColor = ATraderApp.appContext.getColor(R.color.color_red_200)
            val buyColor = ATraderApp.appContext.getColor(R.color.light_blue)

            val n3: SpannableString
            // SELL deals are red; every other type, buy included, is light blue.
            if (netDeal.type == PosType.SELL) {
               n3 = SpannableString(typeAndAmount);
              n3.setSpan(ForegroundColorSpan(sellColor), 0, n3.length, 0);
            } else {
              n3 = SpannableString(typeAndAmount)
              n3.setSpan(ForegroundColorSpan(buyColor), 0, n3.length, 0)
            }

            ssBuilder.append(n2)
            ssBuilder.append(n3)

            val isRtl = AppManager.sharedInstance().currentLanguage().equals("ar", ignoreCase = true);
            if (isRtl) {
                // In Arabic the whole label is aligned to the opposite side.
                ssBuilder.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, ssBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }


            itemBinding.tvName.setText(ssBuilder, TextView.BufferType.SPANNABLE);
            val df = DecimalFormat(moneyFormat)

            // A net hedged amount of exactly zero, at any scale, shows as blank; any other value
            // gets thousands grouping and the lot decimals.
            val netHedgedText = if (netDeal.getNetHedged().compareTo(BigDecimal.ZERO) == 0) "" // Display an empty string
            else String.format(Locale.US, "%,." + AppManager.sharedInstance().validLotsLocation + "f", netDeal.getNetHedged())

            itemBinding.tvNh.setText(netHedgedText)

            // Rounding mode 2 is ROUND_CEILING, so 1.231 becomes 1.24 and -1.239 becomes -1.23.
            val formattedText = String.format(Locale.US, "%,.2f", netDeal.getCommission().setScale(2, 2))
            itemBinding.tvCommission.setText(formattedText)

            // Rounding mode 3 is ROUND_FLOOR, so 1.239 becomes 1.23 and -1.231 becomes -1.24.
            val formattedText2 = String.format(Locale.US, "%,.2f", netDeal.getProfitLoss().setScale(2, 3))
            itemBinding.tvPl.setText(formattedText2)


            // The open price keeps four digits beyond the pip location, rounded with mode 4
            // (ROUND_HALF_UP). A pip location of 1 gives five decimals, and toPlainString avoids
            // exponent notation.
            val formattedText3 = netDeal.averageOpenPrice.setScale(netDeal.symbolPipLocation + 4, 4).toPlainString()
            // The current price goes through double and is shown with exactly the pip location's
            // decimals.
            val formattedText4 = String.format(Locale.US, " %." + netDeal.symbolPipLocation + "f", netDeal.getCurrentPrice().toDouble())
            itemBinding.tvPrice.setText("$formattedText3 \u21e2 $formattedText4")

            // When the symbol's referenceCurrencyId is not 1 and it has no refSymbol, P/L is
            // replaced by REF0 in the plain text colour.
            if (netDeal.symbol != null && (netDeal.symbol!!.referenceCurrencyId != 1) && (netDeal.symbol?.refSymbol == null)) {
                itemBinding.tvPl.setText("REF0")
                itemBinding.tvPl.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
            }

            // On servers that treat commission as premium, the commission label reads premium
            // instead.
            if (ServersRepository.currentServer.commissionAsPremium) {
                itemBinding.labelComm.setText(ATraderApp.appContext.getString(R.string.premium))
            }


            // Visibility is read from the deal on every bind, so expansion survives the full
            // rebinds that long clicks and filtering trigger.
            if (netDeal.isExpanded) {
                itemBinding.layoutBottom.visibility = View.VISIBLE

            } else {
                itemBinding.layoutBottom.visibility = View.GONE
            }

        }
    }

    /**
     * Placeholder row with no data to show; bind leaves the view unchanged.
     */
    class EmptyViewHolder(val itemBinding: DealsEmptyItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        init {
            setIsRecyclable(false)
        }
        fun bind(deal: NetDeal) {
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    override fun getFilter(): Filter {
        // Copied here, on the main thread: performFiltering runs on a worker thread while setDeals
        // refills netDeals and the rows are bound from filteredList.
        val snapshot = ArrayList(netDeals)
        return object : Filter() {
            // Runs on the filter's worker thread, so it reads only the snapshot, never the live
            // lists.
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charSearch = constraint.toString()
                val filtered = if (charSearch.isEmpty()) {
                    // An empty query shows the whole copy.
                    snapshot
                } else {
                    val resultList: ArrayList<NetDeal> = ArrayList<NetDeal>()
                    for (deal in snapshot) {
                        if (deal.symbolName != null && deal.symbolName!!.lowercase(Locale.ROOT)
                                .contains(charSearch.lowercase(Locale.ROOT))
                        ) {
                            resultList.add(deal)
                        }
                    }
                    resultList
                }
                val filteredResults = FilterResults()
                filteredResults.values = filtered
                return filteredResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Replaces the list reference instead of refilling it. With an empty constraint
                // the shown list becomes the snapshot copy itself, and notifyDataSetChanged
                // rebinds every row without animation.
                filteredList = results?.values as ArrayList<NetDeal>
                notifyDataSetChanged()

                // The copies are reset to the filtered result so the next setDeals diffs against
                // what is now on screen.
                oldNetDeals.clear()

                for(d in filteredList){
                    oldNetDeals.add(d.copy())
                }

            }


        }
    }

    /**
     * Toggles the bottom section of the deal row at adapter position i. The row must be a visible
     * deal row; an empty row or an off-screen position makes the cast throw.
     */
    fun onLongClickItem(recyclerView: RecyclerView, i: Int) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) as NetDealsAdapter.NetDealItemHolder
        val num = viewHolder.nd.symbolName + viewHolder.nd.positionTypeText
        if (viewHolder.itemBinding.layoutBottom.visibility == View.GONE) {
            viewHolder.itemBinding.layoutBottom.visibility = View.VISIBLE
            viewHolder.nd.isExpanded = true
        } else {
            viewHolder.itemBinding.layoutBottom.visibility = View.GONE
            viewHolder.nd.isExpanded = false
        }

        // A full rebind follows, and each bind reapplies visibility from isExpanded, so the flag
        // set above is what persists.
        this.notifyDataSetChanged()
    }


}
