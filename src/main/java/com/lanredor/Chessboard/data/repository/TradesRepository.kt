/*
 * Keeps the signed-in user's open positions, pending entry orders and SL/TP orders in memory, and
 * sends the trading requests that change them, all as Retrofit calls queued on
 * RetrofitClient.apiInterface. Each fetch refills one shared ArrayList through refill, so ticked
 * rows survive, then publishes that same list through its MutableLiveData. getEntryOrders chains
 * into getSlTpOrders on success, while getPositions runs on its own; dealStatus lets whichever of
 * positions or SL/TP orders arrives second link orders onto positions with
 * setManageOrdersForPositions. Action methods store their callback in the shared mCallback, play a
 * sound on success and pass the server's parsed messages to it.
 */
package com.lanredor.Chessboard.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.api.RequestCallBack
import com.lanredor.Chessboard.data.api.RetrofitClient
import com.lanredor.Chessboard.data.global.DealStatus
import com.lanredor.Chessboard.data.model.DataModel
import com.lanredor.Chessboard.data.model.Trade
import com.lanredor.Chessboard.data.model.response.BaseResponse
import com.lanredor.Chessboard.data.model.response.CancelOrderResponse
import com.lanredor.Chessboard.data.model.response.CloseByHedgeResponse
import com.lanredor.Chessboard.data.model.response.CloseMarketResponse
import com.lanredor.Chessboard.data.model.response.CreateSltpResponse
import com.lanredor.Chessboard.data.model.response.GetTradesResponse
import com.lanredor.Chessboard.data.model.response.NewEntryResponse
import com.lanredor.Chessboard.data.model.response.NewMarketResponse
import com.lanredor.Chessboard.utils.NotificationService
import com.lanredor.Chessboard.utils.SoundManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Repository class for Trades data.
 */
object TradesRepository {
    /**
     * Each field holds only the most recent call of its kind; a new request overwrites it, so only
     * that one call is reachable from here.
     */
    private lateinit var mGetEntriesCall: Call<GetTradesResponse>
    private lateinit var mGetSltpOrdersCall: Call<GetTradesResponse>
    private lateinit var mGetPositionsCall: Call<GetTradesResponse>
    private lateinit var mNewMarketCall: Call<NewMarketResponse>
    private lateinit var mNewEntryCall: Call<NewEntryResponse>
    private lateinit var mCloseMarketCall : Call<CloseMarketResponse>
    private lateinit var mCloseByHedgeCall : Call<CloseByHedgeResponse>
    private lateinit var mCreateSltpCall : Call<CreateSltpResponse>
    private lateinit var mUpdateEntryCall : Call<BaseResponse>
    private lateinit var mUpdateSltpCall : Call<BaseResponse>

    /**
     * Last data lists returned by the matching action calls, set only when a 200 or 201 body
     * carries data; a response without data leaves the previous list in place.
     */
    internal var mMarketResponse: List<DataModel.MarketForm>? = null
    internal var mNewEntryResponse: List<DataModel.EntryOrderForm>? = null
    internal var mCloseMarketResponse: List<DataModel.CloseMarketForm>? = null
    internal var mCloseByHedgeResponse : List<DataModel.CloseByHedgeForm>? = null
    internal var mSltpResponse: List<DataModel.SltpOrderForm>? = null

    /**
     * Shared by the action methods and used by getEntryOrders and getSlTpOrders for error
     * reporting; newMarket, newEntry, closeMarket, closeByHedge, createSltp, updateEntry and
     * updateSltp each replace it, and getPositions replaces it only when given a non-null
     * callback. Being lateinit, reading it before any of these has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCallback: RequestCallBack

    /**
     * Starts at FETCHED_NOTHING; the first successful position or SL/TP fetch moves it to
     * FETCHED_ONE, and from then on every later fetch of either relinks SL/TP orders to positions.
     * No code here moves it past FETCHED_ONE.
     */
    var dealStatus : DealStatus = DealStatus.FETCHED_NOTHING
    /**
     * Backing lists for the LiveData below; refill mutates them in place, so each LiveData value
     * and its field are the same object.
     */
    var mPositions: ArrayList<Trade> = arrayListOf()
    var mEntryOrders : ArrayList<Trade> = arrayListOf()
    var mSltpOrders : ArrayList<Trade> = arrayListOf()

