/*
 * Callback for a chosen server row.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Server

interface ServerItemClickListener {
    fun onCellClickListener(server: Server)
}
