/*
 * Reply body whose data holds the new entry order forms, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.DataModel

data class NewEntryResponse(val data: List<DataModel.EntryOrderForm>? = null)
