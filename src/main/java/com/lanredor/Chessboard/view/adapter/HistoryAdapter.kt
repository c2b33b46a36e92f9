/*
 * Shows account history, keeping the full list and the filtered list it binds side by side.
 * setData replaces the full list and reapplies the last filter text at once; the Filter stores new
 * text, computes matching rows on its worker thread and swaps them in on publish. Each row is
 * drawn by HistoryViewHolder.bind, with money through AppManager and price precision from
 * SymbolsRepository.
 */
package com.lanredor.Chessboard.view.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.History
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.lanredor.Chessboard.databinding.HistoryItemBinding
import java.util.Locale

/**
 * Money rows (historyType 3) show their comment and amount; trade rows show the symbol, side,
 * amount, prices and P/L. Only rows whose symbol name contains the last filter text are shown.
 */
class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>(), Filterable {

    /**
     * Full list from setData; filteredHistories is what the view counts and binds.
     */
    private var histories: List<History> = emptyList()
    private var filteredHistories: List<History> = emptyList()
    private var query = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return HistoryViewHolder(HistoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(filteredHistories[position])
    }

    override fun getItemCount() = filteredHistories.size

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<History>) {
        histories = list
        filteredHistories = matching()
        notifyDataSetChanged()
    }

    /**
     * Case-insensitive match on currencyName, e.g. 'eur' keeps 'EURUSD'; empty text keeps every
     * row.
     */
    private fun matching() = histories.filter { it.currencyName.contains(query, true) }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Kept so a later setData applies the same filter to its new list.
                query = constraint?.toString() ?: ""
                return FilterResults().apply { values = matching() }
            }

            @Suppress("UNCHECKED_CAST")
            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                filteredHistories = results?.values as List<History>
                notifyDataSetChanged()
            }
        }
    }

    class HistoryViewHolder(val itemBinding: HistoryItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        fun bind(history: History) {
            val manager = AppManager.sharedInstance()
            itemBinding.tvTime.text = history.dateTime
            // Ticket id when positive, else order id, e.g. ticket 0 with order 812 shows 812.
            itemBinding.tvTicket.text = (if (history.ticketID > 0) history.ticketID else history.orderId).toString()
            itemBinding.tvPl.text = manager.formatMoney(history.pl)
            // Only positive P/L is blue; exactly 0 shows red.
            itemBinding.tvPl.setTextColor(
                ATraderApp.appContext.getColor(if (history.pl > 0) R.color.light_blue else R.color.color_red_200)
            )
            if (history.historyType == 3) {
                itemBinding.tvName.text = history.comment
                itemBinding.tvDetails.text = manager.formatMoney(history.amount)
                // Money rows stop here, so they never show side or prices.
                return
            }
            val side = ATraderApp.appContext.getString(if (history.type == PosType.BUY.value) R.string.buy else R.string.sell)
            // Symbols unknown to SymbolsRepository fall back to 5 decimal digits.
            val digits = SymbolsRepository.getSymbolById(history.currencyId)?.decimalDigits ?: 5
            itemBinding.tvName.text = "${history.currencyName}, $side ${manager.formatAmount(history.amount)}"
            // The pattern is built per row, e.g. 3 digits shows 1.23456 and 1.3 as 1.235 and 1.300
            // around the arrow; Locale.US keeps a dot decimal separator.
            itemBinding.tvDetails.text = String.format(Locale.US, "%.${digits}f \u21e2 %.${digits}f", history.openPrice, history.closePrice)
        }
    }
}
