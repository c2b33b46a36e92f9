/*
 * Callback asked to close the given list of order trades.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Trade

interface OrderHeaderClickListener {
    fun onOrderCloseClickListener(trades: ArrayList<Trade>)
}
