/*
 * Reply body whose data holds a policy, defaulting to a default-constructed GenericPolicy.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.GenericPolicy

data class GenericPolicyResponse(val data: GenericPolicy = GenericPolicy())
