/*
 * Reply body whose data holds the trade list, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.Trade

data class GetTradesResponse(val data: List<Trade>? = null)
