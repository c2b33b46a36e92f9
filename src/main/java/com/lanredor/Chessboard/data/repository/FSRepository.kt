/*
 * Loads the logged-in user's financial standing, publishes it through LiveData, and on success
 * starts the loads that depend on it. Assigning mFs goes through its setter, which keeps
 * mFinancialStanding in step so observers see each new standing. The currency policy, generic
 * policy, position and entry order requests read the standing or run after it, so they are started
 * only from the success branch. Each of those is enqueued separately, so their replies can arrive
 * in any order.
 */
package com.lanredor.Chessboard.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.DealStatus
import com.lanredor.Chessboard.data.model.FinancialStanding
import com.lanredor.Chessboard.data.model.response.FinancialStandingResponse
import com.lanredor.Chessboard.utils.NotificationService
import retrofit2.Call
import retrofit2.Response

object FSRepository {
    private lateinit var mFsCall: Call<FinancialStandingResponse>
    var mFinancialStanding = MutableLiveData<FinancialStanding>()
    var mFs = FinancialStanding()
        set(value) {
            field = value
            // LiveData's setValue must run on the main thread; the only assignment shown happens
            // in onResponse, which the comment below states runs there.
            mFinancialStanding.value = field
        }
    var isFetchedDeals = false

    /**
     * API Call
     */

    fun getFinancialStanding(callback: RequestCallBack) {
        // Set before the request is sent, so TradesRepository starts each load from
        // FETCHED_NOTHING even if this request then fails.
        TradesRepository.dealStatus = DealStatus.FETCHED_NOTHING
        mFsCall = RetrofitClient.apiInterface.getFinancialStanding(AppManager.sharedInstance().loggedInUserId)
        mFsCall.enqueue(object : retrofit2.Callback<FinancialStandingResponse> {
            override fun onResponse(call: Call<FinancialStandingResponse>, response: Response<FinancialStandingResponse>) {
                if (response.code() == 200 || response.code() == 201) {
                    response.body()?.data?.let {
                        // Observers of the standing see margin equal to usedMargin, because the
                        // copy happens before mFs is assigned.
                        it.margin = it.usedMargin
                        mFs = it
                    }

                    // These still run when the body or data is null, and then they read the
                    // previous mFs.
                    CurrencyPolicyRepository.getCurrencyPolicy(callback)
                    GenericPolicyRepository.getGenericPolicy()
                    TradesRepository.getPositions(callback)
                    TradesRepository.getEntryOrders()

                    //retrofit callback executes on Main thread
                    NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetFS", "")
                } else {
                    AppManager.sharedInstance().showError(response.errorBody()!!.string(), callback)
                }
            }

            override fun onFailure(call: Call<FinancialStandingResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, callback)
            }
        })

    }

}
