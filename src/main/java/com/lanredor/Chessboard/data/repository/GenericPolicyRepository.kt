/*
 * Fetches the generic policy named by the current standing's clientGenericPolicyId and stores it
 * in mGenericPolicy. FSRepository starts it after each successful standing load, so mFs must
 * already be set.
 */
package com.lanredor.Chessboard.data.repository

import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.GenericPolicy
import com.lanredor.Chessboard.data.model.response.GenericPolicyResponse
import retrofit2.Call
import retrofit2.Response

object GenericPolicyRepository {
    private lateinit var mGenPolicyCall: Call<GenericPolicyResponse>
    /**
     * lateinit, so reading it before the first 2xx reply throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mGenericPolicy : GenericPolicy

    /**
     * API Call
     */

    fun getGenericPolicy() {
        // this policy_id is FS GenericPolicyID
        mGenPolicyCall = RetrofitClient.apiInterface.getGenericPolicy(
            "1",
            FSRepository.mFs.clientGenericPolicyId.toString()
        )
        mGenPolicyCall.enqueue(object : retrofit2.Callback<GenericPolicyResponse> {
            override fun onResponse(call: Call<GenericPolicyResponse>, response: Response<GenericPolicyResponse>) {
                if (response.code() == 200 || response.code() == 201) {
                    // Each 2xx reply replaces the stored policy; a null body makes the !! throw.
                    mGenericPolicy = response.body()!!.data
                } else {
                    AppManager.sharedInstance().showError(response.errorBody()!!.string())
                }
            }

            override fun onFailure(call: Call<GenericPolicyResponse>, t: Throwable) {
                // No caller callback exists here, so failures are only reported and null is passed
                // as the callback.
                AppManager.sharedInstance().showError(t, null)
            }

        })
    }

}
