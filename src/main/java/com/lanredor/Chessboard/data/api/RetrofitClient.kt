/*
 * Builds one Retrofit builder on first need. Its OkHttp client allows 20 s to connect and 30 s to
 * read, and its interceptor adds the Authorization header at request time. Because the interceptor
 * reads token on every request, changing token affects later calls without a rebuild. The base URL
 * is read from AppManager only when the builder is made. Setting retrofitClient to null makes the
 * next getRetrofit read it again.
 */
package com.lanredor.Chessboard.data.api

import com.lanredor.Chessboard.data.AppManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * REST client on AppManager.baseUrl; every request carries the session token as a bearer header.
 */
object RetrofitClient {
    /**
     * While this is empty, requests still send the header, as "Bearer " with nothing after it.
     */
    var token = ""
    var retrofitClient: Retrofit.Builder? = null
    private var mApiInterface: ApiInterface? = null

    /** Built on first use; ServersRepository replaces it when the server changes. */
    var apiInterface: ApiInterface
        get() = mApiInterface ?: getRetrofit().build().create(ApiInterface::class.java).also { mApiInterface = it }
        set(value) {
            mApiInterface = value
        }

    fun getRetrofit(): Retrofit.Builder {
        if (retrofitClient == null) {
            val client = OkHttpClient.Builder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
                }
                .build()
            retrofitClient = Retrofit.Builder()
                .baseUrl(AppManager.sharedInstance().baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
        }
        return retrofitClient!!
    }
}
