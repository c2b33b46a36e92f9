/*
 * Reply body whose data holds the symbol list, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.Symbol

data class GetSymbolsResponse(val data: List<Symbol>? = null)
