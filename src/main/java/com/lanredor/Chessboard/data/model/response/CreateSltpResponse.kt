/*
 * Reply body whose data holds the created sltp order forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class CreateSltpResponse(val data: List<DataModel.SltpOrderForm>? = null)
