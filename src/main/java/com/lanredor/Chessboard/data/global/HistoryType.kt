/*
 * The codes are not contiguous; no entry stands for 3.
 */
package com.lanredor.Chessboard.data.global

/** History.historyType values; 3 is money transactions. */
enum class HistoryType(val value: Int) {
    OPEN(1), CLOSE(2), ENTRY(4), SLTP(5)
}
