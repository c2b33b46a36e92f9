/*
 * Backs a drag, drop and swipe list of Symbol quote rows, and builds each row from one of two
 * layouts: a plain layout, or a one-click layout with buy and sell areas, chosen by isOneClick.
 * mSymbols holds the full list and is also the base adapter's first data set, while
 * filteredSymbols holds the rows actually bound and clicked, by position. setSymbols and the
 * Filter both rebuild filteredSymbols and then assign dataSet to the base adapter. Each row's
 * check box moves its symbol within SymbolsRepository.symbolsList and mSymbols, saves the
 * repository, and then calls setSymbols. onClickItem turns a touch at a position into a cell click
 * or a one-click buy or sell.
 */
package com.lanredor.Chessboard.view.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.global.Constants
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.QuotesAdvancedItemBinding
import com.lanredor.Chessboard.databinding.QuotesAdvancedOctItemBinding
import com.lanredor.Chessboard.interfaces.OneClickListener
import com.lanredor.Chessboard.interfaces.QuotesItemClickListener
import com.lanredor.Chessboard.utils.ViewUtils
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter
import com.ernestoyaquello.dragdropswiperecyclerview.util.DragDropSwipeDiffCallback
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

class QuotesAdapter(private val mSymbols: ArrayList<Symbol> = ArrayList(),
                    private val cellClickListener: QuotesItemClickListener,
                    private val oneClickListener: OneClickListener) :
    DragDropSwipeAdapter<Symbol, DragDropSwipeAdapter.ViewHolder>(mSymbols),
    Filterable {

    /**
     * Both onBindViewHolder and onClickItem index this list by adapter position. It is replaced
     * outright by publishResults and cleared and refilled by setSymbols.
     */
    var filteredSymbols = arrayListOf<Symbol>()

    /**
     * When set, bind shows the sort handle and check box of every row except the first, and the
     * one-click rows lose their buy and sell tint.
     */
    var isEditing: Boolean = false
    /**
     * Read when holders are created and in onClickItem, which casts the holder to
     * OneClickViewHolder whenever this is true. The rows on screen must therefore have been
     * created under the same value.
     */
    var isOneClick: Boolean = false

    /**
     * Only setSymbols filters by this value, case-insensitively; an empty query keeps every
     * symbol. The Filter uses its own constraint and leaves this unchanged.
     */
    var query = ""

    /**
     * filteredSymbols starts as a copy of mSymbols, so setSymbols can clear and refill each in
     * turn.
     */
    init {
        filteredSymbols = ArrayList(mSymbols)
    }

    // Leading part at 0.66, the two main digits at full size, the trailing digit at half size
    fun TextView.setStyledText(price: String) {
        if (price.isEmpty()) setText("0.00")
        val spannable = SpannableString(price)
        // Prices of two characters or fewer are left unstyled, and so is a three-character price
        // that has a dot, such as "1.5".
        if (price.length > 2 && (price.length > 3 || !price.contains("."))) {
            val dotIndex = price.indexOf('.')
            // When the dot is second to last, the dot and the final digit form the half-size tail,
            // so "123.4" gives endIndex 3 and the tail ".4". Otherwise the tail is only the final
            // character.
            val endIndex = if (dotIndex == price.length - 2) price.length - 2 else price.length - 1
            var startIndex = endIndex - 2
            // If the dot falls inside the two main characters, the start moves back one so that
            // two digits still show at full size. For "12.34", endIndex 4 and start 2 cover ".3",
            // so start becomes 1 and the full-size part is "2.3".
            startIndex = if (dotIndex >= startIndex && dotIndex < endIndex) startIndex - 1 else startIndex
            val mainIntegerPart = if (startIndex < 0) 0 else startIndex
            val fullIntegerValue = price.substring(endIndex, endIndex + price.length - endIndex)
            val mainValue = price.substring(mainIntegerPart, mainIntegerPart + endIndex - mainIntegerPart)
            val leftValue = if (mainIntegerPart == 0) "" else price.substring(0, mainIntegerPart)
            // Traced for "1.23456": the spans are "1.23" at 0.66, "45" at 1.0 and "6" at 0.5. When
            // mainIntegerPart is 0, this span is empty.
            spannable.setSpan(RelativeSizeSpan(0.66f), 0, mainIntegerPart, 0)
            spannable.setSpan(RelativeSizeSpan(1.00f), mainIntegerPart, endIndex, 0)
            spannable.setSpan(RelativeSizeSpan(0.50f), endIndex, price.length, 0)
        }
        text = spannable
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DragDropSwipeAdapter.ViewHolder {
        return if (!isOneClick) {
            ViewHolder(QuotesAdvancedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            OneClickViewHolder(QuotesAdvancedOctItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    /**
     * Binds from filteredSymbols rather than from item, which after setSymbols is only a copy;
     * this lets the check box handlers change the real Symbol. Positions past the end of the list
     * are skipped.
     */
    override fun onBindViewHolder(item: Symbol, viewHolder: DragDropSwipeAdapter.ViewHolder, position: Int) {
        if (position >= filteredSymbols.size) return
        when (viewHolder) {
            is ViewHolder -> {
                viewHolder.bind(filteredSymbols[position])
            }
            is OneClickViewHolder -> {
                viewHolder.bind(filteredSymbols[position])
            }
        }
    }

    /**
     * The handle is imgSort, which bind shows only while editing or after its row is checked.
     */
    override fun getViewToTouchToStartDraggingItem(item: Symbol, viewHolder: DragDropSwipeAdapter.ViewHolder, position: Int): View? {
        return when (viewHolder) {
            is ViewHolder -> {
                viewHolder.dragView
            }
            is OneClickViewHolder -> {
                viewHolder.dragView
            }
            else -> null
        }
    }

    override fun getViewHolder(itemView: View): ViewHolder {
        TODO("Not yet implemented")
    }

    /**
     * Rows match by id and are redrawn only when bid, ask, low or high differ. A change to any
     * other field alone, such as time or isChecked, counts as the same content.
     */
    override fun createDiffUtil(oldList: List<Symbol>, newList: List<Symbol>): DragDropSwipeDiffCallback<Symbol> {
        return object : DragDropSwipeDiffCallback<Symbol>(oldList, newList) {
            override fun isSameItem(oldItem: Symbol, newItem: Symbol): Boolean {
                return (oldItem.id) == (newItem.id)
            }

            override fun isSameContent(oldItem: Symbol, newItem: Symbol): Boolean {
                return (oldItem.bidWithSpread) == (newItem.bidWithSpread)
                        && (oldItem.askWithSpread) == (newItem.askWithSpread)
                        && (oldItem.low) == (newItem.low)
                        && (oldItem.high) == (newItem.high)
            }
        }
    }

    /**
     * Inside the adapter this inner class shadows the name ViewHolder, so the base holder type is
     * always written as DragDropSwipeAdapter.ViewHolder.
     */
    inner class ViewHolder(val itemBinding: QuotesAdvancedItemBinding) :
        DragDropSwipeAdapter.ViewHolder(itemBinding.root) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            // textSize is in sp, so dividing by the system font scale cancels it. With a scale of
            // 1.3, the constant is divided by 1.3 and the price keeps the same on-screen size.
            val scale: Float = ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvBid.textSize = Constants.QUOTES_PRICE_FONT / scale
            itemBinding.tvAsk.textSize = Constants.QUOTES_PRICE_FONT / scale
            itemBinding.tvSymbol.text = symbol.name
            // Locale.US keeps the dot as decimal separator, which setStyledText looks for. With 5
            // decimalDigits, an ask of 1.234567 becomes "1.23457".
            itemBinding.tvAsk.setStyledText(String.format(Locale.US, "%." + symbol.decimalDigits + "f", symbol.askWithSpread))
            itemBinding.tvBid.setStyledText(String.format(Locale.US, "%." + symbol.decimalDigits + "f", symbol.bidWithSpread))
            itemBinding.tvLow.text =
                ATraderApp.appContext.getString(R.string.symbol_low_format, symbol.low.toString())
            itemBinding.tvHigh.text =
                ATraderApp.appContext.getString(R.string.symbol_high_format, symbol.high.toString())
            itemBinding.tvTime.text = symbol.time
            // The spread is measured in units of the last decimal place. With an ask of 1.23457, a
            // bid of 1.23450 and 5 digits, 0.00007 × 100000 gives about 7, and roundToInt absorbs
            // floating error such as 6.9999.
            val spread = ((symbol.askWithSpread - symbol.bidWithSpread) * 10.0.pow(symbol.decimalDigits)).roundToInt()
            itemBinding.tvSpread.text = ATraderApp.appContext.getString(R.string.spread_format, spread)
            itemBinding.tvBid.setTextColor(symbol.getTextColor(symbol.bidChangeStatus))
            itemBinding.tvAsk.setTextColor(symbol.getTextColor(symbol.askChangeStatus))

            itemBinding.ibCheck.isChecked = symbol.isChecked
            // The symbol is removed before it is added again, so it is never listed twice. A
            // checked symbol goes to the front of both lists. An unchecked one goes to the end of
            // the repository list but is not added back to mSymbols, so it leaves this adapter.
            itemBinding.ibCheck.setOnClickListener {
                val isChecked = (it as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility = if (isChecked) View.VISIBLE else View.GONE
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

                // setSymbols clears mSymbols before copying its argument, so it must receive this
                // separate copy rather than mSymbols itself.
                val list = arrayListOf<Symbol>()
                list.addAll(mSymbols)
                setSymbols(list)
            }
            // This runs on every bind and so overrides the handle visibility that the click
            // listener sets.
            if (isEditing) {
                itemBinding.imgSort.visibility = View.VISIBLE
                itemBinding.ibCheck.visibility = View.VISIBLE
            } else {
                itemBinding.imgSort.visibility = View.GONE
                itemBinding.ibCheck.visibility = View.GONE
            }
            // The first shown row cannot be unchecked: its check box is hidden and the symbol is
            // forced to checked.
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = View.GONE
                symbol.isChecked = true
            }
        }
    }

    /**
     * Same binding and check box logic as ViewHolder, with the prices shown inside buy and sell
     * areas whose background tint follows each price's change status.
     */
    inner class OneClickViewHolder(val itemBinding: QuotesAdvancedOctItemBinding) :
        DragDropSwipeAdapter.ViewHolder(itemBinding.root) {
        val dragView: ImageView = itemBinding.imgSort

        fun bind(symbol: Symbol) {
            val scale: Float = ATraderApp.appContext.resources.configuration.fontScale
            itemBinding.tvBid.textSize = Constants.QUOTES_PRICE_FONT / scale
            itemBinding.tvAsk.textSize = Constants.QUOTES_PRICE_FONT / scale
            itemBinding.tvSymbol.text = symbol.name
            itemBinding.tvAsk.setStyledText(String.format(Locale.US, "%." + symbol.decimalDigits + "f", symbol.askWithSpread))
            itemBinding.tvBid.setStyledText(String.format(Locale.US, "%." + symbol.decimalDigits + "f", symbol.bidWithSpread))

            itemBinding.tvLow.text =
                ATraderApp.appContext.getString(R.string.symbol_low_format, symbol.low.toString())
            itemBinding.tvHigh.text =
                ATraderApp.appContext.getString(R.string.symbol_high_format, symbol.high.toString())
            itemBinding.tvTime.text = symbol.time
            val spread = ((symbol.askWithSpread - symbol.bidWithSpread) * 10.0.pow(symbol.decimalDigits)).roundToInt()
            itemBinding.tvSpread.text = ATraderApp.appContext.getString(R.string.spread_format, spread)
            // SRC_IN replaces the drawable's colour while keeping its shape, so the sell area
            // follows bidChangeStatus and the buy area follows askChangeStatus.
            itemBinding.clSell.background.setColorFilter(symbol.getButtonColor(symbol.bidChangeStatus), PorterDuff.Mode.SRC_IN)
            itemBinding.clBuy.background.setColorFilter(symbol.getButtonColor(symbol.askChangeStatus), PorterDuff.Mode.SRC_IN)

            itemBinding.ibCheck.isChecked = symbol.isChecked
            itemBinding.ibCheck.setOnClickListener {
                val isChecked = (it as AppCompatCheckBox).isChecked
                itemBinding.imgSort.visibility = if (isChecked) View.VISIBLE else View.GONE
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

                val list = arrayListOf<Symbol>()
                list.addAll(mSymbols)
                setSymbols(list)
            }
            if (isEditing) {
                itemBinding.imgSort.visibility = View.VISIBLE
                itemBinding.ibCheck.visibility = View.VISIBLE
                // While editing, the buy and sell tint is cleared to transparent. Because the text
                // then sits on the plain row, its colour follows the stored night-mode preference
                // instead.
                itemBinding.clSell.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)
                itemBinding.clBuy.background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN)

                val isDarkTheme = ATraderApp.prefs.pull("is_night_mode", false)
                if (isDarkTheme) {
                    itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvLow.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvHigh.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvBuyLabel.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                    itemBinding.tvSellLabel.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                } else {
                    itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvLow.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvHigh.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvBuyLabel.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                    itemBinding.tvSellLabel.setTextColor(ATraderApp.appContext.getColor(R.color.black))
                }
            } else {
                itemBinding.imgSort.visibility = View.GONE
                itemBinding.ibCheck.visibility = View.GONE

                // Outside edit mode, the text is white in either theme because it sits on the
                // tinted buy and sell areas.
                itemBinding.tvAsk.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                itemBinding.tvBid.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                itemBinding.tvLow.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                itemBinding.tvHigh.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                itemBinding.tvBuyLabel.setTextColor(ATraderApp.appContext.getColor(R.color.white))
                itemBinding.tvSellLabel.setTextColor(ATraderApp.appContext.getColor(R.color.white))
            }
            if (filteredSymbols.indexOf(symbol) == 0) {
                itemBinding.ibCheck.visibility = View.GONE
                symbol.isChecked = true
            }
        }
    }

    /**
     * Keeps every symbol in mSymbols but only those whose lowercased name contains the lowercased
     * query in filteredSymbols. For example, query "eur" keeps "EURUSD".
     */
    fun setSymbols(symbols: List<Symbol>) {
        mSymbols.clear()
        mSymbols.addAll(symbols)
        filteredSymbols.clear()
        symbols.forEach { item ->
            val symbolName = item.name.lowercase(Locale.ROOT)
            if (symbolName.contains(query.lowercase(Locale.ROOT))) {
                filteredSymbols.add(item)
            }
        }
        // dataSet receives copies, a snapshot of each Symbol at this call, while filteredSymbols
        // keeps the originals that bind and the check boxes act on.
        val list = arrayListOf<Symbol>()
        filteredSymbols.forEach {
            list.add(it.copy())
        }
        dataSet = list
    }

    override fun getFilter(): Filter {
        // Copied here, on the main thread, as setSymbols and the check boxes change mSymbols there.
        val symbols = ArrayList(mSymbols)
        return object : Filter() {
            /**
             * Android runs performFiltering on a worker thread and publishResults on the main
             * thread, which alone sets filteredSymbols. An empty constraint keeps the whole copy.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val newQuery = constraint.toString()
                val filtered = if (newQuery.isEmpty()) {
                    symbols
                } else {
                    symbols.filter { item -> item.name.lowercase(Locale.ROOT).contains(newQuery.lowercase(Locale.ROOT)) } as ArrayList<Symbol>
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                results?.apply {
                    // Unlike setSymbols, this passes the very same list object to both
                    // filteredSymbols and dataSet, without copies. With an empty constraint, that
                    // list is the snapshot taken in getFilter.
                    filteredSymbols = values as ArrayList<Symbol>
                    dataSet = filteredSymbols
                }
            }
        }
    }

    /**
     * position indexes filteredSymbols. In one-click mode, the touch is converted to screen
     * coordinates by adding the RecyclerView's screen location, so a touch at y 50 in a list
     * placed at screen y 200 is tested at 250. Buy is tested before sell, and a touch outside both
     * falls back to a cell click.
     */
    fun onClickItem(recyclerView: RecyclerView, position: Int, e: MotionEvent) {
        val symbol = filteredSymbols[position]
        if (!isOneClick) {
            cellClickListener.onCellClickListener(symbol, position)
        } else {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)  as OneClickViewHolder
            val location = IntArray(2)
            recyclerView.getLocationOnScreen(location)
            if (ViewUtils.isViewContains(viewHolder.itemBinding.clBuy, e.x + location[0], e.y + location[1])) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.BUY)
            } else if (ViewUtils.isViewContains(viewHolder.itemBinding.clSell, e.x + location[0], e.y + location[1])) {
                oneClickListener.onQuoteOneClicked(symbol, PosType.SELL)
            } else {
                cellClickListener.onCellClickListener(symbol, position)
            }
        }
    }
}
