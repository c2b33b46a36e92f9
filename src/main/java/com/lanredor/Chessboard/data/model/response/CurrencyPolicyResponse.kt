/*
 * Reply body whose data holds the currency policies, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.CurrencyPolicy

data class CurrencyPolicyResponse(val data: List<CurrencyPolicy>? = null)