    var mPositionList : MutableLiveData<List<Trade>>
    var mEntryList : MutableLiveData<List<Trade>>
    var mSltpList : MutableLiveData<List<Trade>>

    /**
     * Seeds each LiveData with an empty list so observers never see a null value before the first
     * fetch.
     */
    init {
        mPositionList = MutableLiveData()
        mPositionList.value = listOf()

        mEntryList = MutableLiveData()
        mEntryList.value = listOf()

        mSltpList = MutableLiveData()
        mSltpList.value = listOf()
    }

 /**
  * Fetches open positions for AppManager's logged-in user. Unlike the order fetches, success and
  * server errors go to the callback passed here, which may be null, and a transport failure shows
  * the error with no callback before calling callback?.onFailure.
  */
 fun getPositions(callback : RequestCallBack? = null) {
     if (callback != null) {
         mCallback = callback
     }
     // The user id is read when the call is built, so each fetch uses whoever is logged in at that
     // moment.
     mGetPositionsCall = RetrofitClient.apiInterface.getOpenPositions(AppManager.sharedInstance().loggedInUserId)

     // Retrofit on Android delivers these callbacks on the main thread by default, which assigning
     // LiveData.value requires.
     mGetPositionsCall.enqueue(object : Callback<GetTradesResponse> {
         override fun onResponse(call: Call<GetTradesResponse>, response: Response<GetTradesResponse>) {
             when (response.code()) {
                 // A 200 or 201 whose body or data is null does nothing at all: no callback and no
                 // notification.
                 200, 201 -> {
                     response.body()?.also {
                         it.data?.also {trades->
                             refill(mPositions, trades)
                             // Assigns the same ArrayList instance, so observers receive the
                             // mutable list itself rather than a snapshot.
                             mPositionList.value = mPositions
                             // On the first of the two fetches nothing is linked, since the other
                             // list may not have arrived; once status is FETCHED_ONE, each
                             // position's list is cleared first so only orders in the current
                             // mSltpOrders end up linked.
                             if (dealStatus == DealStatus.FETCHED_ONE) {
                                 for (trade in mPositions) {
                                     trade.mManageOrdersList.clear()
                                 }
                                 setManageOrdersForPositions()

                             } else if (dealStatus == DealStatus.FETCHED_NOTHING) {
                                 dealStatus = DealStatus.FETCHED_ONE
                             }

                             // currentPL is zeroed before the AppManager calls, which run after
                             // mPositions has been refilled.
                             FSRepository.mFs.currentPL = 0.0
                             AppManager.sharedInstance().updatePLCurrentPriceForAllPositions(true)
                             AppManager.sharedInstance().initNetDeals()

                             callback?.onSuccess()
                             // Posted after the callback, so listeners of this notification see
                             // the refilled mPositions.
                             NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetOpenPositions", "")
                         }
                     }
                 } else->{
                     // errorBody().string() consumes the body once; a missing error body passes
                     // null.
                     AppManager.sharedInstance().showError(response.errorBody()?.string(), callback)
                 }
             }
         }

         override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
             AppManager.sharedInstance().showError(t, null)
             callback?.onFailure(t)
         }

     })
 }

    /**
     * Fetches entry orders and, on success, SL/TP orders, so a full order refresh needs only this
     * call. Errors go to mCallback, that is, to whichever action last set it.
     */
    fun getEntryOrders() {
        mGetEntriesCall = RetrofitClient.apiInterface.getEntryOrders(AppManager.sharedInstance().loggedInUserId)

        mGetEntriesCall.enqueue(object : Callback<GetTradesResponse> {
            override fun onResponse(call: Call<GetTradesResponse>, response: Response<GetTradesResponse>) {
                when (response.code()) {
                    200, 201 -> {
                        response.body()?.also {
                            it.data?.also {trades->
                                refill(mEntryOrders, trades)
                                mEntryList.value = mEntryOrders

                                AppManager.sharedInstance().updatePLCurrentPriceForAllEntryOrders(true)

                                // Runs only after entry orders are stored, so the GetOrders
                                // notification posted by the SL/TP step comes after both order
                                // lists are filled.
                                getSlTpOrders()
                            }
                        }
                    } else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, mCallback)
            }

        })
    }

    /**
     * Fetches SL/TP orders; each successful fetch also starts MailRepository.getMailLastMonth and
     * posts the GetOrders notification last.
     */
    fun getSlTpOrders(){
        mGetSltpOrdersCall = RetrofitClient.apiInterface.getSltpOrders(AppManager.sharedInstance().loggedInUserId)

        mGetSltpOrdersCall.enqueue(object : Callback<GetTradesResponse> {
            override fun onResponse(call: Call<GetTradesResponse>, response: Response<GetTradesResponse>) {
                when (response.code()) {
                    200, 201 -> {
                        response.body()?.also {
                            it.data?.also {trades->
                                refill(mSltpOrders, trades)
                                mSltpList.value = mSltpOrders

                                MailRepository.getMailLastMonth()

                                // Same handshake as in getPositions: whichever of the two fetches
                                // completes second does the linking, and every fetch after that
                                // relinks.
                                if (dealStatus == DealStatus.FETCHED_ONE) {
                                    for (trade in mPositions) {
                                        trade.mManageOrdersList.clear()
                                    }
                                    setManageOrdersForPositions()

                                } else if (dealStatus == DealStatus.FETCHED_NOTHING) {
                                    dealStatus = DealStatus.FETCHED_ONE
                                }

                                AppManager.sharedInstance().updatePLCurrentPriceForAllSltpOrders()
                                NotificationService.getInstance().postNotification("com.lanredor.Chessboard.GetOrders", "")
                            }
                        }
                    } else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                }
                }
            }

            override fun onFailure(call: Call<GetTradesResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, mCallback)
            }

        })
    }

    /**
     * Sends one MarketForm wrapped in a single-item list; the reply's messages become the
     * onSuccess text.
     */
    fun newMarket(clientPrice : Double, lastPriceDateTime : String, message: String, posAmount: Double,
                  posComment : String, posCurrencyId: Int, posType : Int, userId : Int, callback: RequestCallBack){
        mCallback = callback
        mNewMarketCall = RetrofitClient.apiInterface.newMarket(
            DataModel.NewMarketRequestModel(
                arrayListOf(DataModel.MarketForm(clientPrice, lastPriceDateTime, message, posAmount,
                    posComment, posCurrencyId, posType, userId))))

        mNewMarketCall.enqueue(object : Callback<NewMarketResponse>{
            override fun onResponse(call: Call<NewMarketResponse>, response: Response<NewMarketResponse>) {
                when(response.code()){
                    200, 201 -> {
                        // Stays empty when the body or its data is null, yet the sound still plays
                        // and onSuccess is still called.
                        var responsesMessage = ""
                        response.body()?.also {
                            it.data?.also {tradeForms ->
                                mMarketResponse = tradeForms
                                // parseResponse picks the message by type.
                                responsesMessage = parseResponse(tradeForms)
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "newposition")
                        mCallback.onSuccess(responsesMessage)
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            // Transport failures go straight to mCallback.onFailure without showError, unlike
            // getPositions and updateSltp.
            override fun onFailure(call: Call<NewMarketResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * Sends one EntryOrderForm; orderSLPrice and orderTPPrice may be null and are handed to the
     * form as they are.
     */
    fun newEntry(price: Double, orderSLPrice : Double?, orderTPPrice : Double?, orderAmount: Double, comment: String, currencyId: Int,
                 entryOrderType : Int, userId : Int, callback : RequestCallBack){
        mCallback = callback
        mNewEntryCall = RetrofitClient.apiInterface.newEntry(
            DataModel.NewEntryOrderRequest(arrayListOf(DataModel.EntryOrderForm(
                price, orderSLPrice, orderTPPrice, orderAmount, comment, currencyId, entryOrderType, userId
            )))
        )

        mNewEntryCall.enqueue(object: Callback<NewEntryResponse> {
            override fun onResponse(call: Call<NewEntryResponse>, response: Response<NewEntryResponse>) {
                when(response.code()){
                    200, 201 -> {
                        var responsesMessage = ""
                        response.body()?.also {
                            it.data?.also { entryForms ->
                                mNewEntryResponse = entryForms
                                responsesMessage = parseResponse(entryForms)
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "newupdateorder")
                        mCallback.onSuccess(responsesMessage)
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            override fun onFailure(call: Call<NewEntryResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * positionForms may hold several positions; parseResponse builds one line for each returned
     * form that carries a message.
     */
    fun closeMarket(positionForms : ArrayList<DataModel.CloseMarketForm>, callback: RequestCallBack){
        mCallback = callback
        mCloseMarketCall = RetrofitClient.apiInterface.closeMarket(
            DataModel.CloseMarketRequest(positionForms)
        )

        mCloseMarketCall.enqueue(object: Callback<CloseMarketResponse> {
            override fun onResponse(call: Call<CloseMarketResponse>, response: Response<CloseMarketResponse>) {
                when(response.code()){
                    200, 201 -> {
                        var responsesMessage = ""
                        response.body()?.also {
                            it.data?.also { closeForms ->
                                mCloseMarketResponse = closeForms
                                responsesMessage = parseResponse(closeForms)
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "closeposition")
                        mCallback.onSuccess(responsesMessage)
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            override fun onFailure(call: Call<CloseMarketResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * Same flow as closeMarket, with the hedge request and reply types and the same closeposition
     * sound.
     */
    fun closeByHedge(positionForms: ArrayList<DataModel.CloseByHedgeForm>, callback: RequestCallBack) {
        mCallback = callback
        mCloseByHedgeCall = RetrofitClient.apiInterface.closeByHedge(
            DataModel.CloseByHedgeRequest(positionForms
            )
        )

        mCloseByHedgeCall.enqueue(object : Callback<CloseByHedgeResponse> {
            override fun onResponse(call: Call<CloseByHedgeResponse>, response: Response<CloseByHedgeResponse>) {
                when(response.code()) {
                    200, 201 -> {
                        var responsesMessage = ""
                        response.body()?.also {
                            it.data?.also { closeForms ->
                                mCloseByHedgeResponse = closeForms
                                responsesMessage = parseResponse(closeForms)
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "closeposition")
                        mCallback.onSuccess(responsesMessage)
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            override fun onFailure(call: Call<CloseByHedgeResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    fun createSltp(sltpForms : ArrayList<DataModel.SltpOrderForm>, callback: RequestCallBack){
        mCallback = callback
        mCreateSltpCall = RetrofitClient.apiInterface.createSltp(
            DataModel.SlTpOrderRequest(sltpForms)
        )

        mCreateSltpCall.enqueue(object : Callback<CreateSltpResponse> {
            override fun onResponse(call: Call<CreateSltpResponse>, response: Response<CreateSltpResponse>) {
                when(response.code()){
                    200, 201 -> {
                        var responsesMessage = ""
                        response.body()?.data?.also {sltpForms->
                            if (sltpForms.isNotEmpty()){
                                mSltpResponse = sltpForms
                                responsesMessage = parseResponse(sltpForms)
                            }
                        }
                        response.body()?.also {
                            it.data
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "newupdateorder")
                        mCallback.onSuccess(responsesMessage)
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }

            }

            override fun onFailure(call: Call<CreateSltpResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * entryOrderId goes to the API separately from the form; on 200 or 201, onSuccess is called
     * with no message.
     */
    fun updateEntry(entryOrderId : String, updateEntryForm : DataModel.UpdateEntryForm, callback: RequestCallBack){
        mCallback = callback
        mUpdateEntryCall = RetrofitClient.apiInterface.updateEntry(entryOrderId, updateEntryForm)

        mUpdateEntryCall.enqueue(object : Callback<BaseResponse>{
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                when(response.code()){
                    200, 201 -> {
                        response.body()?.also {
                            it.data
                        }
                        mCallback.onSuccess()
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }

            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                mCallback.onFailure(t)
            }

        })
    }

    /**
     * Unlike the other action methods, a transport failure here goes through showError with
     * mCallback rather than through mCallback.onFailure.
     */
    fun updateSltp(updateSltpForm: DataModel.UpdateSltpForm, callback: RequestCallBack){
        mCallback = callback
        mUpdateSltpCall = RetrofitClient.apiInterface.updateSltp(updateSltpForm)

        mUpdateSltpCall.enqueue(object: Callback<BaseResponse>{
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                when(response.code()){
                    200, 201 -> {
                        mCallback.onSuccess()
                    }
                    else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), mCallback)
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, mCallback)
            }

        })
    }


    /**
     * Does not set mCallback. Success, errors and failures all report to the given callback.
     */
    fun cancelEntry(entryOrderIds : ArrayList<Long>, callback: RequestCallBack){
        val cancelEntryForm = DataModel.CancelEntryForm(entryOrderIds)
        val call = RetrofitClient.apiInterface.cancelEntry(cancelEntryForm)
        call.enqueue(object : Callback<CancelOrderResponse> {
            override fun onResponse(call: Call<CancelOrderResponse>, response: Response<CancelOrderResponse>) {
                when (response.code()) {
                    200, 201 -> {
                        var responseMessage = ""
                        response.body()?.also {cancelResponse ->
                            cancelResponse.data?.also {
                                if (it.isNotEmpty()) {
                                    for (cancelOrderForm: DataModel.CancelOrderForm in it) {
                                        // Each returned form adds one line: orderID 12 with
                                        // message Cancelled gives "Ticket 12 : Cancelled" and a
                                        // newline; an empty or missing list leaves the message
                                        // empty.
                                        responseMessage += "Ticket ${cancelOrderForm.orderID} : ${cancelOrderForm.message}" + "\n"
                                    }
                                }
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "cancelorder")
                        callback.onSuccess(responseMessage)
                    } else->{
                        AppManager.sharedInstance().showError(response.errorBody()?.string(), callback)
                    }
                }
            }

            override fun onFailure(call: Call<CancelOrderResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, callback)
            }

        })
    }

    /**
     * Like cancelEntry.
     */
    fun cancelSltp(sltpIds : ArrayList<Long>, callback: RequestCallBack){
        // The reply has the same CancelOrderResponse shape as for entry orders, so the message
        // text is built the same way.
        val cancelSltpForm = DataModel.CancelSltpForm(sltpIds)
        val call = RetrofitClient.apiInterface.cancelSltp(cancelSltpForm)
        call.enqueue(object : Callback<CancelOrderResponse> {
            override fun onResponse(call: Call<CancelOrderResponse>, response: Response<CancelOrderResponse>) {
                when (response.code()) {
                    200, 201 -> {
                        var responseMessage = ""
                        response.body()?.also {cancelResponse ->
                            cancelResponse.data?.also {
                                if (it.isNotEmpty()) {
                                    for (cancelOrderForm: DataModel.CancelOrderForm in it) {
                                        responseMessage += "Ticket ${cancelOrderForm.orderID} : ${cancelOrderForm.message}" + "\n"
                                    }
                                }
                            }
                        }
                        SoundManager.getInstance()!!.playSound(ATraderApp.currentActivity(), "cancelorder")
                        callback.onSuccess(responseMessage)
                    } else->{
                    AppManager.sharedInstance().showError(response.errorBody()?.string(), callback)
                }
                }
            }

            override fun onFailure(call: Call<CancelOrderResponse>, t: Throwable) {
                AppManager.sharedInstance().showError(t, callback)
            }

        })
    }

    /**
     * Replaces the rows of [list] with [trades], which are new objects on every fetch: each row
     * whose ticket (or order id) was ticked stays ticked.
     */
    private fun refill(list: ArrayList<Trade>, trades: List<Trade>) {
        // Keys are (ticketID, orderId) pairs compared by Pair equality. Example: old rows (5, 0)
        // ticked and (6, 0) not; new rows (5, 0) and (7, 0) come back with (5, 0) ticked and (7,
        // 0) not. A ticked row absent from the new data loses its tick.
        val ticked = list.filter { it.isChecked }.map { it.ticketID to it.orderId }
        // Keys must be taken before clearing, since the old Trade objects are the only place the
        // ticks are held.
        list.clear()
        list.addAll(trades)
        // Every new row is assigned explicitly, true or false, whatever isChecked it arrived with.
        list.forEach { it.isChecked = (it.ticketID to it.orderId) in ticked }
    }

    /**
     * Links each SL/TP order to the position whose ticketID equals its posTicketID; orders with no
     * matching position are skipped. If several orders point to one position, managedOrder ends as
     * the last of them in mSltpOrders, while the list receives each one. indexOf compares with
     * equals, so an order already present is not added twice. Old links are not cleared here;
     * callers do that first.
     */
    fun setManageOrdersForPositions() {
        for(order in mSltpOrders){
            val ticket = order.posTicketID
            val position = mPositions.find {
                it.ticketID == ticket
            }
            if (position != null)
                position.managedOrder = order

            if (position != null) {
                val manageOrder = position.mManageOrdersList
                if (manageOrder != null && manageOrder.indexOf(order) < 0)
                    position.addManageOrderToList(order)
            }
        }
    }

    /**
     * Linear search over mPositions; returns the first match, or null when no position has this
     * ticket.
     */
    fun getPositionById(ticketId: Long): Trade? {
        return mPositions.find {
            it.ticketID == ticketId
        }
    }

    /**
     * Searches entry orders only; SL/TP orders are looked up through getSltpById.
     */
    fun getPendingOrderById(orderId: Long) : Trade? {
        return mEntryOrders.find {
            it.orderId == orderId
        }
    }

    fun getSltpById(orderId: Long): Trade?{
        return mSltpOrders.find {
            it.orderId == orderId
        }
    }

    /**
     * Collects the message of each known form type, one per line with a trailing newline; null or
     * empty messages and other types are skipped. Example: messages "Done" and "" give "Done" plus
     * a newline, and an empty list gives an empty string.
     */
    fun parseResponse(data : List<Any>) : String{
        var responsesMessage = ""
        for (response in data) {
            val message = when(response){
                is DataModel.MarketForm ->{
                    response.message
                }
                is DataModel.EntryOrderForm ->{
                    response.message
                }
                is DataModel.SltpOrderForm ->{
                    response.message
                }
                is DataModel.CloseMarketForm ->{
                    response.message
                }
                is DataModel.CloseByHedgeForm ->{
                    response.message
                }
                else -> {
                    null
                }
            }
            if (!message.isNullOrEmpty()) {
                responsesMessage += message + "\n"
            }
        }
        return responsesMessage
    }

    /**
     * Sorts mPositions in place, the same list held by mPositionList, and returns it rather than a
     * copy. By name it sorts ascending on resolvedSymbol.name; otherwise newest posDate comes
     * first. Both sorts are stable, so equal keys keep their fetch order.
     */
    fun getSortedPositions()  : ArrayList<Trade>{
        // The isSortByName preference defaults to false, which gives date order.
        if (ATraderApp.prefs.pull("isSortByName", false))
            mPositions.sortBy { it.resolvedSymbol.name }
        else
            mPositions.sortByDescending { it.posDate }

        return mPositions
    }

    /**
     * Builds a fresh list, so unlike getSortedPositions it leaves mEntryOrders and mSltpOrders in
     * their fetch order. Entry orders go in before SL/TP orders, so for equal keys the stable sort
     * keeps entry orders first.
     */
    fun getSortedOrders() : ArrayList<Trade> {
        val mAllOrders : ArrayList<Trade> = arrayListOf()
        mAllOrders.addAll(mEntryOrders)
        mAllOrders.addAll(mSltpOrders)

        if (ATraderApp.prefs.pull("isSortByName", false))
            mAllOrders.sortBy { it.resolvedSymbol.name }
        else
            mAllOrders.sortByDescending { it.orderDate }

        return mAllOrders
    }
}
