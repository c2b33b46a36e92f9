/*
 * Reply body whose data holds the user accounts, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.User

data class GetUserResponse(val data: List<User>? = null)
