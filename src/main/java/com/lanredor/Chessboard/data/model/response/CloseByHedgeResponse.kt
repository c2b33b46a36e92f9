/*
 * Reply body whose data holds the close-by-hedge forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class CloseByHedgeResponse(val data: List<DataModel.CloseByHedgeForm>? = null)
