/*
 * Reply body whose data holds the history rows, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.History

data class GetHistoryResponse(val data: List<History>? = null)
