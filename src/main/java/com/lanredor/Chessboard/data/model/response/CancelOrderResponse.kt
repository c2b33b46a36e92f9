/*
 * Reply body whose data holds the cancel-order forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class CancelOrderResponse(val data: List<DataModel.CancelOrderForm>? = null)
