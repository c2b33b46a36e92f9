/*
 * Completion listener for requests; onSuccess's message defaults to empty.
 */
package com.lanredor.Chessboard.data.api

interface RequestCallBack {
    fun onSuccess(message: String = "")
    fun onFailure(t: Throwable)
}
