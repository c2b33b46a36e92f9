/*
 * Reply body whose data holds the mails MailRepository lists, or null.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.Mail

data class GetMailsResponse(val data: List<Mail>? = null)
