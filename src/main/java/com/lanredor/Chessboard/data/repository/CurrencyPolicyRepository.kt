/*
 * Fetches the currency policies for the current financial standing's client policy and the
 * logged-in user's type, keeps them in one shared list, and attaches to each symbol the policy
 * whose currencyId equals that symbol's id. getCurrencyPolicy reads FSRepository.mFs and
 * UserRepository.loginResponse, so both must be set first; the !! on the login value throws if it
 * is null. A 2xx reply refills the list and then links policies to symbols; symbols loaded after
 * that stay unlinked until setCurrencyPolicyToSymbols runs again.
 */
package com.lanredor.Chessboard.data.repository

import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.CurrencyPolicy
import com.lanredor.Chessboard.data.model.response.CurrencyPolicyResponse
import retrofit2.Call
import retrofit2.Response

object CurrencyPolicyRepository {
    private lateinit var mCurPolicyCall: Call<CurrencyPolicyResponse>
    /**
     * Refilled in place with clear and addAll, so code holding this list object sees the new
     * contents.
     */
    var mCurrencyPolicyList = mutableListOf<CurrencyPolicy>()
    /**
     * API Call
     */

    fun getCurrencyPolicy(callback: RequestCallBack) {
        // this policy_id is FS ClientCurrencyPolicyID
        mCurPolicyCall = RetrofitClient.apiInterface.getCurrencyPolicy(
            FSRepository.mFs.clientCurrencyPolicyId.toString(),
            UserRepository.loginResponse.value!!.data.userTypeId
        )
        mCurPolicyCall.enqueue(object : retrofit2.Callback<CurrencyPolicyResponse> {
            override fun onResponse(call: Call<CurrencyPolicyResponse>, response: Response<CurrencyPolicyResponse>) {
                if (response.code() == 200 || response.code() == 201) {
                    mCurrencyPolicyList.clear()
                    // A null body or data leaves the list empty after the clear, and every symbol
                    // then gets a null policy.
                    response.body()?.data?.let {
                        mCurrencyPolicyList.addAll(it)
                    }
                    setCurrencyPolicyToSymbols()
                } else {
                    AppManager.sharedInstance().showError(response.errorBody()!!.string())
                }
            }

            override fun onFailure(call: Call<CurrencyPolicyResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, null)
            }

        })
    }

    fun setCurrencyPolicyToSymbols() {
        for (symbol in SymbolsRepository.symbolsList) {
            // Symbols with no match get null, which drops any policy set by an earlier load; if
            // several policies share a currencyId, the first one in the list wins.
            symbol.currencyPolicy = mCurrencyPolicyList.firstOrNull { it.currencyId == symbol.id }
        }
    }

    fun getCurrencyPolicyById(symbolId:Int): CurrencyPolicy? {
        return mCurrencyPolicyList.firstOrNull { it.currencyId == symbolId }
    }

}
