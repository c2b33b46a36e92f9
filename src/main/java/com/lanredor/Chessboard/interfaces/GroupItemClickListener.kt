/*
 * Callback for a tapped symbol or group row with its position.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Symbol

interface GroupItemClickListener {
    fun onCellClickListener(symbol: Symbol, position: Int)
}
