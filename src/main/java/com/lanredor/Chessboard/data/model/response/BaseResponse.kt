/*
 * Generic server reply carrying a message and an untyped data payload.
 */
package com.lanredor.Chessboard.data.model.response

data class BaseResponse(val message: String = "", val data: Any? = null)
