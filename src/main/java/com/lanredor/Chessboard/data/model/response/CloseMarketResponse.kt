/*
 * Reply body whose data holds the market-close forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class CloseMarketResponse(val data: List<DataModel.CloseMarketForm>? = null)
