/*
 * Validates a change-password form and sends it to the server. The button handler checks the
 * current, new and confirmation fields in turn and stops at the first problem, showing a toast. If
 * all checks pass, it shows a progress HUD and queues an asynchronous Retrofit call. Both
 * callbacks hide the HUD, then either show the server or network error or close the screen.
 */
package com.lanredor.Chessboard.view

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.databinding.ActivityChangePasswordBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordActivity : BaseActivity() {
    private lateinit var binding: ActivityChangePasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        setUpView()
    }

    fun setUpView() {

        // Right-to-left layout for Arabic needs the mirrored navigation arrow
        if (AppManager.sharedInstance().currentLanguage().equals("ar", true))
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)

        binding.btnChangePassword.setOnClickListener {
            // Checks run in this order and each one returns early, so only the first problem is
            // shown. Example: if current is filled, new is "abc1" and confirm is "abc2", the
            // mismatch toast appears and no request is sent.
            if (binding.etCurrentPassword.text.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_current_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (binding.etNewPassword.text.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_new_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (binding.etConfirmPassword.text.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_confirm_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The comparison is exact and case-sensitive, so "Abc" and "abc" count as different.
            if (!binding.etNewPassword.text.toString().equals(binding.etConfirmPassword.text.toString())) {
                Toast.makeText(this, getString(R.string.error_confirm_does_not_match), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            showProgressHUD()
            // The confirmation value is sent as well, although it already matches the new
            // password.
            val data = DataModel.UserProfileForm(
                binding.etCurrentPassword.text.toString(),
                binding.etNewPassword.text.toString(),
                binding.etConfirmPassword.text.toString()
            )
            // enqueue returns at once; on Android, Retrofit delivers these callbacks on the main
            // thread, so they can touch views and show toasts.
            RetrofitClient.apiInterface.changePassword(data).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    // The HUD is hidden before branching, so it is cleared whatever the outcome.
                    hideProgressHUD()
                    // Only 200 and 201 count as success; any other code, including 204, shows the
                    // raw error body, which may be null.
                    if (response.code() != 200 && response.code() != 201)
                        AppManager.sharedInstance().showError(response.errorBody()?.string())
                    else {
                        // A success code closes the screen in both branches; the confirmation
                        // toast appears only when the body carries data.
                        if (response.body() != null && response.body()?.data != null) {
                            Toast.makeText(
                                this@ChangePasswordActivity,
                                getString(R.string.password_change_successfully),
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                        } else {
                            finish()
                        }
                    }
                }

                // Reached when no HTTP response arrives, for example a network error or an
                // unparseable body; the screen stays open so the user can retry.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    hideProgressHUD()
                    AppManager.sharedInstance().showError(t.toString())
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
