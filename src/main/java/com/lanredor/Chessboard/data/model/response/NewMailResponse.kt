/*
 * Reply body for a sent mail; its data is left untyped.
 */
package com.lanredor.Chessboard.data.model.response

data class NewMailResponse(val data: Any? = null)
