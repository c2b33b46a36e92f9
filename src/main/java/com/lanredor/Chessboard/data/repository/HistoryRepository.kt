/*
 * Loads the logged-in user's history between two dates, caches the list, and fills each entry's
 * derived date and symbol fields before telling the caller. A non-empty cache is reused unless
 * forceFetch is true, which is the default. On a 2xx reply callback.onSuccess fires after
 * processing. On an HTTP error the callback goes to showError, and on a transport failure both
 * showError and callback.onFailure run.
 */
package com.lanredor.Chessboard.data.repository

import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.HistoryType
import com.lanredor.Chessboard.data.model.History
import com.lanredor.Chessboard.data.model.response.GetHistoryResponse
import retrofit2.Call
import retrofit2.Response

object HistoryRepository {
    /**
     * Replaced as a whole on each 2xx reply with data. A reply without data keeps the old list and
     * still calls onSuccess.
     */
    var mHistories = arrayListOf<History>()
    private lateinit var mGetHistoriesCall: Call<GetHistoryResponse>
    private lateinit var mCallback: RequestCallBack
    /**
     * API Call
     */
    fun getHistories(fromDate: String, toDate: String,forceFetch:Boolean = true,callback:RequestCallBack) {
        // Cache hit only when the list is non-empty and forceFetch is false. The dates are then
        // ignored, and the callback passed in is notified at once.
        if (!mHistories.isNullOrEmpty() && !forceFetch) {
            callback.onSuccess()
            return
        }
        mGetHistoriesCall = RetrofitClient.apiInterface.getHistories(
            AppManager.sharedInstance().loggedInUserId,
            fromDate,toDate
        )
        mCallback = callback
        mGetHistoriesCall.enqueue(object : retrofit2.Callback<GetHistoryResponse> {
            override fun onResponse(call: Call<GetHistoryResponse>, response: Response<GetHistoryResponse>) {
                if (response.code() == 200 || response.code() == 201) {
                    response.body()?.data?.let {
                        // The cast needs the parsed data to be an ArrayList at runtime; otherwise
                        // it throws ClassCastException.
                        mHistories = it as ArrayList<History>
                        for (history in mHistories) {
                            // Fields are set by history type: OPEN and CLOSE get an open date,
                            // every entry gets setDateTime, and ENTRY and SLTP get a symbol. For
                            // example, a CLOSE entry gets its open date and date time but no
                            // symbol.
                            if (history.historyType == HistoryType.OPEN.value || history.historyType ==  HistoryType.CLOSE.value) {
                                history.setOpenDate()
                            }
                            history.setDateTime()
                            if (history.historyType == HistoryType.ENTRY.value || history.historyType ==  HistoryType.SLTP.value) {
                                history.setSymbol()
                            }
                        }
                    }
                } else {
                    // errorBody uses ?. here, so a missing error body passes null to showError
                    // instead of throwing.
                    AppManager.sharedInstance().showError(response.errorBody()?.string(),callback)
                    return
                }
                // Runs after the 2xx branch; the error branch reports through showError, and
                // transport failures reach onFailure.
                callback.onSuccess()
            }

            override fun onFailure(call: Call<GetHistoryResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t,callback)
                // Transport failures reach the caller twice: through showError with the callback,
                // then through onFailure directly.
                callback.onFailure(t)
            }

        })
    }
}
