/*
 * Callback asked to close the given list of position trades.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Trade

interface PositionHeaderClickListener {
    fun onCloseClickListener(trades: ArrayList<Trade>)
}
