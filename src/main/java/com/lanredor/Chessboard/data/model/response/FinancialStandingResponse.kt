/*
 * Reply body whose data holds one financial standing, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.FinancialStanding

data class FinancialStandingResponse(val data: FinancialStanding? = null)
