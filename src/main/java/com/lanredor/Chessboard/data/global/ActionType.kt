/*
 * from scans all entries, so an unknown code such as 0 or 9 yields NEW_TRADE.
 */
package com.lanredor.Chessboard.data.global

/** What DoTradeActivity was opened for; passed as the int "ActionType" extra. */
enum class ActionType(val value: Int) {
    NEW_TRADE(1), CLOSE_POSITION(2), MANAGE_POSITION(3), CLOSE_BY_HEDGE(4), UPDATE_ENTRY(5), UPDATE_SLTP(6);

    companion object {
        /** Unknown values open a new trade. */
        fun from(value: Int) = values().firstOrNull { it.value == value } ?: NEW_TRADE
    }
}
