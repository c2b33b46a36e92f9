/*
 * Pending order kinds with int codes 1 to 4, buys before sells.
 */
package com.lanredor.Chessboard.data.global

enum class LimitType(val value: Int) {
    BUY_LIMIT(1), BUY_STOP(2), SELL_LIMIT(3), SELL_STOP(4)
}
