/*
 * Reply body whose data holds the new market order forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class NewMarketResponse(val data: List<DataModel.MarketForm>? = null)
