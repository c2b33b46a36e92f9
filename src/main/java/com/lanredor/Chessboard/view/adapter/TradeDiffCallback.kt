/*
 * Tells DiffUtil how two trade lists line up in the deals list. It keeps the lists it is given
 * rather than copies, so they must not change while DiffUtil walks them.
 */
package com.lanredor.Chessboard.view.adapter

import androidx.recyclerview.widget.DiffUtil
import com.lanredor.Chessboard.data.model.Trade

/**
 * A row is the same deal when its type, ticket and order ids match; its contents are unchanged
 * when every field is equal.
 */
class TradeDiffCallback(
    private val oldTrades: List<Trade>,
    private val newTrades: List<Trade>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldTrades.size

    override fun getNewListSize() = newTrades.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldTrades[oldItemPosition]
        val new = newTrades[newItemPosition]
        // Including itemType keeps a header or empty row from matching a deal row that carries the
        // same ids.
        return old.itemType == new.itemType && old.ticketID == new.ticketID && old.orderId == new.orderId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldTrades[oldItemPosition] == newTrades[newItemPosition]
}
