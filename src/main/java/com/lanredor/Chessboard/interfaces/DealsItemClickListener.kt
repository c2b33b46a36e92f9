/*
 * Callback for a tapped trade row with its list position.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Trade

interface DealsItemClickListener {
    fun onCellClickListener(trade: Trade, position: Int)
}
