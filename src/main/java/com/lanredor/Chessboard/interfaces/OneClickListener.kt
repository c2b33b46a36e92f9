/*
 * Callback for a one-click quote action on a symbol with its PosType side.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.model.Symbol

interface OneClickListener {
    fun onQuoteOneClicked(symbol: Symbol, type: PosType)
}
