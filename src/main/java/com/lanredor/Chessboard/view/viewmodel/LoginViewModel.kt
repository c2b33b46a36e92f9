/*
 * Runs the login request through UserRepository and reports the outcome through LiveData: a
 * success flag, an error message, and network and progress flags. After a successful login the
 * credentials are stored in preferences.
 */
package com.lanredor.Chessboard.view.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.repository.UserRepository
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.utils.NetworkUtils

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    val loginResponseLiveData = MutableLiveData<Boolean>()
    val errorLoginResponseLiveData = MutableLiveData<String>()
    val mShowNetworkError = MutableLiveData<Boolean>()
    val mShowProgressBar = MutableLiveData(true)
    private val app: Application = app

    fun handleLoginClick(userName: String, password: String) {

        // Both a live connection and a non-empty base URL are required; otherwise only a toast is
        // shown and no LiveData changes.
        if (NetworkUtils.isConnectionAvailable(app.baseContext) && AppManager.sharedInstance().baseUrl.isNotEmpty()) {

            // Reset before the request so observers do not act on the result of an earlier
            // attempt.
            loginResponseLiveData.value = false
            errorLoginResponseLiveData.value = ""

            UserRepository.login(userName, password, object : RequestCallBack {
                override fun onSuccess(message: String) {
                    // If the user differs from the stored one, compared case-insensitively,
                    // biometric login is turned off and the next run is marked as a first run.
                    if (!userName.equals(ATraderApp.prefs.pull("username", ""), true)) {
                        ATraderApp.prefs.push("isBiometricEnabled", false)
                        ATraderApp.prefs.push("isFirstRun", true)
                    }
                    /** Remember the credentials of the last successful login */
                    ATraderApp.prefs.push("username", userName)
                    ATraderApp.prefs.push("password", CryptographyManager().encryptPassword(password))
                    loginResponseLiveData.value = true
                }

                override fun onFailure(th: Throwable) {

                    // Messages containing "not found" in any case are replaced with a generic
                    // text, so "User Not Found" becomes "Something went wrong."; a null message
                    // falls back to the request error string.
                    val msg =
                        if (th.message.orEmpty().contains("not found", true)) {
                            "Something went wrong."
                        } else {
                            th.message ?: app.getString(R.string.request_error_msg)
                        }
                    errorLoginResponseLiveData.value = msg
                    AppManager.sharedInstance().showError(th, null)
                }
            })
        } else {
            Toast.makeText(app.baseContext, app.getString(R.string.internet_connection), Toast.LENGTH_SHORT).show()
        }
    }
}
