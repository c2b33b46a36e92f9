/*
 * Position side as an int code; NetDeal negates the profit for SELL.
 */
package com.lanredor.Chessboard.data.global

enum class PosType(val value: Int) {
    BUY(1), SELL(2)
}
