/*
 * Manages the signed-in session and the account-related server requests, each sent as an
 * asynchronous Retrofit call whose outcome reaches a RequestCallBack. A successful login stores
 * the response in loginResponse, hands it to AppManager, then chains getUsers, which filters the
 * returned users into accounts and mUserList and then asks SymbolsRepository for symbols.
 * mCallback is shared state: login and logout overwrite it, and getUsers and the chained symbols
 * request report to whichever callback was set last. Every error branch reads a JSON "message"
 * field from the error body and falls back to the localized request_error_msg.
 */
package com.lanredor.Chessboard.data.repository

import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.JedisClient
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.AppConfig
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.User
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.model.response.GetUserResponse
import com.lanredor.Chessboard.data.model.response.LoginResponse
import com.lanredor.Chessboard.utils.CryptographyManager
import com.lanredor.Chessboard.utils.NotificationService
import com.lanredor.Chessboard.utils.SoundManager
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UserRepository {

    /**
     * Replaced on every login call; being lateinit, it holds nothing until the first login.
     */
    private lateinit var mLoginCall: Call<LoginResponse>
    private lateinit var mGetUsersCall: Call<GetUserResponse>
    /**
     * The same LiveData instance is returned by every login call and is assigned only on a 200 or
     * 201 response, so observers keep seeing the previous login result until a new one succeeds.
     */
    var loginResponse: MutableLiveData<LoginResponse> = MutableLiveData<LoginResponse>()

    /**
     * getUsers reads this rather than taking a callback, so it depends on login or logout having
     * assigned it first; reading a lateinit before assignment throws.
     */
    lateinit var mCallback: RequestCallBack
    /**
     * Starts as an empty list, so observers never receive null before the first user fetch.
     */
    var mUserList = MutableLiveData<List<User>>().apply { value = emptyList() }
    val accounts = ArrayList<User>()
    /**
     * Starts true and becomes false only after a successful login; logout checks it to decide
     * whether to unsubscribe JedisClient.
     */
    var isLoggedOut: Boolean = true

    /**
     * Returns loginResponse at once, before the request completes; the caller observes it for the
     * result and gets failures through callback.
     */
    fun login(userName: String, password: String, callback: RequestCallBack): MutableLiveData<LoginResponse> {
        mCallback = callback
        // For example, versionName "1.2", versionCode 5 and androidId "abc" give "Android
        // v1.2.5@abc".
        val version = "Android v" + ATraderApp.versionName + "." + ATraderApp.versionCode + "@" + AppConfig.androidId
        var selectedServerName: String = ServersRepository.currentServer.companyName
        // When the current server has an empty company name, the name saved in preferences is sent
        // instead, which may itself be empty.
        if (selectedServerName.isEmpty()) {
            selectedServerName  = ATraderApp.prefs.pull("selectedServerName", "")
        }

        mLoginCall = RetrofitClient.apiInterface.login(DataModel.LoginInRequestModel(userName, password, selectedServerName, version))
        mLoginCall.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // Only 200 and 201 count as success. Every other status goes to the error branch,
                // which reports the "message" field of a JSON error body, or else the request error
                // text.
                when(response.code()) {
                    200, 201 -> {
                        loginResponse.value = response.body()
                        AppManager.sharedInstance().setLoginData(loginResponse.value!!)
                        // The users request is sent only after the login data has been handed to
                        // AppManager, so it always follows a successful login.
                        getUsers()
                        isLoggedOut = false
                        // Records "login" under checkSession; logout records "logout" under the
                        // same key.
                        ATraderApp.prefs.push("checkSession", "login")
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "login")
                    }
                    else -> {
                        val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                        val err = response.errorBody()?.string()
                        // runCatching absorbs a null body, non-JSON text or a missing field:
                        // {"message":"Bad password"} yields "Bad password", while an HTML page
                        // yields request_error_msg.
                        val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                        mCallback.onFailure(Throwable(message))
                    }
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }
        })
        return loginResponse
    }

    /**
     * Fetches the account list, then starts the symbols request, fetches the device token and
     * posts a notification, with failures sent to the shared mCallback.
     */
    fun getUsers() {
        mGetUsersCall = RetrofitClient.apiInterface.getUsers()
        mGetUsersCall.enqueue(object : Callback<GetUserResponse> {
            override fun onResponse(call: Call<GetUserResponse>, response: Response<GetUserResponse>) {
                when(response.code()) {
                    200, 201 -> {
                        // A success with null data leaves accounts and mUserList untouched but
                        // still goes on to symbols, device token and notification.
                        if (response.body()?.data != null) {
                            setAccounts(response.body()?.data!!)
                            AppManager.sharedInstance().setSelectedUserId(response.body()?.data!!)
                        }
                        // Passing mCallback along means symbol failures reach the same caller that
                        // started login.
                        SymbolsRepository.getSymbols(mCallback)
                        AppManager.sharedInstance().fetchDeviceToken()
                        // Posts the GetAccountNotifications event with an empty payload once the
                        // users response has been handled.
                        NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetAccountNotifications", "")
                    }
                    else -> {
                        val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                        val err = response.errorBody()?.string()
                        val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                        mCallback.onFailure(Throwable(message))
                    }
                }
            }

            override fun onFailure(call: Call<GetUserResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }
        })
    }

    /**
     * Rebuilds accounts from scratch and publishes it sorted by firstName.
     */
    fun setAccounts(users: List<User>) {
        accounts.clear()
        val count: Int = users.size
        var index = 0
        // The guard is needed because a do-while runs once even for an empty list, and users[0]
        // would then throw.
        if (count > 0) {
            do {

                var user: User = users[index]
                // Taken together, the checks keep only users of type 1, and only when
                // officeAsGroup is set: for types [1, 2, 3] with officeAsGroup true, just the
                // type-1 user is kept, and with it false none are.
                if (user.userType.toInt() == 1 || user.userType.toInt() == 2) {
                    if(ServersRepository.currentServer.officeAsGroup) {
                        if (user.userType.toInt() != 2) {
                            // Inserting at index 0 reverses the input order, but the stable sort
                            // below makes that order matter only among users with equal first
                            // names.
                            accounts.add(0, user)
                        }
                    }
                }
                index += 1
            } while (index < count)

        }
        val sortedList = accounts.sortedBy { it.firstName }
        // mUserList receives a sorted copy, so clearing accounts later leaves it as it is.
        mUserList.value = sortedList
    }

    /**
     * Replaces mCallback with callback, so any still-pending getUsers or symbols result also
     * reports to the logout caller.
     */
    fun logout(callback: RequestCallBack) {
        val username = ATraderApp.prefs.pull("username", "")
        val password = CryptographyManager().decryptPassword(ATraderApp.prefs.pull("password", ""))
        // The unsubscribe happens before the logout request is sent, whatever its outcome, and
        // only if a login has succeeded.
        if (!isLoggedOut) {
            JedisClient.unSubscribe(true)
        }
        val logout: Call<LoginResponse> = RetrofitClient.apiInterface.logout()
        mCallback = callback
        logout.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                when(response.code()) {
                    200, 201 -> {
                        // Symbol data and AppManager data are cleared only when the server accepts
                        // the logout; a failed request leaves them in place.
                        JedisClient.mSymbolsHash.clear()
                        AppManager.sharedInstance().clearData()
                        ATraderApp.prefs.push("checkSession", "logout")
                        val message = response.body()?.message
                        mCallback.onSuccess()
                    }
                    else -> {
                        val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                        val err = response.errorBody()?.string()
                        val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                        // In this branch the server's message goes to onSuccess rather than
                        // onFailure. The same holds for verifyEmail and registerDemo.
                        mCallback.onSuccess(message)
                    }
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }
        })
    }

    /**
     * On success the server's message, if any, is shown as a short toast, and onSuccess is called
     * without an argument.
     */
    fun verifyEmail(email: String, token: String, callback: RequestCallBack) {
        RetrofitClient.apiInterface.verifyEmail(DataModel.EmailVerificationForm(email, token))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        callback.onFailure(t)
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        when(response.code()) {
                            200, 201 -> {
                                response.body()?.message?.let {
                                    Toast.makeText(ATraderApp.appContext, it, Toast.LENGTH_SHORT).show()
                                }
                                callback.onSuccess()
                            }
                            else -> {
                                val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                                val err = response.errorBody()?.string()
                                val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                                callback.onSuccess(message)
                            }
                        }
                    }
                })
    }

    /**
     * Follows the same response handling as verifyEmail: the message is toasted on success, and in
     * the error branch the message goes to onSuccess.
     */
    fun registerDemo(signUpForm: DataModel.SignUpForm, callback: RequestCallBack) {
        RetrofitClient.apiInterface.signUp(signUpForm)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        callback.onFailure(t)
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        when(response.code()) {
                            200, 201 -> {
                                response.body()?.message?.let {
                                    Toast.makeText(ATraderApp.appContext, it, Toast.LENGTH_SHORT).show()
                                }
                                callback.onSuccess()
                            }
                            else -> {
                                val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                                val err = response.errorBody()?.string()
                                val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                                callback.onSuccess(message)
                            }
                        }
                    }
                })
    }

    /**
     * Unlike verifyEmail and registerDemo, this passes the success message to onSuccess and sends
     * errors to onFailure.
     */
    fun resendToken(email: String, callback: RequestCallBack) {
        RetrofitClient.apiInterface.resendToken(email)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        callback.onFailure(t)
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        when(response.code()) {
                            200, 201 -> {
                                response.body()?.message?.let {
                                    Toast.makeText(ATraderApp.appContext, it, Toast.LENGTH_SHORT).show()
                                    callback.onSuccess(it)
                                } ?: run {
                                    callback.onSuccess()
                                }
                            }
                            else -> {
                                val error = ATraderApp.appContext.getString(R.string.request_error_msg)
                                val err = response.errorBody()?.string()
                                val message = runCatching { JsonParser().parse(err).asJsonObject.get("message").asString }.getOrDefault(error)
                                callback.onFailure(Throwable(message))
                            }
                        }
                    }

                })
    }
}
