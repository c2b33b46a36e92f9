/*
 * Groups the JSON bodies as nested data classes in one holder. The nested classes are static, so
 * each is built as DataModel.X(...) without a DataModel instance. Order requests wrap a list of
 * forms under positions or orders, so one call can carry several trades. Gson, the converter
 * RetrofitClient installs, writes each property under its name and by default omits null fields.
 */
package com.lanredor.Chessboard.data.model

/**
 * Request bodies sent to the REST server and the forms it sends back; JSON names are the property
 * names.
 */
class DataModel {
    data class LoginInRequestModel(val userName: String, val password: String, val serverName: String, val version: String)

    data class EmailVerificationForm(val email: String, val token: String)

    /**
     * deposit and parentId are Long and are sent as JSON numbers.
     */
    data class SignUpForm(val country: String, val deposit: Long, val email: String, val firstName: String,
                          val lastName: String, val mobileNo: String, val parentId: Long, val password: String,
                          val userName: String)

    data class SendDeviceTokenRequestModel(val token: String, val platform: String)

    data class UserProfileForm(val currentPassword: String, val newPassword: String, val confirmPassword: String)

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor; Gson then leaves absent
     * fields as "" instead of null.
     */
    data class LocationResponse(val country: String = "", val countryCode: String = "")

    data class NewMailForm(val mailBody: String, val mailSubject: String, val usernames: ArrayList<String>)

    data class MarketForm(val clientPrice: Double = 0.0, val lastPriceDateTime: String = "", val message: String = "",
                          val posAmount: Double = 0.0, val posComment: String = "", val posCurrencyId: Int = 0,
                          val posType: Int = 0, val userId: Int = 0)

    data class NewMarketRequestModel(val positions: List<MarketForm>)

    /**
     * When the SL and TP prices are left null they are omitted from the JSON, not sent as zero.
     */
    data class EntryOrderForm(val orderPrice: Double = 0.0, val orderSLPrice: Double? = null, val orderTPPrice: Double? = null,
                              val orderAmount: Double = 0.0, val orderComment: String = "", val orderCurrencyId: Int = 0,
                              val orderType: Int = 0, val userId: Int = 0, val message: String = "")

    data class NewEntryOrderRequest(val orders: List<EntryOrderForm>)

    /**
     * ticketID is a Long, matching the Long tickets in History.
     */
    data class CloseMarketForm(val amount: Double = 0.0, val clientPrice: Double = 0.0, val comment: String = "",
                               val lastPriceDateTime: String = "", val ticketID: Long = 0, val message: String = "")

    data class CloseMarketRequest(val positions: List<CloseMarketForm>)

    /** Closes at the market price, without a client price (net deals). */
    data class CloseMarketForm2(val amount: Double, val comment: String, val ticketID: Long)

    data class CloseMarketRequest2(val positions: List<CloseMarketForm2>)

    /**
     * Carries two tickets: the position in ticketID and the other one in hedgeTicketID.
     */
    data class CloseByHedgeForm(val amount: Double = 0.0, val comment: String = "", val message: String = "",
                                val ticketID: Long = 0, val hedgeTicketID: Long = 0)

    data class CloseByHedgeRequest(val positions: List<CloseByHedgeForm>)

    data class SltpOrderForm(val orderSLPrice: Double? = null, val orderTPPrice: Double? = null, val comment: String = "",
                             val message: String = "", val posTicketID: Long = 0, val orderAmount: Double = 0.0)

    data class SlTpOrderRequest(val orders: List<SltpOrderForm>)

    /**
     * Unlike the create forms, no field has a default, so every value must be given; the order id
     * travels in the path.
     */
    data class UpdateEntryForm(val orderSLPrice: Double?, val orderTPPrice: Double?, val comment: String,
                               val orderPrice: Double, val orderAmount: Double)

    data class UpdateSltpForm(val orderSLPrice: Double?, val orderTPPrice: Double?, val comment: String,
                              val orderAmount: Double, val orderId: Long)

    /**
     * The ArrayList is written as a JSON array of numbers under orderIds.
     */
    data class CancelEntryForm(val orderIds: ArrayList<Long>)

    data class CancelSltpForm(val orderIds: ArrayList<Long>)

    data class CancelOrderForm(val orderID: Long = 0, val message: String = "")
}
