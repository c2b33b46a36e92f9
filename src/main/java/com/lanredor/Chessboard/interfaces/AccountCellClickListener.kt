/*
 * Callback for a tapped account row with its adapter position.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.User

interface AccountCellClickListener {
    fun onCellClickListener(user: User, position: Int)
}
