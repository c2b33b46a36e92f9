/*
 * Feeds a drag-and-drop list of quote rows from Symbol objects, choosing a portrait or landscape
 * row layout from a saved preference and the screen orientation. mSymbols holds the full list,
 * filteredSymbols holds the rows matching the search text, and the library's dataSet gets copy()
 * results of filteredSymbols. Both setSymbols and the Filter rebuild those last two. Binding and
 * onClickItem read filteredSymbols by position, turning a tap into a plain cell click or, in
 * one-click mode, a BUY or SELL order on the tapped price area. Each row's check box moves its
 * symbol in both mSymbols and SymbolsRepository.symbolsList, saves the repository and rebuilds the
 * rows through setSymbols.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.QuotesSimpleItemBinding
import com.lanredor.Chessboard.databinding.QuotesSimpleLandItemBinding
import com.lanredor.Chessboard.interfaces.OneClickListener
import com.lanredor.Chessboard.interfaces.QuotesItemClickListener
import com.lanredor.Chessboard.utils.ViewUtils
import com.lanredor.Chessboard.view.fragment.QuotesFragment
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback
import java.util.Locale

/**
 * mSymbols is both the full list this class edits and the list handed to the library as its first
 * dataSet; every later dataSet is a new list of copies.
 */
class QuotesSimpleAdapter(
    var mSymbols: ArrayList<Symbol> = ArrayList(),
    val quotesFragment: QuotesFragment,
    private val cellClickListener: QuotesItemClickListener,
    private val oneClickListener: OneClickListener
) : DragDropSwipeAdapter<Symbol, DragDropSwipeAdapter.ViewHolder>(mSymbols), Filterable {

    /**
     * Search text used only by setSymbols to choose filteredSymbols; the Filter reads its own
     * constraint and never changes this. An empty value matches every name, since contains("") is
     * true.
     */
    var query: String = ""

    /**
     * init makes this a copy of mSymbols, not the same list object, so setSymbols can clear and
     * refill each in turn.
     */
    var filteredSymbols: ArrayList<Symbol> = mSymbols

    /**
     * Edit mode shows the sort handle and check box; bind reads it, so rows change only when they
     * are bound again.
     */
    var isEditing = false
    /**
     * One-click mode is read by onClickItem to turn taps on price areas into orders, and by bind
     * to tint those areas.
     */
    var isOneClick = false

    init {
        filteredSymbols = ArrayList(mSymbols)
    }

    /**
     * True only when the isLandscapeAllowed preference is on (true when unset) and the fragment's
     * current configuration is landscape; it is read at each call, not stored.
     */
    fun isLandscape() = ATraderApp.prefs.pull("isLandscapeAllowed", true) &&
            quotesFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    override fun getFilter(): Filter {
        // Copied here, on the main thread: performFiltering runs on a worker thread while
        // setSymbols and the check boxes change mSymbols, and publishResults alone sets
        // filteredSymbols.
        val symbols = ArrayList(mSymbols)
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty constraint restores the full list, as the whole copy.
                val filtered = if (charString.isEmpty()) {
                    symbols
                } else {
                    val filteredList = ArrayList<Symbol>()
                    for (row in symbols) {
                        // Case-insensitive substring match on the name: constraint "usd" keeps
                        // "EURUSD" and "USDJPY" but not "GBPJPY".
                        if (row.name.lowercase().contains(charString.lowercase())) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // A null result leaves both lists as they were.
                if (results != null) {
                    filteredSymbols = results.values as ArrayList<Symbol>
                    val dragItems = arrayListOf<Symbol>()
                    filteredSymbols.forEach {
                        dragItems.add(it.copy())
                    }
                    // Assigning dataSet hands the library a new list of copies, while bind keeps
                    // reading the objects in filteredSymbols by position.
                    dataSet = dragItems
                }
            }
        }
    }

    /**
     * Replaces the full list and refilters it with query, keeping the given order: symbols
     * [EURUSD, GBPUSD, USDJPY] with query "gbp" leave filteredSymbols as [GBPUSD]. mSymbols is
     * cleared before the argument is read, so passing mSymbols itself would leave both lists
     * empty; the check box listeners pass a fresh newList for this reason.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setSymbols(symbols: List<Symbol>) {
        mSymbols.clear()
        mSymbols.addAll(symbols)
        filteredSymbols.clear()
        symbols.forEach { symbol ->
            if (symbol.name.lowercase().contains(query.lowercase()))
                filteredSymbols.add(symbol)
        }
        val dragItems = arrayListOf<Symbol>()
        filteredSymbols.forEach {
            dragItems.add(it.copy())
        }
        dataSet = dragItems
    }

    // In one-click mode a tap on the bid/sell or ask/buy area places an order directly.
    fun onClickItem(recyclerView: RecyclerView, position: Int, e: MotionEvent) {
        // position indexes filteredSymbols, the same list bind uses, so it has to be a position
        // among the current filtered rows.
        val symbol = filteredSymbols[position]
        // Outside one-click mode every tap is a plain cell click.
        if (!isOneClick) {
            cellClickListener.onCellClickListener(symbol, position)
        } else if (isLandscape()) {
            val vh =
                recyclerView.findViewHolderForAdapterPosition(position) as LandscapeViewHolder
            val location = IntArray(2)
            recyclerView.getLocationOnScreen(location)
            // Touch coordinates are shifted by the RecyclerView's screen origin so they can be
            // tested against each price view's bounds. As in portrait, the bid view opens SELL and
            // the ask view opens BUY.
            if (ViewUtils.isViewContains(vh.itemBinding.tvBid, e.x + location[0], e.y + location[1])) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.SELL)
            } else if (ViewUtils.isViewContains(vh.itemBinding.tvAsk, e.x + location[0], e.y + location[1])) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.BUY)
            } else {
                cellClickListener.onCellClickListener(symbol, position)
            }
        } else {
            val vh =
                recyclerView.findViewHolderForAdapterPosition(position) as SimpleViewHolder
            val location = IntArray(2)
            recyclerView.getLocationOnScreen(location)
            // In portrait the buy area opens BUY and the sell area opens SELL; a tap outside both
            // falls back to a cell click.
            if (ViewUtils.isViewContains(vh.itemBinding.clBuy, e.x + location[0], e.y + location[1])) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.BUY)
            } else if (ViewUtils.isViewContains(
                    vh.itemBinding.clSell,
                    e.x + location[0],
                    e.y + location[1]
                )
            ) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.SELL)
            } else {
                cellClickListener.onCellClickListener(symbol, position)
            }
        }
    }

    /**
     * viewType is ignored: every holder created while isLandscape() is true gets the landscape
     * row, and every other holder gets the portrait row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (!isLandscape()) {
            val binding =
                QuotesSimpleItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return SimpleViewHolder(binding)
        } else {
            val binding = QuotesSimpleLandItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return LandscapeViewHolder(binding)
        }
    }

    override fun getViewHolder(itemLayout: View): ViewHolder {
        TODO("Not yet implemented")
    }

    override fun onBindViewHolder(
        item: Symbol,
        viewHolder: ViewHolder,
        position: Int
    ) {
        // Rows past the end of filteredSymbols stay unbound; the data comes from filteredSymbols
        // by position, not from the item argument.
        if (position >= filteredSymbols.size) {
            return
        }
        if (viewHolder is SimpleViewHolder) {
            viewHolder.bind(filteredSymbols[position])
        } else if (viewHolder is LandscapeViewHolder) {
            viewHolder.bind(filteredSymbols[position])
        }
    }

    override fun getViewToTouchToStartDraggingItem(
        item: Symbol,
        viewHolder: ViewHolder,
        position: Int
    ): View? {
        // Dragging starts only from the sort handle, which bind shows in edit mode or after a
        // check box is ticked; any other holder type gets null.
        return if (viewHolder is SimpleViewHolder) {
            viewHolder.dragView
        } else if (viewHolder is LandscapeViewHolder) {
            viewHolder.dragView
        } else {
            null
        }
    }

    override fun createDiffUtil(
        oldList: List<Symbol>,
        newList: List<Symbol>
    ): DragDropSwipeDiffCallback<Symbol> {
        // Rows are matched across old and new lists by id alone, so a symbol keeps its row while
        // its prices change.
        return object : DragDropSwipeDiffCallback<Symbol>(oldList, newList) {
            override fun isSameItem(oldItem: Symbol, newItem: Symbol): Boolean {
                return oldItem.id == newItem.id
            }

            /**
             * A matched row counts as changed only when bid, ask, low or high differ; a new time,
             * name or isChecked value alone does not.
             */
            override fun isSameContent(oldItem: Symbol, newItem: Symbol): Boolean {
                return oldItem.bidWithSpread == newItem.bidWithSpread &&
                        oldItem.askWithSpread == newItem.askWithSpread &&
                        oldItem.low == newItem.low &&
                        oldItem.high == newItem.high
            }
        }
    }

    /**
     * Portrait row, where the clSell and clBuy areas are the one-click targets.
     */
    inner class SimpleViewHolder(val itemBinding: QuotesSimpleItemBinding) : ViewHolder(
        itemBinding.root
    ) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            itemBinding.tvSymbol.text = symbol.name
            // Prices use the symbol's own decimal count with a US dot separator: decimalDigits 5
            // and 1.234567 give "1.23457".
            itemBinding.tvAsk.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.askWithSpread)
            itemBinding.tvBid.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.bidWithSpread)
            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))
            itemBinding.ibCheck.isChecked = symbol.isChecked
            // A tick moves the symbol to the front of both lists. Example: mSymbols [A, B, C],
            // ticking C gives [C, A, B] and the same front insert in the repository list.
            itemBinding.ibCheck.setOnClickListener { v ->
                val isChecked = (v as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility =
                    if (isChecked) View.VISIBLE else View.GONE
                symbol.isChecked = isChecked
                // remove uses equals and drops only the first match in each list.
                SymbolsRepository.symbolsList.remove(symbol)
                mSymbols.remove(symbol)
                // An unticked symbol goes to the end of the repository list but is not put back
                // into mSymbols, so it drops out of this adapter's rows after setSymbols. Example:
                // mSymbols [A, B, C], unticking B gives [A, C].
                if (isChecked) {
                    SymbolsRepository.symbolsList.add(0, symbol)
                    mSymbols.add(0, symbol)
                } else {
                    SymbolsRepository.symbolsList.add(symbol)
                }
                // Prefs are saved after the symbol is moved, so its new place is kept.
                SymbolsRepository.setSymbolsToSharedPref()
                val newList = ArrayList<Symbol>()
                newList.addAll(mSymbols)
                setSymbols(newList)
            }
            // One-click mode tints both areas with getButtonColor of each price's change status
            // and puts white text over them; otherwise the area backgrounds are removed.
            if (isOneClick) {
                itemBinding.tvBid.setTextColor(Color.WHITE)
                itemBinding.tvAsk.setTextColor(Color.WHITE)
                itemBinding.clSell.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.clBuy.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.clSell.background.setColorFilter(symbol.getButtonColor(symbol.bidChangeStatus), PorterDuff.Mode.SRC_IN)
                itemBinding.clBuy.background.setColorFilter(symbol.getButtonColor(symbol.askChangeStatus), PorterDuff.Mode.SRC_IN)
            } else {
                itemBinding.clSell.setBackgroundResource(0)
                itemBinding.clBuy.setBackgroundResource(0)
            }
            // Edit mode runs after the one-click block, so its transparent tint and plain text
            // colours replace the one-click colours.
            if (isEditing) {
                itemBinding.imgSort.visibility = View.VISIBLE
                itemBinding.ibCheck.visibility = View.VISIBLE
                if (isOneClick) {
                    itemBinding.clSell.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                    itemBinding.clBuy.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                }
                // Text is white when the is_night_mode preference is set and black otherwise; the
                // preference reads as false when unset.
                if (ATraderApp.prefs.pull("is_night_mode", false)) {
                    itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                } else {
                    itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                }
            } else {
                itemBinding.imgSort.visibility = View.GONE
                itemBinding.ibCheck.visibility = View.GONE
            }
            // The first filtered row is always forced to checked, and this comes last so its check
            // box stays hidden in edit mode too. indexOf uses equals, so an equal symbol at the
            // front also counts.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = View.GONE
                symbol.isChecked = true
            }
        }
    }

    /**
     * Landscape row, where the bid and ask text views are themselves the one-click targets and
     * time, low and high are shown as well.
     */
    inner class LandscapeViewHolder(val itemBinding: QuotesSimpleLandItemBinding) : ViewHolder(
        itemBinding.root
    ) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            itemBinding.tvSymbol.text = symbol.name
            itemBinding.tvAsk.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.askWithSpread)
            itemBinding.tvBid.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.bidWithSpread)
            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))
            itemBinding.tvTime.text = symbol.time
            itemBinding.tvLow.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.low)
            itemBinding.tvHigh.text = String.format(Locale.US,"%.${symbol.decimalDigits}f",symbol.high)
            
            itemBinding.ibCheck.isChecked = symbol.isChecked
            // Same reordering, saving and rebuild as the portrait check box.
            itemBinding.ibCheck.setOnClickListener { v ->
                val isChecked = (v as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility =
                    if (isChecked) View.VISIBLE else View.GONE
                symbol.isChecked = isChecked
                SymbolsRepository.symbolsList.remove(symbol)
                mSymbols.remove(symbol)
                if (isChecked) {
                    SymbolsRepository.symbolsList.add(0, symbol)
                    mSymbols.add(0, symbol)
                } else {
                    SymbolsRepository.symbolsList.add(symbol)
                }
                SymbolsRepository.setSymbolsToSharedPref()
                val newList = ArrayList<Symbol>()
                newList.addAll(mSymbols)
                setSymbols(newList)
            }
            // Here the tint goes on the bid and ask text views themselves, not on separate areas.
            if (isOneClick) {
                itemBinding.tvBid.setTextColor(Color.WHITE)
                itemBinding.tvAsk.setTextColor(Color.WHITE)
                itemBinding.tvBid.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.tvAsk.setBackgroundResource(R.drawable.one_click_button_bg)
                itemBinding.tvBid.background.setColorFilter(symbol.getButtonColor(symbol.bidChangeStatus), PorterDuff.Mode.SRC_IN)
                itemBinding.tvAsk.background.setColorFilter(symbol.getButtonColor(symbol.askChangeStatus), PorterDuff.Mode.SRC_IN)
            } else {
                itemBinding.tvBid.setBackgroundResource(0)
                itemBinding.tvAsk.setBackgroundResource(0)
            }
            // In landscape, edit mode sets all four price texts to color_text whatever the
            // night-mode preference says.
            if (isEditing) {
                itemBinding.imgSort.visibility = View.VISIBLE
                itemBinding.ibCheck.visibility = View.VISIBLE
                if (isOneClick) {
                    itemBinding.tvAsk.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                    itemBinding.tvBid.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                }
                itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
                itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
                itemBinding.tvLow.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
                itemBinding.tvHigh.setTextColor(ATraderApp.appContext.getColor(R.color.color_text))
            } else {
                itemBinding.imgSort.visibility = View.GONE
                itemBinding.ibCheck.visibility = View.GONE
            }
            // Same first-row rule as the portrait bind: a hidden check box and isChecked forced to
            // true.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = View.GONE
                symbol.isChecked = true
            }
        }
    }

}
