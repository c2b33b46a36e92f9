/*
 * Fetches a list of servers from a JSON endpoint, keeps it in LiveData and chooses which server is
 * current. getServers either answers from the cached list or queues a network call; when that call
 * responds, the list is replaced and a server is picked. setCurrentServer points AppManager and
 * RetrofitClient at the chosen server, then saveSelectedServerToPref writes its fields to prefs.
 * The current server lives in companion state and is read by the lookup and save methods, and
 * getInstance creates the repository on its first call.
 */
package com.lanredor.Chessboard.data.repository

import androidx.lifecycle.MutableLiveData

import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.ApiInterface
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.model.Server

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServersRepository {

    /**
     * Overwritten by every getServers call, and the queued response reads this field, so a
     * response reports to whichever callback was passed most recently.
     */
    private lateinit var mCallback: RequestCallBack
    /**
     * Set to an empty list in init, so the value!! reads below have a list even before the first
     * fetch.
     */
    private var mServerList = MutableLiveData<List<Server>>()
    private lateinit var mServerCall: Call<List<Server>>

    val retrofitClient: Retrofit.Builder by lazy {
        // These two literals never match, so logging stays at NONE.
        val level = if ("release".contentEquals("debug"))
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = level
        val builder = OkHttpClient.Builder()
            .connectTimeout(20000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
        builder.addInterceptor(interceptor)
        // The JSON server URL is read only once, on first use of this lazy builder.
        Retrofit.Builder()
            .baseUrl(AppManager.sharedInstance().jsonServerUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create())
    }

    val apiInterface: ApiInterface by lazy {
        retrofitClient.build().create(ApiInterface::class.java)
    }

    init {
        mServerList.value = emptyList()
    }

    fun getServers(callback: RequestCallBack, forceFetch: Boolean): MutableLiveData<List<Server>> {
        mCallback = callback
        // Cached path: onSuccess runs synchronously before the LiveData is returned.
        return if (mServerList.value!!.isNotEmpty() && !forceFetch) {
            mCallback.onSuccess()
            mServerList
        } else {
            // Milliseconds become whole epoch seconds, e.g. 1700000000123 gives "1700000000".
            val currentSeconds = System.currentTimeMillis() / 1000
            mServerCall = apiInterface.getServers(currentSeconds.toString())
            mServerCall.enqueue(object : Callback<List<Server>> {
                override fun onResponse(call: Call<List<Server>>, response: Response<List<Server>>) {
                    // A null body leaves the old list in place, but onSuccess is still called
                    // below.
                    if(response.body() != null) {
                        mServerList.value = response.body()

                        //---pick the server matching the configured company name --
                        val companyName = ATraderApp.appContext.getString(R.string.COMPANY_NAME)
                        // With a configured company name, the last case-insensitive match wins,
                        // and no match keeps the current server.
                        if (companyName.isNotEmpty()) {
                            val server = mServerList.value!!.findLast { it.companyName.equals(companyName, true) }
                            if (server != null) {
                                setCurrentServer(server)
                            }
                        } else if (mServerList.value!!.isNotEmpty()) {
                            // An empty list leaves the current server unchanged, as above.
                            if (AppManager.sharedInstance().baseUrl == "") {
                                setCurrentServer(mServerList.value!![0])
                                ATraderApp.prefs.push("SERVER_NAMES", mServerList.value!![0].companyName)
                            } else {
                                // If the name is not found, this yields a blank Server(), which
                                // then fails the URL check and falls back to the first server. On
                                // a match, currentServer is assigned without setCurrentServer, so
                                // RetrofitClient is not rebuilt.
                                currentServer = getServerByName(AppManager.sharedInstance().currentServerName)
                                if (currentServer.serverUrl.equals(AppManager.sharedInstance().baseUrl)) {
                                    currentServer.selected = true
                                    saveSelectedServerToPref()
                                } else {
                                    setCurrentServer(mServerList.value!![0])
                                    ATraderApp.prefs.push(
                                        "SERVER_NAMES",
                                        mServerList.value!![0].companyName
                                    )
                                }
                            }
                        }
                    }

                    // Called after every response, including ones with a null body.
                    mCallback.onSuccess()
                }

                // A failed request leaves the list as it was.
                override fun onFailure(call: Call<List<Server>>, t: Throwable) {
                    mCallback.onFailure(t)
                }
            })
            // Returned at once; observers see the new list only when the queued response arrives.
            mServerList
        }
    }

    @Suppress("unused")
    val allServers: MutableLiveData<List<Server>>
        get() = mServerList

    /**
     * Matching ignores case, and a miss returns a new empty Server rather than null.
     */
    fun getServerByUrl(url: String): Server {
        for (server in mServerList.value!!) {
            if (server.serverUrl.equals(url, true))
                return server
        }
        return Server()
    }

    fun getServerByName(name: String): Server {
        for (server in mServerList.value!!) {
            if (server.companyName.equals(name, true))
                return server
        }
        return Server()
    }

    fun setCurrentServer(server: Server) {
        currentServer = server

        // baseUrl is updated before RetrofitClient's cached client is cleared and its apiInterface
        // rebuilt.
        AppManager.sharedInstance().baseUrl = currentServer.serverUrl
        RetrofitClient.retrofitClient = null
        RetrofitClient.apiInterface = RetrofitClient.getRetrofit().build().create(ApiInterface::class.java)
        AppManager.sharedInstance().currentServerName = currentServer.companyName
        currentServer.selected = true
        saveSelectedServerToPref()
    }

    /**
     * Reads the companion currentServer, so it must run after that field is set.
     */
    fun saveSelectedServerToPref() {
        //-- save selected server data to local storage --
        ATraderApp.prefs.push("SELECTED_SERVER_URL", currentServer.serverUrl)
        ATraderApp.prefs.push("selectedServerName", currentServer.companyName)
        ATraderApp.prefs.push("selectedServerFacebook", currentServer.companyFacebook)
        ATraderApp.prefs.push("selectedServerHideMilliSecs", currentServer.hideMilliseconds)
        ATraderApp.prefs.push("selectedServerAfterLoginMessage", currentServer.afterLoginMessage)
        ATraderApp.prefs.push("selectedServerHideBuyStopSellStop", currentServer.hideBuyStopSellStop)
        ATraderApp.prefs.push("selectedServerOfficeAsGroup", currentServer.officeAsGroup)
        ATraderApp.prefs.push("selectedServerDefaultFrequency", currentServer.defaultMobileUpdateFrequency)
        ATraderApp.prefs.push("SELECTED_SERVER_REDIS_HOST", currentServer.redisUrl)
        ATraderApp.prefs.push("SELECTED_SERVER_REDIS_PW", currentServer.redisPW)
    }

    companion object {

        private var mInstance: ServersRepository? = null
        /**
         * Lives in the companion, so it is shared by every instance and kept across calls.
         */
        var currentServer = Server()

        fun getInstance(): ServersRepository {
            if (mInstance == null) {
                synchronized(this) {
                    mInstance = ServersRepository()
                }
            }
            return mInstance!!
        }
    }
}
