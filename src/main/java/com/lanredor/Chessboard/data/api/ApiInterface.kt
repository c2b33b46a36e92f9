/*
 * Retrofit declaration of the REST endpoints for session, accounts, market data, trading and mail.
 * Each method returns an unexecuted Call that the caller runs with execute or enqueue. Relative
 * paths resolve against the base URL the Retrofit instance was built with, and bodies go through
 * the Gson converter. {name} segments are filled from @Path arguments, and @Query arguments are
 * appended to the query string.
 */
package com.lanredor.Chessboard.data.api

import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.Server
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.model.response.CancelOrderResponse
import com.lanredor.Chessboard.data.model.response.CloseByHedgeResponse
import com.lanredor.Chessboard.data.model.response.CloseMarketResponse
import com.lanredor.Chessboard.data.model.response.CreateSltpResponse
import com.lanredor.Chessboard.data.model.response.CurrencyPolicyResponse
import com.lanredor.Chessboard.data.model.response.FinancialStandingResponse
import com.lanredor.Chessboard.data.model.response.GenericPolicyResponse
import com.lanredor.Chessboard.data.model.response.GetHistoryResponse
import com.lanredor.Chessboard.data.model.response.GetMailsResponse
import com.lanredor.Chessboard.data.model.response.GetSymbolsResponse
import com.lanredor.Chessboard.data.model.response.GetTradesResponse
import com.lanredor.Chessboard.data.model.response.GetUserResponse
import com.lanredor.Chessboard.data.model.response.LoginResponse
import com.lanredor.Chessboard.data.model.response.MailResponse
import com.lanredor.Chessboard.data.model.response.NewEntryResponse
import com.lanredor.Chessboard.data.model.response.NewMailResponse
import com.lanredor.Chessboard.data.model.response.NewMarketResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiInterface {
    // Server directory, relative to AppManager.jsonServerUrl
    @GET("servers")
    fun getServers(@Query("t") unixSeconds: String): Call<List<Server>>

    // Session
    @POST("login")
    fun login(@Body form: DataModel.LoginInRequestModel): Call<LoginResponse>

    /**
     * Sends no body; the session is identified only by the bearer header that RetrofitClient's
     * interceptor adds.
     */
    @POST("logout")
    fun logout(): Call<LoginResponse>

    @POST("signup")
    fun signUp(@Body form: DataModel.SignUpForm): Call<BaseResponse>

    @POST("verify-email")
    fun verifyEmail(@Body form: DataModel.EmailVerificationForm): Call<BaseResponse>

    /**
     * The email travels in the query string, as POST resend-token?email=..., not in a body.
     */
    @POST("resend-token")
    fun resendToken(@Query("email") email: String): Call<BaseResponse>

    @POST("device-token")
    fun sendDeviceToken(@Body form: DataModel.SendDeviceTokenRequestModel): Call<BaseResponse>

    @POST("accept-terms")
    fun acceptTerms(): Call<BaseResponse>

    @POST("change-password")
    fun changePassword(@Body form: DataModel.UserProfileForm): Call<BaseResponse>

    @GET
    fun getCountry(@Url url: String): Call<DataModel.LocationResponse?>

    // Accounts and market data
    @GET("users")
    fun getUsers(): Call<GetUserResponse>

    @get:GET("symbols")
    val symbols: Call<GetSymbolsResponse>

    @GET("users/{userId}/financial-standing")
    fun getFinancialStanding(@Path("userId") userId: String): Call<FinancialStandingResponse>

    /**
     * Example: getCurrencyPolicy("7", "2") requests currency-policies/7?userTypeId=2.
     */
    @GET("currency-policies/{policyId}")
    fun getCurrencyPolicy(@Path("policyId") policyId: String, @Query("userTypeId") userTypeId: String): Call<CurrencyPolicyResponse>

    /**
     * Both segments are substituted in order, giving generic-policies/{type}/{policyId}.
     */
    @GET("generic-policies/{type}/{policyId}")
    fun getGenericPolicy(@Path("type") type: String, @Path("policyId") policyId: String): Call<GenericPolicyResponse>

    // Trading
    @GET("users/{userId}/positions")
    fun getOpenPositions(@Path("userId") userId: String): Call<GetTradesResponse>

    /**
     * Same response type as the positions call, so one parser serves positions, entry orders and
     * SL/TP orders.
     */
    @GET("users/{userId}/entry-orders")
    fun getEntryOrders(@Path("userId") userId: String): Call<GetTradesResponse>

    @GET("users/{userId}/sltp-orders")
    fun getSltpOrders(@Path("userId") userId: String): Call<GetTradesResponse>

    /**
     * The body wraps a list, so several market orders can go in one request.
     */
    @POST("positions")
    fun newMarket(@Body form: DataModel.NewMarketRequestModel): Call<NewMarketResponse>

    @POST("positions/close")
    fun closeMarket(@Body form: DataModel.CloseMarketRequest): Call<CloseMarketResponse>

    /**
     * A Kotlin overload on the same endpoint; its forms carry no client price or last price time.
     */
    @POST("positions/close")
    fun closeMarket(@Body form: DataModel.CloseMarketRequest2): Call<CloseMarketResponse>

    @POST("positions/close-by-hedge")
    fun closeByHedge(@Body form: DataModel.CloseByHedgeRequest): Call<CloseByHedgeResponse>

    @POST("entry-orders")
    fun newEntry(@Body form: DataModel.NewEntryOrderRequest): Call<NewEntryResponse>

    /**
     * The order id goes in the path and the changed fields go in the body.
     */
    @PUT("entry-orders/{orderId}")
    fun updateEntry(@Path("orderId") orderId: String, @Body form: DataModel.UpdateEntryForm): Call<BaseResponse>

    /**
     * Cancelling takes a list of ids in the body, sent by POST rather than DELETE.
     */
    @POST("entry-orders/cancel")
    fun cancelEntry(@Body form: DataModel.CancelEntryForm): Call<CancelOrderResponse>

    @POST("sltp-orders")
    fun createSltp(@Body form: DataModel.SlTpOrderRequest): Call<CreateSltpResponse>

    /**
     * Unlike updateEntry, the order id travels inside the body (UpdateSltpForm.orderId), not in
     * the path.
     */
    @PUT("sltp-orders")
    fun updateSltp(@Body form: DataModel.UpdateSltpForm): Call<BaseResponse>

    @POST("sltp-orders/cancel")
    fun cancelSltp(@Body form: DataModel.CancelSltpForm): Call<CancelOrderResponse>

    /**
     * from and to are passed through as given; the caller decides their format.
     */
    @GET("users/{userId}/histories")
    fun getHistories(@Path("userId") userId: String, @Query("from") from: String, @Query("to") to: String): Call<GetHistoryResponse>

    // Mail
    @GET("users/{userId}/mails")
    fun getMails(@Path("userId") userId: String, @Query("from") from: String, @Query("to") to: String): Call<GetMailsResponse>

    @GET("mails/{mailId}")
    fun getMailBody(@Path("mailId") mailId: String): Call<MailResponse>

    /**
     * Marks a mail as read by a bodiless PUT.
     */
    @PUT("mails/{mailId}/read")
    fun readMail(@Path("mailId") mailId: String): Call<BaseResponse>

    @POST("mails")
    fun newMail(@Body form: DataModel.NewMailForm): Call<NewMailResponse>

    /**
     * The response type is nullable, so an empty body does not have to map to an object.
     */
    @DELETE("mails/{mailId}")
    fun deleteMail(@Path("mailId") mailId: String): Call<NewMailResponse?>
}
