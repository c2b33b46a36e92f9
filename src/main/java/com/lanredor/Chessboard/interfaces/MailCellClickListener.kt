/*
 * Callback for a tapped mail row with its list position.
 */
package com.lanredor.Chessboard.interfaces

import com.lanredor.Chessboard.data.model.Mail

interface MailCellClickListener {
    fun onCellClickListener(mail: Mail, position: Int)
}
