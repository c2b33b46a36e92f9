/*
 * Login reply with a message and session data: token, user type, GMT offsets, multi-session flag,
 * amount scale and terms acceptance, each defaulted.
 */
package com.lanredor.Chessboard.data.model.response

data class LoginResponse(val message: String = "", val data: LoginData = LoginData())

data class LoginData(val token: String = "", val userTypeId: String = "1", val gmtOffset: String = "0",
                     val serverGmtOffset: String = "0", val isMultiSession: Boolean = false,
                     val amountScaleValue: Int = 2, val termsAccepted: Boolean = true)
