/*
 * An unknown int read back by Symbol.changeStatusFromInt becomes NO_CHANGE.
 */
package com.lanredor.Chessboard.data.global

/** Direction of the last price change; value is what SymbolRealm stores. */
enum class ChangeStatus(val value: Int) {
    NO_CHANGE(0), UP(1), DOWN(2)
}
