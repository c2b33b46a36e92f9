/*
 * Reply body carrying a single mail, whose body MailRepository.getMailBody copies out.
 */
package com.lanredor.Chessboard.data.model.response

import com.lanredor.Chessboard.data.model.Mail

data class MailResponse(val data: Mail? = null)
