/*
 * Lets DiffUtil compare two lists of net deal rows and, for a row whose figures changed, build a
 * partial payload so that the adapter updates just those fields. DiffUtil asks areItemsTheSame for
 * identity and then areContentsTheSame, which relies on NetDeal's equals. It calls
 * getChangePayload only for rows that match by identity but differ in content.
 */
package com.lanredor.Chessboard.view.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.lanredor.Chessboard.data.model.NetDeal

/**
 * A net deal is identified by its row type, symbol and side. A changed deal's payload is a Bundle
 * holding the figures that changed, as plain strings keyed by field name.
 */
class NetDealDiffCallback(oldNetDeals: List<NetDeal>, newNetDeals: List<NetDeal>) : DiffUtil.Callback() {
    // Snapshots: the adapter refills both lists before it dispatches, when payloads are asked for.
    private val oldNetDeals = oldNetDeals.toList()
    private val newNetDeals = newNetDeals.toList()

    override fun getOldListSize() = oldNetDeals.size

    override fun getNewListSize() = newNetDeals.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldNetDeals[oldItemPosition]
        val new = newNetDeals[newItemPosition]
        return old.cellType == new.cellType && old.symbolName == new.symbolName && old.type == new.type
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldNetDeals[oldItemPosition] == newNetDeals[newItemPosition]

    /**
     * Example: if only the current price moves from 1.0851 to 1.0853 and nothing else differs, the
     * Bundle holds a single string entry with the new price. A deal that differs only outside
     * these six figures gets no entries at all.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val old = oldNetDeals[oldItemPosition]
        val new = newNetDeals[newItemPosition]
        val diff = Bundle()
        if (old.getAmount() != new.getAmount()) diff.putString("amount", new.getAmount().toString())
        if (old.averageOpenPrice != new.averageOpenPrice) diff.putString("averageOpenPrice", new.averageOpenPrice.toString())
        if (old.getCurrentPrice() != new.getCurrentPrice()) diff.putString("currenPrice", new.getCurrentPrice().toString())
        if (old.getProfitLoss() != new.getProfitLoss()) diff.putString("profitLoss", new.getProfitLoss().toString())
        if (old.getCommission() != new.getCommission()) diff.putString("commission", new.getCommission().toString())
        if (old.getNetHedged() != new.getNetHedged()) diff.putString("netHedged", new.getNetHedged().toString())
        // No payload means a full rebind, for changes outside these figures.
        return if (diff.isEmpty) null else diff
    }
}
