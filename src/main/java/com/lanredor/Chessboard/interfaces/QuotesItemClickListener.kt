/*
 * Callback for a tapped quote row with its list position.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Symbol

interface QuotesItemClickListener {
    fun onCellClickListener(symbol: Symbol, position: Int)
}
